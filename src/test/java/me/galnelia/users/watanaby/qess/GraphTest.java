/*
 * Tests the chart screen on the sample sheet. Each test marks a range in MainActivity and opens
 * GraphActivity from the context menu, then may switch the chart type through the type dialog and
 * read what the chart holds. The data helper turns the chart's data sets into one string so a test
 * can compare the whole chart with a single assertEquals. Toasts are read with ShadowToast, which
 * keeps only the latest text, so checks that reuse the same message reset it first. Expected
 * numbers come from the Quantity and Price columns of the sample sheet.
 */
package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GraphTest {

    /** Marks from..to with the context menu's range item, then opens the graph from the context menu. */
    private static GraphActivity graph(MainActivity act, String from, String to) {
        // Called first because labelsComeFromStringCellsAtTheRangeEdges calls graph three times on
        // one activity, and each call should start from a reset range.
        Range.resetRangeAndAlt(act);
        AppRule.range(act, from, to);
        act.contextMenuExec(R.id.menu_draw_graph_cell);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and the graph activity is built from it by hand.
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume; the idle after it lets
        // posted drawing work finish before data is read.
        GraphActivity g = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        AppRule.idle();
        return g;
    }

    private static void chooseType(GraphActivity g, int index) {
        shadowOf(g).clickMenuItem(R.id.menu_change_graph_type);
        AppRule.idle();
        // The type dialog is a DialogFragment found by its tag, and the item index is the position
        // in its list: the tests use 0 to 7, with 6 giving bubbles and 7 candles.
        DialogFragment f = (DialogFragment) g.getSupportFragmentManager().findFragmentByTag("change_data_type_dialog");
        shadowOf((AlertDialog) f.getDialog()).clickOnItem(index);
        // Dismissed and idled so that a later chooseType on the same activity does not find this
        // fragment again under the same tag.
        f.dismiss();
        AppRule.idle();
    }

    private static Chart<?> chart(GraphActivity g) {
        // Looked up on every call rather than kept, so it always reads the chart that now sits
        // first in graph_frame.
        return (Chart<?>) ((LinearLayout) g.findViewById(R.id.graph_frame)).getChildAt(0);
    }

    /** The chart's data sets as "label=y,y,..." (bubbles as y/size, candles as open/high/low/close), sets joined by "|". */
    private static String data(GraphActivity g) throws Exception {
        Chart<?> chart = chart(g);
        // getData is reached by reflection on Chart itself, and setAccessible lets the call work
        // whatever access that method has.
        Method m = Chart.class.getDeclaredMethod("getData");
        m.setAccessible(true);
        ChartData<?> data = (ChartData<?>) m.invoke(chart);
        // No data means no chart was drawn, for example when the range has too few columns; the
        // empty string is what chartsNeedingMoreDataColumnsToast expects.
        if (data == null) return "";
        List<String> sets = new ArrayList<>();
        for (IDataSet set : data.getDataSets()) {
            List<String> ys = new ArrayList<>();
            for (Entry e : set.getEntries()) {
                String y = num(e.getY());
                if (e instanceof BubbleEntry) y += "/" + num(((BubbleEntry) e).getSize());
                // A candle replaces the y text entirely, so an entry with open 2, high 2.4 and
                // empty low and close reads "2/2.4/0/0".
                if (e instanceof CandleEntry) {
                    CandleEntry c = (CandleEntry) e;
                    y = num(c.getOpen()) + "/" + num(c.getHigh()) + "/" + num(c.getLow()) + "/" + num(c.getClose());
                }
                ys.add(y);
            }
            // An empty label still gets its "=", which is why a set without a label shows as
            // "=2.4".
            sets.add(set.getLabel() + "=" + String.join(",", ys));
        }
        return String.join("|", sets);
    }

    private static String num(float f) {
        // Whole values print without a fraction and others as Java prints floats: 12f gives "12"
        // and 2.4f gives "2.4".
        return f == Math.rint(f) ? String.valueOf((long) f) : String.valueOf(f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsEachChartTypeOfTheRangeAndSavesJpeg() throws Exception {
        MainActivity act = AppRule.launch().get();
        GraphActivity g = graph(act, "B1", "C6");
        String q = "Quantity=2,1,6,12,1", p = "Price=2.4,1.8,3,2.9,5.5";
        // line chart by default: Quantity is x, Price y, sorted by x
        assertEquals("Price=1.8,5.5,2.4,3,2.9", data(g));
        // expected[i] is the chart data after picking item i. Index 1 draws each value as its own
        // set with no label, and index 6 puts the Price values in as bubble sizes.
        String[] expected = {
                "Price=1.8,5.5,2.4,3,2.9",
                "=2.4|=1.8|=3|=2.9|=5.5",
                q + "|" + p,
                q,
                "Price=1.8,5.5,2.4,3,2.9",
                q + "|" + p,
                "Quantity=2/2.4,1/1.8,6/3,12/2.9,1/5.5"};
        for (int i = 0; i < expected.length; i++) {
            chooseType(g, i);
            assertEquals("type " + i, expected[i], data(g));
        }

        // The image goes to media/ under the app's external files directory, under the name typed
        // into the dialog plus ".jpg".
        save(g, "chart1");
        File jpg = new File(g.getExternalFilesDir(null), "media/chart1.jpg");
        try (FileInputStream in = new FileInputStream(jpg)) {
            // The first two bytes must be the JPEG start-of-image marker, which shows the file
            // really is a JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // a taken name is not overwritten
        long size = jpg.length();
        save(g, "chart1");
        assertEquals(g.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(size, jpg.length());
        // Saving also ends the graph activity.
        assertTrue(g.isFinishing());
    }

    private static void save(GraphActivity g, String name) {
        shadowOf(g).clickMenuItem(R.id.menu_save_graph_image);
        AlertDialog dialog = AppRule.dialog(g, "save_graph");
        ((EditText) dialog.findViewById(R.id.new_file_name)).setText(name);
        AppRule.ok(dialog);
    }

    @Test
    public void graphWithoutRangeWarnsInstead() {
        MainActivity act = AppRule.launch().get();
        act.contextMenuExec(R.id.menu_draw_graph_cell);
        AppRule.idle();
        assertNull(shadowOf(act).getNextStartedActivity());
        AlertDialog warning = AppRule.dialog();
        assertEquals(act.getString(R.string.no_plotting_range_specified), shadowOf(warning).getTitle().toString());
    }

    @Test
    public void labelsComeFromStringCellsAtTheRangeEdges() throws Exception {
        MainActivity act = AppRule.launch().get();
        // side labels, top labels and the corner as description
        GraphActivity g = graph(act, "A1", "C6");
        assertEquals("Quantity=2,1,6,12,1|Price=2.4,1.8,3,2.9,5.5", data(g));
        assertEquals("Item", chart(g).getDescription().getText());
        assertEquals("Milk", chart(g).getXAxis().getValueFormatter().getFormattedValue(0f));
        // only the corner is text: one row makes it a side label
        g = graph(act, "A7", "C7");
        // The one-row range A7..C7 gives two sets, each with one value and no label; A7's text
        // becomes the x label at 0, and there is no description.
        assertEquals("=0|=15.6", data(g));
        assertEquals("Total", chart(g).getXAxis().getValueFormatter().getFormattedValue(0f));
        assertEquals("", chart(g).getDescription().getText());
        // ... one column makes it a top label
        g = graph(act, "B1", "B6");
        assertEquals("Quantity=2,1,6,12,1", data(g));
    }

    @Test
    public void chartsNeedingMoreDataColumnsToast() throws Exception {
        MainActivity act = AppRule.launch().get();
        GraphActivity g = graph(act, "C1", "C6");
        chooseType(g, 2);
        assertEquals(g.getString(R.string.graph_needs_2_data_columns), ShadowToast.getTextOfLatestToast());
        assertEquals("", data(g));
        // The reset makes the next check see a new toast and not the one just shown, because both
        // show the same text.
        ShadowToast.reset();
        chooseType(g, 6);
        assertEquals(g.getString(R.string.graph_needs_2_data_columns), ShadowToast.getTextOfLatestToast());
        chooseType(g, 7);
        assertEquals(g.getString(R.string.graph_needs_4_data_columns), ShadowToast.getTextOfLatestToast());
        // four data columns (D and E empty) draw the candles in row order
        g = graph(act, "B1", "E6");
        chooseType(g, 7);
        // With four columns the entries are Quantity as open, Price as high and the empty D and E
        // as 0, kept in row order: row 2 gives 2/2.4/0/0.
        assertEquals("Quantity=2/2.4/0/0,1/1.8/0/0,6/3/0/0,12/2.9/0/0,1/5.5/0/0", data(g));
    }

    @Test
    public void bubbleLargerThanTheXSpanIsWarned() throws Exception {
        MainActivity act = AppRule.launch().get();
        act.view.cellTableView.currentCell.jumpRefStr("D2");
        // Writes 30 into D2, so the third column gives the row whose Price is 2.4 a bubble size of
        // 30.
        act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue("30");
        GraphActivity g = graph(act, "B1", "D6");
        chooseType(g, 6);
        // three columns: Quantity is x, Price y and D the size
        assertEquals("Price=1.8/0,5.5/0,2.4/30,3/0,2.9/0", data(g));
        // A size of 30 is larger than the span of the x values, which run from 1 to 12, so the
        // warning toast appears.
        assertEquals(g.getString(R.string.bubble_is_too_large), ShadowToast.getTextOfLatestToast());
    }
}
