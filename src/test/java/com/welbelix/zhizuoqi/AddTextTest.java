/*
 * Drives the text-GIF screen with Robolectric against the local HTTP server. Setup taps the first
 * category button on MainActivity, builds AddTextActivity from the intent that the tap started,
 * and waits until the category's first GIF has a made file. The tests decode the original and made
 * GIFs into frames with frames and count bright-green pixels inside a draw info's text area with
 * greenPixels to check which frames carry text. They also check that a recycled grid cell keeps
 * the right thumbnail, edit the text, make a GIF from a draw info with no area, and walk the share
 * sheet.
 */
package com.welbelix.zhizuoqi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbelix.lib.EGOLoader;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.libgif.BitmapUtil;
import com.welbelix.libgif.GifDecoder;
import com.welbelix.libgif.GifFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddTextTest {
    /**
     * Built from the intent that MainActivity recorded, so it receives the same extras that a real
     * tap sends.
     */
    private AddTextActivity activity;
    /**
     * First GIF of the first category; setup returns only after its made file is found, so each
     * test can read that file at once.
     */
    private TextGifInfo gif;

    /** Opens the first category from the main screen, as a user does, and waits for its first GIF. */
    @Before
    public void openFirstCategory() throws Exception {
        TestSupport.startServer();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the categories", () -> main.buttonContainer.getChildCount() > 0);
        main.buttonContainer.getChildAt(0).findViewById(R.id.btn1).performClick();
        // getNextStartedActivity only returns the recorded intent and does not launch it, so the
        // next line builds the activity by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(AddTextActivity.class, next).setup().get();
        final TextGifCategory category = AddTextManager.sharedManager().categories.get(0);
        // Waits for more than one GIF because the recycling check in the first test uses grid
        // items 0 and 1.
        TestSupport.waitFor("the category's GIFs", () -> category.gifs != null && category.gifs.size() > 1);
        gif = category.gifs.get(0);
        TestSupport.waitFor("the made GIF", () -> gif.existGifPath(gif.textArray()) != null);
    }

    /**
     * Decodes one pass of a GIF file into bitmaps. The first next() positions the decoder on frame
     * 0, and the do-while adds that frame even though its frameNo is 0. The loop stops on null or
     * when the decoder wraps back to frame 0.
     */
    private static List<Bitmap> frames(String path) {
        GifDecoder decoder = new GifDecoder();
        decoder.setGifImage(FileHelper.getBytesFromFile(new File(path)));
        List<Bitmap> frames = new ArrayList<Bitmap>();
        GifFrame frame = decoder.next();
        do {
            frames.add(decoder.getCurrentBitmap());
            frame = decoder.next();
        } while (frame != null && frame.frameNo != 0);
        return frames;
    }

    /**
     * Counts pixels with green above 200 and red and blue below 80. The area is given in source
     * pixels and multiplied by scale before truncation to int: an area from 10 to 20 at scale 0.5
     * scans columns 5 to 9.
     */
    private static int greenPixels(Bitmap b, Rect area, float scale) {
        int count = 0;
        for (int y = (int) (area.top * scale); y < (int) (area.bottom * scale); y++)
            for (int x = (int) (area.left * scale); x < (int) (area.right * scale); x++) {
                int c = b.getPixel(x, y);
                if (Color.green(c) > 200 && Color.red(c) < 80 && Color.blue(c) < 80)
                    count++;
            }
        return count;
    }

    @Test
    public void makesTheTextGifOfThePickedGifAndRemakesItWhenTheTextIsEdited() throws Exception {
        final String made = gif.existGifPath(gif.textArray());
        // The made file is named ID_hash.gif, where hash is the text list's hashCode, so new text
        // gives a new path; the final assertion of this test relies on that.
        assertTrue(made.endsWith(gif.strID + "_" + gif.textArray().hashCode() + ".gif"));
        final ImageView shown = (ImageView) activity.findViewById(R.id.imageView1);
        // Width 160 marks the made GIF, whose frames are all asserted to be 160 wide below.
        TestSupport.waitFor("the made GIF on screen", () -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 160);

        List<Bitmap> source = frames(gif.strStoragePath + gif.strID + "_orig.gif");
        List<Bitmap> result = frames(made);
        assertEquals(source.size(), result.size());
        TextGifDrawInfo text = gif.drawInfos.get(0);
        // Maps source coordinates onto the 160-wide output: a 320-wide source gives 0.5, so a text
        // area starting at x 40 is scanned from 20.
        float scale = 160f / source.get(0).getWidth();
        for (int i = 0; i < result.size(); i++) {
            assertEquals(160, result.get(i).getWidth());
            // The source must have no green in the area, so any green found in the result can only
            // come from the drawn text.
            assertEquals(0, greenPixels(source.get(i), text.textArea, 1));
            // startFrame and endFrame are both inclusive; more than 10 green pixels counts as text
            // drawn.
            boolean drawn = i >= text.startFrame && i <= text.endFrame;
            assertEquals("frame " + i, drawn, greenPixels(result.get(i), text.textArea, scale) > 10);
        }

        // A cell recycled from item 1 to item 0 keeps item 0's thumbnail when item 1's load ends last.
        final File cache = new File(activity.getCacheDir(), "ego_cache");
        // Emptying the cache forces both thumbnails to load again, so the file count checked below
        // tracks item 1's load.
        for (File f : cache.listFiles())
            f.delete();
        final String[] first = new String[1];
        EGOLoader.EGOLoaderObserver seed = new EGOLoader.EGOLoaderObserver() {
            public void onSuccess(String path) { first[0] = path; }
            public void onFailure(String message) { }
        };
        // Loads item 0's thumbnail first so that its load ends before item 1's.
        EGOLoader.sharedLoader().load(gif.strThumbURL, seed);
        TestSupport.waitFor("item 0's thumbnail", () -> first[0] != null);
        GridView grid = (GridView) activity.findViewById(R.id.gridview1);
        // The cell made for item 1 is passed back as convertView for item 0, so the same cell is
        // rebound while item 1's load may still be running.
        View cell = grid.getAdapter().getView(0, grid.getAdapter().getView(1, null, grid), grid);
        final ImageView thumb = (ImageView) cell.findViewById(R.id.image);
        TestSupport.waitFor("item 1's thumbnail", () -> cache.list().length > 1);
        // Gives item 1's late result time to reach the cell before the drawable is checked.
        Thread.sleep(300);
        TestSupport.waitFor("a thumbnail", () -> thumb.getDrawable() != null);
        // The cell must hold item 0's image scaled to 120, which shows that item 1's late result
        // did not overwrite the recycled cell.
        assertTrue(BitmapUtil.scaleImage(first[0], 120).sameAs(((BitmapDrawable) thumb.getDrawable()).getBitmap()));

        Button modify = (Button) activity.findViewById(R.id.btn_modify);
        EditText input = (EditText) activity.findViewById(R.id.input_edit);
        View panel = activity.findViewById(R.id.container_input);
        // The first click opens the input panel, filled with the current first text.
        modify.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(gif.textArray().get(0), input.getText().toString());
        input.setText("");
        // Empty text leaves the panel open; the wait lets any make that started finish before the
        // next edit.
        modify.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        TestSupport.waitFor("the empty text's try", () -> !gif.isMaking);

        input.setText("好开心");
        // Non-empty text closes the panel, resets the button label, stores the texts, writes them
        // as a JSON array to _name.txt, and remakes the GIF under a new hash-based path.
        modify.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("修改文字", modify.getText().toString());
        assertEquals(Arrays.asList("好开心"), gif.textArray());
        assertEquals("[\"好开心\"]", FileHelper.readFileAsString(gif.strStoragePath + gif.strID + "_name.txt"));
        TestSupport.waitFor("the remade GIF", () -> gif.existGifPath(gif.textArray()) != null);
        assertNotEquals(made, gif.existGifPath(gif.textArray()));
    }

    @Test
    public void makesTheGifOfADrawInfoWithAnAngleButNoArea() throws Exception {
        // This draw info has an angle, a colour and frames 0 to 3 but no text_area; the test
        // expects green somewhere in the 160 by 120 first frame, so text is still drawn.
        final TextGifInfo info = new TextGifInfo(JsonHelper.toMap("{\"id\":\"noarea\",\"gif\":\"" + gif.strGifURL
                + "\",\"texts\":[{\"angle\":\"0\",\"text_color\":\"00ff00\",\"frame_start\":\"0\",\"frame_end\":\"3\"}]}"));
        info.strStoragePath = gif.strStoragePath;
        final ArrayList<String> text = new ArrayList<String>(Arrays.asList("喵"));
        info.makeFor(text);
        TestSupport.waitFor("the made GIF", () -> info.existGifPath(text) != null);
        assertTrue(greenPixels(frames(info.existGifPath(text)).get(0), new Rect(0, 0, 160, 120), 1) > 10);
    }

    /**
     * Returns the list view of the newest AlertDialog, which onClickSend is expected to show.
     */
    private ListView openShareSheet() {
        activity.onClickSend();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void shareSheetSendsToWeixinMomentsAndQq() throws Exception {
        ListView sheet = openShareSheet();
        assertEquals(3, sheet.getAdapter().getCount());
        String[] names = {"微信好友", "朋友圈", "QQ"};
        for (int i = 0; i < 3; i++) {
            TextView item = (TextView) sheet.getAdapter().getView(i, null, sheet);
            assertEquals(names[i], item.getText().toString());
            assertNotNull(item.getCompoundDrawables()[0]);
        }
        // With WeChat not installed, the first item only shows a toast.
        sheet.performItemClick(null, 0, 0);
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        // Registers the WeChat package with Robolectric's package manager so that the next items
        // start an activity in it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        openShareSheet().performItemClick(null, 1, 1);
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        openShareSheet().performItemClick(null, 2, 2);
        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getComponent().getPackageName());
        // The QQ intent carries a file URI in EXTRA_STREAM whose file exists on disk.
        assertTrue(new File(((Uri) qq.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
    }
}
