/*
 * Copies files the user picks with the system document picker into a subdirectory chosen from a
 * spinner. The picker callback fills importSourceUris. onResume shows the first URI and rebuilds
 * the spinner from the subdirectories of the data, layout and media folders, with a prompt entry
 * at position 0. On OK, executeImport creates the chosen subdirectory, derives a bare file name
 * for each URI and copies the content to destPath/subdirectory/name with FileUtilMisc.importFile.
 * The activity finishes only if every copy succeeded.
 */
package me.galnelia.users.watanaby.qess;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileImportActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = "QESS-FileImportAct";

    TextView importSourceTextView = null;
    Spinner importDestinationSpinner = null;
    TextView importDestinationTitleTextView = null;
    TextView importMessageTextView = null;

    /**
     * Starts empty rather than null so the size check on OK works before any pick; the picker
     * callback replaces it with a fresh list.
     */
    ArrayList<Uri> importSourceUris = new ArrayList<>();
    /**
     * Base path placed in front of the chosen subdirectory name; it stays empty when the caller
     * gives no "path" extra.
     */
    String destPath = "";

    // ActivityResultLauncher
    ActivityResultLauncher<Intent> inputFileSelectorResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_import);

        importSourceTextView = findViewById(R.id.import_source);
        importSourceTextView.setOnClickListener(this);

        importDestinationSpinner = findViewById(R.id.import_destination_dir);
        importDestinationTitleTextView = findViewById(R.id.import_destination_title);
        importMessageTextView = findViewById(R.id.import_message);

        findViewById(R.id.import_ok).setOnClickListener(this);
        findViewById(R.id.import_cancel).setOnClickListener(this);

        // Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Destination base path passed by the caller
        destPath = "";
        if (getIntent().hasExtra("path")) {
            destPath = getIntent().getStringExtra("path");
        }

        // Initialize ActivityLauncher
        registerInputFileSelectorActivityResultLauncher();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // (Re-)Show source path on screen AND Configure destination spinner.
        String title = getDisplayTextOfSourcePath();
        // An empty title means nothing was picked yet, so the destination controls stay hidden and
        // the source text is left unchanged.
        if (title.length() > 0) {
            importSourceTextView.setText(title);
            importDestinationTitleTextView.setVisibility(View.VISIBLE);
            importDestinationSpinner.setVisibility(View.VISIBLE);
        } else {
            importDestinationTitleTextView.setVisibility(View.GONE);
            importDestinationSpinner.setVisibility(View.GONE);
        }

        // Configure destination spinner
        List<String> dataList = new ArrayList<>();
        // Position 0 is a prompt, not a directory; onClick treats a selection at position 0 as no
        // destination chosen.
        dataList.add(getString(R.string.click_here_to_specify_destination));
        // data
        String dataDirString = FileUtilMisc.getAbsoluteDirPath(this, "data");
        // Names from the three folders are appended in the order data, layout, media. Only the
        // name string is kept, so the folder it came from is not part of the destination path
        // built later.
        dataList.addAll(FileUtilMisc.getSubDirList(new File(dataDirString)));
        // layout
        String layoutDirString = FileUtilMisc.getAbsoluteDirPath(this, "layout");
        dataList.addAll(FileUtilMisc.getSubDirList(new File(layoutDirString)));
        // media
        String mediaDirString = FileUtilMisc.getAbsoluteDirPath(this, "media");
        dataList.addAll(FileUtilMisc.getSubDirList(new File(mediaDirString)));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dataList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter is set on every resume, so the list reflects subdirectories created since
        // the last visit.
        importDestinationSpinner.setAdapter(dataAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Click on UpButton on Toolbar
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // Specified as a file path on screen
    String getDisplayTextOfSourcePath() {
        String importSourceUri = "";
        try {
            if (importSourceUris != null) {
                // Shows the decoded first URI, with " ..." added when more were picked. An empty
                // list makes get(0) throw, which is caught and yields "", so the destination
                // controls stay hidden.
                importSourceUri = Tools.urlDecode(importSourceUris.get(0).toString());
                if (importSourceUris.size() > 1) importSourceUri += " ...";
            }
        } catch (Exception ignored) {
        }
        return importSourceUri;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.import_source) {
            startInputFileSelector();
        } else if (viewId == R.id.import_ok) {
            // Checks the source before the destination. The selected item is itself the
            // subdirectory name, because the spinner entries are plain strings.
            if (importSourceUris.size() == 0) {
                MyToast.show(this, getString(R.string.select_source), Toast.LENGTH_LONG);
            } else if (importDestinationSpinner.getSelectedItemPosition() == 0) {
                MyToast.show(this, getString(R.string.select_destination), Toast.LENGTH_LONG);
            } else {
                String destDirName = (String) importDestinationSpinner.getSelectedItem();
                if (executeImport(importSourceUris, destDirName)) {
                    finish();
                }
            }
        } else if (viewId == R.id.import_cancel) {
            finish();
        }
    }

    //
    // ActivityResultLauncher
    //
    void registerInputFileSelectorActivityResultLauncher() {
        inputFileSelectorResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        (ActivityResult result) -> {
                            if (result.getResultCode() == RESULT_OK) {
                                Intent data = result.getData();
                                // If one or more files were selected, there will be a non-null intent.
                                if (data != null) {
                                    // ClipData is non-null if at least one item was selected.
                                    ClipData clipData = data.getClipData();
                                    // A fresh list replaces the old selection only when the result
                                    // carries data; cancelling leaves the previous picks in place.
                                    importSourceUris = new ArrayList<>();
                                    // If just one item was selected, getData will be the
                                    // Uri and clipData will be null.
                                    if (clipData == null) {
                                        // A single selection arrives in getData with no ClipData;
                                        // a multiple selection arrives as ClipData items, which
                                        // are read in order.
                                        Uri uri = data.getData();
                                        importSourceUris.add(uri);
                                    } else {
                                        for (int i = 0; i < clipData.getItemCount(); i++) {
                                            ClipData.Item item = clipData.getItemAt(i);
                                            Uri uri = item.getUri();
                                            importSourceUris.add(uri);
                                        }
                                    }
                                }
                            }
                        });
    }

    // Intent.ACTION_OPEN_DOCUMENT
    void startInputFileSelectorForResult() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Filter to only show results that can be "opened"
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // EXTRA_ALLOW_MULTIPLE lets the picker return several documents, which is why the
            // callback also reads ClipData.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            inputFileSelectorResultLauncher.launch(Intent.createChooser(intent, getString(R.string.open_files)));
            // The hint toast follows the launch, so it is shown only if launching did not throw.
            MyToast.show(this, getString(R.string.long_touch_for_multi_select), Toast.LENGTH_LONG);
        } catch (ActivityNotFoundException ex) {
            MyToast.show(this, getString(R.string.fail_to_open_doc_tree), Toast.LENGTH_LONG);
        }
    }

    //
    // Execute Import
    //
    boolean executeImport(ArrayList<Uri> uriList, String destDirName) {
        // Creates the subdirectory first, then copies the URIs in list order and stops at the
        // first exception. Files copied before that one stay in place, and false is returned so
        // the screen remains open.
        boolean rv = true;
        String messages = "";
        FileUtilMisc.makeQessSubDir(this, destDirName);
        MainActivity mainActivity = MainActivity.getInstanceActivity();
        try {
            // The display name comes from MainActivity's media helper when a MainActivity instance
            // exists, otherwise from the URI string. Either way fileNameOnly keeps only its last
            // path element and throws on unusable names, which ends the loop through the catch.
            for (Uri uri : uriList) {
                // Destination directory specified by user.
                String inputDisplayName = fileNameOnly((mainActivity != null) ? mainActivity.media.getDisplayNameFromUri(uri) : uri.toString());
                // For destPath "/base", destDirName "notes" and the name "a.txt", the target is
                // "/base/notes/a.txt"; with no caller path it starts with the separator, as
                // "/notes/a.txt".
                String destFilePath = destPath + File.separator + destDirName + File.separator + inputDisplayName;
                // The name is shown before copying, so after an error the last line names the file
                // that was being copied.
                messages = messages + inputDisplayName + "\n";
                importMessageTextView.setText(messages);
                FileUtilMisc.importFile(this, uri, destFilePath);
            }
        } catch (Exception exception) {
            rv = false;
            MyToast.show(this, "Error: " + exception, Toast.LENGTH_LONG);
        }
        if (rv) {
            MyToast.show(this, getString(R.string.operation_has_been_completed), Toast.LENGTH_LONG);
        }
        return rv;
    }

    // Run Intent.ACTION_OPEN_DOCUMENT
    private void startInputFileSelector() {
        startInputFileSelectorForResult();
    }

    // Last path element of a display name, without any directory part
    private static String fileNameOnly(String displayName) {
        // Backslashes become slashes before File.getName, so "dir\sub/a.txt" yields "a.txt"; null
        // becomes "" and is rejected below.
        String name = (displayName == null) ? "" : new File(displayName.replace('\\', '/')).getName();
        // Empty, "." and ".." would name the directory itself or its parent instead of a file
        // inside it, so they throw.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + displayName);
        }
        return name;
    }
}
