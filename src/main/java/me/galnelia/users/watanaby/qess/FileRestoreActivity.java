/*
 * Restores app files from a zip archive the user picks with the system document picker. The picker
 * callback stores the URI in restoreSourceUri, and onResume shows it decoded. On OK the restore
 * runs on a background thread: the archive is copied into the app's directory as qess.zip,
 * extracted there with zip4j, and the copy is then deleted. executeRestore reports the outcome as
 * a string that is empty on success or starts with ": ". The main thread then either finishes the
 * activity or shows that text after the error message.
 */
package me.galnelia.users.watanaby.qess;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;

public class FileRestoreActivity extends AppCompatActivity implements View.OnClickListener {
    static private final String logTag = "QESS-FileRestoreAct";
    TextView restoreSourceTextView = null;
    TextView restoreMessageTextView = null;
    Uri restoreSourceUri = null;

    // ActivityResultLauncher
    ActivityResultLauncher<Intent> inputZipFileSelectorResultLauncher;
    // One executor for the screen: repeated taps run their restores one after another.
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

        restoreSourceTextView = findViewById(R.id.restore_source);
        restoreSourceTextView.setOnClickListener(this);
        restoreMessageTextView = findViewById(R.id.restore_message);

        findViewById(R.id.restore_ok).setOnClickListener(this);
        findViewById(R.id.restore_cancel).setOnClickListener(this);

        // Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Initialize ActivityLauncher
        registerInputZipFileSelectorResultLauncher();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // (Re-)Show source path on screen.
        restoreMessageTextView.setText(R.string.all_files_are_decompressed_from_zip);
        // Each resume resets the message line to the explanation, replacing error text from an
        // earlier failed run, and re-reads the source URI that a picker callback may have just
        // set.
        String title = getDisplayTextOfSourcePath();
        if (title.length() > 0) {
            restoreSourceTextView.setText(title);
        } else {
            restoreSourceTextView.setText("");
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

    String getDisplayTextOfSourcePath() {
        String restoreSourceUriString = "";
        try {
            if (restoreSourceUri != null) {
                restoreSourceUriString = Tools.urlDecode(restoreSourceUri.toString());
            }
        } catch (Exception ignored) {
        }
        return restoreSourceUriString;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.restore_source) {
            startInputFileSelector();
        } else if (viewId == R.id.restore_ok) {
            if (restoreSourceUri == null) {
                MyToast.show(this, getString(R.string.select_source), Toast.LENGTH_LONG);
            } else {
                executeByConcurrentExecutor();
            }
        } else if (viewId == R.id.restore_cancel) {
            finish();
        }
    }

    //
    // ActivityResultLauncher
    //
    void registerInputZipFileSelectorResultLauncher() {
        inputZipFileSelectorResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        (ActivityResult result) -> {
                            if (result.getResultCode() == RESULT_OK) {
                                Intent data = result.getData();
                                // If a file was selected, there will be a non-null intent.
                                if (data != null) {
                                    // Only a RESULT_OK that carries data replaces the stored URI;
                                    // cancelling keeps the previous choice.
                                    restoreSourceUri = data.getData();
                                }
                            }
                        });
    }

    // Intent.ACTION_OPEN_DOCUMENT
    void startInputZipFileSelectorForResult() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Filter to only show results that can be "opened"
            intent.setType("application/zip");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Single selection only, so the result URI arrives in getData and no ClipData is read.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            // The hint toast is shown before launch; if launching throws, the failure toast
            // follows it.
            MyToast.show(this, getString(R.string.select_a_zip_file), Toast.LENGTH_LONG);
            inputZipFileSelectorResultLauncher.launch(Intent.createChooser(intent, getString(R.string.open_file)));
        } catch (ActivityNotFoundException ex) {
            MyToast.show(this, getString(R.string.fail_to_open_doc_tree), Toast.LENGTH_LONG);
        }
    }

    //
    // Execute Restore
    //
    void executeByConcurrentExecutor() {
        // This is the same view as restoreMessageTextView, looked up again by id.
        TextView progressTextView = findViewById(R.id.restore_message);
        progressTextView.setText(R.string.running_restore);
        // The handler posts back to the main thread, because views can only be changed and the
        // activity finished there. The restore itself runs on the screen's single-thread executor,
        // so the copy and the extraction stay off the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String resultMessage = executeRestore();
            handler.post(() -> {
                // An empty result string is the success signal. Any other value, such as ": No
                // restore source", is appended to the error text.
                if (resultMessage.equals("")) {
                    progressTextView.setText("");
                    finish();
                } else {
                    progressTextView.setText(getString(R.string.bad_file_or_process_was_interrupted) + resultMessage);
                }
            });
        });
    }

    // Restores from specified zip file.
    // Restore source uri to zip file at external storage is in restoreSourceUri.
    // First, copy the zip file into the app's directory,
    // then decompress(unzip) it there.
    String executeRestore() {
        // Holds the last exception's text; it stays empty only if every step succeeds.
        String ex_string = "";
        String app_cache_path = "";
        final String restore_zip_file = "qess.zip";

        if (restoreSourceUri == null) {
            return ": No restore source";
        }

        // Copy(Import) to restore_zip_file in the app's directory
        try {
            // The copy is written under the name restore_zip_file, the same name later used to
            // open and delete the archive.
            String zipFilePath = "/" + restore_zip_file;
            FileUtilMisc.importFile(this, restoreSourceUri, zipFilePath);
        } catch (Exception e) {
            // A failed copy is recorded but not returned at once, so the temp file cleanup below
            // still runs.
            ex_string = ": " + e;
        }

        // Extract from the zip file(Use external library)
        app_cache_path = FileUtilMisc.getAbsoluteDirPath(this, "");
        final ZipFile zipFile = new ZipFile(app_cache_path + "/" + restore_zip_file);
        // Extraction is skipped when the copy failed, which leaves the copy error as the result.
        if (ex_string.equals("")) {
            try {
                // All entries are extracted into the app directory itself, the same directory that
                // holds qess.zip.
                zipFile.extractAll(app_cache_path);
            } catch (Exception e) {
                ex_string = ": " + e;
            }
        }

        // Delete restore_zip_file from the app's directory
        File file;
        file = new File(app_cache_path, restore_zip_file);
        // The temp archive is removed whether or not extraction worked; a failed delete replaces
        // any earlier error with its own message.
        if (file.exists()) {
            if (!file.delete()) {
                return ": Can't delete temp file.";
            }
        }

        return ex_string;
    }

    // Run Intent.ACTION_OPEN_DOCUMENT
    private void startInputFileSelector() {
        startInputZipFileSelectorForResult();
    }
}
