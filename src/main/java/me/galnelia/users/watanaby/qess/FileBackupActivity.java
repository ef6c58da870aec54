/*
 * Packs the app's data, layout and media folders into a timestamped zip and copies it into a
 * directory tree the user picks in the system document picker. Tapping the destination text opens
 * the picker, and the returned tree URI is stored and shown, decoded, on the next resume. OK runs
 * executeBackup on a single background thread and posts the result to the main looper. An empty
 * string means success and closes the screen; anything else is shown as an error. The temporary
 * archive in the app directory is deleted after the export attempt if it exists.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;

public class FileBackupActivity extends AppCompatActivity  implements View.OnClickListener {
    final private static String logTag = "QESS-BackupAct";

    TextView backupDestinationTextView = null;
    TextView backupMessageTextView = null;
    /**
     * Null until the picker returns RESULT_OK with data. OK refuses to start a backup while it is
     * null.
     */
    Uri backupDestinationUri = null;

    ActivityResultLauncher<Intent> outputDirSelectorResultLauncher;
    // One executor for the screen: repeated taps run their backups one after another.
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        backupDestinationTextView = findViewById(R.id.backup_destination);
        backupMessageTextView = findViewById(R.id.backup_message);

        backupDestinationTextView.setOnClickListener(this);
        findViewById(R.id.backup_ok).setOnClickListener(this);
        findViewById(R.id.backup_cancel).setOnClickListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        registerOutputDirSelectorResultLauncher();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutdown lets an already queued backup run to the end but accepts no new ones.
        executor.shutdown();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // onResume runs again after the picker returns, so a newly chosen destination shows up
        // here.
        backupDestinationTextView.setText(getDestinationDir());

        backupMessageTextView.setText(R.string.all_files_are_compressed_to_zip);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns an empty string both when no destination is set and when decoding fails.
     */
    private String getDestinationDir(){
        String dir = "";

        if(backupDestinationUri!=null){
            try {
                dir = Tools.urlDecode(backupDestinationUri.toString());
            }
            catch (Exception e){
                // DO NOTHING
            }
        }

        return dir;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backup_destination) {
            startOutputDirSelector();
        }
        else if(id == R.id.backup_ok) {
            if(backupDestinationUri==null){
                MyToast.show(this, getString(R.string.select_destination), Toast.LENGTH_LONG);
            }
            else {
                executeByConcurrentExecutor();
            }
        }
        else if(id == R.id.backup_cancel) {
            finish();
        }
    }

    void registerOutputDirSelectorResultLauncher(){
        // Registered from onCreate, before the activity starts, as the Activity Result API
        // requires for later launch calls.
        outputDirSelectorResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent resultData = result.getData();

                        if (resultData != null) {
                            backupDestinationUri = resultData.getData();
                        }
                    }
                }
        );
    }

    void startOutputDirSelectorForResult(){
        try{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            outputDirSelectorResultLauncher.launch(Intent.createChooser(intent, getString(R.string.open_a_directory)));
        }
        catch(ActivityNotFoundException e){
            MyToast.show(this, getString(R.string.fail_to_open_doc_tree), Toast.LENGTH_LONG);
        }
    }

    void executeByConcurrentExecutor(){
        TextView textView = findViewById(R.id.backup_message);
        textView.setText(R.string.running_backup);

        // Created on the calling thread but bound to the main looper, so the posted block may
        // touch views.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String rtnVal = executeBackup();

            handler.post(() -> {
                // An empty string is the success marker from executeBackup.
                if(rtnVal.equals("")) {
                    textView.setText("");
                    finish();
                }
                else{
                    // errMsg already begins with ": ", so the text reads as the failure message
                    // followed by ": " and the exception's string form.
                    textView.setText(getString(R.string.fail_to_create_archive) + rtnVal);
                }
            });
        });
    }

    /**
     * Returns "" on success, otherwise ": " plus the first exception thrown. The only exception is
     * the null-destination message, which has no prefix.
     */
    String executeBackup(){
        if(backupDestinationUri==null) return "No backup destination";

        // HH is the 0-23 hour field, so just after midnight gives e.g. "qess20240101_000512.zip".
        SimpleDateFormat form = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        form.setTimeZone(TimeZone.getDefault());
        // The name is "qess" plus the local date and time plus ".zip".
        String archiveName = "qess" + form.format(new Date()) + ".zip";

        // The archive is built in the app's own directory root, alongside the folders it packs.
        String parent = FileUtilMisc.getAbsoluteDirPath(this,"");

        String errMsg = "";

        try {
            // Media files are included
            ZipFile zipFile = new ZipFile(parent + "/" + archiveName);
            zipFile.addFolder(new File(parent, "data"));
            zipFile.addFolder(new File(parent, "layout"));
            zipFile.addFolder(new File(parent, "media"));
        }
        catch (Exception e){
            errMsg = ": " + e;
        }

        // The export is tried only when every folder was added, so a partly built zip is never
        // copied out.
        if(errMsg.equals("")) {
            try {
                FileUtilMisc.exportFile(this, "", archiveName, backupDestinationUri);
            }
            catch (Exception e){
                errMsg = ": " + e;
            }
        }

        // Cleanup runs on both success and failure, so no archive is left in the app directory.
        File file = new File(parent, archiveName);
        if(file.exists()) {
            file.delete();
        }

        return errMsg;
    }

    // Called from the destination view
    private void startOutputDirSelector(){
        startOutputDirSelectorForResult();
    }
}
