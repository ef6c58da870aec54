/*
 * Launches the main screen at a fixed 360 by 720 dp xhdpi size and checks that the cell table
 * shows the sample sheet and the keypad shows its keys. It then draws the whole window into a PNG
 * file.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MainActivityTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsWithSampleSheetAndKeypad() throws Exception {
        MainActivity act = AppRule.launch().get();
        List<String> cells = AppRule.texts(act.findViewById(R.id.cell_table_recycler_view));
        // The list of texts is used as the failure message, so a failing check shows every text
        // that was found.
        assertTrue(cells.toString(), cells.contains("Milk") && cells.contains("Total"));
        List<String> keys = AppRule.texts(act.findViewById(R.id.keypad_layout));
        assertTrue(keys.toString(), keys.contains("7") && keys.contains("BS"));

        // The window is drawn into an ARGB bitmap while native graphics mode is on. The file goes
        // to the screenshot.dir system property, or to "target" when it is unset, and each run
        // overwrites it.
        View root = act.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot.dir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
