/*
 * Robolectric tests that drive the database query screen the way a user reaches it. Each test
 * starts the app through AppRule.launch, opens DbQueryActivity from the cell or column context
 * menu or the options menu, and builds the started intent by hand, because Robolectric only
 * records it. Create and select finish off the main thread, so the helpers poll the result view
 * with AppRule.waitFor and compare its text grid. Screens opened for a result, such as the table
 * list or the file picker, are built the same way, and their result code and intent are handed
 * back with receiveResult.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static me.galnelia.users.watanaby.qess.AppRule.dialog;
import static me.galnelia.users.watanaby.qess.AppRule.ok;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give every test the same screen size and density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DbQueryTest {

    /** Marks A1:C6 and opens the query screen from the cell context menu. */
    private static ActivityController<DbQueryActivity> query(MainActivity act) {
        // The range has to be marked before the menu item runs, because the query screen receives
        // it and shows it in db_range ("A1:C6" in the first test).
        AppRule.range(act, "A1", "C6");
        act.contextMenuExec(R.id.menu_sql_query_cell);
        // The started activity is only recorded, so it is built from that intent; setup runs
        // create, start and resume.
        Intent intent = shadowOf(act).getNextStartedActivity();
        return Robolectric.buildActivity(DbQueryActivity.class, intent).setup();
    }

    /**
     * The text is set directly without key events, and an empty string clears whatever an earlier
     * call left in the field.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String result(DbQueryActivity q) {
        return ((TextView) q.findViewById(R.id.db_result_text)).getText().toString();
    }

    private static void create(DbQueryActivity q, String table) {
        type(q, R.id.db_table_name_create, table);
        q.findViewById(R.id.db_create_button).performClick();
        // Waits for either outcome and then asserts "Success", so a failing create shows its error
        // text in the assertion message.
        AppRule.waitFor(() -> result(q).equals("Success") || result(q).startsWith("Error"));
        assertEquals("Success", result(q));
    }

    /**
     * All four fields are written on every call so that nothing from an earlier select carries
     * over; an empty limit or conditions string leaves that part unset.
     */
    private static String select(DbQueryActivity q, String table, String columns, String conditions, String limit) {
        type(q, R.id.db_table_name_select, table);
        type(q, R.id.db_columns_select, columns);
        type(q, R.id.db_conditions, conditions);
        type(q, R.id.db_limit, limit);
        q.findViewById(R.id.db_select_button).performClick();
        AppRule.waitFor(() -> result(q).length() > 0);
        return result(q);
    }

    /**
     * Reads the adapter rather than the child views, so rows that are not laid out are counted
     * too.
     */
    private static List<String> tables(DbTableListActivity l) {
        ListView list = l.findViewById(R.id.db_table_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add((String) list.getAdapter().getItem(i));
        return out;
    }

    /** Long-presses the list row and picks the context menu item. */
    private static void contextItem(DbTableListActivity l, int position, int itemId) {
        ListView list = l.findViewById(R.id.db_table_list);
        // Idling first lets the list lay out its rows; getChildAt counts visible rows only, so the
        // position matches the adapter position only while the list is at the top.
        AppRule.idle();
        list.getChildAt(position).performLongClick();
        // The context menu appears as a dialog, and its item is found by id rather than by place,
        // so a change in menu order does not break the test.
        AlertDialog menu = AppRule.dialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        AppRule.idle();
    }

    @Test
    public void createsTableFromRangeSelectsAndLoadsResultAsTsv() throws Exception {
        ActivityController<MainActivity> main = AppRule.launch();
        MainActivity act = main.get();
        DbQueryActivity q = query(act).get();
        // The sheet is stopped as it would be under the query screen; restart and resume later
        // bring it back.
        main.pause().stop();
        assertEquals("A1:C6", ((EditText) q.findViewById(R.id.db_range)).getText().toString());
        create(q, "t1");
        // Each cell is padded to 8 characters between "| " and "|". Columns keep their sheet
        // letters. ids count the range rows from 1, so "id > 1" skips the first row, and limit 3
        // keeps Milk, Bread and Apples.
        assertEquals("| A       | C       |\n| Milk    | 2.4     |\n| Bread   | 1.8     |\n| Apples  | 3       |\n",
                select(q, "t1", "A,C", "where id > 1", "3"));

        shadowOf(q).clickMenuItem(R.id.menu_query_db_load_result);
        // Accepting the suggested name writes data/new1.tsv: tab-separated, CRLF line ends, no
        // header line.
        ok(dialog(q, "new_file"));
        File tsv = new File(q.getExternalFilesDir(null), "data/new1.tsv");
        assertEquals("Milk\t2.4\r\nBread\t1.8\r\nApples\t3\r\n", new String(Files.readAllBytes(tsv.toPath()), StandardCharsets.UTF_8));
        assertTrue(q.isFinishing());
        // back on the sheet, the result is the loaded data file
        main.restart().resume();
        // The loaded file is read on a background thread. The model takes column then row,
        // 1-based: "Apples\t3" is the third line, so (2,3) gives "3".
        AppRule.waitForLoad(act);
        assertEquals("Milk", act.model.getSsfCellValueEval(1, 1));
        assertEquals("3", act.model.getSsfCellValueEval(2, 3));
    }

    @Test
    public void loadedResultOpensWhileTheDataFileLiesInASubfolder() throws Exception {
        ActivityController<MainActivity> main = AppRule.launch();
        MainActivity act = main.get();
        // Opening a file from a subfolder makes that file the current one before the query screen
        // opens.
        File sub = FilesTest.dir(act, "data/sub");
        Files.write(new File(sub, "prices.csv").toPath(), "Tea,3\nJam,5\n".getBytes(StandardCharsets.UTF_8));
        SheetJobsTest.run(act, "<OPEN data sub/prices.csv>");
        AppRule.waitForLoad(act);
        act.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_load_data_file_via_sql));
        Intent intent = shadowOf(act).getNextStartedActivity();
        main.pause().stop();
        DbQueryActivity q = Robolectric.buildActivity(DbQueryActivity.class, intent).setup().get();
        ((TextView) q.findViewById(R.id.db_source_path_view)).setText("data/sub/prices.csv");
        create(q, "p");
        select(q, "p", "A,B", "where id = 2", "");
        shadowOf(q).clickMenuItem(R.id.menu_query_db_load_result);
        AlertDialog name = dialog(q, "new_file");
        ((EditText) name.findViewById(R.id.new_file_name)).setText("big");
        ok(name);
        main.restart().resume();
        AppRule.waitForLoad(act);
        assertEquals("Jam", act.model.getSsfCellValueEval(1, 1));
        assertEquals("5", act.model.getSsfCellValueEval(2, 1));
    }

    @Test
    public void createsTableFromPickedCsvFile() throws Exception {
        ActivityController<MainActivity> main = AppRule.launch();
        MainActivity act = main.get();
        File data = new File(act.getExternalFilesDir(null), "data");
        // The quoted field holds a comma but stays one column; it later shows as "Osaka,.."
        // because it is cut to 6 characters plus "..".
        Files.write(new File(data, "people.csv").toPath(), "Ann,30,Tokyo\nBob,25,\"Osaka, Kita\"\n".getBytes(StandardCharsets.UTF_8));
        act.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_load_data_file_via_sql));
        Intent intent = shadowOf(act).getNextStartedActivity();
        main.pause().stop();
        DbQueryActivity q = Robolectric.buildActivity(DbQueryActivity.class, intent).setup().get();
        // Opened from the options menu, the screen shows the file source and hides the sheet
        // range.
        assertEquals(View.VISIBLE, q.findViewById(R.id.db_file_layout).getVisibility());
        assertEquals(View.GONE, q.findViewById(R.id.db_sheet_range_layout).getVisibility());

        // Tapping the source view opens the file manager for a result; the test builds it, taps
        // the file and passes its answer back.
        q.findViewById(R.id.db_source_path_view).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(q).getNextStartedActivityForResult();
        FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, pick.intent).setup().get();
        FilesTest.tap(fm, "people.csv");
        shadowOf(q).receiveResult(pick.intent, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
        assertEquals("data/people.csv", ((TextView) q.findViewById(R.id.db_source_path_view)).getText().toString());
        create(q, "t2");
        // "*" includes the id column first, numbered from 1 for each line of the file.
        assertEquals("| id      | A       | B       | C       |\n| 1       | Ann     | 30      | Tokyo   |\n| 2       | Bob     | 25      | Osaka,..|\n",
                select(q, "t2", "*", "", ""));
    }

    @Test
    public void tableListRenamesDeletesPicksAndDropsAll() {
        ActivityController<DbQueryActivity> qc = query(AppRule.launch().get());
        DbQueryActivity q = qc.get();
        create(q, "t1");
        create(q, "t2");
        shadowOf(q).clickMenuItem(R.id.menu_query_db_table_list);
        ShadowActivity.IntentForResult request = shadowOf(q).getNextStartedActivityForResult();
        qc.pause();
        DbTableListActivity l = Robolectric.buildActivity(DbTableListActivity.class, request.intent).setup().get();
        // Both tables are listed in the order they were created.
        assertEquals(List.of("t1", "t2"), tables(l));

        contextItem(l, 0, R.id.context_menu_rename);
        AlertDialog rename = dialog(l, "rename_db_table");
        // The rename dialog proposes the old name with "_1" appended.
        assertEquals("t1_1", ((EditText) rename.findViewById(R.id.to_item)).getText().toString());
        ((EditText) rename.findViewById(R.id.to_item)).setText("t9");
        ok(rename);
        assertEquals(List.of("t9", "t2"), tables(l));

        contextItem(l, 0, R.id.context_menu_delete);
        ok(dialog(l, "del_db_table"));
        assertEquals(List.of("t2"), tables(l));

        // tapping a table hands it to the query screen's table field
        shadowOf((ListView) l.findViewById(R.id.db_table_list)).performItemClick(0);
        assertTrue(l.isFinishing());
        shadowOf(q).receiveResult(request.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        qc.resume();
        // The picked name is appended after ", " to the text the field already held; the next test
        // shows that an empty field receives the name alone.
        assertEquals("t1, t2", ((EditText) q.findViewById(R.id.db_table_name_select)).getText().toString());

        // A fresh list screen is opened from the same request to check dropping every table.
        l = Robolectric.buildActivity(DbTableListActivity.class, request.intent).setup().get();
        shadowOf(l).clickMenuItem(R.id.menu_query_drop_all_tables);
        assertEquals(List.of(), tables(l));
    }

    @Test
    public void tablePickedIntoAnEmptyFieldSelectsIt() {
        ActivityController<DbQueryActivity> qc = query(AppRule.launch().get());
        DbQueryActivity q = qc.get();
        create(q, "few");
        // The field is emptied so the pick fills it instead of appending.
        type(q, R.id.db_table_name_select, "");
        shadowOf(q).clickMenuItem(R.id.menu_query_db_table_list);
        ShadowActivity.IntentForResult request = shadowOf(q).getNextStartedActivityForResult();
        qc.pause();
        DbTableListActivity l = Robolectric.buildActivity(DbTableListActivity.class, request.intent).setup().get();
        shadowOf((ListView) l.findViewById(R.id.db_table_list)).performItemClick(0);
        shadowOf(q).receiveResult(request.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        qc.resume();
        assertEquals("few", ((EditText) q.findViewById(R.id.db_table_name_select)).getText().toString());
        type(q, R.id.db_columns_select, "A");
        type(q, R.id.db_conditions, "where id = 2");
        q.findViewById(R.id.db_select_button).performClick();
        AppRule.waitFor(() -> result(q).length() > 0);
        // id 2 is the sheet row holding Milk, as in the first test.
        assertEquals("| A       |\n| Milk    |\n", result(q));
    }

    @Test
    public void queryFailuresShowInTheResult() {
        DbQueryActivity q = query(AppRule.launch().get()).get();
        // nothing selected yet: nothing to save
        shadowOf(q).clickMenuItem(R.id.menu_query_db_load_result);
        // Nothing has been selected yet, so saving shows the no_data toast and the screen stays
        // open.
        ok(dialog(q, "new_file"));
        assertEquals(q.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertFalse(q.isFinishing());
        // An unknown table gives the no_data text, not an SQL error.
        assertEquals(q.getString(R.string.no_data), select(q, "nope", "*", "", ""));
        create(q, "t1");
        // "where zz" names a column that does not exist, so SQLite reports "no such column: zz".
        String error = select(q, "t1", "*", "where zz", "");
        // the one-cell error is shown whole, not as a grid
        assertTrue(error, error.startsWith("SQL Error: ") && error.contains("no such column: zz"));
    }

    @Test
    public void wholeColumnsRangeTakesEveryRow() {
        MainActivity act = AppRule.launch().get();
        AppRule.range(act, "B2", "C3");
        // From the column menu, the marked B2:C3 widens to whole columns, B:C.
        act.contextMenuExec(R.id.menu_sql_query_column);
        DbQueryActivity q = Robolectric.buildActivity(DbQueryActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        assertEquals("B:C", ((EditText) q.findViewById(R.id.db_range)).getText().toString());
        create(q, "t1");
        // ids follow sheet rows here: id 1 is row 1 and id 7 is row 7, whose empty B cell shows as
        // a blank padded cell.
        assertEquals("| B       | C       |\n| Quanti..| Price   |\n|         | 15.6    |\n",
                select(q, "t1", "B,C", "where id in (1, 7)", ""));
    }

    @Test
    public void createFromFileChecksTheFileAndTakesUnevenRows() throws Exception {
        MainActivity act = AppRule.launch().get();
        Files.write(new File(act.getExternalFilesDir(null), "data/r.csv").toPath(), "a,b,c\nd,e\n".getBytes(StandardCharsets.UTF_8));
        act.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_load_data_file_via_sql));
        DbQueryActivity q = Robolectric.buildActivity(DbQueryActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        TextView source = q.findViewById(R.id.db_source_path_view);
        // Without a source file the create button shows a toast and goes no further; an
        // unsupported extension such as .doc is refused the same way.
        q.findViewById(R.id.db_create_button).performClick();
        assertEquals(q.getString(R.string.input_file_is_not_specified), ShadowToast.getTextOfLatestToast());
        source.setText("data/r.doc");
        q.findViewById(R.id.db_create_button).performClick();
        assertEquals(q.getString(R.string.this_type_is_not_supported), ShadowToast.getTextOfLatestToast());
        source.setText("data/r.csv");
        create(q, "r");
        // The short line "d,e" is padded with an empty C.
        assertEquals("| A       | B       | C       |\n| a       | b       | c       |\n| d       | e       |         |\n",
                select(q, "r", "A,B,C", "", ""));
        source.setText("data/initSheet.xlsx");
        create(q, "x");
        // A formula cell is stored as its formula text, "=SUM(C..", not as its value.
        assertEquals("| A       | C       |\n| Milk    | 2.4     |\n| Total   | =SUM(C..|\n",
                select(q, "x", "A,C", "where id in (2, 7)", ""));
    }

    @Test
    public void createFromSpreadsheetSkipsARowWithNoCells() throws Exception {
        MainActivity act = AppRule.launch().get();
        try (XSSFWorkbook book = new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(new File(act.getExternalFilesDir(null), "data/gap.xlsx"))) {
            Sheet sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("Tea");
            // Row 2 exists but holds no cells; it is skipped, so Jam directly follows Tea.
            sheet.createRow(1);
            sheet.createRow(2).createCell(0).setCellValue("Jam");
            book.write(out);
        }
        act.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_load_data_file_via_sql));
        DbQueryActivity q = Robolectric.buildActivity(DbQueryActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        ((TextView) q.findViewById(R.id.db_source_path_view)).setText("data/gap.xlsx");
        create(q, "g");
        assertEquals("| A       |\n| Tea     |\n| Jam     |\n", select(q, "g", "A", "", ""));
    }

    @Test
    public void queryScreenWithoutTheSheetCloses() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DbQueryActivity.class);
        // With no sheet activity recorded, the query screen finishes during setup; destroy then
        // ends the controller.
        MainActivity.weakActivity = null;
        ActivityController<DbQueryActivity> c = Robolectric.buildActivity(DbQueryActivity.class, intent).setup();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }
}
