/*
 * Drives the main activity the way a user would and checks the sheet model, the cell views and the
 * saved files. Input comes from keypad presses, the entry bar, key scripts, the context menu and
 * the Save As dialog. Several tests relaunch the activity to check that saved edits, sizes, styles
 * and formats load again. The small helpers read the shown text and the cursor's A1 reference, let
 * the main looper run, and feed a script to the key interpreter. The expected numbers come from
 * the starting sheet. That sheet has text in A2, 2 in B2, 2.4 in C2, and =SUM(C2:C6) = 15.6 in C7.
 */
package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static me.galnelia.users.watanaby.qess.AppRule.press;
import static me.galnelia.users.watanaby.qess.AppRule.pressAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SheetJobsTest {

    /**
     * x is the column and y the row, both counted from 1, matching the model's getters.
     */
    static String cellText(MainActivity act, int x, int y) {
        return act.view.cellTableView.getCellView(x, y).getText().toString();
    }

    /**
     * Turns the cursor position into the model's A1 reference, so "B2" stands for posX 2, posY 2.
     */
    static String at(MainActivity act) {
        CurrentCell c = act.view.cellTableView.currentCell;
        return act.model.getCellA1Reference(c.posX, c.posY);
    }

    /** Lets the pending frames run (the table centres the cursor before a draw). */
    static void settle() {
        // Advances the main looper by one second of fake time, enough for delayed frame work to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void keypadTypesMovesAndClears() {
        MainActivity act = AppRule.launch().get();
        assertEquals("A1", at(act));
        pressAll(act, "→", "↓");
        assertEquals("B2", at(act));
        press(act, "CLR");
        assertEquals("", act.model.getSsfCellValueEdit(2, 2));
        pressAll(act, "7", "3");
        assertEquals("73", act.model.getSsfCellValueEdit(2, 2));
        assertEquals("73", cellText(act, 2, 2));
        assertEquals("73", ((EditText) act.findViewById(R.id.cell_edit_view)).getText().toString());
        // BS removes the last character: "73" becomes "7".
        press(act, "BS");
        assertEquals("7", act.model.getSsfCellValueEdit(2, 2));
        pressAll(act, "↓", "←");
        assertEquals("A3", at(act));
        // Moving away from B2 leaves its stored and shown value at "7".
        assertEquals("7", cellText(act, 2, 2));
        // From A3, two ↑ reach A1 and the third ↑ stays at row 1; ← at column A also stays, so the
        // cursor ends at A1.
        pressAll(act, "↑", "↑", "↑", "←");
        assertEquals("A1", at(act));

        // Each key is stored in the cell at once: "2." is read as the number 2, so 2 . 5 gives 25.
        pressAll(act, "→", "→", "↓", "CLR", "2", ".", "5");
        assertEquals("C2", at(act));
        assertEquals("25", act.model.getSsfCellValueEdit(3, 2));
    }

    @Test
    public void secondStartKeepsSavedEditUnlessLayoutSamplesAreMissing() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity act = controller.get();
        // Writes 9 into B2 and saves before the relaunch.
        pressAll(act, "→", "↓", "CLR", "9", "Save");
        controller = AppRule.relaunch(controller);
        act = controller.get();
        assertEquals("9", act.model.getSsfCellValueEdit(2, 2));

        // Two files or fewer in layout/ count as no samples: the next start copies them again.
        File layout = new File(FileUtilMisc.getAbsoluteDirPath(act, "layout"));
        File[] files = layout.listFiles();
        // Keeps the first two files of the listing and deletes the rest, leaving exactly two in
        // layout/.
        for (int i = 2; i < files.length; i++) assertTrue(files[i].delete());
        act = AppRule.relaunch(controller).get();
        // B2 shows the sample's 2 again, so the saved 9 was not loaded after the samples were
        // restored.
        assertEquals("2", act.model.getSsfCellValueEdit(2, 2));
        assertTrue(new File(layout, "initKeypad.xlsx").exists());
    }

    @Test
    public void entryBarEnterStoresValueAndMoves() {
        MainActivity act = AppRule.launch().get();
        pressAll(act, "→", "↓");
        EditText edit = act.findViewById(R.id.cell_edit_view);
        // Touching the entry bar first gives it focus.
        AppRule.touch(edit);
        edit.setText("");
        edit.append("4.5");
        // Appending a newline acts as Enter: it stores the value and moves the cursor.
        edit.append("\n");
        AppRule.idle();
        assertEquals("4.5", act.model.getSsfCellValueEdit(2, 2));
        assertEquals("B3", at(act));
        // After the move the bar shows the new cell's content: B3 holds "1".
        assertEquals("1", edit.getText().toString());

        // commit() writes synchronously, so the next Enter already sees the setting that moves
        // right.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("enter_key_action", true).commit();
        edit.setText("");
        edit.append("Tea\n");
        AppRule.idle();
        // Text that is not a number is stored with a leading apostrophe.
        assertEquals("'Tea", act.model.getSsfCellValueEdit(2, 3));
        assertEquals("C3", at(act));
        // C2 keeps 2.4, so moving right from B3 to C3 left the cell above untouched.
        assertEquals("2.4", act.model.getSsfCellValueEdit(3, 2));
    }

    @Test
    public void cellTableScrollMovesColumnHeader() {
        MainActivity act = AppRule.launch().get();
        ObservableHorizontalScrollView cells = act.findViewById(R.id.cell_table_horizontal_scroll_view);
        ObservableHorizontalScrollView header = act.findViewById(R.id.column_header_horizontal_scroll_view);
        // Eight moves right, then settle, so the layout is done and the width can be measured.
        for (int i = 0; i < 8; i++) press(act, "→");
        settle();
        int width = cells.getChildAt(0).getWidth();
        // The table must be wider than the viewport by more than 100 px, or a scroll to 60 could
        // be clamped.
        assertTrue("table " + width + " view " + cells.getWidth(), width > cells.getWidth() + 100);
        cells.scrollTo(60, 0);
        AppRule.idle();
        assertEquals(60, cells.getScrollX());
        // The header follows the table's scroll position exactly.
        assertEquals(60, header.getScrollX());
    }

    static void run(MainActivity act, String script) {
        // The script is loaded first and then run; AppRule.idle lets the resulting UI work finish.
        act.keyInterpreter.init(script);
        act.keyInterpreter.executeCommands();
        AppRule.idle();
    }

    /** Save As from the options menu: the dialog gets a name and an extension, then OK. */
    static void saveAs(MainActivity act, String name, String extension) {
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_data_file_as));
        AlertDialog dialog = AppRule.dialog(act, "save_as");
        ((EditText) dialog.findViewById(R.id.save_file_name)).setText(name);
        AppRule.pick(dialog.findViewById(R.id.save_file_extension), extension);
        AppRule.ok(dialog);
    }

    @Test
    public void formulaFromInputFormulaScreenFollowsPrices() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity act = controller.get();
        // From A1, two moves right and seven down reach C8.
        pressAll(act, "→", "→", "↓", "↓", "↓", "↓", "↓", "↓", "↓");
        assertEquals("C8", at(act));
        press(act, "f(x)");
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        // The f(x) key starts the formula screen for a result.
        assertEquals(InputFormulaActivity.class.getName(), started.intent.getComponent().getClassName());
        controller.pause();
        InputFormulaActivity screen = Robolectric.buildActivity(InputFormulaActivity.class, started.intent).setup().get();
        ((EditText) screen.findViewById(R.id.formula_edit_text)).append("SUM(C2:C6)");
        screen.findViewById(R.id.formula_ok).performClick();
        shadowOf(act).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        MainActivity a = act;
        // The stored formula gets a leading "=" that the screen's text did not have.
        AppRule.waitFor(() -> a.view != null && "=SUM(C2:C6)".equals(a.model.getSsfCellValueEdit(3, 8)));
        assertEquals("15.6", act.model.getSsfCellValueEval(3, 8));

        // Six ↑ return to C2, where 2.4 is replaced by 3; the ↓ commits the value.
        pressAll(act, "↑", "↑", "↑", "↑", "↑", "↑", "CLR", "3", "↓");
        assertEquals("3", act.model.getSsfCellValueEdit(3, 2));
        // The shown C8 follows the change: 15.6 − 2.4 + 3 = 16.2.
        assertEquals("16.2", cellText(act, 3, 8));
    }

    @Test
    public void evalFollowsArithmeticRules() {
        MainActivity act = AppRule.launch().get();
        run(act, "<GO E1>2+3*4<EVAL><GO E2>(2+3)*4<EVAL><GO E3>-(1+2)*-2<EVAL>"
                + "<GO E4>C2*2-1<EVAL><GO E5>7/2<EVAL><GO E6>1+*2<EVAL>");
        // Multiplication binds tighter: 2+3*4 = 2+12 = 14, while (2+3)*4 gives 20.
        assertEquals("14", act.model.getSsfCellValueEdit(5, 1));
        assertEquals("20", act.model.getSsfCellValueEdit(5, 2));
        // Unary minus works before brackets and numbers: -(3) * -2 = 6.
        assertEquals("6", act.model.getSsfCellValueEdit(5, 3));
        // Cell references take the cell's value: C2 is 2.4, so 2.4*2-1 = 3.8.
        assertEquals("3.8", act.model.getSsfCellValueEdit(5, 4));
        // Division is not truncated: 7/2 = 3.5.
        assertEquals("3.5", act.model.getSsfCellValueEdit(5, 5));
        // An expression that fails to parse is kept as text, with the apostrophe prefix, and an
        // error toast is shown.
        assertEquals("'1+*2", act.model.getSsfCellValueEdit(5, 6));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Arithmetic Parse Error"));
    }

    @Test
    public void savedValuesAndCellSizesSurviveNewLoad() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity act = controller.get();
        pressAll(act, "→", "↓", "CLR", "8");
        act.contextMenuExec(R.id.menu_resize_cell);
        SeekBar width = act.findViewById(R.id.cell_width_seekbar_slider);
        SeekBar height = act.findViewById(R.id.cell_height_seekbar_slider);
        assertEquals(View.VISIBLE, ((View) width.getParent()).getVisibility());
        // The listener is called directly with fromUser true; the size is applied on
        // onStopTrackingTouch.
        shadowOf(width).getOnSeekBarChangeListener().onProgressChanged(width, 300, true);
        shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);
        shadowOf(height).getOnSeekBarChangeListener().onProgressChanged(height, 120, true);
        shadowOf(height).getOnSeekBarChangeListener().onStopTrackingTouch(height);
        press(act, "Save");
        // Save writes the sheet to data/initSheet.xlsx, which the relaunch then loads.
        assertTrue(new File(FileUtilMisc.getAbsoluteDirPath(act, "data"), "initSheet.xlsx").exists());

        act = AppRule.relaunch(controller).get();
        settle();
        assertEquals("8", act.model.getSsfCellValueEdit(2, 2));
        // The sizes come back as the user set them on the (zoomed) screen.
        assertEquals(300, act.view.cellTableView.getCellView(2, 3).getWidth());
        assertEquals(120, act.view.cellTableView.getCellView(1, 2).getHeight());
    }

    @Test
    public void touchingSizeBarsWithoutDraggingKeepsTheSizes() {
        MainActivity act = AppRule.launch().get();
        pressAll(act, "→", "↓");
        act.contextMenuExec(R.id.menu_resize_cell);
        settle();
        // Records the sizes before the bars are touched.
        List<Integer> sizes = List.of(act.view.cellTableView.getCellView(2, 3).getWidth(),
                act.view.cellTableView.getCellView(1, 2).getHeight());
        for (SeekBar bar : new SeekBar[]{act.findViewById(R.id.cell_width_seekbar_slider),
                act.findViewById(R.id.cell_height_seekbar_slider)}) {
            // Tracking starts and stops with no progress change in between.
            shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        settle();
        assertEquals(sizes, List.of(act.view.cellTableView.getCellView(2, 3).getWidth(),
                act.view.cellTableView.getCellView(1, 2).getHeight()));
    }

    @Test
    public void saveAsXlsKeepsValuesFormulasAndStyles() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity act = controller.get();
        // A2 gets a yellow fill and red font, and B2 is cleared and set to 5.
        run(act, "<GO A2><FILLCOLOR YELLOW><FONTCOLOR RED><GO B2><CLR>5");
        saveAs(act, "shop", ".xls");
        File xls = new File(FileUtilMisc.getAbsoluteDirPath(act, "data"), "shop.xls");
        assertTrue(xls.exists());

        act = AppRule.relaunch(controller).get();
        // After the relaunch the data file is the one named in Save As.
        assertEquals("shop.xls", act.conf.getDataFile());
        // An .xls file loads as POI's HSSFWorkbook, the older binary format.
        assertTrue(act.model.getCurrentWorkBook() instanceof HSSFWorkbook);
        assertEquals("'Milk", act.model.getSsfCellValueEdit(1, 2));
        assertEquals("5", act.model.getSsfCellValueEdit(2, 2));
        // The sample's formula in C7 survives the .xls round trip, and its evaluated value does
        // too.
        assertEquals("=SUM(C2:C6)", act.model.getSsfCellValueEdit(3, 7));
        assertEquals("15.6", act.model.getSsfCellValueEval(3, 7));
        CellStyle style = act.model.getSsfCell(1, 2, false).getCellStyle();
        assertEquals(IndexedColors.YELLOW.getIndex(), style.getFillForegroundColor());
        // The font colour is reached through the style's font index in the workbook.
        assertEquals(IndexedColors.RED.getIndex(), act.model.getCurrentWorkBook().getFontAt(style.getFontIndexAsInt()).getColor());
    }

    @Test
    public void csvSaveAndLoadUseSeparatorPref() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity act = controller.get();
        // With this setting the saved file separates fields with ';', as the asserted lines show.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("separator_in_csv_form", "[;]").commit();
        // The value contains a comma, to show that a comma does not split it under this separator.
        run(act, "<GO A3><CLR>Rye, dark");
        saveAs(act, "shop", ".csv");
        File csv = new File(FileUtilMisc.getAbsoluteDirPath(act, "data"), "shop.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Item;Quantity;Price", lines.get(0));
        // The third line holds row 3: item, quantity and price.
        assertEquals("Rye, dark;1;1.8", lines.get(2));

        act = AppRule.relaunch(controller).get();
        assertEquals("shop.csv", act.conf.getDataFile());
        // Reading splits on the same separator, so "Rye, dark" comes back as one cell.
        assertEquals("Rye, dark", act.model.getSsfCellValueEval(1, 3));
        assertEquals("2.4", act.model.getSsfCellValueEval(3, 2));
        assertEquals("15.6", act.model.getSsfCellValueEval(3, 7));
    }

    @Test
    public void csvSaveThatFailsToWriteKeepsLastSavedFile() throws Exception {
        MainActivity act = AppRule.launch().get();
        saveAs(act, "shop", ".csv");
        File csv = new File(FileUtilMisc.getAbsoluteDirPath(act, "data"), "shop.csv");
        // Keeps the file's content from the successful save, to compare after the failing one.
        List<String> saved = Files.readAllLines(csv.toPath());
        // A charset of the settings' list that can only decode.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("writing_data_charset", "ISO-2022-CN").commit();
        pressAll(act, "→", "↓", "CLR", "9", "Save");
        // The failed save leaves the earlier file as it was.
        assertEquals(saved, Files.readAllLines(csv.toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fail to save file"));
    }
}
