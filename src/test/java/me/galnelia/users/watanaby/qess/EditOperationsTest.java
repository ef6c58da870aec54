/*
 * Drives the spreadsheet app's context-menu edit commands end to end under Robolectric, then
 * checks the workbook model and the views. Each test launches MainActivity through launch(), moves
 * the cursor with go(), fires a command with menu(), and reads cells back with edit() or the
 * model's evaluated value. Dialog commands are answered through the AppRule helpers, and commands
 * that open another screen go through screenResult(). Positions are 1-based column and row
 * numbers, so (3, 4) is C4. Each test relies on the sample sheet the launch opens: Item, Quantity
 * and Price headings in A1:C1, grocery rows 2 to 6 and a Total row 7 whose C7 is =SUM(C2:C6).
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static me.galnelia.users.watanaby.qess.AppRule.dialog;
import static me.galnelia.users.watanaby.qess.AppRule.ok;
import static me.galnelia.users.watanaby.qess.AppRule.pick;
import static me.galnelia.users.watanaby.qess.AppRule.range;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a fixed 360 by 720 dp xhdpi screen, and the child counts and scroll positions
 * asserted below depend on that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class EditOperationsTest {

    /** Starts the app in touch mode, as on a phone: a cell view scrolled away then leaves no focus behind. */
    private static ActivityController<MainActivity> launch() {
        // Set before AppRule.launch creates the activity, and checked right after, so a test fails
        // at once when the window did not start in touch mode, instead of failing later on a
        // cursor assert.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<MainActivity> controller = AppRule.launch();
        assertTrue(controller.get().getWindow().getDecorView().isInTouchMode());
        return controller;
    }

    /**
     * Jumps to absolute column x and row y, where 0 stands for a heading, as the freeze test uses
     * with (0, 4) and (3, 0). It then drains the looper, so views and model agree on the new
     * position before the next command.
     */
    private static void go(MainActivity act, int x, int y) {
        act.view.cellTableView.currentCell.jumpAbsolute(x, y);
        AppRule.idle();
    }

    /**
     * contextMenuExec must report the id as handled, so an unknown id fails here rather than later
     * on a stale cell. Idling afterwards lets posted dialogs, toasts and view updates appear
     * before the test looks for them.
     */
    private static void menu(MainActivity act, int id) {
        assertTrue(act.contextMenuExec(id));
        AppRule.idle();
    }

    /**
     * Returns the cell in its editable form. Texts carry a leading apostrophe ('Milk), numbers
     * come back as plain digits and formulas keep their = sign, while getSsfCellValueEval gives
     * the shown value.
     */
    private static String edit(MainActivity act, int x, int y) {
        return act.model.getSsfCellValueEdit(x, y);
    }

    /**
     * Reads the text of the first clip item; each call here follows a copy or cut, so a primary
     * clip is present.
     */
    private static String clip(MainActivity act) {
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copyCutPasteRangesRowsColumnsAndSheets() {
        MainActivity act = launch().get();
        // With the cursor on C4, the three reference copies put the full address, then only the
        // column letter, then only the row number on the clipboard.
        go(act, 3, 4);
        menu(act, R.id.menu_copy_ref_cell);
        assertEquals("C4", clip(act));
        menu(act, R.id.menu_copy_ref_column);
        assertEquals("C", clip(act));
        menu(act, R.id.menu_copy_ref_row);
        assertEquals("4", clip(act));
        // The A2:B3 block is copied as tab-separated cells with rows ended by CRLF, as the
        // expected string shows.
        range(act, "A2", "B3");
        menu(act, R.id.menu_copy_cell);
        assertEquals("Milk\t2\r\nBread\t1\r\n", clip(act));
        // Pasting the 2 by 2 block at A10 fills A10:B11, so A11 gets Bread and B11 its quantity 1.
        go(act, 1, 10);
        menu(act, R.id.menu_paste_cell);
        assertEquals("'Milk", edit(act, 1, 10));
        assertEquals("1", edit(act, 2, 11));
        // A destination that overlaps the source is refused.
        range(act, "A2", "B3");
        menu(act, R.id.menu_copy_cell);
        // B3 lies inside the copied A2:B3, so the paste is refused with a toast and B3 keeps its
        // 1.
        go(act, 2, 3);
        menu(act, R.id.menu_paste_cell);
        assertEquals(act.getString(R.string.overlapped_source_and_destination), ShadowToast.getTextOfLatestToast());
        assertEquals("1", edit(act, 2, 3));

        // Cutting C2 and pasting at E2 moves 2.4 across, blanks C2 and leaves empty clipboard
        // text.
        go(act, 3, 2);
        menu(act, R.id.menu_cut_cell);
        go(act, 5, 2);
        menu(act, R.id.menu_paste_cell);
        assertEquals("2.4", edit(act, 5, 2));
        assertEquals("", edit(act, 3, 2));
        assertEquals("", clip(act));

        // Rows land from column A and columns from row 1, wherever the cursor is in them.
        go(act, 2, 4);
        // Row 4 is copied from B4 and pasted with the cursor at C12, yet it lands from A12: Apples
        // goes to A12 and C4's 3 to C12.
        menu(act, R.id.menu_copy_row);
        go(act, 3, 12);
        menu(act, R.id.menu_paste_row);
        assertEquals("'Apples", edit(act, 1, 12));
        assertEquals("3", edit(act, 3, 12));
        go(act, 2, 5);
        // Column B, copied from B5, lands in column G from row 1 even though the cursor is at G5,
        // so G1 gets Quantity and G5 gets 12.
        menu(act, R.id.menu_copy_column);
        go(act, 7, 5);
        menu(act, R.id.menu_paste_column);
        assertEquals("'Quantity", edit(act, 7, 1));
        assertEquals("12", edit(act, 7, 5));

        // Pasting a sheet onto itself overlaps the source, so it is refused with the same toast as
        // the block paste.
        menu(act, R.id.menu_copy_sheet);
        menu(act, R.id.menu_paste_sheet);
        assertEquals(act.getString(R.string.overlapped_source_and_destination), ShadowToast.getTextOfLatestToast());
        // Copies again, adds an empty sheet and selects it as item 1 of the list. Pasting from A1
        // then rebuilds the first sheet there, including Eggs in A5 and the formula in C7.
        menu(act, R.id.menu_copy_sheet);
        menu(act, R.id.menu_add_sheet);
        menu(act, R.id.menu_select_sheet);
        dialog(act, "select_sheet_dialog").getListView().performItemClick(null, 1, 1);
        go(act, 1, 1);
        menu(act, R.id.menu_paste_sheet);
        assertEquals("'Eggs", edit(act, 1, 5));
        assertEquals("=SUM(C2:C6)", edit(act, 3, 7));
    }

    @Test
    public void insertDeleteHideFreezeAndSizeBars() {
        MainActivity act = launch().get();
        go(act, 2, 3);
        // Inserting at row 3 pushes Bread down to A4 and leaves row 3 empty; deleting row 3 pulls
        // Bread back up.
        menu(act, R.id.menu_insert_row);
        assertEquals("", edit(act, 1, 3));
        assertEquals("'Bread", edit(act, 1, 4));
        menu(act, R.id.menu_delete_row);
        assertEquals("'Bread", edit(act, 1, 3));
        go(act, 2, 3);
        // Inserting at column B shifts Quantity to C1 and C3's 1.8 to D3; deleting the column
        // moves both back.
        menu(act, R.id.menu_insert_column);
        assertEquals("", edit(act, 2, 1));
        assertEquals("'Quantity", edit(act, 3, 1));
        assertEquals("1.8", edit(act, 4, 3));
        menu(act, R.id.menu_delete_column);
        assertEquals("'Quantity", edit(act, 2, 1));
        assertEquals("1.8", edit(act, 3, 3));

        // Hiding moves the cursor off the hidden line; unhiding one line shows its neighbours.
        go(act, 2, 3);
        // Row 3 is hidden with the cursor on it, so the cursor moves down to row 4.
        menu(act, R.id.menu_hide_row);
        assertTrue(act.model.getSsfRowHidden(3));
        assertEquals(4, act.view.cellTableView.currentCell.posY);
        menu(act, R.id.menu_unhide_row);
        assertFalse(act.model.getSsfRowHidden(3));
        go(act, 2, 3);
        // Hiding column B with the cursor on it moves the cursor right to column C, posX 3.
        menu(act, R.id.menu_hide_column);
        assertTrue(act.model.getSsfColumnHidden(2));
        assertEquals(3, act.view.cellTableView.currentCell.posX);
        menu(act, R.id.menu_unhide_column);
        assertFalse(act.model.getSsfColumnHidden(2));

        // Opening the width bar leaves the height bar gone; after the height command only the
        // height bar is checked.
        View width = act.findViewById(R.id.cell_width_seekbar_layout);
        View height = act.findViewById(R.id.cell_height_seekbar_layout);
        menu(act, R.id.menu_width_column);
        assertEquals(View.VISIBLE, width.getVisibility());
        assertEquals(View.GONE, height.getVisibility());
        menu(act, R.id.menu_height_row);
        assertEquals(View.VISIBLE, height.getVisibility());

        // At C4, freezing the upper side freezes rows 1 to 3 and no columns. Freezing the left
        // side then adds columns A and B, those left of C, and keeps the 3 rows.
        go(act, 3, 4);
        menu(act, R.id.menu_freeze_up_side);
        assertEquals(List.of(0, 3), List.of(act.conf.getFrozenColumnCount(), act.conf.getFrozenRowCount()));
        menu(act, R.id.menu_freeze_left_side);
        assertEquals(List.of(2, 3), List.of(act.conf.getFrozenColumnCount(), act.conf.getFrozenRowCount()));
        menu(act, R.id.menu_unfreeze_sheet);
        assertEquals(List.of(0, 0), List.of(act.conf.getFrozenColumnCount(), act.conf.getFrozenRowCount()));
        // At B3, freezing both sides freezes the 1 column left of and the 2 rows above the cursor.
        go(act, 2, 3);
        menu(act, R.id.menu_freeze_up_and_left_side);
        assertEquals(List.of(1, 2), List.of(act.conf.getFrozenColumnCount(), act.conf.getFrozenRowCount()));
    }

    @Test
    public void insertColumnShiftsWidthsWithTheirColumns() {
        MainActivity act = launch().get();
        Sheet sheet = act.model.getCurrentSheet();
        // POI column indices are 0-based, so 1 and 2 are columns B and C. They get distinct widths
        // so that their move can be seen.
        sheet.setColumnWidth(1, 3000);
        sheet.setColumnWidth(2, 5000);
        // B1 is column 2 in this test's numbering. The insert there shifts B and C into POI
        // columns 2 and 3 together with their widths.
        go(act, 2, 1);
        menu(act, R.id.menu_insert_column);
        // Quantity and Price move to C and D with their widths.
        assertEquals(List.of("'Price", 3000, 5000),
                List.of(edit(act, 4, 1), sheet.getColumnWidth(2), sheet.getColumnWidth(3)));
    }

    @Test
    public void columnViewsInsertedAndRemovedInRowsScrolledTo() {
        MainActivity act = launch().get();
        TableRecyclerView t = act.view.cellTableView.tableRecyclerView;
        ((LinearLayoutManager) t.cellTableRecyclerView.getLayoutManager()).scrollToPositionWithOffset(30, 0);
        SheetJobsTest.settle();
        int columns = t.getRowLayout(t.cellTableRecyclerView, 35).getChildCount();
        // Notifying the range (2, 2) adds exactly one view to the laid-out row 35, and removing
        // the same range takes it away again.
        t.notifyColumnRangeInserted(2, 2);
        assertEquals(columns + 1, t.getRowLayout(t.cellTableRecyclerView, 35).getChildCount());
        t.notifyColumnRangeRemoved(2, 2);
        assertEquals(columns, t.getRowLayout(t.cellTableRecyclerView, 35).getChildCount());
    }

    @Test
    public void freezeRowsAboveAndColumnsLeftShowAtOnce() {
        MainActivity act = launch().get();
        TableRecyclerView t = act.view.cellTableView.tableRecyclerView;
        // From row 4's heading; the cells then scroll down past row 30, the frozen rows stay on top.
        go(act, 0, 4);
        // Freezing from row 4's heading freezes rows 1 to 3, the same count as from a cell in that
        // row.
        menu(act, R.id.menu_freeze_up_side);
        SheetJobsTest.settle();
        ((LinearLayoutManager) t.cellTableRecyclerView.getLayoutManager()).scrollToPositionWithOffset(30, 0);
        SheetJobsTest.settle();
        // After the scroll past row 30, the header list still holds 4 children and Bread in row 3
        // is still shown.
        assertEquals(4, t.columnHeaderRecyclerView.getChildCount());
        assertEquals("Bread", SheetJobsTest.cellText(act, 1, 3));
        // From column C's heading; the cells then scroll right, columns A and B stay at the left.
        menu(act, R.id.menu_unfreeze_sheet);
        go(act, 3, 0);
        menu(act, R.id.menu_freeze_left_side);
        SheetJobsTest.settle();
        // Scrolls the cells 1500 px right; the frozen part stays laid out, as the child count of
        // row layout (2, 2) and Milk in A2 show.
        t.cellTableHorizontalScrollView.scrollTo(1500, 0);
        SheetJobsTest.settle();
        assertEquals(3, t.getRowLayout(2, 2).getChildCount());
        assertEquals("Milk", SheetJobsTest.cellText(act, 1, 2));
    }

    /**
     * Collects the shown values of rows 1 to 7 in column x, which is the sample sheet from its
     * heading row down to the Total row.
     */
    private static List<String> column(MainActivity act, int x) {
        List<String> out = new ArrayList<>();
        for (int y = 1; y <= 7; y++) out.add(act.model.getSsfCellValueEval(x, y));
        return out;
    }

    /** Picks the key column and the order in the sort dialog, then waits for the sorted sheet. */
    private static void sort(MainActivity act, int keyColumn, int order) {
        // The key spinner is 0-based, so key column 3 selects item 2. Order 0 sorts ascending and
        // order 1 descending, as the test's two sorts show.
        menu(act, R.id.menu_sort_rows_sheet);
        AlertDialog d = dialog(act, "sort_rows");
        ((Spinner) d.findViewById(R.id.sort_rows_key_spinner)).setSelection(keyColumn - 1);
        ((Spinner) d.findViewById(R.id.sort_rows_order_spinner)).setSelection(order);
        // The sort puts a new Sheet object in place, so waiting until getCurrentSheet differs from
        // the one saved here shows that the sort has finished.
        Sheet before = act.model.getCurrentSheet();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.waitFor(() -> act.model.getCurrentSheet() != before);
    }

    @Test
    public void sortRowsByKeyColumnBothWays() {
        MainActivity act = launch().get();
        go(act, 1, 1);
        // Sorts all seven rows ascending by column C: Bread, Milk, Eggs, Apples and Coffee by
        // their numbers, then the text rows Item and Total.
        sort(act, 3, 0);
        // Numbers come first, then texts; the heading row takes part too.
        assertEquals(List.of("Bread", "Milk", "Eggs", "Apples", "Coffee", "Item", "Total"), column(act, 1));
        // The sort replaces the current sheet instead of adding one, so the book still has a
        // single sheet.
        assertEquals(1, act.model.getCurrentWorkBook().getNumberOfSheets());
        // Order 1 sorts column B descending, so the quantities come in the order 12, 6, 2, 1, 1,
        // behind the texts and the blank.
        sort(act, 2, 1);
        // The first sort left a blank cell in B of the Total row: texts sort after numbers, so first now.
        assertEquals(List.of("Quantity", "", "12", "6", "2", "1", "1"), column(act, 2));
        assertEquals(List.of("Item", "Total", "Eggs", "Apples", "Milk", "Bread", "Coffee"), column(act, 1));
    }

    @Test
    public void sheetsAddSelectCloneRenameDeleteAndClear() {
        MainActivity act = launch().get();
        String first = act.model.getSheetName();
        // Adding a sheet makes two. The select dialog lists each sheet as its index in brackets
        // followed by its name.
        menu(act, R.id.menu_add_sheet);
        assertEquals(2, act.model.getCurrentWorkBook().getNumberOfSheets());
        menu(act, R.id.menu_select_sheet);
        AlertDialog select = dialog(act, "select_sheet_dialog");
        assertEquals("[0] " + first, select.getListView().getItemAtPosition(0));
        // Item 1 is the new, empty sheet, hence the blank A2 after switching to it.
        select.getListView().performItemClick(null, 1, 1);
        AppRule.idle();
        assertEquals(1, act.model.currentSheetNumber);
        assertEquals("", edit(act, 1, 2));

        // The rename dialog proposes the current name with _1 appended. OK writes the typed Stock
        // to the sheet at index 1.
        menu(act, R.id.menu_rename_sheet);
        AlertDialog rename = dialog(act, "rename_sheet_dialog");
        EditText to = rename.findViewById(R.id.to_item);
        assertEquals(act.model.getSheetName() + "_1", to.getText().toString());
        to.setText("Stock");
        ok(rename);
        assertEquals("Stock", act.model.getCurrentWorkBook().getSheetName(1));

        menu(act, R.id.menu_select_sheet);
        dialog(act, "select_sheet_dialog").getListView().performItemClick(null, 0, 0);
        AppRule.idle();
        // Back on sheet 0, cloning appends a copy at index 2; POI row 1, cell 0 is A2, which holds
        // Milk.
        menu(act, R.id.menu_clone_sheet);
        Workbook book = act.model.getCurrentWorkBook();
        assertEquals(3, book.getNumberOfSheets());
        assertEquals("Milk", book.getSheetAt(2).getRow(1).getCell(0).getStringCellValue());

        // Deleting the shown sheet leaves the screen on a sheet that is still in the book.
        go(act, 1, 1);
        // Deleting the shown sheet 0 leaves two sheets with Stock first, and currentSheetNumber
        // must index the very Sheet the model shows.
        menu(act, R.id.menu_delete_sheet);
        book = act.model.getCurrentWorkBook();
        assertEquals(List.of(2, "Stock"), List.of(book.getNumberOfSheets(), book.getSheetName(0)));
        assertEquals(book.getSheetAt(act.model.currentSheetNumber), act.model.getCurrentSheet());

        menu(act, R.id.menu_select_sheet);
        // Item 1 is now the clone, which still holds the sample data for the clear commands.
        dialog(act, "select_sheet_dialog").getListView().performItemClick(null, 1, 1);
        AppRule.idle();
        go(act, 2, 2);
        // Clearing B2 empties only that cell, with A2 and C2 kept. Clearing the row then empties
        // A2 and C2 as well.
        menu(act, R.id.menu_clear_cell);
        assertEquals(List.of("", "'Milk", "2.4"), List.of(edit(act, 2, 2), edit(act, 1, 2), edit(act, 3, 2)));
        menu(act, R.id.menu_clear_row);
        assertEquals(List.of("", ""), List.of(edit(act, 1, 2), edit(act, 3, 2)));
        go(act, 3, 4);
        // Clearing the column at C4 blanks C4 and also C7, the sum, while A4 keeps Apples.
        // Clearing the sheet then blanks A1 as well.
        menu(act, R.id.menu_clear_column);
        assertEquals(List.of("", "", "'Apples"), List.of(edit(act, 3, 4), edit(act, 3, 7), edit(act, 1, 4)));
        menu(act, R.id.menu_clear_sheet);
        assertEquals(List.of("", ""), List.of(edit(act, 1, 4), edit(act, 1, 1)));
    }

    @Test
    public void searchAndReplaceBarWithItsOptions() {
        MainActivity act = launch().get();
        menu(act, R.id.menu_search_replace_sheet);
        // The bar opens in simple mode, with the replace-all button hidden.
        assertEquals(View.VISIBLE, act.findViewById(R.id.included_search_layout).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.replace_all).getVisibility());
        EditText search = act.findViewById(R.id.search_text), replacement = act.findViewById(R.id.replacement_text);
        go(act, 1, 1);
        // Search is case sensitive by default, so bread finds nothing: a toast reports it and the
        // cursor stays on A1.
        search.setText("bread");
        act.findViewById(R.id.search_below).performClick();
        assertEquals(act.getString(R.string.text_is_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("A1", SheetJobsTest.at(act));
        search.setText("Bread");
        // Searching down from A1 stops at A3, the first Bread.
        act.findViewById(R.id.search_below).performClick();
        assertEquals("A3", SheetJobsTest.at(act));
        search.setText("Milk");
        // Searching up from A3 reaches Milk in A2.
        act.findViewById(R.id.search_above).performClick();
        assertEquals("A2", SheetJobsTest.at(act));
        replacement.setText("Oat");
        // replace_simple rewrites the match in the current cell, so A2 becomes Oat, stored as
        // text.
        act.findViewById(R.id.replace_simple).performClick();
        assertEquals("'Oat", edit(act, 1, 2));

        // Turning on regular expressions and ignore case switches the bar to the first and all
        // buttons and hides replace_simple.
        act.findViewById(R.id.search_replace_menu).performClick();
        AppRule.idle();
        AlertDialog options = dialog(act, "search_replace_dialog");
        ((CheckBox) options.findViewById(R.id.reg_ex_search_check_box)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.ignore_case_check_box)).setChecked(true);
        ok(options);
        assertEquals(View.GONE, act.findViewById(R.id.replace_simple).getVisibility());
        go(act, 1, 6);
        search.setText("E");
        replacement.setText("3");
        // At A6, ignore case lets E match the first e of Coffee. replace_first changes only that
        // one (Coff3e) and leaves the cursor on A6.
        act.findViewById(R.id.replace_first).performClick();
        assertEquals("'Coff3e", edit(act, 1, 6));
        assertEquals("A6", SheetJobsTest.at(act));
        // replace_all then turns the remaining e into 3 as well, giving Coff33.
        act.findViewById(R.id.replace_all).performClick();
        assertEquals("'Coff33", edit(act, 1, 6));
        // The pattern is matched against the edit form with its apostrophe. Searching up from A6
        // past Eggs and Apples, ^'b finds 'Bread in A3 because case is ignored.
        search.setText("^'b");
        act.findViewById(R.id.search_above).performClick();
        assertEquals("A3", SheetJobsTest.at(act));
    }

    /** Shows the search bar with the options set, on the cell at (1, y) with the search text filled in. */
    private static void searchBar(MainActivity act, boolean regEx, boolean ignoreCase, int y, String search) {
        // Opens the bar, sets both options in its dialog and confirms, then moves to the row; the
        // search text is typed last.
        menu(act, R.id.menu_search_replace_sheet);
        act.findViewById(R.id.search_replace_menu).performClick();
        AlertDialog options = dialog(act, "search_replace_dialog");
        ((CheckBox) options.findViewById(R.id.reg_ex_search_check_box)).setChecked(regEx);
        ((CheckBox) options.findViewById(R.id.ignore_case_check_box)).setChecked(ignoreCase);
        ok(options);
        go(act, 1, y);
        ((EditText) act.findViewById(R.id.search_text)).setText(search);
    }

    @Test
    public void regExReplaceWithBadPatternKeepsTheCell() {
        MainActivity act = launch().get();
        // ( is not a valid regular expression; replacing all with it must leave Apples in A4
        // unchanged.
        searchBar(act, true, false, 4, "(");
        act.findViewById(R.id.replace_all).performClick();
        assertEquals("'Apples", edit(act, 1, 4));
    }

    @Test
    public void plainReplaceIgnoringCaseWritesDollarLiterally() {
        MainActivity act = launch().get();
        // With regular expressions off the replacement is literal, so $2 is written as typed
        // instead of read as a group reference, as String.replaceAll would.
        searchBar(act, false, true, 2, "milk");
        ((EditText) act.findViewById(R.id.replacement_text)).setText("Milk $2");
        act.findViewById(R.id.replace_simple).performClick();
        assertEquals("'Milk $2", edit(act, 1, 2));
    }

    /** Opens the screen that the menu item asked for, lets the test fill it, and hands its result back. */
    private static void screenResult(ActivityController<MainActivity> controller, int menuId,
                                     Class<? extends Activity> screenClass, Consumer<Activity> fill) {
        MainActivity act = controller.get();
        menu(act, menuId);
        // The started intent is taken from the shadow before pausing, and the main activity is
        // paused while the other screen runs, as Android does when one screen starts another.
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        controller.pause();
        assertEquals(screenClass.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
        fill.accept(screen);
        // The screen's result code and intent are handed back as the activity result for the
        // intent that started it.
        shadowOf(act).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // Resuming puts a new SheetView in place, so waiting until act.view differs from the saved
        // one shows that the result has been applied.
        SheetView before = act.view;
        controller.resume();
        AppRule.waitFor(() -> act.view != before);
    }

    private static Consumer<Activity> series(int direction, String start, String increment, String count,
                                             String template) {
        // Builds a filler for the series screen: a direction radio button, start value, increment,
        // count and a template in which # stands for each value, as No.# shows.
        return screen -> {
            ((RadioButton) screen.findViewById(direction)).setChecked(true);
            ((EditText) screen.findViewById(R.id.series_start_value)).setText(start);
            ((EditText) screen.findViewById(R.id.series_increment)).setText(increment);
            ((EditText) screen.findViewById(R.id.series_count)).setText(count);
            ((EditText) screen.findViewById(R.id.series_template)).setText(template);
            screen.findViewById(R.id.series_ok).performClick();
        };
    }

    private static void fillSeries(ActivityController<MainActivity> controller, Consumer<Activity> fill) {
        screenResult(controller, R.id.menu_input_series_data, InputSeriesDataActivity.class, fill);
    }

    @Test
    public void seriesDataFillsRightDownOrTheRange() {
        ActivityController<MainActivity> controller = launch();
        MainActivity act = controller.get();
        go(act, 5, 2);
        // Rightward from E2: start 1, increment +2 and 3 values give No.1, No.3 and No.5 in E2:G2,
        // and H2 stays empty.
        fillSeries(controller, series(R.id.series_horizontal_button, "1", "+2", "3", "No.#"));
        assertEquals(List.of("'No.1", "'No.3", "'No.5", ""),
                List.of(edit(act, 5, 2), edit(act, 6, 2), edit(act, 7, 2), edit(act, 8, 2)));
        go(act, 5, 3);
        // Downward from E3 with *2, the values 10, 20 and 40 fill E3:E5. The count 1+2 is read as
        // 3, so E6 stays empty.
        fillSeries(controller, series(R.id.series_vertical_button, "10", "*2", "1+2", ""));
        assertEquals(List.of("10", "20", "40", ""),
                List.of(edit(act, 5, 3), edit(act, 5, 4), edit(act, 5, 5), edit(act, 5, 6)));
        // A range replaces the count; a bad increment stops after the first value.
        range(act, "F3", "G4");
        fillSeries(controller, series(R.id.series_vertical_button, "1", "+1", "1", ""));
        // F3:G4 receives 1 to 4 whatever the count. The values are sorted before comparing, so the
        // order within the range is left open, and F5 below it stays empty.
        List<String> filled = new ArrayList<>(
                List.of(edit(act, 6, 3), edit(act, 7, 3), edit(act, 6, 4), edit(act, 7, 4)));
        filled.sort(null);
        assertEquals(List.of("1", "2", "3", "4"), filled);
        assertEquals("", edit(act, 6, 5));
        go(act, 8, 3);
        // A bare + is no increment: 5 is written in H3, a toast reports the error and H4 stays
        // empty.
        fillSeries(controller, series(R.id.series_vertical_button, "5", "+", "3", ""));
        assertEquals(act.getString(R.string.error_in_increment), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("5", ""), List.of(edit(act, 8, 3), edit(act, 8, 4)));
    }

    @Test
    public void seriesOfLargeNumbersKeepsTheExponent() {
        ActivityController<MainActivity> controller = launch();
        MainActivity act = controller.get();
        go(act, 5, 2);
        // 1, then 1 times 100000, then 100000 times 100000, so G2 holds 1e10, shown in Java's
        // double notation as 1.0E10.
        fillSeries(controller, series(R.id.series_horizontal_button, "1", "*100000", "3", ""));
        assertEquals(List.of("1", "100000", "1.0E10"),
                List.of(edit(act, 5, 2), edit(act, 6, 2), edit(act, 7, 2)));
    }

    @Test
    public void fullScreenEditWritesLinesBack() {
        ActivityController<MainActivity> controller = launch();
        MainActivity act = controller.get();
        go(act, 1, 3);
        // The editor opens with A3's edit form 'Bread. The two typed lines come back with the
        // newline kept, and the cursor stays on A3.
        screenResult(controller, R.id.menu_full_screen_edit, TextEditorActivity.class, screen -> {
            EditText text = screen.findViewById(R.id.textedit_view);
            assertEquals("'Bread", text.getText().toString());
            text.setText("Rye\nbread");
            screen.findViewById(R.id.textedit_ok).performClick();
        });
        assertEquals("Rye\nbread", act.model.getSsfCellValueEval(1, 3));
        assertEquals("A3", SheetJobsTest.at(act));
    }

    /** Chooses the data type and display format in the type and format dialog. */
    private static void typeAndFormat(MainActivity act, int menuId, int type, String format) {
        menu(act, menuId);
        AlertDialog d = dialog(act, "change_format_dialog");
        ((Spinner) d.findViewById(R.id.data_type_spinner)).setSelection(type);
        AppRule.idle();
        Spinner formats = d.findViewById(R.id.display_format_spinner);
        assertEquals(type == 2 ? View.GONE : View.VISIBLE, formats.getVisibility());
        for (int i = 0; format != null && i < formats.getCount(); i++) {
            if (format.equals(((Map<?, ?>) formats.getItemAtPosition(i)).get("format"))) formats.setSelection(i);
        }
        ok(d);
    }

    @Test
    public void typeAndFormatDialogChangesCells() {
        MainActivity act = launch().get();
        go(act, 2, 5);
        // B5's 12 with User-defined 1 shows two decimals, 12.00.
        typeAndFormat(act, R.id.menu_type_and_format_cell, 0, "User-defined 1");
        assertEquals("12.00", act.model.getSsfCellValueEval(2, 5));
        go(act, 3, 2);
        // C2's 2.4 in 0.00% shows as 240.00%.
        typeAndFormat(act, R.id.menu_type_and_format_cell, 0, "0.00%");
        assertEquals("240.00%", act.model.getSsfCellValueEval(3, 2));
        go(act, 3, 3);
        // C3 holds 1.8. With the Date format it takes the model's date format index, and the day
        // part 1 shows as 1900/01/01 in the 1900 date system.
        typeAndFormat(act, R.id.menu_type_and_format_cell, 0, "Date");
        assertEquals(act.model.dateFormatIndex, act.model.getSsfCell(3, 3, false).getCellStyle().getDataFormat());
        assertEquals("1900/01/01", act.model.getSsfCellValueEval(3, 3));
        go(act, 2, 4);
        // Type 2 makes B4 text: the cell type becomes STRING and the format becomes 49, POI's
        // built-in text format "@".
        typeAndFormat(act, R.id.menu_type_and_format_cell, 2, null);
        assertEquals(CellType.STRING, act.model.getSsfCell(2, 4, false).getCellTypeEnum());
        assertEquals(49, act.model.getSsfCell(2, 4, false).getCellStyle().getDataFormat());
        // The command string types B2*3 into E1 as plain input. Type 1 then makes it the formula
        // =B2*3, which gives 6 because B2 holds 2.
        SheetJobsTest.run(act, "<GO E1><CLR>B2*3");
        typeAndFormat(act, R.id.menu_type_and_format_cell, 1, "General");
        assertEquals("=B2*3", edit(act, 5, 1));
        assertEquals("6", act.model.getSsfCellValueEval(5, 1));
    }

    private static CellStyle style(MainActivity act, int x, int y) {
        return act.model.getSsfCell(x, y, false).getCellStyle();
    }

    private static Font font(MainActivity act, int x, int y) {
        // A CellStyle holds only a font index, so the Font is looked up in the workbook.
        return act.model.getCurrentWorkBook().getFontAt(style(act, x, y).getFontIndexAsInt());
    }

    @Test
    public void styleDialogsApplyToCellsRowsColumnsAndSheet() {
        MainActivity act = launch().get();
        range(act, "A2", "B3");
        menu(act, R.id.menu_fill_color_cell);
        ListView colors = dialog(act, "fill_color_setting").findViewById(R.id.color_list_view);
        // Yellow is picked by matching the IndexedColors entry rather than a fixed position, so
        // reordering the list does not break the test.
        for (int i = 0; i < colors.getCount(); i++) {
            if (colors.getItemAtPosition(i) == IndexedColors.YELLOW) colors.performItemClick(null, i, i);
        }
        AppRule.idle();
        short yellow = IndexedColors.YELLOW.getIndex();
        // A2 and B3, both inside the range, turn yellow, while C3 outside it keeps AUTOMATIC.
        assertEquals(List.of(yellow, yellow, IndexedColors.AUTOMATIC.getIndex()),
                List.of(style(act, 1, 2).getFillForegroundColor(), style(act, 2, 3).getFillForegroundColor(),
                        style(act, 3, 3).getFillForegroundColor()));
        go(act, 2, 5);
        menu(act, R.id.menu_fill_color_row);
        colors = dialog(act, "fill_color_setting").findViewById(R.id.color_list_view);
        // The fill colour for row 5 is chosen by list position 3. It reaches C5 and also the row
        // style of POI row 4, which is row 5.
        colors.performItemClick(null, 3, 3);
        AppRule.idle();
        short third = ((IndexedColors) colors.getItemAtPosition(3)).getIndex();
        assertEquals(third, style(act, 3, 5).getFillForegroundColor());
        assertEquals(third, act.model.getCurrentSheet().getRow(4).getRowStyle().getFillForegroundColor());

        go(act, 3, 2);
        menu(act, R.id.menu_font_cell);
        AlertDialog fontDialog = dialog(act, "font_setting");
        // On C2 this picks red and 14 pt, then item 1 of each of the four on/off spinners; waiting
        // for the height shows that the font job has finished.
        pick(fontDialog.findViewById(R.id.font_color_spinner), IndexedColors.RED);
        pick(fontDialog.findViewById(R.id.font_size_spinner), "14");
        for (int id : new int[]{R.id.font_bold_spinner, R.id.font_italic_spinner, R.id.font_underline_spinner,
                R.id.font_strike_out_spinner}) {
            ((Spinner) fontDialog.findViewById(id)).setSelection(1);
        }
        ok(fontDialog);
        AppRule.waitFor(() -> font(act, 3, 2).getFontHeightInPoints() == 14);
        Font f = font(act, 3, 2);
        assertEquals(List.of(IndexedColors.RED.getIndex(), true, true, Font.U_SINGLE, true),
                List.of(f.getColor(), f.getBold(), f.getItalic(), f.getUnderline(), f.getStrikeout()));
        // B2, next to C2, keeps a font that is not bold.
        assertFalse(font(act, 2, 2).getBold());
        go(act, 1, 4);
        // A column font from A4 makes A6 bold and also the column style of POI column 0.
        menu(act, R.id.menu_font_column);
        fontDialog = dialog(act, "font_setting");
        ((Spinner) fontDialog.findViewById(R.id.font_bold_spinner)).setSelection(1);
        ok(fontDialog);
        AppRule.waitFor(() -> font(act, 1, 6).getBold());
        Workbook book = act.model.getCurrentWorkBook();
        assertTrue(book.getFontAt(act.model.getCurrentSheet().getColumnStyle(0).getFontIndexAsInt()).getBold());

        go(act, 2, 2);
        // Horizontal item 4 gives RIGHT and vertical item 1 gives TOP on B2.
        menu(act, R.id.menu_text_align_cell);
        AlertDialog align = dialog(act, "text_align");
        ((Spinner) align.findViewById(R.id.horizontal_align_spinner)).setSelection(4);
        ((Spinner) align.findViewById(R.id.vertical_align_spinner)).setSelection(1);
        ok(align);
        assertEquals(List.of(HorizontalAlignment.RIGHT, VerticalAlignment.TOP),
                List.of(style(act, 2, 2).getAlignmentEnum(), style(act, 2, 2).getVerticalAlignmentEnum()));
        // Sheet-wide alignment item 3 gives CENTER to B2, which keeps its TOP, and to the style of
        // column 20.
        menu(act, R.id.menu_text_align_sheet);
        align = dialog(act, "text_align");
        ((Spinner) align.findViewById(R.id.horizontal_align_spinner)).setSelection(3);
        ok(align);
        assertEquals(List.of(HorizontalAlignment.CENTER, VerticalAlignment.TOP, HorizontalAlignment.CENTER),
                List.of(style(act, 2, 2).getAlignmentEnum(), style(act, 2, 2).getVerticalAlignmentEnum(),
                        act.model.getCurrentSheet().getColumnStyle(20).getAlignmentEnum()));

        // Outer borders of B2:C3 in medium lines, then every side of column E's cells dotted.
        range(act, "B2", "C3");
        // Position item 1 with line item 1 draws medium outer borders on B2:C3: B2 gets top and
        // left only, and C3 gets bottom and right.
        menu(act, R.id.menu_border_cell);
        AlertDialog border = dialog(act, "border_setting");
        ((Spinner) border.findViewById(R.id.border_position_spinner)).setSelection(1);
        ((Spinner) border.findViewById(R.id.border_line_type_spinner)).setSelection(1);
        ok(border);
        AppRule.waitFor(() -> style(act, 3, 3).getBorderBottomEnum() == BorderStyle.MEDIUM);
        assertEquals(List.of(BorderStyle.MEDIUM, BorderStyle.MEDIUM, BorderStyle.NONE, BorderStyle.NONE),
                List.of(style(act, 2, 2).getBorderTopEnum(), style(act, 2, 2).getBorderLeftEnum(),
                        style(act, 2, 2).getBorderRightEnum(), style(act, 2, 2).getBorderBottomEnum()));
        assertEquals(BorderStyle.MEDIUM, style(act, 3, 3).getBorderRightEnum());
        go(act, 5, 3);
        // On column E, line item 3 puts dotted lines on the sides of POI column 4's style, top and
        // left among them.
        menu(act, R.id.menu_border_column);
        border = dialog(act, "border_setting");
        ((Spinner) border.findViewById(R.id.border_line_type_spinner)).setSelection(3);
        ok(border);
        AppRule.waitFor(() -> act.model.getCurrentSheet().getColumnStyle(4).getBorderTopEnum() == BorderStyle.DOTTED);
        assertEquals(BorderStyle.DOTTED, act.model.getCurrentSheet().getColumnStyle(4).getBorderLeftEnum());
    }

    @Test
    public void boldOnCellsWithRgbFillKeepsFillAndSharesOneFontAndStyle() {
        MainActivity act = launch().get();
        // A fill given as RGB, as other spreadsheet apps write it: its color index reads 0.
        Workbook book = act.model.getCurrentWorkBook();
        int fonts = book.getNumberOfFontsAsInt();
        XSSFCellStyle green = (XSSFCellStyle) book.createCellStyle();
        // Both cells share one style whose solid green fill is given as RGB only.
        green.setFillForegroundColor(new XSSFColor(new byte[]{0, (byte) 128, 0}, null));
        green.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        act.model.getSsfCell(1, 2, false).setCellStyle(green);
        act.model.getSsfCell(1, 3, false).setCellStyle(green);
        range(act, "A2", "A3");
        menu(act, R.id.menu_font_cell);
        AlertDialog fontDialog = dialog(act, "font_setting");
        ((Spinner) fontDialog.findViewById(R.id.font_bold_spinner)).setSelection(1);
        ok(fontDialog);
        AppRule.waitFor(() -> font(act, 1, 2).getBold() && font(act, 1, 3).getBold());
        // After bold, the book holds one more font and both cells still share one style index.
        assertEquals(List.of(fonts + 1, style(act, 1, 2).getIndex()), List.of(book.getNumberOfFontsAsInt(), style(act, 1, 3).getIndex()));
        // The fill survives as FF008000, the green with full alpha, read back from the style.
        assertEquals("FF008000", ((XSSFColor) style(act, 1, 3).getFillForegroundColorColor()).getARGBHex());
    }

    @Test
    public void fontColorOfColumnsOfXlsSheet() {
        // An .xls sheet gives no style for a column that has none.
        ActivityController<MainActivity> controller = launch();
        // Saved as an .xls file and relaunched from it, so the sheet is read back in that format.
        SheetJobsTest.saveAs(controller.get(), "shop", ".xls");
        MainActivity act = AppRule.relaunch(controller).get();
        // Dragging across the headings of columns B and C selects both. The FONTCOLOR command
        // gives POI column 2, which is C, a red style, and B3's font turns red as well.
        ScreensTest.drag(act, 2, 0, 3, 0);
        SheetJobsTest.run(act, "<FONTCOLOR RED>");
        Workbook book = act.model.getCurrentWorkBook();
        assertEquals(IndexedColors.RED.getIndex(), book.getFontAt(act.model.getCurrentSheet().getColumnStyle(2).getFontIndexAsInt()).getColor());
        assertEquals(IndexedColors.RED.getIndex(), font(act, 2, 3).getColor());
    }

    @Test
    public void commandsBarZoomAndReturnToPreviousSave() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity act = controller.get();
        menu(act, R.id.menu_run_commands_sheet);
        assertEquals(View.VISIBLE, act.findViewById(R.id.included_run_commands_layout).getVisibility());
        ((EditText) act.findViewById(R.id.commands_str)).setText("<GO B3><CLR>7<GO E1>");
        act.findViewById(R.id.run_commands_button).performClick();
        AppRule.idle();
        assertEquals("7", edit(act, 2, 3));
        assertEquals("E1", SheetJobsTest.at(act));
        act.findViewById(R.id.hide_run_commands).performClick();
        assertEquals(View.GONE, act.findViewById(R.id.included_run_commands_layout).getVisibility());

        menu(act, R.id.menu_show_zoom_sheet);
        assertEquals(View.VISIBLE, act.findViewById(R.id.included_zoom_layout).getVisibility());
        SheetJobsTest.settle();
        double scale = act.view.cellTableView.absoluteScale;
        int width = act.view.cellTableView.getCellView(2, 2).getWidth();
        // One zoom-in step multiplies the scale by 1.25, and C2's width grows by the same factor,
        // rounded up, within 1 px.
        act.findViewById(R.id.zoom_control_in).performClick();
        SheetJobsTest.settle();
        assertEquals(scale * 1.25, act.view.cellTableView.absoluteScale, 1e-9);
        assertEquals(Math.ceil(width * 1.25), act.view.cellTableView.getCellView(2, 2).getWidth(), 1);
        // One zoom-out step divides the scale back to the starting value.
        act.findViewById(R.id.zoom_control_out).performClick();
        assertEquals(scale, act.view.cellTableView.absoluteScale, 1e-9);
        act.findViewById(R.id.zoom_control_hide).performClick();
        assertFalse(act.conf.isZoomButtonVisible());

        // The save keeps the file as it was before as a history copy; picking it brings 1 back in B3.
        AppRule.press(act, "Save");
        // The save leaves exactly one history file, named initSheet.xlsx with a ~ suffix. Its time
        // is set a minute back, before the history dialog is opened.
        File data = new File(FileUtilMisc.getAbsoluteDirPath(act, "data"));
        File[] history = data.listFiles((dir, name) -> name.startsWith("initSheet.xlsx~"));
        assertEquals(1, history.length);
        assertTrue(history[0].setLastModified(System.currentTimeMillis() - 60000));
        act.onOptionsItemSelected(new RoboMenuItem(R.id.action_return_to_previous_save));
        AppRule.idle();
        ListView versions = dialog(act, "history").findViewById(R.id.history_list_view);
        // The history list has two entries, with the copy at item 1 under its file name; picking
        // it reloads that file.
        assertEquals(2, versions.getCount());
        assertEquals(history[0].getName(), ((Map<?, ?>) versions.getItemAtPosition(1)).get("Name"));
        versions.performItemClick(null, 1, 1);
        // The sheet is loaded again in the background; the table shows it after a frame.
        AppRule.waitFor(() -> {
            SheetJobsTest.settle();
            return "1".equals(SheetJobsTest.cellText(act, 2, 3));
        });
        // The model holds the restored 1 too, not only the table view.
        assertEquals("1", act.model.getSsfCellValueEdit(2, 3));
    }
}
