/*
 * Keeps one Apache POI workbook and the sheet on show, loads it from a spreadsheet or delimited
 * text file chosen by the app's configuration, and writes it back with a rotating set of history
 * copies. Callers address cells by 1-based column and row; getSsfCell turns these into POI's
 * 0-based indexes, and most reads, writes and style changes go through it. Edits enter through
 * setSsfCellValue, which chooses formula, text, number or date from the typed text, and reads come
 * back either as edit text with a "'" or "=" prefix or as evaluated display text. The workbook,
 * current sheet and its index, the formula evaluator and the format indexes are shared by every
 * method; fileToSsf must run first, and the evaluator and format indexes are rebuilt whenever the
 * workbook object is replaced. Cell, row and column styling each derive a new CellStyle from the
 * old one through CellStyleUtil and set it back.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaRenderingWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AreaPtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SheetModel {
    private static final String logTag = "QESS-SheetModel";

    static final int LAST_COLUMN_INDEX = 255;

    Workbook currentWorkBook = null;
    Sheet currentSheet = null;
    /**
     * 0-based index of currentSheet within currentWorkBook; fileToSsf reads this sheet on load,
     * ssfToFile uses it after an HSSF-to-XSSF conversion and for text output, and moveToSheet and
     * the sheet-editing methods keep it in step with currentSheet.
     */
    int currentSheetNumber;

    /**
     * Set only by fileToSsf from the configuration; ssfToFile reads the file name and directory
     * from the configuration again rather than from these fields.
     */
    String fileName = "";
    String fileDir = "";
    /**
     * Built from currentWorkBook after each load or conversion; it stays null until fileToSsf ends
     * with a workbook, so cell writes and reads that notify or evaluate need that load first.
     */
    private FormulaEvaluator evaluator;
    /**
     * Compiled on the first evalFuncFrequency call and reused by later calls.
     */
    Pattern regExPatternForFrequency = null;


    /**
     * Gives access to the configuration, the table view, string resources and the toast helper
     * used throughout.
     */
    MainActivity act;

    /**
     * Chooses which configured file, directory and charset settings a load or save uses.
     */
    private final SheetType sheetType;

    /**
     * Parse formats built in prepareCellFormatAndStyle; editDateFormat has a fixed pattern and is
     * both the text getSsfCellValueEdit shows for date cells and the last pattern
     * evaluateAsDateFormat tries, so a date survives an edit round trip.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat editDateFormat;
    /**
     * Indexes of the configured format strings in this workbook's format table; they belong to one
     * workbook, so they are recomputed whenever the workbook changes.
     */
    short dateFormatIndex;
    short timeFormatIndex;
    short dateTimeFormatIndex;
    short userDef1FormatIndex;
    short userDef2FormatIndex;

    /**
     * Map POI alignment codes to Android Gravity values, filled once in the constructor by
     * makeTextAlignMap and read by getSsfFinalAlignment.
     */
    private SparseIntArray textHorizontalAlignMap;
    private SparseIntArray textVerticalAlignMap;

    /**
     * Nothing is loaded here; currentWorkBook stays null until fileToSsf runs.
     */
    SheetModel(MainActivity activity, SheetType sheetType) {
        super();
        act = activity;
        this.sheetType = sheetType;
        currentSheetNumber = 0;
        makeTextAlignMap();
    }

    /**
     * Picks the data or layout file by sheetType and loads it by extension: Excel files through
     * WorkbookFactory, text files through createSsfSheetFromCsv. Any exception, such as a missing
     * file, an unknown extension or a sheet index past the end, leaves a fresh 1×1 workbook
     * instead, while the file on disk is untouched. Only an OutOfMemoryError leaves
     * currentWorkBook null.
     */
    void fileToSsf() {
        try {
            if (sheetType == SheetType.LAYOUT) {
                fileName = act.conf.getLayoutFile();
                fileDir = act.conf.getLayoutFileDir();
            } else {
                fileName = act.conf.getDataFile();
                fileDir = act.conf.getDataFileDir();
            }
            String path = FileUtilMisc.getAbsoluteDirPath(act, fileDir);

            File f;
            f = new File(path, fileName);

            // Only all-lowercase or all-uppercase extensions match, so a name ending in ".Csv"
            // falls through to the IllegalArgumentException and is replaced by the blank 1×1
            // sheet.
            boolean excel = fileName.endsWith(".xls") || fileName.endsWith(".XLS") ||
                    fileName.endsWith(".xlsx") || fileName.endsWith(".XLSX");
            boolean csv = fileName.endsWith(".csv") || fileName.endsWith(".CSV");
            boolean tsv = fileName.endsWith(".tsv") || fileName.endsWith(".TSV");
            boolean txt = fileName.endsWith(".txt") || fileName.endsWith(".TXT");

            if (excel) {
                // The stream is closed by try-with-resources; getSheetAt throws for an index past
                // the last sheet, which sends control to the blank-sheet fallback below.
                try (FileInputStream fis = new FileInputStream(f)) {
                    currentWorkBook = WorkbookFactory.create(fis);
                    currentSheet = currentWorkBook.getSheetAt(currentSheetNumber);
                }
            } else if (csv) {
                // The three text formats share one reader and differ only in the configured
                // separator and whether it is folded, which is passed on as includeBlankColumn.
                char delimiter = act.conf.getSeparatorCharInCsvForm();
                boolean folding = act.conf.getSeparatorFoldingInCsvForm();
                createSsfSheetFromCsv(fileName, f, delimiter, folding);

            } else if (tsv) {
                char delimiter = act.conf.getSeparatorCharInTsvForm();
                boolean folding = act.conf.getSeparatorFoldingInTsvForm();
                createSsfSheetFromCsv(fileName, f, delimiter, folding);

            } else if (txt) {
                char delimiter = act.conf.getSeparatorCharInTxtForm();
                boolean folding = act.conf.getSeparatorFoldingInTxtForm();
                createSsfSheetFromCsv(fileName, f, delimiter, folding);

            } else {
                throw new IllegalArgumentException("Wrong file extension");
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory drops the model and clears all stored preferences except the
            // version, so no workbook or evaluator exists afterwards.
            currentWorkBook = null;
            currentSheet = null;
            act.conf.clearAllPrefsExceptVersion();
        } catch (Exception e) {
            // The fallback workbook type follows the name: ".xls" gives HSSF and any other name,
            // text files included, gives XSSF.
            createSsfSheet(fileName, 1, 1);
        }

        // The evaluator and the format indexes depend on the workbook just built, so they are made
        // only after every load path, including the fallback.
        if (currentWorkBook != null) {
            evaluator = currentWorkBook.getCreationHelper().createFormulaEvaluator();
            prepareCellFormatAndStyle();
        }
    }

    /**
     * Builds a new workbook of height rows by width columns, each cell holding an empty string;
     * zero width or height gives an empty sheet. It does not create the evaluator or the format
     * indexes, which fileToSsf does afterwards. On failure it shows a toast and sets
     * currentWorkBook to null while currentSheet keeps its earlier value.
     */
    void createSsfSheet(String fileName, int width, int height) {

        try {
            if (fileName.toUpperCase().endsWith(".XLS")) {
                currentWorkBook = new HSSFWorkbook();
            } else {
                currentWorkBook = new XSSFWorkbook();
            }
            currentSheet = currentWorkBook.createSheet();
            currentSheetNumber = currentWorkBook.getSheetIndex(currentSheet);
            for (int r = 0; r < height; r++) {
                Row row = currentSheet.createRow(r);
                for (int c = 0; c < width; c++) {
                    Cell cell = row.createCell(c);
                    cell.setCellValue("");
                }
            }
        } catch (Exception e) {
            MyToast.show(act, "Cannot create workbook", Toast.LENGTH_LONG);
            currentWorkBook = null;
        }
    }

    /**
     * Reads a delimited text file into a new sheet, one spreadsheet row per record and every value
     * stored as a string cell. The charset comes from the configuration for this sheetType; the
     * localized "auto detection" choice asks FileUtilMisc to detect it, and a null or unsupported
     * name falls back to the default read charset and drops the stored preference. Exceptions are
     * passed to fileToSsf.
     */
    void createSsfSheetFromCsv(String fileName, File f, char separator, Boolean includeBlankColumn) throws Exception {
        String charset;
        if (sheetType == SheetType.DATA) {
            charset = act.conf.getDataReadingCharset();
        } else {
            charset = act.conf.getLayoutReadingCharset();
        }
        if (charset.equals(act.getString(R.string.auto_detection))) {
            charset = FileUtilMisc.getAutoDetectCharset(f);
        }
        if (charset == null || !FileUtilMisc.isCharsetExisted(charset)) {
            charset = act.getString(R.string.default_read_charset);
            if (sheetType == SheetType.DATA) {
                act.conf.removePreference("reading_data_charset");
            } else {
                act.conf.removePreference("reading_layout_charset");
            }
        }
        // Records the charset used for this file so writeSsfSheetToCsv can reuse it when the write
        // charset is set to "same as read".
        FileUtilMisc.setCharsetAtReading(f, charset);

        FileInputStream fileInputStream = new FileInputStream(f);
        BufferedReader r = new BufferedReader(new InputStreamReader(fileInputStream, charset));

        // The workbook type follows the file name, so text files, which never end in ".XLS",
        // always get an XSSF workbook.
        if (fileName.toUpperCase().endsWith(".XLS")) {
            currentWorkBook = new HSSFWorkbook();
        } else {
            currentWorkBook = new XSSFWorkbook();
        }
        currentSheet = currentWorkBook.createSheet();
        currentSheetNumber = currentWorkBook.getSheetIndex(currentSheet);

        // A byte-order mark survives decoding as the character U+FEFF at the start of the first
        // record; it is removed only from that record and only when the record is longer than one
        // character.
        StringBuilder sb = Tools.readOneRow(r);
        if (sb.length() > 1) {
            if (sb.charAt(0) == '\uFEFF') {  // BOM
                sb = new StringBuilder(sb.substring(1));  // delete BOM
            }
        }

        int rowCount = 0;
        // Reading stops at the first record for which Tools.readOneRow returns an empty builder.
        while (sb.length() > 0) {
            // Each call parses a single record, so only the first parsed row is used; its values
            // fill cells from column A to the right.
            ArrayList<ArrayList<String>> inputData = Tools.parseCsv(sb.toString(), separator, includeBlankColumn);

            Row row = currentSheet.createRow(rowCount);
            ArrayList<String> rowValues = inputData.get(0);

            for (int col = 0; col < rowValues.size(); col++) {
                Cell cell = row.createCell(col);  //  Cell is always string form
                cell.setCellValue(rowValues.get(col));
            }

            rowCount++;
            sb = Tools.readOneRow(r);
        }
        r.close();
        fileInputStream.close();
    }


    /**
     * Reads the five configured format strings, builds the three parse formats with the default
     * locale, and registers all five in the current workbook to learn their indexes. It must run
     * after every change of currentWorkBook, because createFormatIndexFromStr writes to and reads
     * from that workbook's format table.
     */
    void prepareCellFormatAndStyle() {
        final String dateFormatStr = act.conf.getDateFormat();
        final String timeFormatStr = act.conf.getTimeFormat();
        final String dateTimeStr = act.conf.getDateTimeFormat();
        final String u1 = act.conf.getUserDef1Format();
        final String u2 = act.conf.getUserDef2Format();

        editDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        dateFormat = new SimpleDateFormat(dateFormatStr, Locale.getDefault());
        timeFormat = new SimpleDateFormat(timeFormatStr, Locale.getDefault());
        dateTimeFormat = new SimpleDateFormat(dateTimeStr, Locale.getDefault());

        dateFormatIndex = createFormatIndexFromStr(dateFormatStr);
        timeFormatIndex = createFormatIndexFromStr(timeFormatStr);
        dateTimeFormatIndex = createFormatIndexFromStr(dateTimeStr);
        userDef1FormatIndex = createFormatIndexFromStr(u1);
        userDef2FormatIndex = createFormatIndexFromStr(u2);
    }

    /**
     * Builds a preview of a format string by formatting 1234.5678 and -65.4; for "0.00" the result
     * is "  1234.57 ; -65.40". Date formats print the negative sample as plain "-65.4", since a
     * negative serial number is no date. The format is also added to the workbook's format table
     * as a side effect.
     */
    String getFormatSample(String fmt) {
        short index = createFormatIndexFromStr(fmt);
        DataFormatter df = new DataFormatter();
        StringBuilder ret = new StringBuilder();
        ret.append("  ").append(df.formatRawCellContents(1234.5678, index, fmt));
        ret.append(" ; ");
        if (isFormattedDate(index)) {  // if date format
            ret.append(String.valueOf(-65.4));
        } else {
            ret.append(df.formatRawCellContents(-65.4, index, fmt));
        }

        return ret.toString();
    }

    /**
     * Maps format codes 1 to 5 to the configured date, time, date-time and two user formats; any
     * other code, zero included, gives "General".
     */
    String getQessFormatStr(int qessDateFormat) {
        String str = "General";
        if (qessDateFormat == 1) {
            str = act.conf.getDateFormat();
        } else if (qessDateFormat == 2) {
            str = act.conf.getTimeFormat();
        } else if (qessDateFormat == 3) {
            str = act.conf.getDateTimeFormat();
        } else if (qessDateFormat == 4) {
            str = act.conf.getUserDef1Format();
        } else if (qessDateFormat == 5) {
            str = act.conf.getUserDef2Format();
        }
        return str;
    }

    /**
     * Stores the current time as a date serial in the cell, creating the cell if needed, then
     * applies the format named by the keyword; an unknown keyword leaves the cell's existing
     * format, and "RAW" shows the serial number itself.
     */
    void setSsfCellValueNowDate(int c, int r, String dateFormat) {
        Cell cell = getSsfCell(c, r, true); // Cell is made if empty
        if (cell == null) {
            return;
        }

        cell.setCellValue(new Date());

        switch (dateFormat) {
            case "DATE":
                setCellFormat(cell, dateFormatIndex);
                break;
            case "TIME":
                setCellFormat(cell, timeFormatIndex);
                break;
            case "DATETIME":
                setCellFormat(cell, dateTimeFormatIndex);
                break;
            case "RAW":
                setCellFormat(cell, (short) 0); // General format
                break;
        }
    }

    /**
     * Writes typed text to a cell, choosing the type in this order: "=" makes a formula, "'"
     * forces text, text Double.parseDouble accepts makes a number, then the four date patterns are
     * tried, and anything else is stored as text. Nothing happens if the new text equals the
     * current one, compared with the edit text for the view's current cell and with the display
     * text for any other cell; so setting "2" on another cell whose formula shows 2 changes
     * nothing. Every exception ends in one toast.
     */
    void setSsfCellValue(int c, int r, String str) {
        Exception error = null;
        try {
            String oldEditCellValue;
            if (c == act.view.cellTableView.currentCell.posX && r == act.view.cellTableView.currentCell.posY) {
                oldEditCellValue = getSsfCellValueEdit(c, r);
            } else {
                oldEditCellValue = getSsfCellValueEval(c, r);
            }
            if (oldEditCellValue == null) {
                return;
            }
            if (oldEditCellValue.equals(str)) { // Original value and input value is the same.
                return;
            }

            Cell cell = getSsfCell(c, r, true); // Cell is made if empty
            if (cell == null) {
                return;
            }

            boolean processed = false;
            // A lone "=" passes null to setCellFormula, which removes the formula; a formula POI
            // cannot parse leaves the cell as the string "Error! =" plus the text, and the toast
            // names the error.
            if (str.startsWith("=")) {
                processed = true;
                str = str.substring(1);
                // A numeric value is set first; setCellFormula then makes the cell a formula cell
                // (POI rejects setCellType(FORMULA) on a cell that is not one yet).
                cell.setCellValue(0.0);
                try {
                    if (str.equals("")) {
                        cell.setCellFormula(null);
                    } else {
                        cell.setCellFormula(str);
                    }
                } catch (Exception e) {
                    error = e;
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue("Error! =" + str);
                }

            } else if (str.startsWith("'")) {
                processed = true;

                str = str.substring(1);
                String lineSeparator = System.getProperty("line.separator");
                if (lineSeparator == null) {
                    lineSeparator = "\n";
                }
                str = str.replace("\\n", lineSeparator);
                str = str.replace("\\t", "\t");

                cell.setCellValue(str);
                cell.setCellType(CellType.STRING);
            } else {
                // Double.parseDouble also accepts surrounding spaces, exponents and a trailing d
                // or f, so " 5 ", "1e3" and "2d" all become numbers here.
                if (canParseAsDouble(str)) {
                    try {
                        cell.setCellValue(Double.parseDouble(str));
                        cell.setCellType(CellType.NUMERIC);
                        processed = true;
                    } catch (Exception e) {
                        error = e;
                        processed = false;
                    }
                }
            }

            // Reached for non-numeric text or a failed numeric store; a date match stores the
            // serial value but keeps the cell's current format, so it shows in whatever format the
            // cell already had.
            if (!processed){
                Date d = evaluateAsDateFormat(str);
                if (d != null) {
                    cell.setCellValue(d);
                    cell.setCellType(CellType.NUMERIC);
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    if (lineSeparator == null) {
                        lineSeparator = "\n";
                    }
                    str = str.replace("\\n", lineSeparator);
                    str = str.replace("\\t", "\t");
                    cell.setCellValue(str);
                    cell.setCellType(CellType.STRING);
                }
            }

            // Tells the evaluator the cell changed so cached results of formulas that read it are
            // dropped.
            evaluator.notifyUpdateCell(cell);

        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            MyToast.show(act, "Error at setting cell value: " + error, Toast.LENGTH_LONG);
        }
    }

    /**
     * Tries the configured date, time and date-time patterns and then the fixed edit pattern,
     * returning the first exact match or null. Before prepareCellFormatAndStyle has run the
     * formats are null, each attempt throws, and null is returned.
     */
    Date evaluateAsDateFormat(String str) {
        Date d;
        try {
            d = parseDateFormatExact(dateFormat, str);
        } catch (Exception e) {
            try {
                d = parseDateFormatExact(timeFormat, str);
            } catch (Exception e1) {
                try {
                    d = parseDateFormatExact(dateTimeFormat, str);
                } catch (Exception e2) {
                    try {
                        d = parseDateFormatExact(editDateFormat, str);
                    } catch (Exception e3) {
                        d = null;
                    }
                }
            }
        }

        return d;
    }

    /**
     * Uses the current sheet; see the four-argument form for the index rules.
     */
    Cell getSsfCell(int c, int r, boolean isCreate) {
        return getSsfCell(-1, c, r, isCreate);
    }

    /**
     * Converts 1-based column and row to POI indexes, so (1, 1) is cell A1, and returns null for
     * values below 1. A negative sheetNumber means the current sheet, others are 0-based workbook
     * indexes. With isCreate, a missing row and cell are created and the new cell gets an empty
     * string plus the row style, or the current sheet's column style when the row has none;
     * without it a missing row or cell gives null. Exceptions are toasted and give null.
     */
    Cell getSsfCell(int sheetNumber, int c, int r, boolean isCreate) {
        Cell cell;
        if (c < 1 || r < 1) {
            return null;
        }
        c--;
        r--;

        try {
            Sheet sheet;
            if (sheetNumber < 0) {
                sheet = currentSheet;
            } else {
                sheet = currentWorkBook.getSheetAt(sheetNumber);
            }
            if (sheet == null) {
                return null;
            }

            Row row = sheet.getRow(r);
            if (row == null) {
                if (isCreate) {
                    row = sheet.createRow(r);
                } else {
                    return null;
                }
            }
            cell = row.getCell(c);
            if (cell == null) {
                if (isCreate) {
                    cell = row.createCell(c);
                    cell.setCellValue("");
                    CellStyle rowStyle = row.getRowStyle();
                    if (rowStyle != null) {
                        cell.setCellStyle(rowStyle);
                    } else {
                        cell.setCellStyle(currentSheet.getColumnStyle(c));
                    }
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            MyToast.show(act, "Error at getting cell: " + e, Toast.LENGTH_LONG);
            return null;
        }

        return cell;
    }

    /**
     *
     * @return  Prefix is "'" or "=".
     */
    String getSsfCellValueEdit(int c, int r) {
        // Edit mode turns date-formatted numbers into editDateFormat text, which
        // evaluateAsDateFormat accepts again, so editing a date cell round-trips.
        return getSsfCellValueEditRawSub(true, c, r);
    }

    /**
     * Returns the stored content without its type prefix: a formula "=A1+1" gives "A1+1" and a
     * string cell "abc" gives "abc". Only one character is removed, so a string whose own text
     * starts with "'" keeps it. Dates come back as serial numbers because edit mode is off.
     */
    String getSsfCellValueRaw(int c, int r) {
        String orig = getSsfCellValueEditRawSub(false, c, r);
        if (orig.startsWith("'") || orig.startsWith("=")) {
            return orig.substring(1);
        }

        return orig;
    }

    /**
     *
     * @return  If the value is a string or a formula, it has the prefix "'" or "=".
     */
    private String getSsfCellValueEditRawSub(boolean isEdit, int c, int r) {
        String ret = "";
        Exception error = null;
        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return ret;
        }
        try {
            switch (cell.getCellTypeEnum()) {
                case BLANK:
                    ret = "";
                    break;
                case BOOLEAN:
                    ret = String.valueOf(cell.getBooleanCellValue());
                    break;
                case ERROR:
                    ret = "Error!";
                    evaluator.clearAllCachedResultValues();
                    break;
                case FORMULA:
                    ret = cell.getCellFormula();
                    ret = '=' + ret;
                    break;
                case NUMERIC:
                    double value = cell.getNumericCellValue();
                    // A number is shown as a date only when its format is a date format, the
                    // caller wants edit text and the value is above zero; zero and negative
                    // serials always stay plain numbers.
                    if (!isFormattedDate(cell) || !isEdit || value <= 0) {
                        ret = String.valueOf(value);
                        // Drops the ".0" String.valueOf adds to whole numbers, so 3.0 gives "3"
                        // and 3.5 stays "3.5"; large values such as 12345678901.0 print as
                        // "1.2345678901E10" and are left as they are.
                        if (ret.endsWith(".0")) {
                            ret = ret.substring(0, ret.length() - 2);
                        }
                    } else {
                        value = cell.getDateCellValue().getTime();
                        ret = editDateFormat.format(value);
                    }
                    break;
                case STRING:
                    ret = cell.getStringCellValue();
                    String lineSeparator = System.getProperty("line.separator");
                    if (lineSeparator == null) {
                        lineSeparator = "\n";
                    }
                    ret = ret.replace(lineSeparator, "\\n");
                    ret = ret.replace("\t", "\\t");
                    if (ret.length() != 0) {
                        ret = "'" + ret;
                    }
                    break;
                default:
                    ret = cell.toString();
                    String ls = System.getProperty("line.separator");
                    if (ls == null) {
                        ls = "\n";
                    }
                    ret = ret.replace(ls, "\\n");
                    ret = ret.replace("\t", "\\t");
                    ret = "'" + ret;
                    break;
            }
        } catch (Exception e) {
            ret = "Error!";
            error = e;
        }

        if (error != null) {
            MyToast.show(act, "Cell Evaluation Error: " + error, Toast.LENGTH_LONG);
        }

        return ret;
    }

    /**
     * Returns what the table shows for a cell: formula cells are evaluated and read by their
     * result type, "General" numbers are rounded to the configured decimal places, other formats
     * go through DataFormatter, and text-format cells are read as strings. A missing cell gives
     * "". When a formula fails to evaluate, the FREQUENCY handler is tried before the result
     * becomes "Error!".
     */
    String getSsfCellValueEval(int c, int r) {
        String ret = "";
        Exception error = null;
        boolean isFormula = false;
        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return ret;
        }
        try {
            CellType cellType = cell.getCellTypeEnum();
            isFormula = isFormulaCell(c, r);
            if (isFormula) {
                // The result type replaces FORMULA, and clearing all cached results right after
                // makes every later read evaluate again.
                cellType = evaluator.evaluateFormulaCellEnum(cell);
                evaluator.clearAllCachedResultValues();
            }

            if (cell.getCellStyle().getDataFormat() == 49) { // "@" //Text format
                cellType = CellType.STRING;
            }

            switch (cellType) {
                case BLANK:
                    ret = "";
                    break;
                case BOOLEAN:
                    ret = String.valueOf(cell.getBooleanCellValue());
                    break;
                case ERROR:
                    ret = "Error!";
                    break;
                case FORMULA:
                    ret = cell.getCellFormula();
                    break;
                case NUMERIC:
                    if (cell.getCellStyle().getDataFormat() == 0) { // "General" //label format
                        ret = String.valueOf(cell.getNumericCellValue());
                        // With two decimal places 3.14159 becomes "3.14"; 2.0 becomes "2.0" and
                        // the ".0" trim below turns it into "2".
                        ret = roundOffNumericValue(ret);
                    } else {
                        DataFormatter df = new DataFormatter();
                        ret = df.formatCellValue(cell, evaluator);
                    }
                    if (ret.endsWith(".0")) {
                        ret = ret.substring(0, ret.length() - 2);
                    }
                    break;
                case STRING:
                    ret = String.valueOf(cell.getStringCellValue());
                    break;
                default:
                    ret = cell.toString();
                    break;

            }
        } catch (Exception e) {
            ret = "Error!";
            if (isFormula) {    // if in case of the formula, check whether FREQUENCY()
                try {
                    // For a formula cell toString yields the formula text without "=", which is
                    // what evalFuncFrequency matches against.
                    String formula = cell.toString();
                    ret = evalFuncFrequency(c, r, formula);
                } catch (Exception ex) {
                    error = ex;
                }
            } else {
                // Failures on non-formula cells give an empty text plus a toast.
                ret = "";
                error = e;
            }
        }

        if (error != null) {
            MyToast.show(act, "Cell Evaluation Error: " + error, Toast.LENGTH_LONG);
        }

        return ret;
    }

    /**
     * new BigDecimal(double) holds the exact binary value, so HALF_UP works on that value: with
     * two places 2.675 becomes 2.67, because the stored double is slightly below 2.675.
     */
    double roundOffNumericValue(double value) {
        int decPlace = act.conf.getNumberOfDecimalPlaces();
        BigDecimal bigDecimal = new BigDecimal(value);
        return bigDecimal.setScale(decPlace, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Text that is not a number is returned unchanged.
     */
    String roundOffNumericValue(String str) {
        String ret = str;
        try {
            double value = Double.parseDouble(str);
            ret = String.valueOf(roundOffNumericValue(value));
        } catch (Exception e) {
            // do nothing
        }

        return ret;
    }


    /**
     * True only for an existing cell on the current sheet whose stored type is FORMULA; missing
     * cells give false.
     */
    boolean isFormulaCell(int c, int r) {
        boolean ret = false;
        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return ret;
        }

        if (cell.getCellTypeEnum() == CellType.FORMULA) {
            ret = true;
        }

        return ret;
    }

    int getSsfRowCount() {
        if (currentSheet == null) {
            return 0;
        }
        // Counts up to the last row that exists, so gaps count too: a sheet whose only row is row
        // 5 reports 5.
        return currentSheet.getLastRowNum() + 1;  // getLastRowNum is 0 origin.
    }

    /**
     * The row is 1-based; a missing row gives 0, and POI's count is one past the last cell index,
     * so cells A to D give 4 whatever the gaps.
     */
    int getSsfColumnCount(int row) {
        if (currentSheet == null) {
            return 0;
        }
        Row r = currentSheet.getRow(row - 1);
        if (r == null) { // for blank row
            return 0;
        }
        return r.getLastCellNum();  // getLastCellNum is 1 origin.
    }

    /**
     * Scans every row index up to the last and keeps the largest cell count; missing rows are
     * skipped.
     */
    int getSsfColumnMaxCount() {
        if (currentSheet == null) {
            return 0;
        }

        int maxColumnCount = 0;
        for (int i = 0; i <= currentSheet.getLastRowNum(); i++) {
            Row r = currentSheet.getRow(i);
            if (r != null) {
                short colCount = r.getLastCellNum();
                if (maxColumnCount < colCount) {
                    maxColumnCount = colCount;
                }
            }
        }
        return maxColumnCount;  // getLastCellNum is 1 origin.
    }


    /**
     * Saves the workbook to the configured file. The existing file is first renamed to a history
     * name made of the file name, Conf.tempSuffix and the time in seconds; on success
     * trimHistoryFiles prunes the copies, on failure the history copy is renamed back and the
     * configured data and layout files are both reset to their defaults. Text formats are written
     * by writeSsfSheetToCsv from the current sheet only.
     */
    void ssfToFile() {
        FileOutputStream fos = null;

        if (currentWorkBook == null) {
            MyToast.show(act, "No workbook to save", Toast.LENGTH_LONG);
            return;
        }

        boolean saveSuccess = false;
        String fileName = "";
        String historyFileName = "";
        String dirPath = "";
        try {
            if (sheetType == SheetType.LAYOUT) {
                fileName = act.conf.getLayoutFile();
                dirPath = act.conf.getLayoutFileDir();
            } else {
                fileName = act.conf.getDataFile();
                dirPath = act.conf.getDataFileDir();
            }

            String path = FileUtilMisc.getAbsoluteDirPath(act, dirPath);
            // Whole seconds since the epoch, so 5000123 ms gives "5000"; two saves in the same
            // second share one history name.
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            historyFileName = fileName + Conf.tempSuffix + timeStamp;
            // When a history file with this name already exists, no rename happens and the file is
            // simply overwritten.
            if (!new File(path, historyFileName).exists()) {
                if (new File(path, fileName).exists()) {
                    FileUtilMisc.renameFile(act, dirPath, fileName, historyFileName);
                }
            }

            File f = new File(path, fileName);
            boolean xls = fileName.endsWith(".xls") || fileName.endsWith(".XLS");
            boolean xlsx = fileName.endsWith(".xlsx") || fileName.endsWith(".XLSX");
            boolean csv = fileName.endsWith(".csv") || fileName.endsWith(".CSV");
            boolean tsv = fileName.endsWith(".tsv") || fileName.endsWith(".TSV");
            boolean txt = fileName.endsWith(".txt") || fileName.endsWith(".TXT");

            if (xls) {
                fos = new FileOutputStream(f);
                // An XSSF model saved as ".xls" writes a converted HSSF copy while the model
                // itself stays XSSF.
                if (currentWorkBook instanceof XSSFWorkbook) {
                    convertXssfToHssf((XSSFWorkbook) currentWorkBook).write(fos);
                } else {
                    currentWorkBook.write(fos);
                }
                fos.close();

            } else if (xlsx) {
                // The reverse case replaces the model itself, so the sheet is looked up again by
                // index, and the evaluator and format indexes, which belonged to the old workbook,
                // are rebuilt before writing.
                if (currentWorkBook instanceof HSSFWorkbook) {
                    // For ".xlsx", an HSSF workbook is replaced by its converted XSSF copy, so the
                    // model keeps the converted workbook, with its sheet, evaluator and format
                    // indexes, from then on.
                    currentWorkBook = convertHssfToXssf(((HSSFWorkbook) currentWorkBook));
                    currentSheet = currentWorkBook.getSheetAt(currentSheetNumber);
                    evaluator = currentWorkBook.getCreationHelper().createFormulaEvaluator();
                    prepareCellFormatAndStyle();
                }
                fos = new FileOutputStream(f);
                currentWorkBook.write(fos);
                fos.close();

            } else if (csv) {
                char delimiter = act.conf.getSeparatorCharInCsvForm();
                writeSsfSheetToCsv(f, currentSheetNumber, delimiter);

            } else if (tsv) {
                char delimiter = act.conf.getSeparatorCharInTsvForm();
                writeSsfSheetToCsv(f, currentSheetNumber, delimiter);

            } else if (txt) {
                char delimiter = act.conf.getSeparatorCharInTxtForm();
                writeSsfSheetToCsv(f, currentSheetNumber, delimiter);

            } else {
                // An unknown extension counts as a failure, so the rollback in the catch block
                // runs.
                throw new IllegalArgumentException(act.getString(R.string.wrong_file_extension));
            }
            saveSuccess = true;
        } catch (Exception e) {
            act.conf.setDataFile(act.conf.getDefaultDataFile());
            act.conf.setLayoutFile(act.conf.getDefaultLayoutFile());
            MyToast.show(act, "Fail to save file: " + e, Toast.LENGTH_LONG);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    MyToast.show(act, "Fail to close file: " + e, Toast.LENGTH_LONG);
                }
            }
        }

        // Runs after the stream is closed. Errors while pruning or renaming back are only reported
        // by toast.
        try {
            if (saveSuccess) {
                trimHistoryFiles(dirPath, fileName);
            } else {
                FileUtilMisc.renameFile(act, dirPath, historyFileName, fileName);
            }
        } catch (Exception e) {
            MyToast.show(act, "Fail in preparing file history: " + e, Toast.LENGTH_LONG);
        }
    }

    /**
     * Lists the files FileUtilMisc finds for this name and sorts them by modification time;
     * nothing is pruned with fewer than three. If the entries at positions 1 and 2 were modified
     * less than historyInterval seconds apart, entry 1 is deleted; e.g. interval 60 and a
     * 30-second gap deletes it. Then only the first historyCount entries are kept, so a count of 5
     * with 8 entries deletes entries 5 to 7, and the count includes entry 0.
     */
    void trimHistoryFiles(String dirPath, String fileName) {
        List<File> fileList = FileUtilMisc.getFileListForName(act, dirPath, fileName);
        if (fileList != null) {
            fileList = FileUtilMisc.sortFileByModifiedTime(fileList);
            int sz = fileList.size();
            if (sz >= 3) {
                long newest = fileList.get(1).lastModified();
                long older = fileList.get(2).lastModified();

                long deltaSec = (newest - older) / 1000;
                if (deltaSec < act.conf.getHistoryInterval()) {
                    FileUtilMisc.deleteFile(act, dirPath, fileList.get(1).getName());
                    fileList.remove(1);
                    sz--;
                }

                int numberOfHistory = act.conf.getHistoryCount();
                if (sz > numberOfHistory) {
                    for (int i = numberOfHistory; i < sz; i++) {
                        FileUtilMisc.deleteFile(act, dirPath, fileList.get(i).getName());
                    }
                    fileList.subList(numberOfHistory, fileList.size()).clear();
                }
            }
        }
    }

    /**
     * Writes from A1 to the last non-empty cell of the view as delimited text. This changes the
     * current sheet to sheetNumber. An empty sheet still writes one cell. A "same as read" charset
     * reuses the charset recorded at load time. A write error is passed on to the caller.
     */
    void writeSsfSheetToCsv(File outputFile, int sheetNumber, char delimiter) throws IOException {
        // Switches the model's current sheet before reading the view's extent; in ssfToFile the
        // index is already current, so nothing changes there.
        moveToSheet(sheetNumber);

        // The extent comes from the table view's last non-empty cell, and (0, 0) means nothing was
        // found.
        Point lastUnEmptyCell = act.view.cellTableView.getLastUnEmptyCell();
        if (lastUnEmptyCell.x == 0 && lastUnEmptyCell.y == 0) {
            lastUnEmptyCell.x = 1;
            lastUnEmptyCell.y = 1;
        }
        // Builds the delimited text for columns 1 to x and rows 1 to y, starting at A1.
        String outData = act.tools.createCsvOfRange(1, 1, lastUnEmptyCell.x, lastUnEmptyCell.y, delimiter);

        String charset;
        if (sheetType == SheetType.DATA) {
            charset = act.conf.getDataWritingCharset();
        } else {
            charset = act.conf.getLayoutWritingCharset();
        }
        // The localized "same as read" choice looks up the charset recorded for this file by
        // createSsfSheetFromCsv; a null or unsupported result falls back to the default write
        // charset and drops the stored preference.
        if (charset.equals(act.getString(R.string.same_as_read))) {
            charset = FileUtilMisc.getCharsetAtReading(outputFile);
        }
        if (charset == null || !FileUtilMisc.isCharsetExisted(charset)) {
            charset = act.getString(R.string.default_write_charset);
            if (sheetType == SheetType.DATA) {
                act.conf.removePreference("writing_data_charset");
            } else {
                act.conf.removePreference("writing_layout_charset");
            }
        }

        // The rethrow lets ssfToFile see the failure and put the history copy back.
        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            OutputStreamWriter w = new OutputStreamWriter(out, charset);
            w.write(outData);
            w.close();
        } catch (Exception e) {
            MyToast.show(act, "Fail to write file", Toast.LENGTH_LONG);
            throw e;
        }
    }

    /**
     * Builds a relative A1 reference from 1-based column and row; (3, 2) gives "C2".
     */
    String getCellA1Reference(int xc, int yc) {
        CellReference ref = new CellReference(yc - 1, xc - 1, false, false);
        return ref.formatAsString();
    }

    /**
     * Arguments are 1-based and in column, column, row, row order, while CellRangeAddress wants
     * rows first; (1, 3, 2, 4) gives "A2:C4".
     */
    String getRangeA1Reference(int firstCol, int lastCol, int firstRow, int lastRow) {
        CellRangeAddress range = new CellRangeAddress(firstRow - 1, lastRow - 1, firstCol - 1, lastCol - 1);
        return range.formatAsString();
    }

    /**
     * Converts a 1-based column number to letters: 1 gives "A", 26 "Z" and 27 "AA".
     */
    String getColumnString(int xc) {
        return (CellReference.convertNumToColString(xc - 1));
    }


    /**
     * Parses A1 text into a 1-based point: "B3" and "$B$3" both give x = 2, y = 3. POI throws
     * IllegalArgumentException for text it cannot read, and convertFromRefToPoint relies on that.
     */
    Point getCellPointForA1Form(String ref) throws IllegalArgumentException {
        Point cellPoint = new Point();
        CellReference cr = new CellReference(ref);
        cellPoint.x = cr.getCol() + 1;
        cellPoint.y = cr.getRow() + 1;

        return cellPoint;
    }

    /**
     * Resolves relative parts against the view's current cell.
     */
    Point getCellPointForRCForm(String ref) throws ParseException {
        return getCellPointForRCForm(ref, act.view.cellTableView.currentCell.posX, act.view.cellTableView.currentCell.posY);
    }

    /**
     * Parses R1C1 text. R and C are found case-insensitively and R must come first. A bracket
     * after R and before C is a row offset, otherwise the digits between R and C are an absolute
     * row, or the current row if empty; the column works the same way, and an empty bracket means
     * offset 0. With the current cell at column 5, row 10: "R[-2]C3" gives x = 3, y = 8, and
     * "RC[1]" gives x = 6, y = 10.
     */
    Point getCellPointForRCForm(String ref, int currentCellX, int currentCellY) throws ParseException {
        Point cellPoint = new Point();
        int startR = ref.toUpperCase().indexOf("R");
        int startC = ref.toUpperCase().indexOf("C");
        if (startR == -1 || startC == -1) {
            throw new ParseException("R or C is not found", 0);
        }

        if (startR > startC) {
            throw new ParseException("Arrange as RC not CR", 0);
        }

        int startRBracket = ref.indexOf("[", startR);
        int endRBracket = ref.indexOf("]", startR);
        if ((startRBracket != -1 && endRBracket == -1 ) || (startRBracket == -1 && endRBracket != -1 )) {
            throw new ParseException("Unmatched brackets", 0);
        }

        int startCBracket = ref.indexOf("[", startC);
        int endCBracket = ref.indexOf("]", startC) ;
        if ((startCBracket != -1 && endCBracket == -1 ) || (startCBracket == -1 && endCBracket != -1 )) {
            throw new ParseException("Unmatched brackets", 0);
        }

        try {
            // In "RC[1]" the first bracket comes after C, so it belongs to the column and the row
            // falls to the absolute branch with empty digits.
            if (startRBracket != -1 && startRBracket <= startC) {
                String rowRelative = ref.substring(startRBracket+1, endRBracket);
                cellPoint.y = currentCellY + Integer.parseInt(rowRelative);
            } else {
                String rowAbsolute = ref.substring(startR+1, startC);
                if (rowAbsolute.length() == 0) {
                    cellPoint.y = currentCellY;
                } else {
                    cellPoint.y = Integer.parseInt(rowAbsolute);
                }
            }
            if (startCBracket == -1) {
                String columnAbsolute = ref.substring(startC+1);
                if (columnAbsolute.length() == 0) {
                    cellPoint.x = currentCellX;
                } else {
                    cellPoint.x = Integer.parseInt(columnAbsolute);
                }

            } else {
                String columnRelative = ref.substring(startCBracket+1, endCBracket);
                if (columnRelative.length() == 0) {
                    columnRelative = "0";
                }
                cellPoint.x = currentCellX + Integer.parseInt(columnRelative);
            }
        } catch (NumberFormatException e) {
            throw new ParseException("Illegal number", 0);
        }

        return cellPoint;
    }

    Point convertFromRefToPoint(String ref) {
        return convertFromRefToPoint(ref, act.view.cellTableView.currentCell.posX, act.view.cellTableView.currentCell.posY);
    }

    /**
     * Surrounding spaces are trimmed and R1C1 is tried first, so text that parses that way wins:
     * "RC5" means column 5 of the current row, not column RC. When both forms fail the point is
     * (0, 0), which getSsfCell rejects, and a toast names the text.
     */
    Point convertFromRefToPoint(String ref, int currentCellX, int currentCellY) {
        Point cellPoint;
        ref = ref.trim();
        try {
            cellPoint = getCellPointForRCForm(ref, currentCellX, currentCellY);

        } catch (ParseException e) {
            try {
                cellPoint = getCellPointForA1Form(ref);

            } catch (IllegalArgumentException e1) {
                cellPoint = new Point(0, 0);
                MyToast.show(act, act.getString(R.string.illegal_cellref_format) + ref, Toast.LENGTH_LONG);
            }
        }

        return cellPoint;
    }


    /**
     * Takes a 1-based row. A row above the last is removed by shifting every row below it up by
     * one so they take its place; the last row is removed directly, and rows past the end do
     * nothing. With rows 1 to 5, removing 2 moves rows 3 to 5 up to 2 to 4.
     */
    void removeSsfRow(int r) {
        if (r < 1) {
            return;
        }
        r--;

        final int lastRowNum = currentSheet.getLastRowNum();
        if (r < lastRowNum) {
            currentSheet.shiftRows(r + 1, lastRowNum, -1);
        } else if (r == lastRowNum) {
            Row row = currentSheet.getRow(r);
            if (row == null) {
                return;
            }
            currentSheet.removeRow(row);
        }
    }

    /**
     * Shifts the target row and everything below it down one, then creates the target row with one
     * empty string cell in column A, so the new row reports one column rather than none.
     */
    void insertSsfRow(int r) {
        if (r < 1) {
            return;
        }
        r--;

        try {
            currentSheet.shiftRows(r, currentSheet.getLastRowNum() + 1, 1);  //inserted area is empty
            Row row = currentSheet.createRow(r);
            Cell cell = row.createCell(0);
            cell.setCellValue("");
        } catch (Exception e) {
            MyToast.show(act, "Fail to insert row", Toast.LENGTH_LONG);
        }
    }

    /**
     * Hiding uses a zero row height; a missing row is created so the flag has somewhere to live.
     */
    void setSsfRowHidden(int r, Boolean isHidden) {
        if (r < 1) {
            return;
        }

        Row row = currentSheet.getRow(r - 1);
        if (row == null) {
            row = currentSheet.createRow(r - 1);
        }
        row.setZeroHeight(isHidden);
    }

    /**
     * Rows below 1 or rows that do not exist are reported as visible.
     */
    Boolean getSsfRowHidden(int r) {
        Boolean isHidden = false;
        if (r < 1) {
            return isHidden;
        }

        Row row = currentSheet.getRow(r - 1);
        if (row == null) {
            return isHidden;
        }
        isHidden = row.getZeroHeight();

        return isHidden;
    }

    void removeSsfColumn(int c) {
        if (c < 1) {
            return;
        }
        c--;
        deleteColumn(currentSheet, c);
    }

    void insertSsfColumn(int c) {
        if (c < 1) {
            return;
        }
        c--;
        insertColumn(currentSheet, c);
    }

    /**
     * Exceptions from POI are ignored, so an invalid column leaves the sheet unchanged.
     */
    void setSsfColumnHidden(int c, Boolean isHidden) {
        if (c < 1) {
            return;
        }
        try {
            currentSheet.setColumnHidden(c - 1, isHidden);
        } catch (Exception e) {

        }
    }

    Boolean getSsfColumnHidden(int c) {
        Boolean isHidden = false;
        if (c < 1) {
            return isHidden;
        }
        // Columns past the widest row are reported visible without asking POI.
        if (c > getSsfColumnMaxCount()) {
            return isHidden;
        }
        try {
            isHidden = currentSheet.isColumnHidden(c - 1);
        } catch (Exception e) {

        }
        return isHidden;
    }

    /**
     * Converts POI width units to pixels through PixelUtil and then scales by display density, so
     * on a density of 2 a width PixelUtil turns into 50 becomes 100.
     */
    float getSsfColumnWidth(int c) {
        if (c < 1) {
            return 0;
        }
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        float scale = dm.density;

        float colW = currentSheet.getColumnWidth(c - 1);
        colW = PixelUtil.widthUnits2Pixel((short)colW);
        colW *= scale;

        return colW;
    }
    /**
     * A negative width asks POI to auto-size the column; otherwise the pixels are divided by
     * density before PixelUtil converts them to width units, the inverse of getSsfColumnWidth.
     */
    void setSsfColumnWidth(int c, int colWidth) {
        if (c < 1) {
            return;
        }
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        float scale = dm.density;

        if (colWidth < 0) {
            currentSheet.autoSizeColumn(c - 1);
        } else {
            colWidth = (int) (PixelUtil.pixel2WidthUnits(colWidth) / scale);
            currentSheet.setColumnWidth(c - 1, (short)colWidth);
        }
    }

    /**
     * Converts the row's height through PixelUtil and scales it by density; rows below 1 or
     * missing rows give 0.
     */
    float getSsfRowHeight(int r) {
        if (r < 1) {
            return 0;
        }
        float rowH = 0;
        Row row = currentSheet.getRow(r - 1);
        if (row == null) {
            return rowH;
        }
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        float scale = dm.density;
        rowH = PixelUtil.heightUnits2Pixel(row.getHeight());
        rowH *= scale;
        return rowH;
    }
    /**
     * A missing row is created; the pixel height is divided by density and converted with
     * PixelUtil, the inverse of getSsfRowHeight.
     */
    void setSsfRowHeight(int r, int rowHeight) {
        Row row = currentSheet.getRow(r - 1);
        if (row == null) {
            row = currentSheet.createRow(r - 1);
        }
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        float scale = dm.density;

        rowHeight = (int) (PixelUtil.pixel2HeightUnits(rowHeight) / scale);
        row.setHeight((short)rowHeight);

    }

    /**
     * Moves, in each row, every cell right of the deleted column one place left through cloneCell,
     * so values, comments, styles and relative formula references move with them, then removes the
     * row's last cell. For cells A to D and deleteColumn 1, B is dropped, C and D become B and C,
     * and D is removed. An empty slot stays empty one place to the left, and rows that end before
     * the column are untouched.
     */
    private void deleteColumn(Sheet sheet, int deleteColumn) {
        int maxRows = sheet.getLastRowNum() + 1;
        int maxColumns = 0;
        for (int i = 0; i < maxRows; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                int lastCell = row.getLastCellNum() - 1; //0 origin
                if (lastCell > maxColumns) {
                    maxColumns = lastCell;
                }
                if (lastCell < deleteColumn) {
                    continue;
                }
                for (int j = deleteColumn + 1; j < lastCell + 1; j++) {
                    Cell before = row.getCell(j - 1);
                    if (before != null) {
                        row.removeCell(before);
                    }

                    Cell curr = row.getCell(j);
                    if (curr != null) {
                        Cell cell = row.createCell(j - 1); //0 origin
                        cloneCell(cell, curr);
                    }
                }
                Cell end = row.getCell(lastCell);
                if (end != null) {
                    row.removeCell(end);
                }
            }
        }
        // Column widths move left one step up to the widest row's last index, so each column keeps
        // the width of the one it replaced.
        for (int col = deleteColumn; col < maxColumns; col++) {
            sheet.setColumnWidth(col, sheet.getColumnWidth(col + 1));
        }
    }

    /**
     * Walks each row from its cell count down to insertColumn, moving every cell one place right
     * through cloneCell and removing the original. For cells A to C and insertColumn 1, C moves to
     * D and B to C, leaving B empty. Any exception stops the work with a toast.
     */
    private void insertColumn(Sheet sheet, int insertColumn) {
        try {
            int maxRows = sheet.getLastRowNum() + 1;
            int maxColumns = 0;
            for (int i = 0; i < maxRows; i++) {
                Row row = sheet.getRow(i);
                if (row != null) {
                    int lastCell = row.getLastCellNum();
                    if (lastCell > maxColumns) {
                        maxColumns = lastCell;
                    }
                    for (int j = lastCell; j >= insertColumn; j--) {
                        Cell eraseCell = row.getCell(j);
                        if (eraseCell != null) {
                            Cell newCell = row.createCell(j + 1);
                            cloneCell(newCell, eraseCell);
                            row.removeCell(eraseCell);
                        }
                    }
                }
            }
            // Widths move right one step, down to just after insertColumn; the inserted column
            // keeps its old width, the same as the column now to its right.
            for (int col = maxColumns; col > insertColumn; col--) {
                sheet.setColumnWidth(col, sheet.getColumnWidth(col - 1));
            }
        } catch (Exception e) {
            MyToast.show(act, "Fail to insert column", Toast.LENGTH_LONG);
        }
    }
    /**
     * Sheet indexes are 0-based with -1 for the current sheet, cells are 1-based. Both cells are
     * created if missing, the source included, so copying from an empty position leaves an empty
     * cell in both places.
     */
    void cloneCell(int dstSheetIndex, int dstColumn, int dstRow, int srcSheetIndex, int srcColumn, int srcRow) {
        Cell dstCell = getSsfCell(dstSheetIndex, dstColumn, dstRow, true);
        Cell srcCell = getSsfCell(srcSheetIndex, srcColumn, srcRow, true);
        if (dstCell != null && srcCell != null) {
            cloneCell(dstCell, srcCell);
        }
    }

    /**
     * Copies the value by type; a BLANK source leaves the destination's value as it was. If the
     * typed copy throws, the source's text form is stored, and if that fails too, an empty string.
     * Comment, style and the re-based formula are then copied and the evaluator told, with any
     * failure in that second step ignored.
     */
    private void cloneCell(Cell destCell, Cell origCell) {
        if (origCell != null && destCell != null) {
            try {
                switch (origCell.getCellTypeEnum()) {
                    case BOOLEAN:
                        destCell.setCellValue(origCell.getBooleanCellValue());
                        break;
                    case FORMULA:
                        destCell.setCellFormula(origCell.getCellFormula());
                        break;

                    case NUMERIC:
                        destCell.setCellValue(origCell.getNumericCellValue());
                        break;
                    case STRING:
                        destCell.setCellValue(origCell.getStringCellValue());
                        break;
                    case ERROR:
                        destCell.setCellValue(origCell.getErrorCellValue());
                        break;
                }

            } catch (Exception e) {
                try {
                    destCell.setCellValue(origCell.toString());
                } catch (Exception e1) {
                    destCell.setCellValue("");
                }
            }

            try {
                destCell.setCellComment(origCell.getCellComment());
                destCell.setCellStyle(origCell.getCellStyle());
                copyFormula(currentSheet, origCell, destCell);
                evaluator.notifyUpdateCell(destCell);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Parses the formula into tokens, adds the row and column distance between the two cells to
     * every relative part, and renders it back. A formula "A1+$B$1" copied from C1 to D3 moves two
     * rows and one column and becomes "B3+$B$1". Array-formula cells are skipped, and a parse
     * failure leaves the destination with the unshifted formula cloneCell already set.
     */
    private void copyFormula(Sheet sheet, Cell originalCell, Cell cloneCell) {
        if (originalCell == null || cloneCell == null || sheet == null) return;
        if (originalCell.getCellTypeEnum() == CellType.FORMULA) {
            if (originalCell.isPartOfArrayFormulaGroup()) {
                return;
            }
            String oldFormula = originalCell.getCellFormula();
            int rowShift = cloneCell.getRowIndex() - originalCell.getRowIndex();
            int columnShift = cloneCell.getColumnIndex() - originalCell.getColumnIndex();

            FormulaParsingWorkbook workbook = null;
            // The parsing wrapper must match the workbook type, since FormulaParser and
            // FormulaRenderer both work through it.
            if (currentWorkBook instanceof HSSFWorkbook) {
                workbook = HSSFEvaluationWorkbook.create(
                        (HSSFWorkbook) sheet.getWorkbook());

            } else if (currentWorkBook instanceof XSSFWorkbook) {
                workbook = XSSFEvaluationWorkbook.create(
                        (XSSFWorkbook) sheet.getWorkbook());
            }

            Ptg[] ptgs = new Ptg[0];
            try {
                ptgs = FormulaParser.parse(oldFormula,
                        workbook,
                        FormulaType.CELL,
                        sheet.getWorkbook().getSheetIndex(sheet));
            } catch (Exception e) {
                MyToast.show(act, "Error in Formula parse: " + e, Toast.LENGTH_LONG);
                return;
            }

            for (Ptg ptg : ptgs) {
                if (ptg instanceof RefPtgBase) {
                    RefPtgBase ref = (RefPtgBase) ptg;
                    if (ref.isColRelative()) {
                        ref.setColumn(ref.getColumn() + columnShift);
                    }
                    if (ref.isRowRelative()) {
                        ref.setRow(ref.getRow() + rowShift);
                    }
                } else if (ptg instanceof AreaPtg) {
                    AreaPtg areaPtg = (AreaPtg) ptg;
                    if (areaPtg.isFirstColRelative()) {
                        areaPtg.setFirstColumn(areaPtg.getFirstColumn() + columnShift);
                    }
                    if (areaPtg.isLastColRelative()) {
                        areaPtg.setLastColumn(areaPtg.getLastColumn() + columnShift);
                    }
                    if (areaPtg.isFirstRowRelative()) {
                        areaPtg.setFirstRow(areaPtg.getFirstRow() + rowShift);
                    }
                    if (areaPtg.isLastRowRelative()) {
                        areaPtg.setLastRow(areaPtg.getLastRow() + rowShift);
                    }
                }
            }
            String formula = FormulaRenderer.toFormulaString(
                    (FormulaRenderingWorkbook) workbook, ptgs);
            cloneCell.setCellFormula(formula);
        } else {
            return;
        }
    }

    /**
     * Resets an existing cell to format index 0, "General"; missing cells are not created.
     */
    void setStandardCellStyle(int c, int r) {
        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return;
        }
        setCellFormat(cell, (short) 0);
    }

    /**
     * Any text Double.parseDouble accepts counts, including " 5 ", "1e3", "NaN" and "Infinity".
     */
    Boolean canParseAsDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * A missing cell gives a CellTypeAndFormat whose fields are left at their defaults.
     */
    public Conf.CellTypeAndFormat getCellDataTypeAndFormat(int c, int r) {
        Cell cell = getSsfCell(c, r, false);
        return getCellDataTypeAndFormat(cell);
    }

    private Conf.CellTypeAndFormat getCellDataTypeAndFormat(Cell cell) {
        Conf.CellTypeAndFormat ret = new Conf.CellTypeAndFormat();
        if (cell != null) {
            ret.type = cell.getCellTypeEnum();
            ret.format = getCellFormat(cell);
        }

        return ret;
    }
    
    /**
     * Passes the cell's style and a property map holding only the data format to
     * CellStyleUtil.makeCellStyle and sets the result on this cell; on failure the cell keeps its
     * style and a toast is shown.
     */
    void setCellFormat(Cell cell, short fmt) {
        HashMap<String,Object> properties = new HashMap<>();

        properties.put(CellUtil.DATA_FORMAT, fmt);
        CellStyle origStyle;
        try {
            origStyle = cell.getCellStyle();
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origStyle, properties);
            cell.setCellStyle(newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
        return;
    }

    short getCellFormat(Cell cell) {
        return cell.getCellStyle().getDataFormat();
    }

    /**
     * POI's getFormat returns the index of a known format or adds the string to the workbook's
     * format table and returns the new index, so the same text always yields the same index within
     * one workbook.
     */
    short createFormatIndexFromStr(String formatStr) {
        DataFormat dataFormat = currentWorkBook.createDataFormat();
        return dataFormat.getFormat(formatStr);
    }

    /**
     * The initial date/time formats of QESS are regarded as dates;
     * otherwise DateUtil decides.
     */
    boolean isFormattedDate(Cell cell) {
        // The three configured date-like indexes are checked first; for any other format DateUtil
        // looks at the format itself, and an exception there counts as not a date.
        short f = getCellFormat(cell);
        boolean isDate = false;
        if (f == dateFormatIndex || f == timeFormatIndex || f == dateTimeFormatIndex){
            isDate = true;
        } else {
            try {
                isDate =  DateUtil.isCellDateFormatted(cell);
            } catch (Exception e) {}
        }

        return isDate;
    }
    /**
     * Works from an index alone, so apart from the three configured ones only POI's built-in date
     * formats count; a custom date pattern such as a user-defined format is not recognised here,
     * unlike the Cell version.
     */
    boolean isFormattedDate(int f) {
        if (f == dateFormatIndex || f == timeFormatIndex || f == dateTimeFormatIndex){
            return true;
        }
        return DateUtil.isInternalDateFormat(f);
    }

    /**
     * Turns the 1-based bounds held in Range into an A1 range; top 2, bottom 4, left 1, right 3
     * gives "A2:C4".
     */
    String getRangeReference() {
        int r1 = Range.topRow - 1;
        int r2 = Range.bottomRow - 1;
        int c1 = Range.leftColumn - 1;
        int c2 = Range.rightColumn - 1;
        CellRangeAddress range = new CellRangeAddress(r1, r2, c1, c2);
        return range.formatAsString();
    }
    /**
     * Same bounds as whole columns, e.g. "A:C".
     */
    String getRangeColumnsReference() {
        return getColumnString(Range.leftColumn) + ":" + getColumnString(Range.rightColumn);
    }
    /**
     * Same bounds as whole rows, e.g. "2:4".
     */
    String getRangeRowsReference() {
        return String.valueOf(Range.topRow) + ":" + String.valueOf(Range.bottomRow);
    }

    
    /**
     * Entries carry their 0-based index before the name, e.g. "[0] Sheet1".
     */
    public ArrayList<String> getListOfSheets() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < currentWorkBook.getNumberOfSheets(); i++) {
            String item = "[" + i + "] ";
            item += (currentWorkBook.getSheetName(i));
            list.add(item);
        }

        return list;
    }
    /**
     * An index outside the workbook returns -1 and leaves the current sheet as it was.
     */
    public int moveToSheet(int n) { //0 origin
        if (n < 0) {
            return -1;
        }
        if (n >= currentWorkBook.getNumberOfSheets()) {
            return -1;
        }

        currentSheetNumber = n;
        currentSheet = currentWorkBook.getSheetAt(currentSheetNumber);

        return currentSheetNumber;
    }

    /**
     * Appends a sheet filled with the configured initial rows and columns of empty string cells,
     * leaves the current sheet as it is, and saves at once.
     */
    public void addSheet() {
        Sheet sheet = currentWorkBook.createSheet();
        int r = act.conf.getInitialRowCount();
        int c = act.conf.getInitialColumnCount();
        for (int i = 0; i < r; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < c; j++) {
                Cell cell = row.createCell(j);
                cell.setCellValue("");
            }
        }

        ssfToFile();
    }

    /**
     * If the removal fails, currentSheetNumber is reset to 0. Either way the file is saved. After
     * a removal the model shows the sheet that took the deleted one's place, or the last sheet.
     */
    public void deleteSheet() {
        // Keeps the same index where possible: with three sheets, deleting index 2 leaves two and
        // min(2, 1) moves to index 1.
        try {
            currentWorkBook.removeSheetAt(currentSheetNumber);
            moveToSheet(Math.min(currentSheetNumber, currentWorkBook.getNumberOfSheets() - 1));
        } catch (Exception e) {
            currentSheetNumber = 0;
        }

        ssfToFile();
    }
    /**
     * POI appends the copy after the last sheet, so the current sheet stays the same; the workbook
     * is saved either way.
     */
    public void cloneSheet() {
        try {
            currentWorkBook.cloneSheet(currentSheetNumber);
        } catch (Exception e) {
            currentSheetNumber = 0;
        }

        ssfToFile();
    }


    public Workbook getCurrentWorkBook() {
        return currentWorkBook;
    }

    public Sheet getCurrentSheet() {
        return currentSheet;
    }

    /**
     * An index outside the workbook gives an empty name.
     */
    public String getSheetName() {
        String sn = "";
        if (currentSheetNumber < 0 || currentSheetNumber >= currentWorkBook.getNumberOfSheets()) {
            return sn;
        }
        sn = currentWorkBook.getSheetName(currentSheetNumber);
        return sn;
    }

    /**
     * Empty or null names are ignored; POI's own checks on the name are not caught here.
     */
    public void setSheetName(String sn) {
        if (currentSheetNumber < 0 || currentSheetNumber >= currentWorkBook.getNumberOfSheets()) {
            return;
        }
        if (sn == null || sn.equals("")) {  //new name is empty
            return;
        }
        currentWorkBook.setSheetName(currentSheetNumber, sn);
    }

    /**
     * Switches to the given 0-based sheet, reads display text through getSsfCellValueEval row by
     * row, then switches back. Rows and columns are 1-based and inclusive, so sheet 0, columns 1
     * to 2, rows 1 to 3 gives three lists of two values each. An invalid sheet returns null with
     * nothing changed.
     */
    ArrayList<ArrayList<String>> getRangeData(int sheetNo, int fromColumn,
                                              int fromRow, int toColumn,
                                              int toRow) {
        ArrayList<ArrayList<String>> ret = new ArrayList<>();
        String value;

        int backupSheetNumber = currentSheetNumber;
        if (moveToSheet(sheetNo) < 0) {
            return null;
        }

        for (int r = fromRow; r <= toRow; r++) {
            ArrayList<String> line = new ArrayList<>();
            for (int c = fromColumn; c <= toColumn; c++) {
                value = getSsfCellValueEval(c, r);
                line.add(value);
            }
            ret.add(line);
        }

        moveToSheet(backupSheetNumber);

        return ret;
    }

    /**
     * Returns a new XSSF workbook filled by XlsToXlsx from the given one.
     */
    XSSFWorkbook convertHssfToXssf(HSSFWorkbook wb) {
        XSSFWorkbook xwb = new XSSFWorkbook();
        XlsToXlsx toX = new XlsToXlsx();
        toX.transformHSSF(wb, xwb);
        return xwb;
    }
    /**
     * Returns a new HSSF workbook filled by XlsxToXls from the given one.
     */
    HSSFWorkbook convertXssfToHssf(XSSFWorkbook xwb) {
        HSSFWorkbook wb = new HSSFWorkbook();
        XlsxToXls toX = new XlsxToXls();
        toX.transformXSSF(xwb, wb);
        return wb;
    }
    
    /**
     * True only when the 1-based row exists and has its own row style.
     */
    boolean isRowStyleDefined(int row) {
        boolean ret = false;
        if (row < 1) {
            return ret;
        }

        Row r = currentSheet.getRow(row-1);
        if (r == null) {
            return ret;
        }

        CellStyle style = r.getRowStyle();
        if (style != null) {
            ret = true;
        }

        return ret;
    }


    /**
     * Uses the given style, or the effective one from getFinalCellStyle, and returns the fill
     * colour as opaque ARGB. Column or row below 1 gives 0, and a missing style, an AUTOMATIC fill
     * or no colour object gives -1.
     */
    int getSsfFinalForeColor(CellStyle style, int c, int r) {
        if (c < 1 || r < 1) {
            return 0;
        }

        if (style == null) {
            style = getFinalCellStyle(c, r);
        }

        org.apache.poi.ss.usermodel.Color color = null;

        if (style != null && style.getFillForegroundColor() != IndexedColors.AUTOMATIC.getIndex()) {
            color = style.getFillForegroundColorColor();
        }
        if (color == null) {
            return -1;
        }
        return getArgb(255, color);

    }
    /**
     * Changes only an existing cell. AUTOMATIC removes the fill pattern; any other index sets a
     * solid fill, so the colour shows.
     */
    void setSsfCellForeColor(int c, int r, short colorIndex) {
        if (c < 1 || r < 1) {
            return;
        }

        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return;
        }
        HashMap<String,Object> properties = new HashMap<>();
        if (colorIndex == IndexedColors.AUTOMATIC.getIndex()) {
            properties.put(CellUtil.FILL_PATTERN, FillPatternType.NO_FILL);
        } else {
            properties.put(CellUtil.FILL_PATTERN, FillPatternType.SOLID_FOREGROUND);
        }
        properties.put(CellUtil.FILL_FOREGROUND_COLOR, colorIndex);
        CellStyle origStyle;
        try {
            origStyle = cell.getCellStyle();
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origStyle, properties);
            cell.setCellStyle(newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
        return;

    }

    /**
     * Sets the column's default style, which getSsfCell copies into cells it creates in rows
     * without a row style; getFinalCellStyle still prefers a cell's own style, so existing cells
     * show their own fill.
     */
    void setSsfColumnForeColor(int c, short colorIndex) {
        if (c < 1) {
            return;
        }

        int xlsColumn = c - 1;

        HashMap<String,Object> properties = new HashMap<>();
        if (colorIndex == IndexedColors.AUTOMATIC.getIndex()) {
            properties.put(CellUtil.FILL_PATTERN, FillPatternType.NO_FILL);
        } else {
            properties.put(CellUtil.FILL_PATTERN, FillPatternType.SOLID_FOREGROUND);
        }
        properties.put(CellUtil.FILL_FOREGROUND_COLOR, colorIndex);
        CellStyle origStyle;
        CellStyle newCellStyle;
        try {
            origStyle = currentSheet.getColumnStyle(xlsColumn);
            newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origStyle, properties);
            currentSheet.setDefaultColumnStyle(xlsColumn, newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }
    /**
     * A missing row is created so the row style can be stored; the fill rules match the cell
     * version.
     */
    void setSsfRowForeColor(int row, short colorIndex) {
        if (row < 1) {
            return;
        }

        Row r = currentSheet.getRow(row - 1);
        if (r == null) {
            r = currentSheet.createRow(row - 1);
        }
        HashMap<String,Object> properties = new HashMap<>();
        if (colorIndex == IndexedColors.AUTOMATIC.getIndex()) {
            properties.put(CellUtil.FILL_PATTERN, FillPatternType.NO_FILL);
        } else {
            properties.put(CellUtil.FILL_PATTERN, FillPatternType.SOLID_FOREGROUND);
        }
        properties.put(CellUtil.FILL_FOREGROUND_COLOR, colorIndex);
        CellStyle origStyle;
        CellStyle newCellStyle;
        try {
            origStyle = r.getRowStyle();
            newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origStyle, properties);
            r.setRowStyle(newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }


    /**
     * Returns the font colour of the effective style as opaque ARGB; column or row below 1 and a
     * missing workbook give 0, and an AUTOMATIC font colour or a missing colour gives opaque
     * black. The font is cast by workbook type.
     */
    int getSsfFinalFontColor(CellStyle style, int c, int r) {
        if (c < 1 || r < 1) {
            return 0;
        }
        if (currentWorkBook == null) {
            return 0;
        }
        org.apache.poi.ss.usermodel.Color color = null;
        if (style == null) {
            style = getFinalCellStyle(c, r);
        }
        if (style != null) {
            Font orig = currentWorkBook.getFontAt(style.getFontIndex());
            if (orig.getColor() != IndexedColors.AUTOMATIC.getIndex()) {
                if (currentWorkBook instanceof XSSFWorkbook) {
                    color = ((XSSFFont) orig).getXSSFColor();

                } else {
                    color = ((HSSFFont) orig).getHSSFColor((HSSFWorkbook) currentWorkBook);
                }
            }
        }
        if (color == null) {
            return Color.BLACK;  // opaque black
        }

        return getArgb(255, color);
    }
    /**
     * Reads colour, size in points, bold, italic, underline and strike-out from the effective
     * style's font; any underline kind counts as on. Invalid positions, no workbook or no style
     * return the object with its defaults, and a missing colour becomes black through getArgb.
     */
    Conf.FontProperties getSsfFinalFontProperties(CellStyle style, int c, int r) {
        Conf.FontProperties ret = new Conf.FontProperties();
        if (c < 1 || r < 1) {
            return ret;
        }
        if (currentWorkBook == null) {
            return ret;
        }

        if (style == null) {
            style = getFinalCellStyle(c, r);
        }
        if (style == null) {
            return ret;
        }

        Font font = currentWorkBook.getFontAt(style.getFontIndex());
        org.apache.poi.ss.usermodel.Color color = null;
        if (font instanceof XSSFFont) {
            color = ((XSSFFont) font).getXSSFColor();
        } else if (font instanceof HSSFFont) {
            color = ((HSSFFont) font).getHSSFColor((HSSFWorkbook) currentWorkBook);
        }
        ret.colorArgb = getArgb(255, color);
        ret.size = font.getFontHeightInPoints();
        if (font.getBold()) {
            ret.bold = Conf.OnOff.ON;
        } else {
            ret.bold = Conf.OnOff.OFF;
        }
        if (font.getItalic()) {
            ret.italic = Conf.OnOff.ON;
        } else {
            ret.italic = Conf.OnOff.OFF;
        }
        if (font.getUnderline() == 0) {
            ret.underline = Conf.OnOff.OFF;
        } else {
            ret.underline = Conf.OnOff.ON;
        }
        if (font.getStrikeout()) {
            ret.strikeOut = Conf.OnOff.ON;
        } else {
            ret.strikeOut = Conf.OnOff.OFF;
        }

        return ret;
    }

    /**
     * Changes only an existing cell: FontStyleUtil builds a font from the current one and the
     * requested properties, and a style derived with that font replaces the cell's.
     */
    void setSsfCellFontProperties(int c, int r, Conf.FontProperties fp){
        if (c < 1 || r < 1) {
            return;
        }
        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return;
        }

        CellStyle origCellStyle;
        origCellStyle = cell.getCellStyle();

        Font origFont = currentWorkBook.getFontAt(origCellStyle.getFontIndex());
        Font newFont = FontStyleUtil.makeFont(currentWorkBook, origFont, fp);

        HashMap<String,Object> properties = new HashMap<>();
        properties.put(CellUtil.FONT, newFont);
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origCellStyle, properties);
            cell.setCellStyle(newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }

    /**
     * A missing row is created, and without a row style workbook style 0 is used as the base.
     */
    void setSsfRowFontProperties(int row, Conf.FontProperties fp) {
        if (row < 1) {
            return;
        }

        CellStyle origRowStyle;
        Row r = currentSheet.getRow(row - 1);
        if (r == null) {
            r = currentSheet.createRow(row - 1);
        }
        origRowStyle = r.getRowStyle();
        if (origRowStyle == null) {
            origRowStyle = currentWorkBook.getCellStyleAt(0);
        }

        Font origFont = currentWorkBook.getFontAt(origRowStyle.getFontIndex());
        Font newFont = FontStyleUtil.makeFont(currentWorkBook, origFont, fp);

        HashMap<String, Object> properties = new HashMap<>();
        properties.put(CellUtil.FONT, newFont);
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origRowStyle, properties);
            r.setRowStyle(newCellStyle);

        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }

    }

    /**
     * Without a column style workbook style 0 is used as the base; the result becomes the column
     * default.
     */
    void setSsfColumnFontProperties(int c, Conf.FontProperties fp) {
        if (c < 1) {
            return;
        }
        c--;

        CellStyle colStyle = currentSheet.getColumnStyle(c);
        if (colStyle == null) {
            colStyle = currentWorkBook.getCellStyleAt(0);
        }
        Font origFont = currentWorkBook.getFontAt(colStyle.getFontIndex());
        Font newFont = FontStyleUtil.makeFont(currentWorkBook, origFont, fp);

        HashMap<String, Object> properties = new HashMap<>();
        properties.put(CellUtil.FONT, newFont);
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, colStyle, properties);
            currentSheet.setDefaultColumnStyle(c, newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }

    }

    /**
     * Only existing cells change; the font is found or made by getSameFontHavingColor.
     */
    void setSsfCellFontColor(int c, int r, int colorArgb) {
        if (c < 1 || r < 1) {
            return;
        }

        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return;
        }
        CellStyle origCellStyle;
        origCellStyle = cell.getCellStyle();

        Font origFont = currentWorkBook.getFontAt(origCellStyle.getFontIndex());
        Font newFont = getSameFontHavingColor(origFont, colorArgb);

        HashMap<String,Object> properties = new HashMap<>();
        properties.put(CellUtil.FONT, newFont);
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origCellStyle, properties);
            cell.setCellStyle(newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }

    /**
     * A missing row is created and style 0 is the base when the row has none.
     */
    void setSsfRowFontColor(int row, int colorArgb) {
        if (row < 1) {
            return;
        }

        CellStyle origRowStyle;
        Row r = currentSheet.getRow(row - 1);
        if (r == null) {
            r = currentSheet.createRow(row - 1);
        }
        origRowStyle = r.getRowStyle();
        if (origRowStyle == null) {
            origRowStyle = currentWorkBook.getCellStyleAt(0);
        }

        Font origFont = currentWorkBook.getFontAt(origRowStyle.getFontIndex());
        Font newFont = getSameFontHavingColor(origFont, colorArgb);

        HashMap<String, Object> properties = new HashMap<>();
        properties.put(CellUtil.FONT, newFont);
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origRowStyle, properties);
            r.setRowStyle(newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }


    /**
     * Style 0 is the base when the column has none; the result becomes the column default.
     */
    void setSsfColumnFontColor(int c, int colorArgb) {
        if (c < 1) {
            return;
        }
        c--;

        CellStyle colStyle = currentSheet.getColumnStyle(c);
        if (colStyle == null) {
            colStyle = currentWorkBook.getCellStyleAt(0);
        }
        Font origFont = currentWorkBook.getFontAt(colStyle.getFontIndex());
        Font newFont = getSameFontHavingColor(origFont, colorArgb);

        HashMap<String, Object> properties = new HashMap<>();
        properties.put(CellUtil.FONT, newFont);
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, colStyle, properties);
            currentSheet.setDefaultColumnStyle(c, newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }


    /**
     * Finds a font that matches the original in every attribute but colour, or creates one with
     * those attributes copied, so fonts are reused instead of added on each call. The int is
     * narrowed to a short and used as a colour index, so only its low 16 bits count: 10 gives
     * index 10.
     */
    private Font getSameFontHavingColor(Font origFont, int colorArgb) {

        Boolean bold = origFont.getBold();
        short c;
        c = (short) colorArgb;  //c < 0 if > 0x8000
        Font newFont = currentWorkBook.findFont(bold, c,
                origFont.getFontHeight(),
                origFont.getFontName(),
                origFont.getItalic(),
                origFont.getStrikeout(),
                origFont.getTypeOffset(),
                origFont.getUnderline());

        if (newFont == null) {
            newFont = currentWorkBook.createFont();
            newFont.setBold(origFont.getBold());
            newFont.setColor(c);
            newFont.setFontHeight(origFont.getFontHeight());
            newFont.setFontName(origFont.getFontName());
            newFont.setItalic(origFont.getItalic());
            newFont.setStrikeout(origFont.getStrikeout());
            newFont.setTypeOffset(origFont.getTypeOffset());
            newFont.setUnderline(origFont.getUnderline());
        }
        return newFont;
    }


    /**
     * Builds an ARGB int from an HSSF colour triplet or XSSF RGB bytes, masking each part to 0–255
     * so signed bytes such as -128 become 128. With alpha 255 and RGB 255, 128, 0 the result is
     * 0xFFFF8000. A null colour, an XSSF colour without RGB or any other colour class gives opaque
     * black.
     */
    static int getArgb(int alpha, org.apache.poi.ss.usermodel.Color color) {
        if (color == null) {
            return Color.BLACK;
        }
        int[] rgb = new int[3];
        if (color instanceof HSSFColor) {
            short[] hssfColor;
            hssfColor = ((HSSFColor) color).getTriplet();
            rgb[0] = hssfColor[0] & 0xff;
            rgb[1] = hssfColor[1] & 0xff;
            rgb[2] = hssfColor[2] & 0xff;

        } else if (color instanceof XSSFColor) {
            byte[] xssfColor;
            xssfColor = ((XSSFColor) color).getRGB();
            if (xssfColor == null) {
                return Color.BLACK;
            }
            rgb[0] = xssfColor[0] & 0xff;
            rgb[1] = xssfColor[1] & 0xff;
            rgb[2] = xssfColor[2] & 0xff;

        } else {
            return Color.BLACK;
        }

        // alpha, red, green, blue
        return (alpha << 24) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }



    /**
     * Resolves the effective style in order column, row, cell, each later one replacing the
     * earlier when present, so a cell's own style wins. Nothing is created; a position with no
     * column style, row or cell gives null, and positions below 1 give null.
     */
    CellStyle getFinalCellStyle(int c, int r) {
        if (c < 1 || r < 1) {
            return null;
        }

        CellStyle ret = currentSheet.getColumnStyle(c - 1);

        Row row = currentSheet.getRow(r - 1);
        if (row != null) {
            CellStyle rowStyle = row.getRowStyle();
            if (rowStyle != null) {
                ret = rowStyle;
            }
        }

        Cell cell = getSsfCell(c, r, false);
        if (cell != null) {
            CellStyle cellStyle = cell.getCellStyle();
            if (cellStyle != null) {
                ret = cellStyle;
            }
        }
        return ret;
    }


    public static Date parseDateFormatExact(SimpleDateFormat sdf, String s) throws ParseException {
        // Turns off lenient parsing on the shared format, so out-of-range fields throw instead of
        // rolling over.
        sdf.setLenient( false );
        Date d = sdf.parse( s ); // throws ParseException if no date can be parsed from the beginning of the string
        // Formatting the parsed date back and comparing it, ignoring case, rejects text the parser
        // only partly used or wrote differently: with "HH:mm", "9:05" gives "09:05" and fails, as
        // does "09:05x".
        String s2 = sdf.format( d );
        // Reject strings that were only partially parsed
        if (!s2.equalsIgnoreCase( s )) {
            throw new ParseException( "un-parsable date: \"" +s +"\"", 0 );
        }
        return d;
    }

    /**
     * Sets the H & V text align for the given cell.
     * @param hzAlign HorizontalAlignment.CENTER
     * @param vtAlign VerticalAlignment.CENTER
     */
    public void setSsfCellTextAlignment(int c, int r, HorizontalAlignment hzAlign, VerticalAlignment vtAlign) {
        // Changes only an existing cell; a null alignment is not put in the property map, so only
        // the given axes are requested.
        if (c < 1 || r < 1) {
            return;
        }

        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return;
        }
        CellStyle origCellStyle;
        origCellStyle = cell.getCellStyle();
        HashMap<String,Object> properties = new HashMap<>();
        if (hzAlign != null) {
            properties.put(CellUtil.ALIGNMENT, hzAlign);
        }
        if (vtAlign != null) {
            properties.put(CellUtil.VERTICAL_ALIGNMENT, vtAlign);
        }
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origCellStyle, properties);
            cell.setCellStyle(newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }
    

    /**
     * A missing row is created, and style 0 is the base when the row has none; null axes are
     * skipped as in the cell version.
     */
    public void setSsfRowTextAlignment(int row, HorizontalAlignment hzAlign, VerticalAlignment vtAlign) {
        if (row < 1) {
            return;
        }

        CellStyle origRowStyle;
        Row r = currentSheet.getRow(row - 1);
        if (r == null) {
            r = currentSheet.createRow(row - 1);
        }
        origRowStyle = r.getRowStyle();
        if (origRowStyle == null) {
            origRowStyle = currentWorkBook.getCellStyleAt(0);
        }

        HashMap<String, Object> properties = new HashMap<>();
        if (hzAlign != null) {
            properties.put(CellUtil.ALIGNMENT, hzAlign);
        }
        if (vtAlign != null) {
            properties.put(CellUtil.VERTICAL_ALIGNMENT, vtAlign);
        }
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origRowStyle, properties);
            r.setRowStyle(newCellStyle);

        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }

    }

    /**
     * Uses the column's current style as the base and stores the result as the column default,
     * affecting cells getSsfCell creates later.
     */
    public void setSsfColumnTextAlignment(int c, HorizontalAlignment hzAlign, VerticalAlignment vtAlign) {
        if (c < 1) {
            return;
        }
        c--;

        CellStyle colStyle = currentSheet.getColumnStyle(c);

        HashMap<String, Object> properties = new HashMap<>();
        if (hzAlign != null) {
            properties.put(CellUtil.ALIGNMENT, hzAlign);
        }
        if (vtAlign != null) {
            properties.put(CellUtil.VERTICAL_ALIGNMENT, vtAlign);
        }
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, colStyle, properties);
            currentSheet.setDefaultColumnStyle(c, newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }

    /**
     *
     * @return <horizontalAlignment#, verticalAlignment#>
     */
    public Point getSsfFinalAlignment(CellStyle style, int c, int r) {
        // Invalid positions return POI's own GENERAL and TOP codes, not mapped Gravity values; the
        // same holds when no style is found.
        if (c < 1 || r < 1) {
            return new Point(org.apache.poi.ss.usermodel.HorizontalAlignment.GENERAL.getCode(),
                    org.apache.poi.ss.usermodel.VerticalAlignment.TOP.getCode());
        }

        if (style == null) {
            style = getFinalCellStyle(c, r);
        }
        if (style != null) {
            short hAlign = style.getAlignmentEnum().getCode();
            short vAlign = style.getVerticalAlignmentEnum().getCode();
            // SparseIntArray.get gives 0 for keys not in the map, so alignments left out of
            // makeTextAlignMap come back as 0.
            int qHAlign = textHorizontalAlignMap.get(hAlign);
            int qVAlign = textVerticalAlignMap.get(vAlign);
            return new Point(qHAlign, qVAlign);
        }

        return new Point(org.apache.poi.ss.usermodel.HorizontalAlignment.GENERAL.getCode(),
                org.apache.poi.ss.usermodel.VerticalAlignment.TOP.getCode());
    }
    /**
     * GENERAL, CENTER_SELECTION, FILL and JUSTIFY map to -1, and vertical JUSTIFY shares
     * CENTER_VERTICAL with CENTER. Keys are appended in rising code order, which is what
     * SparseIntArray.append handles fastest.
     */
    private void makeTextAlignMap() {
        textHorizontalAlignMap = new SparseIntArray();
        textHorizontalAlignMap.append(org.apache.poi.ss.usermodel.HorizontalAlignment.GENERAL.getCode(), -1);
        textHorizontalAlignMap.append(org.apache.poi.ss.usermodel.HorizontalAlignment.LEFT.getCode(), android.view.Gravity.START);
        textHorizontalAlignMap.append(org.apache.poi.ss.usermodel.HorizontalAlignment.CENTER.getCode(), android.view.Gravity.CENTER_HORIZONTAL);
        textHorizontalAlignMap.append(org.apache.poi.ss.usermodel.HorizontalAlignment.RIGHT.getCode(), android.view.Gravity.END);
        textHorizontalAlignMap.append(org.apache.poi.ss.usermodel.HorizontalAlignment.CENTER_SELECTION.getCode(), -1);
        textHorizontalAlignMap.append(org.apache.poi.ss.usermodel.HorizontalAlignment.FILL.getCode(), -1);
        textHorizontalAlignMap.append(org.apache.poi.ss.usermodel.HorizontalAlignment.JUSTIFY.getCode(), -1);

        textVerticalAlignMap = new SparseIntArray();
        textVerticalAlignMap.append(org.apache.poi.ss.usermodel.VerticalAlignment.TOP.getCode(), android.view.Gravity.TOP);
        textVerticalAlignMap.append(org.apache.poi.ss.usermodel.VerticalAlignment.CENTER.getCode(), android.view.Gravity.CENTER_VERTICAL);
        textVerticalAlignMap.append(org.apache.poi.ss.usermodel.VerticalAlignment.BOTTOM.getCode(), android.view.Gravity.BOTTOM);
        textVerticalAlignMap.append(org.apache.poi.ss.usermodel.VerticalAlignment.JUSTIFY.getCode(), android.view.Gravity.CENTER_VERTICAL);
    }

    /**
     * Stores the data format in the row style, creating the row if needed and starting from style
     * 0 when the row has none; the type in cf is not used here.
     */
    void setSsfRowDataFormat(int row, Conf.CellTypeAndFormat cf) {
        if (row < 1) {
            return;
        }

        CellStyle origRowStyle;
        Row r = currentSheet.getRow(row - 1);
        if (r == null) {
            r = currentSheet.createRow(row - 1);
        }
        origRowStyle = r.getRowStyle();
        if (origRowStyle == null) {
            origRowStyle = currentWorkBook.getCellStyleAt(0);
        }

        HashMap<String, Object> properties = new HashMap<>();
        properties.put(CellUtil.DATA_FORMAT, cf.format);
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origRowStyle, properties);
            r.setRowStyle(newCellStyle);

        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }

    }

    /**
     * Stores the data format in the column default style; the type in cf is not used here.
     */
    void setSsfColumnDataFormat(int column, Conf.CellTypeAndFormat cf){
        if (column < 1) {
            return;
        }
        column--;

        CellStyle colStyle = currentSheet.getColumnStyle(column);

        HashMap<String, Object> properties = new HashMap<>();
        properties.put(CellUtil.DATA_FORMAT, cf.format);
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, colStyle, properties);
            currentSheet.setDefaultColumnStyle(column, newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }


    /**
     * Converts an existing cell to the type in cf, then applies cf's format. The raw text without
     * prefix and the display text are both read before anything changes. NUMERIC tries the display
     * text, then the raw text, as a plain number, then dates and ArithmeticParser, in an order
     * depending on whether the target format is one of the three date formats; STRING stores the
     * display text; FORMULA uses the raw text as formula; other types keep the value. On failure
     * the old type is restored and the raw text stored back.
     */
    void changeSsfCellTypeAndFormat(int c, int r, Conf.CellTypeAndFormat cf) {
        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return;
        }
        String rawValue = getSsfCellValueRaw(c, r);
        // This is display text, so a "General" number arrives rounded to the configured decimal
        // places before any conversion.
        String editValue = getSsfCellValueEval(c, r);

        CellType origType = cell.getCellTypeEnum();

        short newFormat = cf.format;
        CellType newType = cf.type;

        try {
            switch (newType) {
                case BLANK:
                case BOOLEAN:
                case ERROR:
                default:
                    break;

                case NUMERIC:
                    if (canParseAsDouble(editValue)) {
                        cell.setCellValue(Double.parseDouble(editValue));
                        cell.setCellType(CellType.NUMERIC);
                    } else if (canParseAsDouble(rawValue)) {
                        cell.setCellValue(Double.parseDouble(rawValue));
                        cell.setCellType(CellType.NUMERIC);
                    } else if (newFormat == dateFormatIndex || newFormat == timeFormatIndex || newFormat == dateTimeFormatIndex) {
                        Date d = evaluateAsDateFormat(rawValue);
                        if (d != null) {
                            cell.setCellValue(d);
                            cell.setCellType(CellType.NUMERIC);
                        } else {
                            try {
                                ArithmeticParser parser = new ArithmeticParser(act);
                                double dvalue = parser.startEval(editValue);
                                cell.setCellValue(dvalue);
                                cell.setCellType(CellType.NUMERIC);
                            } catch (Exception e) {
                                cell.setCellType(CellType.STRING);
                            }
                        }
                    } else {
                        try {
                            ArithmeticParser parser = new ArithmeticParser(act);
                            double dvalue = parser.startEval(editValue);
                            cell.setCellValue(dvalue);
                            cell.setCellType(CellType.NUMERIC);
                        } catch (Exception e) {
                            Date d = evaluateAsDateFormat(rawValue);
                            if (d != null) {
                                cell.setCellValue(d);
                                cell.setCellType(CellType.NUMERIC);
                            } else {
                                cell.setCellType(CellType.STRING);
                            }
                        }
                    }

                    evaluator.notifyUpdateCell(cell);
                    break;

                case STRING:
                    // Text conversion keeps what the table showed, e.g. "3.14" for 3.14159 with
                    // two places, not the full value.
                    cell.setCellValue(editValue);
                    cell.setCellType(CellType.STRING);
                    evaluator.notifyUpdateCell(cell);
                    break;

                case FORMULA:
                    cell.setCellFormula(rawValue);
                    evaluator.notifySetFormula(cell);
                    break;

            }

            setCellFormat(cell, newFormat);

        } catch (Exception e) {
            cell.setCellType(origType);
            cell.setCellValue(rawValue);
            MyToast.show(act, act.getString(R.string.data_type_Conversion_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Changes only an existing cell; each non-null side gets its border style plus borderColor's
     * index, so borderColor must be non-null whenever any side is given. Unlike most style setters
     * here, failures are not caught.
     */
    public void setSsfCellBorders(int c, int r, BorderStyle top, BorderStyle bottom,
                                  BorderStyle left, BorderStyle right, IndexedColors borderColor) {
        if (c < 1 || r < 1) {
            return;
        }

        HashMap<String, Object> properties = new HashMap<>();

        Cell cell = getSsfCell(c, r, false);
        if (cell == null) {
            return;
        }
        CellStyle origStyle = cell.getCellStyle();
        if (origStyle == null) {
            origStyle = currentWorkBook.getCellStyleAt(0);
        }

        if (top != null) {
            properties.put(CellUtil.BORDER_TOP, top);
            properties.put(CellUtil.TOP_BORDER_COLOR, borderColor.getIndex());
        }
        if (bottom != null) {
            properties.put(CellUtil.BORDER_BOTTOM, bottom);
            properties.put(CellUtil.BOTTOM_BORDER_COLOR, borderColor.getIndex());
        }
        if (left != null) {
            properties.put(CellUtil.BORDER_LEFT, left);
            properties.put(CellUtil.LEFT_BORDER_COLOR, borderColor.getIndex());
        }
        if (right != null) {
            properties.put(CellUtil.BORDER_RIGHT, right);
            properties.put(CellUtil.RIGHT_BORDER_COLOR, borderColor.getIndex());
        }

        CellStyle newStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origStyle, properties);
        cell.setCellStyle(newStyle);
    }


    /**
     * A missing row is created and style 0 is the base when the row has none; sides are handled as
     * in the cell version.
     */
    public void setSsfRowBorders(int row, BorderStyle top, BorderStyle bottom
            , BorderStyle left, BorderStyle right, IndexedColors borderColor) {
        if (row < 1) {
            return;
        }

        CellStyle origRowStyle;
        Row r = currentSheet.getRow(row - 1);
        if (r == null) {
            r = currentSheet.createRow(row - 1);
        }
        origRowStyle = r.getRowStyle();
        if (origRowStyle == null) {
            origRowStyle = currentWorkBook.getCellStyleAt(0);
        }

        HashMap<String, Object> properties = new HashMap<>();
        if (top != null) {
            properties.put(CellUtil.BORDER_TOP, top);
            properties.put(CellUtil.TOP_BORDER_COLOR, borderColor.getIndex());
        }
        if (bottom != null) {
            properties.put(CellUtil.BORDER_BOTTOM, bottom);
            properties.put(CellUtil.BOTTOM_BORDER_COLOR, borderColor.getIndex());
        }
        if (left != null) {
            properties.put(CellUtil.BORDER_LEFT, left);
            properties.put(CellUtil.LEFT_BORDER_COLOR, borderColor.getIndex());
        }
        if (right != null) {
            properties.put(CellUtil.BORDER_RIGHT, right);
            properties.put(CellUtil.RIGHT_BORDER_COLOR, borderColor.getIndex());
        }
        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, origRowStyle, properties);
            r.setRowStyle(newCellStyle);

        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }

    }

    /**
     * The column default style is the base and receives the result; sides are handled as in the
     * cell version.
     */
    public void setSsfColumnBorders(int column, BorderStyle top, BorderStyle bottom,
                                    BorderStyle left, BorderStyle right, IndexedColors borderColor) {
        if (column < 1) {
            return;
        }
        column--;

        CellStyle colStyle = currentSheet.getColumnStyle(column);

        HashMap<String, Object> properties = new HashMap<>();
        if (top != null) {
            properties.put(CellUtil.BORDER_TOP, top);
            properties.put(CellUtil.TOP_BORDER_COLOR, borderColor.getIndex());
        }
        if (bottom != null) {
            properties.put(CellUtil.BORDER_BOTTOM, bottom);
            properties.put(CellUtil.BOTTOM_BORDER_COLOR, borderColor.getIndex());
        }
        if (left != null) {
            properties.put(CellUtil.BORDER_LEFT, left);
            properties.put(CellUtil.LEFT_BORDER_COLOR, borderColor.getIndex());
        }
        if (right != null) {
            properties.put(CellUtil.BORDER_RIGHT, right);
            properties.put(CellUtil.RIGHT_BORDER_COLOR, borderColor.getIndex());
        }

        try {
            CellStyle newCellStyle = CellStyleUtil.makeCellStyle(currentWorkBook, colStyle, properties);
            currentSheet.setDefaultColumnStyle(column, newCellStyle);
        } catch (Exception e) {
            MyToast.show(act, "Error: " + e, Toast.LENGTH_LONG);
        }
    }

    /**
     * Takes a 1-based row and returns POI's cell count, one past the last cell index; a missing
     * row gives 0.
     */
    int getLastCellNumber(int r) {
        r--;
        Row row = currentSheet.getRow(r);
        if (row == null) {
            return 0;
        }
        return row.getLastCellNum();
    }

    /**
     * Sorts the current sheet's rows by keyColumn through SortRowsConcurrent. Before Android N a
     * descending request only shows a warning and the sort still runs. The row iterator yields
     * existing rows only, so the sorted copy is packed from row 1 without gaps. The callback
     * writes the rows into a new sheet, removes the old one, makes the new one current under the
     * old name, saves, refreshes the view and hides the progress bar.
     */
    void sortRows(final Conf.SortOrder order, final int keyColumn){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            if (order == Conf.SortOrder.DESCENDING) {
                MyToast.show(act, "Descending is enabled after Android N", Toast.LENGTH_LONG);
            }
        }
        act.showProgressBarFragment(true);
        SortRowsConcurrent sort = new SortRowsConcurrent();
        sort.setSortKeyAndOrder(order, keyColumn);
        ArrayList<Row> srcList = Lists.newArrayList(act.model.getCurrentSheet().rowIterator());

        sort.setOnCallBack(new SortRowsConcurrent.SortCallBack() {
            @Override
            public void CallBack(List<Row> sortedList) {
                super.CallBack(sortedList);
                Sheet dstSheet = currentWorkBook.createSheet();
                for (int i = 0; i < sortedList.size(); i++) {
                    Row origRow = sortedList.get(i);
                    Row destRow = dstSheet.createRow(i);
                    for (int j = 0; j < origRow.getLastCellNum(); j++) {
                        Cell origCell = origRow.getCell(j);
                        Cell dstCell = destRow.createCell(j);
                        if (origCell != null) {
                            dstCell.setCellStyle(origCell.getCellStyle());
                            if (origCell.getCellComment() != null) {
                                dstCell.setCellComment(origCell.getCellComment());
                            }
                            if (origCell.getHyperlink() != null) {
                                dstCell.setHyperlink(origCell.getHyperlink());
                            }

                            // Style, comment and hyperlink are copied before the value, and the
                            // value is chosen by the source type.
                            CellType ct = origCell.getCellTypeEnum();
                            // POI refuses setCellType(FORMULA); setCellFormula below sets that type.
                            if (ct != CellType.FORMULA) dstCell.setCellType(ct);
                            switch (ct) {
                                case BOOLEAN:
                                    dstCell.setCellValue(origCell.getBooleanCellValue());
                                    break;
                                case NUMERIC:
                                    dstCell.setCellValue(origCell.getNumericCellValue());
                                    break;
                                case STRING:
                                    dstCell.setCellValue(origCell.getRichStringCellValue());
                                    break;
                                case BLANK:
                                    dstCell.setCellValue(origCell.getStringCellValue());
                                    break;
                                case ERROR:
                                    dstCell.setCellErrorValue(origCell.getErrorCellValue());
                                    break;
                                case FORMULA:
                                    dstCell.setCellFormula(origCell.getCellFormula());
                                    break;
                            }
                        }
                    }
                    for (int regionIndex = 0; regionIndex < dstSheet.getNumMergedRegions(); regionIndex++) {
                        CellRangeAddress region = dstSheet.getMergedRegion(regionIndex);
                        if (region.getFirstRow() == origRow.getRowNum()) {
                            region = new CellRangeAddress(destRow.getRowNum(),
                                    destRow.getRowNum() + (region.getLastRow() - region.getFirstRow()),
                                    region.getFirstColumn(),
                                    region.getLastColumn());
                            dstSheet.addMergedRegion(region);
                        }
                    }
                }
                // The old sheet's name is read first and the old sheet removed before renaming, so
                // the new sheet can take the name without a clash.
                String sheetName= getSheetName();
                currentWorkBook.removeSheetAt(currentSheetNumber);
                currentSheet = dstSheet;
                // The new sheet was appended last, so after the removal its index is the last one:
                // sorting index 0 of three sheets leaves the sorted sheet at index 2.
                currentSheetNumber = currentWorkBook.getSheetIndex(currentSheet);

                setSheetName(sheetName);

                ssfToFile();
                act.view.cellTableView.updateCellTableView();
                act.showProgressBarFragment(false);
            }
        });
        sort.executeByConcurrentExecutor(srcList);


    }

    /**
     * Handles FREQUENCY formulas POI could not evaluate, matched in upper case with plain
     * references only, such as FREQUENCY(A1:A9, B1:B3). Values and class bounds are collected,
     * counted by histogram, and the counts after the first are written as text into the cells
     * below this one through setSsfCellValue, which stores them as numbers. For values 1, 2, 2, 5
     * and classes 2, 4 the counts are 3, 0, 1: this cell shows "3" and the next two rows get 0 and
     * 1.
     */
    String evalFuncFrequency(int column, int row, String formula) throws Exception {
        formula = formula.toUpperCase();
        if (regExPatternForFrequency == null) {
            String regex = "FREQUENCY\\s*\\(\\s*([A-Z]+)(\\d+):([A-Z]+)(\\d+)\\s*,\\s*([A-Z]+)(\\d+):([A-Z]+)(\\d+)\\s*\\)";
            int flags = Pattern.COMMENTS;
            regExPatternForFrequency = Pattern.compile(regex, flags);
        }
        Matcher m = regExPatternForFrequency.matcher(formula);
        if (!m.find()) {
            throw new Exception("Illegal format");
        }

        Double[] values = collectDoubleValues(m.group(1),
                m.group(2),
                m.group(3),
                m.group(4));
        Double[] classes = collectDoubleValues(m.group(5),
                m.group(6),
                m.group(7),
                m.group(8));
        if (values == null || classes == null) {
            throw new Exception("Illegal format");
        }

        int[] freq = histogram(values, classes);
        for (int i = 1; i < freq.length; i++) {
            setSsfCellValue(column, row + i, String.valueOf(freq[i]));
        }

        return String.valueOf(freq[0]);
    }

    /**
     * Converts the range corners to 1-based numbers and reads display text from the current sheet,
     * column by column and row by row within each column. Cells whose text is not a number,
     * including "" and "Error!", are skipped. Only a corner that cannot be converted gives null;
     * reversed ranges give an empty array.
     */
    Double[] collectDoubleValues(String c0, String r0, String c1, String r1) {
        int cstart;
        int cend;
        int rstart;
        int rend;
        try {
            cstart = CellReference.convertColStringToIndex(c0) + 1;
            cend = CellReference.convertColStringToIndex(c1) + 1;
            rstart = Integer.parseInt(r0);
            rend = Integer.parseInt(r1);
        } catch (Exception e) {
            return null;
        }
        ArrayList<Double> doubleList = new ArrayList<>();
        String value;
        for (int col = cstart; col <= cend; col++) {
            for (int row = rstart; row <= rend; row++) {
                value = getSsfCellValueEval(col, row);
                try {
                    doubleList.add(Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    //do nothing
                }
            }
        }

        Double[] values = new Double[doubleList.size()];
        for (int i = 0; i < doubleList.size(); i++) {
            values[i] = doubleList.get(i);
        }

        return values;
    }

    /**
     * Must be sorted values
     *
     * @return binCount
     */
    static int findBin(Double value, Double[] values) {
        // Arrays.binarySearch needs classes in ascending order. A hit at index i gives bin i + 1,
        // and a miss returns -(insertion point) - 1, so negating gives insertion point + 1; each
        // class bound is therefore an inclusive upper limit. With classes 2, 4: value 2 gives bin
        // 1, 3 gives bin 2 and 5 gives bin 3.
        int bin = Arrays.binarySearch(values, value);
        if (bin >= 0) {
            bin++;
        } else {
            bin = -bin;
        }

        return bin;
    }


    /**
     * Returns one count per class plus a last one for values above the largest bound; findBin is
     * 1-based, hence the minus one. No values give all zeros.
     */
    static int[] histogram(Double[] values, Double[] classes) {
        int len = classes.length + 1 ;
        int[] ret = new int[len];
        for (double value : values) {
            final int bin = findBin(value, classes);
            ret[bin - 1]++;
        }

        return ret;
    }

    /**
     * Masks each colour part to 0–255 but not alpha: alpha 255 with 300, 0, 0 gives 0xFF2C0000,
     * since 300 masked is 44.
     */
    static int getArgb(int alpha, int r, int g, int b) {
        int[] rgb = {r & 0xff, g & 0xff, b & 0xff};

        return (alpha << 24) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }

    /**
     * The file methods test only for LAYOUT and the charset methods only for DATA, so NONE uses
     * the data file names but the layout charset settings.
     */
    enum  SheetType {
        DATA,
        LAYOUT,
        NONE,
    }

}
