/*
 * Shows a read-only text view of one file, named by the intent's "path" and "filename" extras.
 * readFileAsString checks the extension and sends .xls and .xlsx names to the spreadsheet reader
 * and every other name to the text reader. Any Exception from either path is logged and turns into
 * an empty string. The text reader chooses its charset from the main activity's conf, while the
 * spreadsheet reader flattens the first sheet into tab-separated lines.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class SheetPreviewerActivity extends AppCompatActivity
{
    private static final String logTag = "QESS-SheetPreviewer";

    MainActivity mainAct;
    TextView textContentView;
    TextView fileNameView;
    String fileName;
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sheet_previewer);

        // The main activity supplies both the conf and the directory resolution that the readers
        // use.
        mainAct = MainActivity.getInstanceActivity();
        if (mainAct == null) {
            finish();
        }


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        final Intent intent = getIntent();
        if (intent.hasExtra("path")) {
            path = intent.getStringExtra("path");
        }
        if (intent.hasExtra("filename")) {
            fileName = intent.getStringExtra("filename");
        }

        // If the "filename" extra is missing, fileName is null. isXlsTypeFile then throws inside
        // readFileAsString's try, so the view shows empty text.
        String text  = readFileAsString(mainAct, path, fileName);

        textContentView = findViewById(R.id.sheet_content_view);
        textContentView.setText(text);

        fileNameView = findViewById(R.id.sheet_filename_view);
        fileNameView.setText("[" + fileName + "]");
    }


    /**
     * Only Exception is caught, so the caller cannot tell a failed read from an empty file.
     */
    public static String readFileAsString(MainActivity mainAct, String path, String fileName)
    {
        String text = "";

        try {
            text = isXlsTypeFile(fileName) ? readXlsFileAsString(mainAct, path, fileName)
                                           : readTextFileAsString(mainAct, path, fileName);
        } catch (Exception e) {
            Log.w(logTag, "Read error: " + e);
        }

        return text;
    }

    private static boolean isXlsTypeFile(String filename)
    {
        // Removes a trailing " (digits)" copy suffix or a run of trailing tildes. For example,
        // "book.xlsx (2)" gives ".xlsx (2)" and then ".xlsx", and "book.xls~" gives ".xls".
        final String MULTIPLE_EXT_REGEXP = "\\s\\(\\d*\\)$|~*$"; //ファイル名数字や~を含む場合削除

        // The extension starts at the last period, so "a.b.xls" gives ".xls".
        int period = filename.lastIndexOf('.');
        // A name without a period is always treated as text.
        if (period < 0) {
            return false;
        } else {
            String ext = filename.substring(period);
            ext = ext.replaceAll(MULTIPLE_EXT_REGEXP, "");
            return ext.equalsIgnoreCase(".XLS") || ext.equalsIgnoreCase(".XLSX");
        }
    }

    /* アクションバーで<-の時の処理 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    static private String readTextFileAsString(MainActivity mainAct, String path, String fileName) throws Exception
    {
        String filePath  = FileUtilMisc.getAbsoluteDirPath(mainAct, path) + File.separator + fileName;

        StringBuilder stringBuilder = new StringBuilder();
        File file = new File(filePath);

        String charset;
        // A path starting with "data" uses the data reading charset; every other path uses the
        // layout reading charset.
        if (path.startsWith("data")) {
            charset = mainAct.conf.getDataReadingCharset();
        } else {
            charset = mainAct.conf.getLayoutReadingCharset();
        }
        // The auto-detection label is a UI choice, not a charset name, so it is replaced with a
        // detected charset.
        if (charset.equals(mainAct.getString(R.string.auto_detection))) {
            charset = FileUtilMisc.getAutoDetectCharset(file);
        }
        // A null detection result or an unknown name falls back to default_read_charset. Then
        // conf.removePreference is called with the reading key for the same kind of file.
        if (charset == null || !FileUtilMisc.isCharsetExisted(charset)) {
            charset = mainAct.getString(R.string.default_read_charset);
            if (path.startsWith("data")) {
                mainAct.conf.removePreference("reading_data_charset");
            } else {
                mainAct.conf.removePreference("reading_layout_charset");
            }
        }
        FileUtilMisc.setCharsetAtReading(file, charset);
        FileInputStream fis = new FileInputStream(file);

        BufferedReader reader;
        reader = new BufferedReader(new InputStreamReader(fis, charset));
        String lineBuf;
        // readLine drops "\n" or "\r\n" endings, so the output always uses '\n' and ends with one.
        while ((lineBuf = reader.readLine()) != null) {
            stringBuilder.append(lineBuf).append('\n');
        }
        reader.close();
        fis.close();

        String text = stringBuilder.toString();
        // Java's UTF-8 decoder keeps a leading U+FEFF byte order mark as a character, so it is cut
        // off here.
        if (text.charAt(0) == 0xfeff) { // BOMを無視
            text = text.substring(1);
        }
        return text;
    }

    /**
     * Only sheet 0 is read. Each cell is followed by a tab and each row by a newline. Iterators
     * skip undefined rows and cells, so gaps collapse: a row with cells only in A1 and C1 gives
     * "a\tc\t\n".
     */
    static private String readXlsFileAsString(MainActivity mainAct, String path, String fileName) throws Exception
    {
        StringBuilder stringBuilder = new StringBuilder();

        final String dirPath	= FileUtilMisc.getAbsoluteDirPath(mainAct, path);
        File file = new File(dirPath, fileName);
        FileInputStream fis = new FileInputStream(file);

        Workbook workbook;
        try {
            // If parsing fails, the stream is closed before the exception is rethrown to
            // readFileAsString.
            workbook = WorkbookFactory.create(fis);
        } catch (Exception e) {
            fis.close();
            throw e;
        }
        Sheet sheet;
        sheet = workbook.getSheetAt(0);
        Iterator<Row> rows = sheet.iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            Iterator<Cell> cells = row.iterator();
            while (cells.hasNext()) {
                Cell cell = cells.next();
                // An exception on one cell adds nothing for that cell, but the tab after it is
                // still appended, which keeps the columns aligned.
                try {
                    CellType cellType = cell.getCellTypeEnum();
                    switch (cellType) {
                        case NUMERIC:
                            // Numbers are appended as doubles, so 3 shows as "3.0". Dates are
                            // numeric cells too and show as serial numbers.
                            double value = cell.getNumericCellValue();
                            stringBuilder.append(value);
                            break;
                        case STRING:
                            stringBuilder.append(cell.getStringCellValue());
                            break;
                        case FORMULA:
                            // The formula text is shown with a leading "=" instead of its computed
                            // result.
                            stringBuilder.append("=").append(cell.getCellFormula());
                            break;
                        case BOOLEAN:
                            stringBuilder.append(cell.getBooleanCellValue());
                            break;
                        default:
                            stringBuilder.append(cell);
                    }
                } catch (Exception e) {
                }
                //表示ぽくなるようにTAB区切り
                stringBuilder.append('\t');
            }
            stringBuilder.append('\n');
        }
        workbook.close();
        fis.close();

        return stringBuilder.toString();
    }

}
