/*
 * Checks app start with Robolectric and the local server. The launcher intent must lead to
 * MainActivity, which shows server categories two to a row. A recommendation from the remote
 * config must appear on exactly one later start, and the rating prompt on exactly one start.
 * startAndShowDialogs creates MainActivity again and gathers the AlertDialogs shown during that
 * start, and withMessage counts those with a given message. The last two tests depend on what
 * MainActivity keeps between starts within one test.
 */
package com.welbelix.zhizuoqi;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbelix.lib.RateManager;
import com.welbelix.lib.RemoteManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void launcherStartsTheAppAndTheMainScreenShowsTheCdnCategoriesTwoToARow() throws Exception {
        // Robolectric creates the application class named in the manifest, so this checks that the
        // manifest names UIApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof UIApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welbelix.zhizuoqi");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Also waits for both thumbnails of the first row, so rows are fully loaded before the row
        // texts are read.
        TestSupport.waitFor("the categories", () -> main.buttonContainer.getChildCount() > 0
                && thumbnail(main, 0, R.id.btn1) && thumbnail(main, 0, R.id.btn2));
        StringBuilder screen = new StringBuilder("main screen:");
        for (int i = 0; i < main.buttonContainer.getChildCount(); i++) {
            View line = main.buttonContainer.getChildAt(i);
            screen.append(" [").append(((TextView) line.findViewById(R.id.text1)).getText())
                    .append(" | ").append(((TextView) line.findViewById(R.id.text2)).getText()).append("]");
        }
        // Prints the row texts to the test log only; nothing is asserted on them.
        System.out.println(screen);
        LinearLayout line = (LinearLayout) main.buttonContainer.getChildAt(0);
        assertEquals(AddTextManager.sharedManager().categories.get(0).strCategoryName,
                ((TextView) line.findViewById(R.id.text1)).getText().toString());
        assertEquals(AddTextManager.sharedManager().categories.get(1).strCategoryName,
                ((TextView) line.findViewById(R.id.text2)).getText().toString());
        // Rows equal the category count divided by two, rounded up: 5 categories give 3 rows, the
        // last holding one category.
        assertEquals((AddTextManager.sharedManager().categories.size() + 1) / 2, main.buttonContainer.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_more).getVisibility());
    }

    private static boolean thumbnail(MainActivity main, int line, int id) {
        // True once the ImageView with that id in the given row has a drawable.
        return ((ImageView) main.buttonContainer.getChildAt(line).findViewById(id)).getDrawable() != null;
    }

    @Test
    public void recommendationFromTheConfigShowsOnceOnTheNextStart() throws Exception {
        // This first start fetches the config; its dialogs are not counted.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("the config", () -> RemoteManager.sharedManager().recommandDesc().length() > 0);
        String desc = RemoteManager.sharedManager().recommandDesc();
        // The next start shows the recommendation once, and the start after that shows it no more.
        assertEquals(1, withMessage(startAndShowDialogs(), desc));
        assertEquals(0, withMessage(startAndShowDialogs(), desc));
    }

    @Test
    public void askingForARatingComesOnceAfterAFewStarts() {
        List<Integer> askedOn = new ArrayList<Integer>();
        // Records each start that shows a dialog whose positive button reads 去评分. With RATE_AFTER
        // at 3, starts 1 to 5 must give exactly [3].
        for (int start = 1; start <= RateManager.RATE_AFTER + 2; start++)
            for (AlertDialog dialog : startAndShowDialogs())
                if ("去评分".equals(String.valueOf(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText())))
                    askedOn.add(start);
        assertEquals(List.of(RateManager.RATE_AFTER), askedOn);
    }

    /** Starts the main screen once more and gives the dialogs that it showed. */
    private static List<AlertDialog> startAndShowDialogs() {
        // Clears the dialog record so that only this start's dialogs are collected.
        ShadowDialog.reset();
        // create() runs only onCreate, so only dialogs shown up to that point are collected.
        Robolectric.buildActivity(MainActivity.class).create();
        List<AlertDialog> shown = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog)
                shown.add((AlertDialog) dialog);
        return shown;
    }

    private static int withMessage(List<AlertDialog> dialogs, String message) {
        int count = 0;
        for (AlertDialog dialog : dialogs)
            if (message.equals(String.valueOf(shadowOf(dialog).getMessage())))
                count++;
        return count;
    }
}
