/*
 * Drives NicknameActivity: name lists filled from DataManager, reshuffling, adding a name to
 * favourites through its action dialog, and copying and deleting from favourites. favor.json is
 * checked after each change. choose taps a row and then an item in the dialog that the tap opened.
 */
package com.welbelix.zhizuoqi;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welbelix.lib.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NicknameTest {
    /**
     * Reads the adapter's items as strings, in order.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add((String) adapter.getItem(i));
        return items;
    }

    /**
     * action is the item's position in the dialog: 0 adds a name from the names list or copies
     * from favourites, and 1 deletes from favourites.
     */
    private static void choose(ListView list, int position, int action) {
        list.performItemClick(null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
    }

    @Test
    public void namesOfACategoryReshuffleAndGoToTheFavouritesAndBack() throws Exception {
        NicknameActivity host = Robolectric.buildActivity(NicknameActivity.class).setup().get();
        ListView categories = (ListView) host.findViewById(R.id.lv_category);
        ListView names = (ListView) host.findViewById(R.id.lv_names);
        assertEquals(DataManager.nameCategoryList, items(categories));
        assertEquals("情侣", items(categories).get(0));
        // The first category shows 20 names, all taken from its own list.
        assertEquals(20, names.getAdapter().getCount());
        assertTrue(DataManager.nameMap.get("情侣").containsAll(items(names)));

        categories.performItemClick(null, 1, 1);
        assertTrue(DataManager.nameMap.get("男生").containsAll(items(names)));
        List<String> before = items(names);
        // Tries up to 20 times because a reshuffle can give back the same order; stops at the
        // first change.
        for (int i = 0; i < 20 && before.equals(items(names)); i++)
            host.findViewById(R.id.btn_random).performClick();
        assertNotEquals(before, items(names));

        String name = items(names).get(0);
        choose(names, 0, 0);
        // Favourites are saved as a JSON array of names.
        assertEquals("[\"" + name + "\"]", FileHelper.readFileAsString(UIApplication.mAppPath + "favor.json"));

        // btn_favor switches to the favourites list; the second press below switches back to the
        // names list.
        host.findViewById(R.id.btn_favor).performClick();
        ListView favourites = (ListView) host.findViewById(R.id.lv_favor);
        assertEquals(List.of(name), items(favourites));
        choose(favourites, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(name, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        choose(favourites, 0, 1);
        assertEquals(0, favourites.getAdapter().getCount());
        assertEquals("[]", FileHelper.readFileAsString(UIApplication.mAppPath + "favor.json"));

        host.findViewById(R.id.btn_favor).performClick();
        assertNotNull(host.findViewById(R.id.lv_names));
    }
}
