/*
 * Lets the user build a database table from a cell range of the main activity's sheet or from a
 * picked CSV, TSV, TXT, XLS or XLSX file, and run a select over tables, columns, conditions and a
 * limit. Each action reads its inputs from the views and passes them, with the shared dbModel, to
 * a background helper. It shows a progress overlay first, and the helper's callback writes the
 * outcome to the result view and hides the overlay. dbModel is created in onResume and closed in
 * onPause. A select keeps every row but the first as TSV in resultTsv. The "load result" menu
 * writes that text to a new file in the data directory, makes it the main activity's data file and
 * closes the screen.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;

public class DbQueryActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = "QESS-DbQuery";
    /**
     * Gives access to conf, model and tools. It stays null only when onCreate found no main
     * activity and finished early.
     */
    MainActivity mainAct = null;
    /**
     * A new instance is made in each onResume and closed in onPause. Every background helper is
     * handed the instance current when its action started.
     */
    DbModel dbModel = null;
    EditText sheetNoView;
    EditText rangeView;
    EditText tableNameCreateView;
    EditText tableNameSelectView;
    EditText columnsSelectView;
    EditText conditionsView;
    EditText limitView;
    TextView dbResultView;
    TextView dbHelpView;
    Button createButton;
    Button selectButton;
    Spinner dbCreateFromSpinner;
    View dbFileLayout;
    View dbSheetRangeLayout;
    TextView dbSourcePathView;
    ActivityResultLauncher<Intent> dbTableListActivityResultLauncher;
    ActivityResultLauncher<Intent> fileManagerActivityResultLauncher;
    /**
     * Set from the "load_file" extra. When true the screen opens with the file source chosen
     * (spinner position 1) instead of the sheet range.
     */
    boolean loadFile = false;
    /**
     * Created on first show and reused by every later show and hide.
     */
    ProgressBarFragment progressBarFragment = null;
    /**
     * Stays null until a select returns rows. writeResultAndReturn refuses to write while it is
     * null.
     */
    String resultTsv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_query);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without the main activity there is no sheet or conf to work with, so the screen closes.
        mainAct = MainActivity.getInstanceActivity();
        if (mainAct == null) {
            finish();
            return;
        }
        // Without extras the range is empty and the sheet number is 0. An empty range later means
        // the whole sheet.
        String range = "";
        int sheetNo = 0;
        if (getIntent().hasExtra("range")) {
            range = getIntent().getStringExtra("range");
        }
        if (getIntent().hasExtra("sheet_no")) {
            sheetNo = getIntent().getIntExtra("sheet_no", 0);
        }
        if (getIntent().hasExtra("load_file")) {
            loadFile = getIntent().getBooleanExtra("load_file", false);
        }

        sheetNoView = findViewById(R.id.db_sheet_no);
        rangeView = findViewById(R.id.db_range);
        tableNameCreateView = findViewById(R.id.db_table_name_create);
        tableNameSelectView = findViewById(R.id.db_table_name_select);
        columnsSelectView = findViewById(R.id.db_columns_select);
        conditionsView = findViewById(R.id.db_conditions);
        limitView = findViewById(R.id.db_limit);
        dbResultView = findViewById(R.id.db_result_text);
        dbHelpView = findViewById(R.id.db_help_text);
        createButton = findViewById(R.id.db_create_button);
        selectButton = findViewById(R.id.db_select_button);
        dbCreateFromSpinner = findViewById(R.id.db_create_from_spinner);
        dbFileLayout = findViewById(R.id.db_file_layout);
        dbSheetRangeLayout = findViewById(R.id.db_sheet_range_layout);
        dbSourcePathView = findViewById(R.id.db_source_path_view);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        sheetNoView.setText(String.valueOf(sheetNo));
        rangeView.setText(range);
        // The select inputs come back from preferences here and are stored again in onDestroy, so
        // they survive between visits.
        tableNameSelectView.setText(mainAct.conf.getSqlSelectTablesFromPref());
        columnsSelectView.setText(mainAct.conf.getSqlSelectColumnsFromPref());
        conditionsView.setText(mainAct.conf.getSqlSelectConditionsFromPref());
        createButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        dbResultView.setOnClickListener(this);
        dbHelpView.setOnClickListener(this);
        dbSourcePathView.setOnClickListener(this);
        // Position 0 shows the sheet and range inputs and hides the file path. Any other position
        // does the reverse. onClick uses the same position test to choose between a sheet-based
        // and a file-based create.
        dbCreateFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapterView, View view, int position, long l) {
                if (dbCreateFromSpinner.getSelectedItemPosition() == 0) {
                    dbSheetRangeLayout.setVisibility(View.VISIBLE);
                    dbFileLayout.setVisibility(View.GONE);
                } else {
                    dbSheetRangeLayout.setVisibility(View.GONE);
                    dbFileLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentAdapterView) {
            }
        });
        // setSelection fires the listener above, so the matching input layout is shown from the
        // start.
        if (loadFile) {
            dbCreateFromSpinner.setSelection(1);
        } else {
            dbCreateFromSpinner.setSelection(0);
        }

        // Both launchers are registered during onCreate, because AndroidX requires
        // registerForActivityResult to be called before the activity is started.
        registerDbTableListActivityResultLauncher();
        registerFileManagerActivityResultLauncher();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the close in onPause, so the model is open only while the screen is in the
        // foreground.
        dbModel = new DbModel(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dbModel.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When onCreate returned early, the views were never looked up, so saving them here would
        // dereference null fields.
        if (mainAct == null) return;
        // save the select inputs to preferences
        mainAct.conf.setSqlSelectTablesToPref(tableNameSelectView.getText().toString());
        mainAct.conf.setSqlSelectColumnsToPref(columnsSelectView.getText().toString());
        mainAct.conf.setSqlSelectConditionsToPref(conditionsView.getText().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_db_query, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        // Every branch falls through to the superclass call below, which supplies the return
        // value.
        if (id == R.id.menu_query_db_load_result) {
            showNewFileDialog();
        } else if (id == R.id.menu_query_db_table_list) {
            startDbTableListActivityForResult();
        } else if (id == R.id.menu_query_help) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("web_page", this.getString(R.string.query_help_url));
            startActivity(intent);
        } else if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == createButton) {
            if (dbCreateFromSpinner.getSelectedItemPosition() == 0) {
                createDbTableFromSheet();
            } else {
                // Upper-casing makes the extension test ignore case. For example, "x/book.Xlsx"
                // ends with ".XLSX" and takes the XLS branch.
                String filename = dbSourcePathView.getText().toString().toUpperCase();
                if (filename.endsWith(".XLS") || filename.endsWith(".XLSX")) {
                    createTableFromXlsFile();
                } else if (filename.endsWith(".CSV") || filename.endsWith(".TSV") || filename.endsWith(".TXT")) {
                    createTableFromCsvFile();
                } else {
                    // An empty path gets its own message, distinct from an unsupported extension.
                    if (filename.length() == 0) {
                        MyToast.show(this, getString(R.string.input_file_is_not_specified), Toast.LENGTH_LONG);
                    } else {
                        MyToast.show(this, getString(R.string.this_type_is_not_supported), Toast.LENGTH_LONG);
                    }
                }
            }
        } else if (v == selectButton) {
            selectFromTable();
        } else if (v == dbResultView) {
            // Tapping the result toggles the help text. Tapping the help text only hides it.
            if (dbHelpView.getVisibility() == View.VISIBLE) {
                dbHelpView.setVisibility(View.GONE);
            } else {
                dbHelpView.setVisibility(View.VISIBLE);
            }
        } else if (v == dbHelpView) {
            dbHelpView.setVisibility(View.GONE);
        } else if (v == dbSourcePathView) {
            startFileManagerActivityForResult();
        }
    }

    /**
     * Receives the table picked in DbTableListActivity under the "db_table_name" extra and merges
     * it into the select's table field.
     */
    void registerDbTableListActivityResultLauncher() {
        dbTableListActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent returnIntent = result.getData();
                        if (returnIntent != null) {
                            String table = returnIntent.getStringExtra("db_table_name");
                            String tableNames = tableNameSelectView.getText().toString();
                            // The current list is split on commas, with any whitespace around
                            // them. The picked table is appended only if it is not already there.
                            // For example, "t1 , t2" plus t2 stays unchanged, while "t1" plus t2
                            // becomes "t1, t2". An empty field plus t1 gives "t1".
                            if (!Arrays.asList(tableNames.split("[\\s]*,[\\s]*")).contains(table)) {
                                String newTableNames = tableNames.isEmpty() ? table : tableNames + ", " + table;
                                tableNameSelectView.setText(newTableNames);
                            }
                        }
                    }
                });
    }

    void startDbTableListActivityForResult() {
        Intent tableListIntent = new Intent(this, DbTableListActivity.class);
        dbTableListActivityResultLauncher.launch(tableListIntent);
    }

    /**
     * Joins the picked path and file name with the platform separator. For example, path "p" and
     * filename "f.csv" give "p/f.csv", which the create methods later resolve through
     * FileUtilMisc.getAbsoluteDirPath.
     */
    void registerFileManagerActivityResultLauncher() {
        fileManagerActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent returnIntent = result.getData();
                        if (returnIntent != null) {
                            String path = returnIntent.getStringExtra("path");
                            String filename = returnIntent.getStringExtra("filename");
                            dbSourcePathView.setText(path + File.separatorChar + filename);
                        }
                    }
                });
    }

    void startFileManagerActivityForResult() {
        Intent fileListIntent = new Intent(this, FileManagerActivity.class);
        // Opens the file manager at "data" in pick mode. The result arrives in the launcher
        // registered above.
        fileListIntent.putExtra("path", "data");
        fileListIntent.putExtra("action", "pick");
        fileManagerActivityResultLauncher.launch(fileListIntent);
    }

    // Write the query result in TSV format and close this activity
    void writeResultAndReturn(String filename) {
        // The file name is relative to the data directory. After writing, conf points at that file
        // in "data" before the screen closes.
        if (resultTsv == null) {
            MyToast.show(this, getString(R.string.no_data), Toast.LENGTH_LONG);
        } else {
            String dir = FileUtilMisc.getAbsoluteDirPath(this, "data");
            writeResultToTsv(new File(dir, filename));
            mainAct.conf.setDataFile(filename);
            mainAct.conf.setDataFileDir("data");
            this.finish();
        }
    }

    void writeResultToTsv(File file) {
        // A missing or unknown charset in conf falls back to the app's default write charset.
        String charset = mainAct.conf.getDataWritingCharset();
        if (charset == null || !FileUtilMisc.isCharsetExisted(charset)) {
            charset = getString(R.string.default_write_charset);
        }

        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter osw = new OutputStreamWriter(fos, charset)) {
            // close() also flushes the writer, so the bytes reach the file only here. On an
            // exception before that, the try closes the streams.
            osw.write(resultTsv);
            osw.close();
        } catch (Exception e) {
            MyToast.show(this, getString(R.string.fail_to_write_file), Toast.LENGTH_LONG);
        }
    }

    void createDbTableFromSheet() {
        // A sheet number that does not parse, including an empty field, leaves sheet 0.
        int sheetNo = 0;
        try {
            sheetNo = Integer.parseInt(sheetNoView.getText().toString());
        } catch (NumberFormatException ignore) { }
        String tableName = tableNameCreateView.getText().toString();

        String range = rangeView.getText().toString();
        String startCol = "";
        String endCol = "";
        String startRow = "";
        String endRow = "";
        Matcher matcher;
        // Splits the upper-cased range into start column letters, start row digits, end column
        // letters and end row digits. For example, "b2:d10" gives B, 2, D and 10. Each part may be
        // empty. Without a colon nothing matches and all four stay empty.
        matcher = Pattern.compile("([A-Z]*)(\\d*):([A-Z]*)(\\d*)", Pattern.COMMENTS)
                .matcher(range.toUpperCase());
        if (matcher.find()) {
            startCol = matcher.group(1);
            startRow = matcher.group(2);
            endCol = matcher.group(3);
            endRow = matcher.group(4);
        }

        // Column and row numbers are 1-based here, while CellReference column indexes are 0-based,
        // hence the +1. With B and D, startColNum is 2 and endColNum is 4. Missing parts default
        // to the first column or row, or to the model's column maximum or row count.
        int startColNum = 1;
        int startRowNum = 1;
        int endColNum;
        int endRowNum;
        if (startCol != null && startCol.length() != 0) {
            startColNum = CellReference.convertColStringToIndex(startCol) + 1;
        }
        if (endCol != null && endCol.length() != 0) {
            endColNum = CellReference.convertColStringToIndex(endCol) + 1;
        } else {
            endColNum = mainAct.model.getSsfColumnMaxCount();
        }
        if (startRow != null && startRow.length() != 0) {
            startRowNum = Integer.parseInt(startRow);
        }
        if (endRow != null && endRow.length() != 0) {
            endRowNum = Integer.parseInt(endRow);
        } else {
            endRowNum = mainAct.model.getSsfRowCount();
        }

        // Lists every column letter from start to end, joined by commas. For 2 to 4, the loop adds
        // "B," and "C," and the last append adds "D", giving "B,C,D". With equal start and end,
        // only the final letter is written.
        StringBuilder columns = new StringBuilder();
        for (int i = startColNum; i < endColNum; i++) {
            columns.append(CellReference.convertNumToColString(i - 1));
            columns.append(",");
        }
        columns.append(CellReference.convertNumToColString(endColNum - 1));

        // Stays visible until the create callback replaces it with its result.
        dbResultView.setText(R.string.begin);

        // get cell data
        ArrayList<ArrayList<String>> array =
                mainAct.model.getRangeData(sheetNo, startColNum, startRowNum, endColNum, endRowNum);
        // A null from the model means there is nothing to insert. The result view then says so and
        // no background work starts.
        if (array != null) {
            callCreateFromSheetAndInsertConcurrent(tableName, columns.toString(), array);
        } else {
            dbResultView.setText(R.string.no_data);
        }
    }

    void createTableFromCsvFile() {
        String filename = dbSourcePathView.getText().toString();
        String tableName = tableNameCreateView.getText().toString();

        // The path shown in the view is resolved through FileUtilMisc. The same value is used
        // below for the extension test.
        String dir = FileUtilMisc.getAbsoluteDirPath(this, filename);
        File file = new File(dir);

        // The separator and folding setting come from conf per extension. Only all-lower or
        // all-upper extensions match, so a mixed-case name such as "a.Csv" keeps ',' and no
        // folding.
        char separator = ',';
        boolean folding = false;
        if (filename.endsWith(".csv") || filename.endsWith(".CSV")) {
            separator = mainAct.conf.getSeparatorCharInCsvForm();
            folding = mainAct.conf.getSeparatorFoldingInCsvForm();
        } else if (filename.endsWith(".tsv") || filename.endsWith(".TSV")) {
            separator = mainAct.conf.getSeparatorCharInTsvForm();
            folding = mainAct.conf.getSeparatorFoldingInTsvForm();
        } else if (filename.endsWith(".txt") || filename.endsWith(".TXT")) {
            separator = mainAct.conf.getSeparatorCharInTxtForm();
            folding = mainAct.conf.getSeparatorFoldingInTxtForm();
        }

        // The "auto detection" setting asks FileUtilMisc to guess from the file. A failed guess or
        // unknown name falls back to the app's default read charset.
        String charset = mainAct.conf.getDataReadingCharset();
        if (charset.equals(getString(R.string.auto_detection))) {
            charset = FileUtilMisc.getAutoDetectCharset(file);
        }
        if (charset == null || !FileUtilMisc.isCharsetExisted(charset)) {
            charset = getString(R.string.default_read_charset);
        }
        FileUtilMisc.setCharsetAtReading(file, charset);

        // Only exceptions thrown while setting up and starting the helper reach this catch.
        // Otherwise the result text comes from the helper's callback.
        try {
            callCreateFromCsvFileAndInsertConcurrent(tableName, file, charset, separator, folding);
        } catch (Exception e) {
            dbResultView.setText(R.string.no_data);
        }
    }

    void createTableFromXlsFile() {
        String filename = dbSourcePathView.getText().toString();
        String tableName = tableNameCreateView.getText().toString();

        String dir = FileUtilMisc.getAbsoluteDirPath(this, filename);
        File file = new File(dir);
        try {
            callCreateFromXlsFileAndInsertConcurrent(tableName, file);
        } catch (Exception e) {
            dbResultView.setText(R.string.no_data);
        }
    }

    void selectFromTable() {
        // Aligned rows can be wider than the view, so horizontal scrolling is turned on. The old
        // text is cleared before the search starts.
        dbResultView.setHorizontallyScrolling(true);
        dbResultView.setMovementMethod(new ScrollingMovementMethod());
        dbResultView.setText("");
        callSearchConcurrent(
                tableNameSelectView.getText().toString(),
                columnsSelectView.getText().toString(),
                conditionsView.getText().toString(),
                limitView.getText().toString());
    }

    void callCreateFromSheetAndInsertConcurrent(String tableName, String columns,
                                                ArrayList<ArrayList<String>> array) {
        // Parameters and callback are set before the overlay is shown and the task started. The
        // callback shows the returned text and hides the overlay.
        DbCreateFromSheetConcurrent dbConcurrent = new DbCreateFromSheetConcurrent();
        dbConcurrent.setParameters(dbModel, tableName, columns, array);
        dbConcurrent.setOnCallBack(new DbCreateFromSheetConcurrent.MyCallBack() {
            @Override
            public void CallBack(String result) {
                super.CallBack(result);
                dbResultView.setText(result);
                showProgressBarFragment(false);
            }
        });
        showProgressBarFragment(true);
        dbConcurrent.executeByConcurrentExecutor();
    }

    void callCreateFromCsvFileAndInsertConcurrent(String tableName, File file,
                           String charset, char separator, boolean folding) {
        // Same flow as the sheet create, except the callback is attached before the CSV parameters
        // are set.
        DbCreateFromFileConcurrent dbConcurrent = new DbCreateFromFileConcurrent();
        dbConcurrent.setOnCallBack(new DbCreateFromFileConcurrent.MyCallBack() {
            @Override
            public void CallBack(String result) {
                super.CallBack(result);
                dbResultView.setText(result);
                showProgressBarFragment(false);
            }
        });
        showProgressBarFragment(true);
        dbConcurrent.setCsvParameters(dbModel, tableName, file, charset, separator, folding);
        dbConcurrent.executeByConcurrentExecutor();
    }

    void callCreateFromXlsFileAndInsertConcurrent(String tableName, File file) {
        // Same flow as the CSV create, with only the table name and file passed to the helper.
        DbCreateFromFileConcurrent dbConcurrent = new DbCreateFromFileConcurrent();
        dbConcurrent.setOnCallBack(new DbCreateFromFileConcurrent.MyCallBack() {
            @Override
            public void CallBack(String result) {
                super.CallBack(result);
                dbResultView.setText(result);
                showProgressBarFragment(false);
            }
        });
        showProgressBarFragment(true);
        dbConcurrent.setXlsParameters(dbModel, tableName, file);
        dbConcurrent.executeByConcurrentExecutor();
    }

    void callSearchConcurrent(String tables, String columns, String conditions, String limits) {
        DbSearchConcurrent dbConcurrent = new DbSearchConcurrent();
        // DbSearchConcurrent posts this callback to the main looper, so it may touch the views
        // directly.
        dbConcurrent.setOnCallBack(new DbSearchConcurrent.MyCallBack() {
            @Override
            public void CallBack(ArrayList<ArrayList<String>> array) {
                super.CallBack(array);
                // A null result clears the clipboard and keeps resultTsv at its previous value.
                if (array == null) {
                    dbResultView.setText(R.string.no_data);
                    mainAct.tools.copyToClip("");
                } else {
                    StringBuffer resultText = new StringBuffer();
                    // If the result is a single cell, show it as is
                    if (array.size() == 1 && array.get(0).size() == 1) {
                        resultText.append(array.get(0).get(0));
                    } else {
                        // Create an aligned text
                        for (ArrayList<String> row : array) {
                            for (String cell : row) {
                                // Line breaks are escaped, and cells longer than 6 characters are
                                // cut to 6 plus "..". Each cell is then left-justified in 8
                                // columns after "| ". For example, "abcdefgh" becomes "| abcdef.."
                                // and "x" becomes "| x" padded with seven spaces.
                                String cellVal = cell.replace("\n", "\\n");
                                if (cellVal.length() > 6) {
                                    cellVal = cellVal.substring(0, 6) + "..";
                                }
                                resultText.append(String.format("| %1$-8s", cellVal));
                            }
                            resultText.append("|\n");
                        }
                    }
                    // An empty list, or rows with no cells, leaves the text empty, so "No Data" is
                    // shown instead.
                    if (resultText.length() == 0) {
                        resultText.append("No Data");
                    }
                    dbResultView.setText(resultText);
                    dbHelpView.setVisibility(View.VISIBLE);

                    // The first row is dropped before the TSV is built and copied. The display
                    // above still includes it.
                    array.remove(0);
                    resultTsv = mainAct.tools.createCsvFromArray(array, '\t');
                    mainAct.tools.copyToClip(resultTsv);
                }
                showProgressBarFragment(false);
            }
        });
        showProgressBarFragment(true);
        dbConcurrent.setParameters(dbModel, tables, columns, conditions, limits);
        dbConcurrent.executeByConcurrentExecutor();
    }

    /**
     * Showing puts the single reused fragment into the overlay holder and makes the holder
     * visible. Hiding removes it if it was ever created and hides the holder.
     */
    void showProgressBarFragment(Boolean show) {
        if (show) {
            if (progressBarFragment == null) {
                progressBarFragment = new ProgressBarFragment();
            }
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.overlay_fragment_holder, progressBarFragment);
            t.commit();
            findViewById(R.id.overlay_fragment_holder).setVisibility(View.VISIBLE);
        } else {
            if (progressBarFragment != null) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.remove(progressBarFragment);
                t.commit();
            }
            findViewById(R.id.overlay_fragment_holder).setVisibility(View.GONE);
        }
    }

    void showNewFileDialog() {
        NewFileDialogFragment fragment = new NewFileDialogFragment();
        fragment.show(getSupportFragmentManager(), "new_file");
    }

    /**
     * Asks for a file name for the select result. OK writes it through writeResultAndReturn unless
     * a file of that name already exists in "data". Cancel closes the whole query screen, not just
     * the dialog.
     */
    public static class NewFileDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // Without a host activity there is nothing to inflate into, so the default dialog is
            // returned.
            if (activity == null) {
                return super.onCreateDialog(savedInstanceState);
            }
            final String path = FileUtilMisc.getAbsoluteDirPath(activity, "data");

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_newfile, activity.findViewById(R.id.layout_root));

            EditText textView = layout.findViewById(R.id.new_file_name);
            textView.setSingleLine();
            textView.setText("new1");

            Spinner extensionSpinner = layout.findViewById(R.id.new_file_extension);
            // The extension is fixed to the spinner entry at index 3 and cannot be changed. Its
            // text is appended to the typed name on OK.
            extensionSpinner.setSelection(3);
            extensionSpinner.setEnabled(false);

            // The directory spinner is filled, but its row is hidden below. writeResultAndReturn
            // always writes into "data" in any case.
            Spinner spinner = layout.findViewById(R.id.new_file_dir);
            List<String> list = FileUtilMisc.getSubDirList(new File(path));
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            spinner.setSelection(0);

            LinearLayout folderSelectionLayout = layout.findViewById(R.id.folder_selection_layout);
            folderSelectionLayout.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.new_);
            builder.setView(layout);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                DbQueryActivity currentActivity = (DbQueryActivity) getActivity();
                String filename = textView.getText().toString();
                filename += (String) extensionSpinner.getSelectedItem();

                // When the name is taken, only a toast is shown and nothing is written.
                // AlertDialog still dismisses the dialog after the button handler.
                if (FileUtilMisc.isFileFound(currentActivity, "data", filename)) {
                    MyToast.show(currentActivity, R.string.file_exists, Toast.LENGTH_LONG);
                } else {
                    currentActivity.writeResultAndReturn(filename);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // Cancel finishes the host activity, so the user leaves the query screen as well.
                getActivity().finish();
            });
            return builder.create();
        }
    }
}
