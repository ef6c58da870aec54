/*
 * Robolectric tests drive the app's file screens from end to end: splitting CSV, TXT, XLSX and XLS
 * files; opening and creating data files; copying, renaming and deleting in the file manager;
 * backup and restore; export, import and external delete through a documents provider; and the
 * sheet previewer. Robolectric does not launch the activities an action asks for, so most tests
 * open a screen from MainActivity through AppRule, take the intent it started with next, and pass
 * that intent to start to build the following screen, repeating down the chain. The tests share no
 * fields. Each one writes its input files under the app's files folders first, then reads the
 * output files back after the screens have run.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed screen qualifiers give every test the same layout size and density, so the views found
 * by id are inflated the same way in each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FilesTest {

    /**
     * setup() takes the activity through create, start and resume. Idling afterwards lets work
     * posted during those steps finish before the test touches the screen.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T act = Robolectric.buildActivity(cls, intent).setup().get();
        AppRule.idle();
        return act;
    }

    /**
     * Idling first lets a click handler's posted startActivity run before the queue is read.
     * getNextStartedActivity removes the intent it returns, so a second call yields the intent
     * started after it. The assertion makes a missing start fail here instead of as a null further
     * on.
     */
    static Intent next(Activity act) {
        AppRule.idle();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return intent;
    }

    /** The row of the named file in the file manager's list. */
    static int position(FileManagerActivity fm, String name) {
        // A linear scan that returns the first row whose name matches. Throwing AssertionError
        // makes a missing file fail the test with its name, instead of passing -1 to a click.
        for (int i = 0; i < fm.fileListItems.size(); i++) {
            if (fm.fileListItems.get(i).getFileName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps the named row of the file manager's list. */
    static void tap(FileManagerActivity fm, String name) {
        // performItemClick fires the list's item-click listener at that position, just as a user
        // tap would, and the idle lets the handler's follow-up work run.
        shadowOf((ListView) fm.findViewById(R.id.file_manage_list_view)).performItemClick(position(fm, name));
        AppRule.idle();
    }

    static File dir(Activity act, String name) {
        // The folder is resolved under the external files dir. mkdirs creates nested paths such as
        // "data/sub" in one call, and its result is ignored, so a folder that already exists is
        // fine.
        File dir = new File(act.getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }

    static List<String> lines(File file) throws Exception {
        // readAllLines strips the line terminators, so a file ending in a newline yields no
        // trailing empty string. That lets the expected lists match the written lines exactly.
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void splitCsvFromFileManagerGivesPartsOfMaxRows() throws Exception {
        MainActivity main = AppRule.launch().get();
        File data = dir(main, "data");
        List<String> rows = new ArrayList<>();
        // Each row quotes a field that holds a comma, for example r1,"x, 1". The part files must
        // therefore carry whole lines through unchanged, not fields re-split on commas.
        for (int i = 1; i <= 7; i++) rows.add("r" + i + ",\"x, " + i + "\"");
        Files.write(new File(data, "rows.csv").toPath(), rows);

        // The split menu item opens a file manager, and tapping a file there starts the split
        // screen with that file's details.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_split_data_file));
        FileManagerActivity fm = start(FileManagerActivity.class, next(main));
        tap(fm, "rows.csv");
        SplitFileActivity split = start(SplitFileActivity.class, next(fm));
        ((EditText) split.findViewById(R.id.split_max_rows)).setText("3");
        split.findViewById(R.id.button_split_file_start).performClick();
        // Splitting runs until the split screen finishes, so the test waits for isFinishing before
        // it reads any part files.
        AppRule.waitFor(split::isFinishing);

        // Seven rows in parts of at most 3 rows give 3 + 3 + 1, numbered from 1 after an
        // underscore in the input's name.
        assertEquals(rows.subList(0, 3), lines(new File(data, "rows_1.csv")));
        assertEquals(rows.subList(3, 6), lines(new File(data, "rows_2.csv")));
        assertEquals(rows.subList(6, 7), lines(new File(data, "rows_3.csv")));
    }

    @Test
    public void splitXlsxInSubfolderTakesSheetAndRange() throws Exception {
        MainActivity main = AppRule.launch().get();
        File sub = dir(main, "data/sub");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            // The first sheet holds a decoy value, so picking sheet 2 must skip it entirely.
            book.createSheet("first").createRow(0).createCell(0).setCellValue("skip");
            Sheet sheet = book.createSheet("second");
            for (int i = 0; i < 8; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue("k" + i);
                row.createCell(1).setCellValue(i);
                // Column C lies outside the A2:B6 range, so it must not reach the output.
                row.createCell(2).setCellValue("out");
            }
            try (FileOutputStream out = new FileOutputStream(new File(sub, "book.xlsx"))) { book.write(out); }
        }

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_split_data_file));
        FileManagerActivity fm = start(FileManagerActivity.class, next(main));
        // Tapping a folder row starts another file manager for that folder, which is built from
        // fm's started intent.
        tap(fm, "sub");
        FileManagerActivity fmSub = start(FileManagerActivity.class, next(fm));
        tap(fmSub, "book.xlsx");
        SplitFileActivity split = start(SplitFileActivity.class, next(fmSub));
        ((EditText) split.findViewById(R.id.split_output_sheet_number)).setText("2");
        ((EditText) split.findViewById(R.id.split_output_range)).setText("A2:B6");
        ((EditText) split.findViewById(R.id.split_max_rows)).setText("2");
        split.findViewById(R.id.button_split_file_start).performClick();
        AppRule.waitFor(split::isFinishing);

        List<String> got = new ArrayList<>();
        // Range A2:B6 selects the five rows k1 to k5. With parts of 2 rows that gives 2 + 2 + 1,
        // so three files, and the test later checks that book_4 is absent.
        for (int part = 1; part <= 3; part++) {
            try (XSSFWorkbook book = new XSSFWorkbook(new File(sub, "book_" + part + ".xlsx"))) {
                Sheet sheet = book.getSheetAt(0);
                assertEquals("second", sheet.getSheetName());
                // The source rows are 1 to 5, yet every part's last row index is below 2. Each
                // part's rows therefore start again at the top of its sheet.
                assertTrue(sheet.getLastRowNum() < 2);
                // getNumericCellValue returns a double, so 1 prints as 1.0. getLastCellNum is one
                // past the last cell's index, so 2 means only columns A and B were written.
                for (Row row : sheet) got.add(row.getCell(0).getStringCellValue() + "=" + row.getCell(1).getNumericCellValue() + "/" + row.getLastCellNum());
            }
        }
        assertEquals("[k1=1.0/2, k2=2.0/2, k3=3.0/2, k4=4.0/2, k5=5.0/2]", got.toString());
        // Outputs are written beside the input inside data/sub, and no extra part exists past the
        // third.
        assertTrue(!new File(sub, "book_4.xlsx").exists());
    }

    @Test
    public void splitXlsxKeepsNumbersOfCellsWithoutType() throws Exception {
        MainActivity main = AppRule.launch().get();
        File data = dir(main, "data");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet("n");
            for (int i = 0; i < 3; i++) {
                XSSFCell cell = (XSSFCell) sheet.createRow(i).createCell(0);
                cell.setCellValue(10 + i);
                // Removing the t attribute leaves a cell with no type. In SpreadsheetML that means
                // a number, so the splitter must read such cells as numeric and not drop them.
                cell.getCTCell().unsetT();
            }
            try (FileOutputStream out = new FileOutputStream(new File(data, "num.xlsx"))) { book.write(out); }
        }

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_split_data_file));
        FileManagerActivity fm = start(FileManagerActivity.class, next(main));
        tap(fm, "num.xlsx");
        SplitFileActivity split = start(SplitFileActivity.class, next(fm));
        ((EditText) split.findViewById(R.id.split_max_rows)).setText("2");
        split.findViewById(R.id.button_split_file_start).performClick();
        AppRule.waitFor(split::isFinishing);

        List<Double> got = new ArrayList<>();
        // Three rows in parts of 2 give num_1 with 10 and 11, and num_2 with 12.
        for (int part = 1; part <= 2; part++) {
            try (XSSFWorkbook book = new XSSFWorkbook(new File(data, "num_" + part + ".xlsx"))) {
                for (Row row : book.getSheetAt(0)) got.add(row.getCell(0).getNumericCellValue());
            }
        }
        assertEquals(List.of(10.0, 11.0, 12.0), got);
    }

    /** The arguments the split screen hands to a splitter: all of sheet 1, in parts of maxRows rows. */
    static Bundle split(File dir, String name, int maxRows) {
        // absPath is the folder and inFileName the bare name. With no range key set, the whole of
        // sheet 1 is split.
        Bundle args = new Bundle();
        args.putString("absPath", dir.getPath());
        args.putString("inFileName", name);
        args.putInt("sheetNumber", 1);
        args.putInt("maxRows", maxRows);
        return args;
    }

    @Test
    public void splitXlsxKeepsBooleansAndInlineStrings() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // SXSSFWorkbook streams rows to temporary files and writes strings inline, not through a
        // shared-strings table. The splitter must therefore read both boolean cells and
        // inline-string cells.
        try (SXSSFWorkbook book = new SXSSFWorkbook()) {
            Row row = book.createSheet("s").createRow(0);
            row.createCell(0).setCellValue(true);
            row.createCell(1).setCellValue("text");
            try (FileOutputStream out = new FileOutputStream(new File(dir, "b.xlsx"))) { book.write(out); }
            // dispose deletes the temporary files SXSSF keeps on disk while a sheet is open.
            book.dispose();
        }
        // Calling the splitter directly skips the screens. process returns whether every part was
        // written.
        assertTrue(new XlsxFileSplitter().process(split(dir, "b.xlsx", 2)));
        try (XSSFWorkbook book = new XSSFWorkbook(new File(dir, "b_1.xlsx"))) {
            Row row = book.getSheetAt(0).getRow(0);
            assertTrue(row.getCell(0).getBooleanCellValue());
            assertEquals("text", row.getCell(1).getStringCellValue());
        }
    }

    @Test
    public void splitReportsFailureWhenAnOutputFileCannotBeWritten() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Files.write(new File(dir, "rows.csv").toPath(), List.of("1", "2", "3"));
        try (XSSFWorkbook xlsx = new XSSFWorkbook(); HSSFWorkbook xls = new HSSFWorkbook()) {
            xlsx.createSheet("s").createRow(0).createCell(0).setCellValue(1);
            xls.createSheet("s").createRow(0).createCell(0).setCellValue(1);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "book.xlsx"))) { xlsx.write(out); }
            try (FileOutputStream out = new FileOutputStream(new File(dir, "book.xls"))) { xls.write(out); }
        }
        // A folder at each output file's name makes opening that output for writing fail.
        for (String taken : new String[] {"rows_2.csv", "book_1.xlsx", "book_1.xls"}) new File(dir, taken).mkdir();
        // Three lines in parts of 2 write rows_1.csv and then fail on rows_2.csv, so process
        // reports false.
        assertTrue(!new CsvFileSplitter().process(split(dir, "rows.csv", 2)));
        // The part written before the failure is left in place.
        assertEquals(List.of("1", "2"), lines(new File(dir, "rows_1.csv")));
        // The workbook inputs have one row each, so their first part is the one blocked and both
        // splitters report false.
        assertTrue(!new XlsxFileSplitter().process(split(dir, "book.xlsx", 2)));
        assertTrue(!new XlsFileSplitter().process(split(dir, "book.xls", 2)));
    }

    @Test
    public void splitXlsKeepsStringsNumbersAndFormulaResults() throws Exception {
        MainActivity main = AppRule.launch().get();
        File data = dir(main, "data");
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            Sheet sheet = book.createSheet("old");
            for (int i = 0; i < 3; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue("s" + i);
                row.createCell(1).setCellValue(i + 0.5);
                row.createCell(2).setCellFormula("B" + (i + 1) + "*2");
            }
            // evaluateAll stores each formula's result in its cell. The .xls file then carries
            // cached values that the test reads back as numbers.
            book.getCreationHelper().createFormulaEvaluator().evaluateAll();
            try (FileOutputStream out = new FileOutputStream(new File(data, "old.xls"))) { book.write(out); }
        }

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_split_data_file));
        FileManagerActivity fm = start(FileManagerActivity.class, next(main));
        tap(fm, "old.xls");
        SplitFileActivity split = start(SplitFileActivity.class, next(fm));
        ((EditText) split.findViewById(R.id.split_max_rows)).setText("2");
        split.findViewById(R.id.button_split_file_start).performClick();
        AppRule.waitFor(split::isFinishing);

        List<String> got = new ArrayList<>();
        // Three rows in parts of 2 give old_1 with rows 0 and 1, and old_2 with one row.
        for (int part = 1; part <= 2; part++) {
            try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(new File(data, "old_" + part + ".xls")))) {
                assertEquals("old", book.getSheetName(0));
                for (Row row : book.getSheetAt(0)) {
                    got.add(part + ":" + row.getRowNum() + ":" + row.getCell(0).getStringCellValue() + "," + row.getCell(1).getNumericCellValue() + "," + row.getCell(2).getNumericCellValue());
                }
            }
        }
        // Column C holds B times 2: 0.5, 1.5 and 2.5 become 1.0, 3.0 and 5.0. Row numbers start
        // again at 0 in part 2, and the sheet name "old" is kept.
        assertEquals("[1:0:s0,0.5,1.0, 1:1:s1,1.5,3.0, 2:0:s2,2.5,5.0]", got.toString());
    }

    @Test
    public void splitXlsEndsAtTheChosenSheetsEnd() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            book.createSheet("old").createRow(0).createCell(0).setCellValue(1);
            book.createSheet("macro").createRow(4).createCell(0).setCellValue(2);
            ((BOFRecord) book.getSheetAt(1).getSheet().getRecords().get(0)).setType(BOFRecord.TYPE_EXCEL_4_MACRO);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "m.xls"))) { book.write(out); }
        }
        // With parts of 10 rows, everything read from sheet 1 lands in one file.
        assertTrue(new XlsFileSplitter().process(split(dir, "m.xls", 10)));
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(new File(dir, "m_1.xls")))) {
            // Only row 0 is present. The macro sheet's row 4 did not leak into the part, so
            // reading ended at the chosen sheet's end.
            assertEquals(0, book.getSheetAt(0).getLastRowNum());
        }
    }

    @Test
    public void splitTxtFromOpenRangeDropsBomAndKeepsQuotedLineBreaks() throws Exception {
        MainActivity main = AppRule.launch().get();
        File data = dir(main, "data");
        // The tab-separated text has a byte-order mark before h1, and its third record holds a
        // quoted field with a line break inside.
        Files.write(new File(data, "t.txt").toPath(),
                "\uFEFFh1\th2\th3\na\tb\tc\nd\t\"e1\ne2\"\tf\ng\th\ti\n".getBytes(StandardCharsets.UTF_8));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_split_data_file));
        FileManagerActivity fm = start(FileManagerActivity.class, next(main));
        tap(fm, "t.txt");
        SplitFileActivity split = start(SplitFileActivity.class, next(fm));
        ((EditText) split.findViewById(R.id.split_output_range)).setText("B1:");
        ((EditText) split.findViewById(R.id.split_max_rows)).setText("2");
        split.findViewById(R.id.button_split_file_start).performClick();
        AppRule.waitFor(split::isFinishing);

        // Dropping column A gives h2\th3 and b\tc for the two rows of part 1.
        assertEquals(List.of("h2\th3", "b\tc"), lines(new File(data, "t_1.txt")));
        // Part 2 holds two records but three lines, because the quoted field keeps its line break
        // and quotes. A record counts as one row even when it spans lines.
        assertEquals(List.of("\"e1", "e2\"\tf", "h\ti"), lines(new File(data, "t_2.txt")));
    }

    @Test
    public void splitStartsWithEmptySeparatorSettingAndBadRangeStart() throws Exception {
        MainActivity main = AppRule.launch().get();
        // An empty separator setting is written before the split screen starts, so the screen must
        // cope with it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("separator_in_txt_form", "").commit();
        File data = dir(main, "data");
        Files.write(new File(data, "t.txt").toPath(), List.of("a b", "c d"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_split_data_file));
        FileManagerActivity fm = start(FileManagerActivity.class, next(main));
        tap(fm, "t.txt");
        SplitFileActivity split = start(SplitFileActivity.class, next(fm));
        ((EditText) split.findViewById(R.id.split_output_range)).setText("1A:");
        ((EditText) split.findViewById(R.id.split_max_rows)).setText("5");
        split.findViewById(R.id.button_split_file_start).performClick();
        // The toast names the rejected start cell. It is checked before waiting, because it
        // appears on the click itself.
        assertEquals(main.getString(R.string.illegal_cellref_format) + "1A", ShadowToast.getTextOfLatestToast());
        AppRule.waitFor(split::isFinishing);
        // Even after the rejected range, the split still finishes. Two lines fit into one part of
        // 5 rows, and each line comes out unchanged, so nothing was cut at a separator.
        assertEquals(List.of("a b", "c d"), lines(new File(data, "t_1.txt")));
    }

    static void positive() {
        // Confirms the dialog currently shown, for the actions that ask before acting.
        AppRule.ok(AppRule.dialog());
    }

    /** Picks a context-menu item on the named row. */
    static void context(FileManagerActivity fm, String name, int itemId) {
        // Only the position and id are filled in, both set to the row, while the target view is
        // null.
        int pos = position(fm, name);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
        // The anonymous item overrides getMenuInfo because the activity takes the row from the
        // item's menu info.
        fm.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
        });
        AppRule.idle();
    }

    @Test
    public void openDataFileReturnsToMainWhichLoadsIt() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        Files.write(new File(dir(main, "data"), "fruit.csv").toPath(), List.of("Apple,3", "Pear,5"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_data_file));
        Intent request = next(main);
        // Main is paused and stopped before the file manager starts, as it would be in the
        // background, so the result arrives through the normal restart path.
        controller.pause().stop();
        FileManagerActivity fm = start(FileManagerActivity.class, request);
        tap(fm, "fruit.csv");
        // Tapping a file in this mode closes the file manager with RESULT_OK instead of checking
        // the row.
        assertTrue(fm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        // The shadow does not route results by itself, so the file manager's result intent is
        // handed to main by hand.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(fm).getResultIntent());
        controller.restart().resume();
        AppRule.waitFor(() -> main.view != null && AppRule.texts(main.findViewById(R.id.cell_table_recycler_view)).contains("Pear"));
        // The title is the file's folder and name, relative to the external files dir.
        assertEquals("data/fruit.csv", main.getTitle().toString());
    }

    @Test
    public void newDataFileOpensEmptyInMainAndIsSaved() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_data_file));
        Intent request = next(main);
        controller.pause().stop();
        FileManagerActivity fm = start(FileManagerActivity.class, request);
        AlertDialog dialog = AppRule.dialog();
        ((EditText) dialog.findViewById(R.id.new_file_name)).setText("mine");
        ((Spinner) dialog.findViewById(R.id.new_file_extension)).setSelection(2);
        positive();
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        // Confirming already stored the new file and its folder in main's conf, before any result
        // reaches main.
        assertEquals("mine.csv", main.conf.getDataFile());
        assertEquals("data", main.conf.getDataFileDir());

        // On restart, main opens the file named in conf, and the waits check the title and a table
        // without "Milk".
        controller.restart().resume();
        AppRule.waitFor(() -> main.getTitle().toString().equals("data/mine.csv"));
        AppRule.waitFor(() -> main.view != null && !AppRule.texts(main.findViewById(R.id.cell_table_recycler_view)).contains("Milk"));
        main.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue("fresh");
        // Pausing main writes the sheet, so the new file holds the one typed value.
        controller.pause();
        assertEquals(List.of("fresh"), lines(new File(dir(main, "data"), "mine.csv")));
    }

    @Test
    public void newDataFileWarnsOfNameInChosenFolder() throws Exception {
        MainActivity main = AppRule.launch().get();
        File dup = new File(dir(main, "data/sub"), "dup.csv");
        Files.write(dup.toPath(), List.of("old"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_data_file));
        start(FileManagerActivity.class, next(main));
        AlertDialog dialog = AppRule.dialog();
        ((EditText) dialog.findViewById(R.id.new_file_name)).setText("dup");
        // The duplicate lies only in data/sub, so the clash is found only if the folder picked in
        // the dialog is the one checked.
        AppRule.pick(dialog.findViewById(R.id.new_file_extension), ".csv");
        AppRule.pick(dialog.findViewById(R.id.new_file_dir), "data/sub");
        positive();
        assertEquals(main.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
        // After the refusal, the current data file stays the one open at launch, and the existing
        // file keeps its content.
        assertEquals("initSheet.xlsx", main.conf.getDataFile());
        assertEquals(List.of("old"), lines(dup));
    }

    @Test
    public void saveAsXlsxOfXlsSheetKeepsFormula() {
        ActivityController<MainActivity> controller = AppRule.launch();
        // The sheet is saved as .xls first and reloaded, so the .xlsx save starts from a sheet
        // read out of the .xls file.
        SheetJobsTest.saveAs(controller.get(), "shop", ".xls");
        controller = AppRule.relaunch(controller);
        SheetJobsTest.saveAs(controller.get(), "shop", ".xlsx");
        MainActivity act = AppRule.relaunch(controller).get();
        assertEquals("shop.xlsx", act.conf.getDataFile());
        // After a second relaunch, the formula text and its value 15.6 are read back from the
        // .xlsx file, so the formula survived both conversions.
        assertEquals("=SUM(C2:C6)", act.model.getSsfCellValueEdit(3, 7));
        assertEquals("15.6", act.model.getSsfCellValueEval(3, 7));
    }

    @Test
    public void editAfterSaveAsXlsxOfXlsSheetIsSaved() {
        ActivityController<MainActivity> controller = AppRule.launch();
        SheetJobsTest.saveAs(controller.get(), "shop", ".xls");
        controller = AppRule.relaunch(controller);
        MainActivity act = controller.get();
        SheetJobsTest.saveAs(act, "shop", ".xlsx");
        // The keys move the current cell, clear it, type 9 and save.
        AppRule.pressAll(act, "→", "→", "↓", "CLR", "9", "Save");
        // The sum goes from 15.6 to 22.2, so the formula recalculated after the edit.
        assertEquals("22.2", act.model.getSsfCellValueEval(3, 7));
        act = AppRule.relaunch(controller).get();
        // The relaunch reads 9 back, so Save wrote to the .xlsx file that save-as had made
        // current.
        assertEquals("9", act.model.getSsfCellValueEdit(3, 2));
    }

    @Test
    public void saveAsXlsxKeepsErrorCells() throws Exception {
        try (HSSFWorkbook in = new HSSFWorkbook(); XSSFWorkbook out = new XSSFWorkbook()) {
            in.createSheet("e").createRow(0).createCell(0).setCellErrorValue(FormulaError.DIV0.getCode());
            // The converter is called directly on two in-memory workbooks, so no file or screen is
            // involved.
            new XlsToXlsx().transformHSSF(in, out);
            // The DIV0 code in the .xls cell must come out as the same error in the .xlsx cell,
            // not as a number or a blank.
            assertEquals("#DIV/0!", out.getSheetAt(0).getRow(0).getCell(0).getErrorCellString());
        }
    }

    @Test
    public void operateButtonsCopyRenameAndDeleteCheckedFiles() throws Exception {
        MainActivity main = AppRule.launch().get();
        File data = dir(main, "data");
        Files.write(new File(data, "a.csv").toPath(), List.of("1,2"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_operate_file));
        FileManagerActivity root = start(FileManagerActivity.class, next(main));
        tap(root, "data");
        FileManagerActivity fm = start(FileManagerActivity.class, next(root));
        // In the operate mode, tapping a file row marks it for the buttons, not opening it.
        tap(fm, "a.csv");
        fm.findViewById(R.id.file_manage_copy_button).performClick();
        positive();
        // The copy takes the next free name, so a.csv becomes a_1.csv.
        assertEquals(List.of("1,2"), lines(new File(data, "a_1.csv")));

        tap(fm, "a_1.csv");
        fm.findViewById(R.id.file_manage_rename_button).performClick();
        AlertDialog dialog = AppRule.dialog();
        ((EditText) dialog.findViewById(R.id.to_item)).setText("b.csv");
        positive();
        assertTrue(new File(data, "b.csv").exists() && !new File(data, "a_1.csv").exists());

        // Confirming the new-folder dialog without typing anything creates folder1.
        fm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
        positive();
        assertTrue(new File(data, "folder1").isDirectory());

        tap(fm, "a.csv");
        tap(fm, "b.csv");
        // With two rows marked, rename is hidden, since it takes a single file.
        assertEquals(View.GONE, fm.findViewById(R.id.file_manage_rename_button).getVisibility());
        fm.findViewById(R.id.file_manage_delete_button).performClick();
        positive();
        assertTrue(!new File(data, "a.csv").exists() && !new File(data, "b.csv").exists());
        // After the delete, no row is marked, so the delete button hides again.
        assertEquals(View.GONE, fm.findViewById(R.id.file_manage_delete_button).getVisibility());
    }

    @Test
    public void contextMenuOpensCopiesRenamesDeletesAndRefusesUnsupported() throws Exception {
        MainActivity main = AppRule.launch().get();
        File data = dir(main, "data");
        Files.write(new File(data, "notes.doc").toPath(), List.of("x"));
        Files.write(new File(data, "c.csv").toPath(), List.of("1"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_operate_file));
        FileManagerActivity root = start(FileManagerActivity.class, next(main));
        tap(root, "data");
        FileManagerActivity fm = start(FileManagerActivity.class, next(root));

        context(fm, "notes.doc", R.id.context_menu_open);
        // An unsupported extension only raises a toast, and the file manager stays open.
        assertEquals(main.getString(R.string.this_file_is_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(!fm.isFinishing());

        context(fm, "c.csv", R.id.context_menu_copy);
        AlertDialog dialog = AppRule.dialog();
        ((EditText) dialog.findViewById(R.id.to_item)).setText("d.csv");
        positive();
        context(fm, "d.csv", R.id.context_menu_rename);
        // Confirming the rename without typing anything takes the proposed name, which the listing
        // below shows is d_1.csv.
        positive();
        context(fm, "c.csv", R.id.context_menu_delete);
        positive();
        List<String> names = new ArrayList<>();
        for (FileListItem item : fm.fileListItems) names.add(item.getFileName());
        // The listing after copy, rename and delete: d.csv became d_1.csv, c.csv is gone, and the
        // folder's initSheet.xlsx and notes.doc remain.
        assertEquals(List.of("d_1.csv", "initSheet.xlsx", "notes.doc"), names);

        context(fm, "d_1.csv", R.id.context_menu_open);
        // Opening a supported file from the context menu closes the file manager and makes that
        // file current.
        assertTrue(fm.isFinishing());
        assertEquals("d_1.csv", main.conf.getDataFile());
    }

    @Test
    public void backupZipsFoldersToPickedTreeAndRestoreBringsThemBack() throws Exception {
        MainActivity main = AppRule.launch().get();
        // register returns the local folder that backs the documents provider, so the test can
        // read what the app writes through it.
        File picked = FolderDocumentsProvider.register(main);
        File keep = new File(dir(main, "data"), "keep.csv");
        File pic = new File(dir(main, "media"), "pic.jpg");
        Files.write(keep.toPath(), List.of("k,1"));
        Files.write(pic.toPath(), new byte[] {1, 2, 3});

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup));
        FileBackupActivity backup = start(FileBackupActivity.class, next(main));
        backup.findViewById(R.id.backup_destination).performClick();
        Intent pick = next(backup);
        // The started intent wraps the tree picker in EXTRA_INTENT, so the action is checked on
        // the inner intent.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(backup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.tree()));
        backup.findViewById(R.id.backup_ok).performClick();
        TextView message = backup.findViewById(R.id.backup_message);
        // The message leaves the running text once the backup ends either way. The following
        // assertion uses the message as its failure text.
        AppRule.waitFor(() -> !message.getText().toString().equals(backup.getString(R.string.running_backup)));
        assertTrue(message.getText().toString(), backup.isFinishing());
        String[] zips = picked.list();
        assertEquals(1, zips.length);
        // The zip name is "qess" followed by 8 digits, an underscore and 6 digits.
        assertTrue(zips[0], zips[0].matches("qess\\d{8}_\\d{6}\\.zip"));
        // No copy of the zip remains in the app's own files dir.
        assertTrue(!new File(main.getExternalFilesDir(null), zips[0]).exists());

        // Both files are removed so that only the restore can bring them back.
        keep.delete();
        pic.delete();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore));
        FileRestoreActivity restore = start(FileRestoreActivity.class, next(main));
        restore.findViewById(R.id.restore_source).performClick();
        Intent pickZip = next(restore);
        shadowOf(restore).receiveResult(pickZip, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.document(zips[0])));
        restore.findViewById(R.id.restore_ok).performClick();
        AppRule.waitFor(restore::isFinishing);
        assertEquals(List.of("k,1"), lines(keep));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(pic.toPath()));
        // The restore leaves no "qess.zip" behind in the app's files dir.
        assertTrue(!new File(main.getExternalFilesDir(null), "qess.zip").exists());
    }

    @Test
    public void backupWithoutDestinationAndRestoreOfBadFileReportAndStay() throws Exception {
        MainActivity main = AppRule.launch().get();
        File picked = FolderDocumentsProvider.register(main);
        // The provider folder holds a file that has a .zip name but is not a zip.
        Files.write(new File(picked, "bad.zip").toPath(), List.of("not a zip"));

        FileBackupActivity backup = start(FileBackupActivity.class, new Intent(main, FileBackupActivity.class));
        // Pressing OK without choosing a destination gives a toast, and the screen stays open.
        backup.findViewById(R.id.backup_ok).performClick();
        assertEquals(main.getString(R.string.select_destination), ShadowToast.getTextOfLatestToast());
        assertTrue(!backup.isFinishing());

        FileRestoreActivity restore = start(FileRestoreActivity.class, new Intent(main, FileRestoreActivity.class));
        restore.findViewById(R.id.restore_source).performClick();
        shadowOf(restore).receiveResult(next(restore), Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.document("bad.zip")));
        restore.findViewById(R.id.restore_ok).performClick();
        TextView message = restore.findViewById(R.id.restore_message);
        AppRule.waitFor(() -> !message.getText().toString().equals(main.getString(R.string.running_restore)));
        // The failure message is the bad-file text followed by ": " and further detail, and the
        // screen stays open.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith(main.getString(R.string.bad_file_or_process_was_interrupted) + ": "));
        assertTrue(!restore.isFinishing());
        assertTrue(!new File(main.getExternalFilesDir(null), "qess.zip").exists());
    }

    @Test
    public void startMovesFilesOfDedicatedAreaIntoDataAndLayout() throws Exception {
        // The files are placed in the internal files dir before launch, because moving them
        // happens when the app starts.
        File old = RuntimeEnvironment.getApplication().getFilesDir();
        File kept = new File(old, "data/kept.csv");
        kept.getParentFile().mkdirs();
        new File(old, "layout").mkdirs();
        Files.write(kept.toPath(), List.of("1,2"));
        MainActivity main = AppRule.launch().get();
        // After launch, the file sits under the external data folder and is gone from the internal
        // one.
        assertEquals(List.of("1,2"), lines(new File(dir(main, "data"), "kept.csv")));
        assertTrue(!kept.exists());
    }

    @Test
    public void exportCopiesCheckedFilesToPickedTree() throws Exception {
        MainActivity main = AppRule.launch().get();
        File picked = FolderDocumentsProvider.register(main);
        File data = dir(main, "data");
        Files.write(new File(data, "a.csv").toPath(), List.of("a,1"));
        Files.write(new File(data, "b.csv").toPath(), List.of("b,2"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_file));
        // The controller is kept so that export can be paused, stopped and restarted around the
        // file manager's result.
        ActivityController<FileExportActivity> controller = Robolectric.buildActivity(FileExportActivity.class, next(main)).setup();
        FileExportActivity export = controller.get();
        export.findViewById(R.id.export_source).performClick();
        AppRule.idle();
        // The source picker is started for a result, and its request code is what later routes the
        // result back.
        ShadowActivity.IntentForResult request = shadowOf(export).getNextStartedActivityForResult();
        controller.pause().stop();
        FileManagerActivity root = start(FileManagerActivity.class, request.intent);
        tap(root, "data");
        Intent subRequest = next(root);
        FileManagerActivity fm = start(FileManagerActivity.class, subRequest);
        tap(fm, "a.csv");
        tap(fm, "b.csv");
        fm.findViewById(R.id.file_manage_ok_button).performClick();
        // The sub-folder file manager's result is handed to root, which then closes with the
        // chosen files.
        shadowOf(root).receiveResult(subRequest, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
        assertTrue(root.isFinishing());
        // Both file managers' intents are alike, so the shadow cannot tell whose result this is.
        export.getActivityResultRegistry().dispatchResult(request.requestCode, shadowOf(root).getResultCode(), shadowOf(root).getResultIntent());
        controller.restart().resume();
        // The source shows the chosen names joined by ", ", and only then is the destination
        // button shown.
        assertEquals("a.csv, b.csv", ((TextView) export.findViewById(R.id.export_source)).getText().toString());
        assertEquals(View.VISIBLE, export.findViewById(R.id.export_destination).getVisibility());

        export.findViewById(R.id.export_destination).performClick();
        shadowOf(export).receiveResult(next(export), Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.tree()));
        export.findViewById(R.id.export_ok).performClick();
        // Export finishes right after OK with no wait, and each file is copied under its own name
        // into the picked tree.
        assertTrue(export.isFinishing());
        assertEquals(List.of("a,1"), lines(new File(picked, "a.csv")));
        assertEquals(List.of("b,2"), lines(new File(picked, "b.csv")));
    }

    @Test
    public void importCopiesPickedDocumentsIntoChosenFolder() throws Exception {
        MainActivity main = AppRule.launch().get();
        File picked = FolderDocumentsProvider.register(main);
        Files.write(new File(picked, "x.csv").toPath(), List.of("x,1"));
        Files.write(new File(picked, "y.csv").toPath(), List.of("y,2"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_file));
        ActivityController<FileImportActivity> controller = Robolectric.buildActivity(FileImportActivity.class, next(main)).setup();
        FileImportActivity in = controller.get();
        in.findViewById(R.id.import_source).performClick();
        Intent pick = next(in);
        // The picker is asked to allow several documents at once.
        assertTrue(pick.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // answer hands both documents back to the import screen through its controller.
        AppRule.answer(controller, pick, Activity.RESULT_OK, FolderDocumentsProvider.documents("x.csv", "y.csv"));

        Spinner spinner = in.findViewById(R.id.import_destination_dir);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        in.findViewById(R.id.import_ok).performClick();
        // OK with no folder chosen gives the select-destination toast and does nothing else.
        assertEquals(main.getString(R.string.select_destination), ShadowToast.getTextOfLatestToast());
        // Once media is chosen, both documents are copied there under their own names.
        AppRule.pick(spinner, "media");
        in.findViewById(R.id.import_ok).performClick();
        assertTrue(in.isFinishing());
        File mediaDir = new File(main.getExternalFilesDir(null), "media");
        assertEquals(List.of("x,1"), lines(new File(mediaDir, "x.csv")));
        assertEquals(List.of("y,2"), lines(new File(mediaDir, "y.csv")));
    }

    @Test
    public void deleteExternalRemovesPickedDocumentsAfterConfirmation() throws Exception {
        MainActivity main = AppRule.launch().get();
        File picked = FolderDocumentsProvider.register(main);
        for (String name : List.of("p.csv", "q.csv", "r.csv")) Files.write(new File(picked, name).toPath(), List.of(name));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_external_file));
        FileDeleteExternalActivity del = start(FileDeleteExternalActivity.class, next(main));
        shadowOf(del).receiveResult(next(del), Activity.RESULT_OK, FolderDocumentsProvider.documents("p.csv", "q.csv"));
        String message = ((TextView) del.findViewById(R.id.del_ext_message)).getText().toString();
        // The message ends with a blank line, then each picked name on its own line.
        assertTrue(message, message.endsWith("\n\np.csv\nq.csv\n"));

        del.findViewById(R.id.del_ext_ok).performClick();
        positive();
        assertTrue(del.isFinishing());
        // Only the two picked documents are deleted, and r.csv remains.
        assertEquals(List.of("r.csv"), List.of(picked.list()));
    }

    static String preview(Activity act) {
        // The previewer shows the file's content as one text in this view.
        return ((TextView) act.findViewById(R.id.sheet_content_view)).getText().toString();
    }

    @Test
    public void previewerShowsShiftJisCsvFromFileManagerThumbnail() throws Exception {
        MainActivity main = AppRule.launch().get();
        String text = "品名,数量,備考\nりんご,3,青森県産の甘い果物です\nみかん,5,愛媛県から届きました\n";
        // The file is written in Shift_JIS, so the previewer must read it in that charset for the
        // text to match.
        Files.write(new File(dir(main, "data"), "jp.csv").toPath(), text.getBytes("Shift_JIS"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_data_file));
        FileManagerActivity fm = start(FileManagerActivity.class, next(main));
        ListView list = fm.findViewById(R.id.file_manage_list_view);
        int pos = position(fm, "jp.csv");
        // getView with no view to reuse builds a fresh row. Clicking its thumbnail starts the
        // previewer instead of choosing the file.
        list.getAdapter().getView(pos, null, list).findViewById(R.id.image_view).performClick();
        SheetPreviewerActivity preview = start(SheetPreviewerActivity.class, next(fm));

        assertEquals(text, preview(preview));
        assertEquals("[jp.csv]", ((TextView) preview.findViewById(R.id.sheet_filename_view)).getText().toString());
        // Previewing leaves the file manager open, since no file was chosen.
        assertTrue(!fm.isFinishing());
    }

    @Test
    public void previewerReadsUtf8WithBomAndWorkbooksAsTabbedText() throws Exception {
        MainActivity main = AppRule.launch().get();
        File data = dir(main, "data");
        // The UTF-8 file begins with a byte-order mark, which must not appear in the preview.
        Files.write(new File(data, "u.csv").toPath(), "\uFEFF名前,値\n東京,1\n".getBytes(StandardCharsets.UTF_8));
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Row row = book.createSheet("s").createRow(0);
            row.createCell(0).setCellValue("a");
            row.createCell(1).setCellValue(2);
            row.createCell(2).setCellFormula("B1*2");
            row.createCell(3).setCellValue(true);
            // The name holds two dots, so the file is still taken as a workbook by its .xlsx
            // ending.
            try (FileOutputStream out = new FileOutputStream(new File(data, "q1.sales.xlsx"))) { book.write(out); }
        }

        // Each start copies this base intent before adding filename, so the two previews do not
        // share extras.
        Intent intent = new Intent(main, SheetPreviewerActivity.class).putExtra("path", "data");
        assertEquals("名前,値\n東京,1\n", preview(start(SheetPreviewerActivity.class, new Intent(intent).putExtra("filename", "u.csv"))));
        // The workbook row is shown as tab-separated cell texts, with a tab after every cell
        // including the last. Numbers appear as doubles (2.0), formulas as their "=" text, and
        // booleans as true.
        assertEquals("a\t2.0\t=B1*2\ttrue\t\n", preview(start(SheetPreviewerActivity.class, new Intent(intent).putExtra("filename", "q1.sales.xlsx"))));
    }
}
