/*
 * Lets the user pick files through FileManagerActivity and a destination folder through the system
 * document-tree picker, then copies each chosen file into that folder with
 * FileUtilMisc.exportFile. Both pickers are started through launchers registered in onCreate.
 * Their callbacks only store the result in exportFileList, path and destinationUri, and onResume
 * redraws the screen from those fields when the activity comes back to the front. The OK button
 * checks that a source list and a destination both exist before exporting, and the activity
 * finishes only when every file was exported without an exception.
 */
package me.galnelia.users.watanaby.qess;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class FileExportActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = "QESS-FileExportAct";

    TextView exportSourceTextView = null;
    TextView exportDestinationTextView = null;
    TextView exportDestinationTitleTextView = null;
    TextView exportMessageTextView = null;
    /**
     * Tree URI returned by the document-tree picker; it stays null until the user picks a folder,
     * and while it is null the OK button refuses to export.
     */
    Uri destinationUri = null;

    /**
     * File names returned by FileManagerActivity; null means no source has been chosen yet, and it
     * also keeps the destination row hidden.
     */
    ArrayList<String> exportFileList = null;
    /**
     * Source directory: first the caller's "path" extra, then whatever path FileManagerActivity
     * returns. It is sent back out as the file manager's "path" extra and passed to exportFile as
     * the source directory.
     */
    String path = "";

    // ActivityResultLauncher
    ActivityResultLauncher<Intent> fileManagerActivityExportResultLauncher;
    ActivityResultLauncher<Intent> storageAccessFrameworkResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_export);

        exportSourceTextView = findViewById(R.id.export_source);
        exportSourceTextView.setOnClickListener(this);

        exportDestinationTextView = findViewById(R.id.export_destination);
        exportDestinationTitleTextView = findViewById(R.id.zip_destination_title);
        exportMessageTextView = findViewById(R.id.export_message);
        exportDestinationTextView.setOnClickListener(this);

        findViewById(R.id.export_ok).setOnClickListener(this);
        findViewById(R.id.export_cancel).setOnClickListener(this);

        // Configure Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Source directory passed by the caller
        path = "";
        if (getIntent().hasExtra("path")) {
            path = getIntent().getStringExtra("path");
        }

        // ActivityResultLauncher
        registerFileManagerActivityExportResultLauncher();
        // Both launchers are registered here because AndroidX requires registerForActivityResult
        // to be called before the activity is started; registering them on click would throw.
        registerStorageAccessFrameworkResultLauncher();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The whole screen is rebuilt on every resume, so a selection stored by a picker callback
        // shows up once the picker closes.
        exportSourceTextView.setText(getExportFiles());
        exportDestinationTextView.setText(getDestinationDir());
        exportMessageTextView.setText("");
        // The destination row stays hidden until a source list exists, so the source has to be
        // chosen first.
        if (exportFileList == null) {
            exportDestinationTextView.setVisibility(View.GONE);
            exportDestinationTitleTextView.setVisibility(View.GONE);
        } else {
            exportDestinationTextView.setVisibility(View.VISIBLE);
            exportDestinationTitleTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Click on UpButton on Toolbar
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // Get Export files from selected internal storage file list.
    private String getExportFiles() {
        StringBuilder sb = new StringBuilder();
        if (exportFileList != null) {
            for (String path : exportFileList) {
                sb.append(path);
                sb.append(", ");
            }
            // Drops the trailing separator added by the loop: for ["a.txt", "b.txt"] the builder
            // holds "a.txt, b.txt, " and becomes "a.txt, b.txt".
            sb = new StringBuilder(sb.substring(0, sb.length() - 2));
        }
        return sb.toString();
    }

    // Get the export destination
    private String getDestinationDir() {
        String path = "";
        if (destinationUri != null) {
            try {
                // The tree URI is shown URL-decoded; if decoding throws, the field stays blank
                // instead of breaking onResume.
                path = Tools.urlDecode(destinationUri.toString());
            } catch (Exception ignored) {
            }
        }
        return path;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.export_source) {
            startFileManagerActivityExportForResult();
        } else if (viewId == R.id.export_destination) {
            startOutputDirSelector();
        } else if (viewId == R.id.export_ok) {
            // The checks run in order: missing source first, then missing destination, and only
            // then the export. A false result keeps the screen open, showing which files were
            // reached.
            if (exportFileList == null) {
                MyToast.show(this, getString(R.string.select_source), Toast.LENGTH_LONG);
            } else if (destinationUri == null) {
                MyToast.show(this, getString(R.string.select_destination), Toast.LENGTH_LONG);
            } else if (executeExport(path, exportFileList, destinationUri)){
                finish();
            }
        } else if (viewId == R.id.export_cancel) {
            finish();
        }
    }

    //
    // ActivityResultLauncher
    //
    void registerFileManagerActivityExportResultLauncher() {
        fileManagerActivityExportResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        (ActivityResult result) -> {
                            if (result.getResultCode() == RESULT_OK) {
                                Intent data = result.getData();
                                if (data != null) {
                                    // Only a RESULT_OK that carries data replaces the stored list
                                    // and path; a cancelled pick keeps the previous selection.
                                    exportFileList = data.getStringArrayListExtra("file_list");
                                    path = data.getStringExtra("path");
                                }
                            }
                        });
    }

    // Open FileManagerActivity
    void startFileManagerActivityExportForResult() {
        Intent intent = new Intent(this, FileManagerActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("action", "export");
        // Sends the current path, which after a first pick is the path the file manager itself
        // returned.
        fileManagerActivityExportResultLauncher.launch(intent);
    }

    void registerStorageAccessFrameworkResultLauncher() {
        storageAccessFrameworkResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        (ActivityResult result) -> {
                            if (result.getResultCode() == RESULT_OK) {
                                Intent data = result.getData();
                                if (data != null) {
                                    // getData carries the tree URI of the picked folder; onResume
                                    // shows it when the activity returns.
                                    destinationUri = data.getData();
                                }
                            }
                        });
    }

    // Startup Intent.ACTION_OPEN_DOCUMENT_TREE
    void startStorageAccessFrameworkResult() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The tree picker is wrapped in a chooser; if no app handles the intent, the
            // ActivityNotFoundException becomes a toast.
            storageAccessFrameworkResultLauncher.launch(Intent.createChooser(i, getString(R.string.open_a_directory)));
        } catch (ActivityNotFoundException ex) {
            MyToast.show(this, getString(R.string.fail_to_open_doc_tree), Toast.LENGTH_LONG);
        }
    }

    //
    // Execute Export
    //

    // Export of specified file to specified path
    Boolean executeExport(String srcDirPath, ArrayList<String> fileList, Uri uri) {
        // Returns false without exporting when the list is null or empty, or when no URI is given.
        // Otherwise it exports the files in list order and stops at the first exception, so files
        // before that one stay exported while rv becomes false.
        boolean rv = true;
        String message = "";
        if (fileList == null || fileList.size() == 0 || uri == null) {
            MyToast.show(this, R.string.file_not_specified, Toast.LENGTH_LONG);
            return false;
        } else {
            try {
                for (String file : fileList) {
                    // Each name is appended before its export starts, so after a failure the last
                    // line shows the file that failed.
                    message = message + file + "\n";
                    exportMessageTextView.setText(message);
                    FileUtilMisc.exportFile(this, srcDirPath, file, uri);
                }
            } catch (Exception exception) {
                rv = false;
                MyToast.show(this, "Export Error: " + exception, Toast.LENGTH_LONG);
            }
        }
        if (rv) {
            MyToast.show(this, getString(R.string.operation_has_been_completed), Toast.LENGTH_LONG);
        }
        return rv;
    }

    // Start  Intent.ACTION_OPEN_DOCUMENT_TREE
    private void startOutputDirSelector() {
        startStorageAccessFrameworkResult();
    }
}
