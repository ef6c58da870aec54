/*
 * Lets the user pick one or more documents in the system picker and delete them through
 * DocumentsContract after confirming. The picker opens from onCreate. Its result replaces
 * delExtSourceUris and lists the chosen display names in the message view. OK opens a confirmation
 * dialog showing the count, and its OK calls back into the activity. The activity deletes each URI
 * in order and closes only if no exception was thrown. Names come from MainActivity's media helper
 * when an instance exists. Without one, deletion returns false and nothing is deleted.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Locale;

public class FileDeleteExternalActivity extends AppCompatActivity implements View.OnClickListener {
    final private static String logTag = "QESS-FileDelExtAct";

    TextView delExtMessageTextView = null;
    /**
     * Starts empty. If OK is confirmed before any selection and a MainActivity exists, the loop
     * does nothing, the deletion counts as a success and the screen closes.
     */
    ArrayList<Uri> delExtSourceUris = new ArrayList<>();

    ActivityResultLauncher<Intent> inputFileSelectorResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_del_ext);

        delExtMessageTextView = findViewById(R.id.del_ext_message);
        findViewById(R.id.del_ext_ok).setOnClickListener(this);
        findViewById(R.id.del_ext_cancel).setOnClickListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Registration must come before launch and while the activity is being created, which the
        // Activity Result API requires.
        registerInputFileSelectorResultLauncher();
        startInputFileSelector();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.del_ext_ok) {
            showConfirmDeletionDialog(delExtSourceUris.size());
        } else if (id == R.id.del_ext_cancel) {
            finish();
        }
    }

    void executeDeletionCalledFromConfirmationDialog(){
        // On failure the screen stays open, so the error toast and the partly filled file list
        // remain visible.
        if(executeDeletion(delExtSourceUris)) {
            finish();
        }
    }

    void registerInputFileSelectorResultLauncher(){
        inputFileSelectorResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        Intent resultData = result.getData();
                        if (resultData != null) {
                            ClipData clipData = resultData.getClipData();

                            // Each picker result replaces the earlier selection rather than adding
                            // to it.
                            delExtSourceUris = new ArrayList<>();

                            // A single pick arrives in getData. Several picks arrive as ClipData
                            // items.
                            if (clipData == null) {
                                Uri uri = resultData.getData();
                                delExtSourceUris.add(uri);
                            } else {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    Uri uri = clipData.getItemAt(i).getUri();
                                    delExtSourceUris.add(uri);
                                }
                            }

                            MainActivity mainAct = MainActivity.getInstanceActivity();

                            String fileLines = getString(R.string.delete_following_file)+"\n\n";
                            for (Uri uri : delExtSourceUris) {
                                // Falls back to the raw URI text when no MainActivity is available
                                // to resolve display names.
                                String fName = (mainAct!=null) ?
                                        mainAct.media.getDisplayNameFromUri(uri) : uri.toString();

                                fileLines += fName + "\n";

                                delExtMessageTextView.setText(fileLines);
                            }

                            delExtMessageTextView.setText(fileLines);
                        }
                    }
                }
        );
    }

    void startInputFileSelectorForResult(){
        try{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            inputFileSelectorResultLauncher.launch(Intent.createChooser(intent, getString(R.string.open_files)));

            MyToast.show(this, getString(R.string.long_touch_for_multi_select), Toast.LENGTH_LONG);
        }
        catch(ActivityNotFoundException e){
            MyToast.show(this, getString(R.string.fail_to_open_doc_tree), Toast.LENGTH_LONG);
        }
    }

    boolean executeDeletion(ArrayList<Uri> uris){
        MainActivity mainAct = MainActivity.getInstanceActivity();
        // Without a MainActivity, nothing is deleted and false is returned, so the screen stays
        // open.
        if(mainAct==null) return false;

        boolean success = false;

        try {
            String fileLines = "";

            // Files are deleted one at a time in list order, and the message is updated before
            // each delete. If one throws, the last name shown is the failing file, and the earlier
            // ones are already deleted.
            for(Uri uri : uris) {
                fileLines += mainAct.media.getDisplayNameFromUri(uri) + "\n";
                delExtMessageTextView.setText(fileLines);

                DocumentsContract.deleteDocument(getContentResolver(), uri);
            }

            // Reached only when every deleteDocument call returned without throwing.
            success = true;

        } catch (Exception e) {
            MyToast.show(this, "Error: " + e, Toast.LENGTH_LONG);
        }

        if(success) {
            // Completion message
            MyToast.show(this, getString(R.string.operation_has_been_completed), Toast.LENGTH_LONG);
        }

        return success;
    }

    // Called when the activity is created
    private void startInputFileSelector(){
        startInputFileSelectorForResult();
    }

    void showConfirmDeletionDialog(int filesCount){
        DialogFragment dialogFragment = new ConfirmDeletionDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("count", filesCount);
        dialogFragment.setArguments(bundle);

        dialogFragment.show(getSupportFragmentManager(), "conform_deletion_dialog");
    }

    public static class ConfirmDeletionDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            // This activity reference is captured by the OK handler below, so the click acts on
            // the host present when the dialog was built.
            Activity activity =  getActivity();

            if(activity == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            int count = 0;

            Bundle args = getArguments();
            if(args!=null){
                // Without arguments the count stays 0, and the message shows zero files.
                count = args.getInt("count");
            }

            String message = String.format(
                    Locale.getDefault(), getString(R.string.delete_n_files), count);

            String title = activity.getString(R.string.confirm_deletion);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // The cast relies on the dialog being hosted by this activity, as
                // showConfirmDeletionDialog arranges.
                FileDeleteExternalActivity deleteActivity = (FileDeleteExternalActivity) activity;
                deleteActivity.executeDeletionCalledFromConfirmationDialog();
            });

            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            });

            return builder.create();
        }
    }
}
