/*
 * Lets the user browse one folder level under the app's storage root (the root itself or a data,
 * layout or media tree) and, depending on the "action" extra, open, pick, paste, split or export
 * files, or copy, rename, delete and share them. onCreate reads the "path" and "action" extras,
 * and onResume then either opens a new-file or new-layout dialog or builds the list through
 * makeListView. Taps, button clicks and context-menu choices are routed by action and by the
 * path's first segment. The fields path, filename and fullPath carry the current selection into
 * the nested dialog fragments, which call back into the activity to do the file work and rebuild
 * the list. Entering a subfolder starts another instance of this activity for a result, and an OK
 * result from it is passed straight up, so a choice made deep in the tree unwinds the whole chain.
 */
package me.galnelia.users.watanaby.qess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * File manager activity
 * The activity is called by other activities to list files of data, media, or other directories.
 */
public class FileManagerActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, FileListItemButtonClickListener {
    /**
     * Tag used when the rename dialog logs a failed rename.
     */
    static final private String logTag = "QESS-FileManagerAct";

    /**
     * Fetched again from the default shared preferences right before each use, so it does not need
     * to be set in onCreate.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Supplies the media helper for thumbnails and media display, the configuration for splitting
     * and the cell view for pasting; onCreate finishes the activity when it is null.
     */
    MainActivity mainAct;
    /**
     * An empty string means the storage root; menus, the context menu and tap handling branch on
     * whether it is empty and on whether it starts with "data", "layout" or "media".
     */
    private String path; // The directory of data/media/layout relative to app's public root directory.
    /**
     * Values handled below are "operate", "export", "open", "split", "paste", "pick" and "new";
     * any other value, including the empty default, gets the generic prompt and a single-tap list.
     */
    private String action; // Action to do after file selection
    /**
     * Resolved once in onCreate and used for isDirectory checks; makeListView resolves its folder
     * from path on its own.
     */
    private String fullPath; // The path of data/, media/, or other directories or internal storage.
    /**
     * Name of the entry last acted on, set by a tap, a thumbnail click, the context menu or the
     * new-file dialog, and read by the dialogs and the result methods.
     */
    private String filename;

    /**
     * Operation buttons whose visibility depends on the action and on how many rows are checked;
     * see updateButtonVisibility.
     */
    private Button copyButton;
    private Button renameButton;
    private Button deleteButton;
    private Button shareButton;
    private Button okButton;
    private ListView fileListView;

    /**
     * Launcher for a nested instance of this activity on a subfolder, created in
     * registerFileManagerSubDirResultLauncher.
     */
    ActivityResultLauncher<Intent> fileManagerSubDirResultLauncher;

    /**
     * Replaced with a new adapter on every makeListView call.
     */
    private FileListAdapter adapter = null;

    /**
     * Backs the adapter in the same order, so a context-menu position can index it directly.
     */
    ArrayList<FileListItem> fileListItems;
    /**
     * Edge length passed to ThumbnailUtils.extractThumbnail, which returns a centered bitmap of
     * this size in pixels.
     */
    int thumbnailSize = 48;

    /**
     * Reads the extras, resolves fullPath, finds the buttons and registers the result launcher;
     * the list itself is built in onResume, so it is refreshed each time the activity comes back
     * to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);
        mainAct = MainActivity.getInstanceActivity();
        if (mainAct == null) {
            finish();
        }

        // Without a "path" extra the activity shows the storage root.
        path = "";
        if (getIntent().hasExtra("path")) {
            path = getIntent().getStringExtra("path");
            // Remove the leading separator.
            if (path != null && path.startsWith(File.separator) && path.length() > 2) {
                // For example "/data/sub" becomes "data/sub", so the later startsWith("data")
                // checks match; a value of two characters or fewer, such as "/", is left as it is.
                path = path.substring(1);
            }
        }

        // Without an "action" extra every action check fails and the generic branches apply.
        action = "";
        if (getIntent().hasExtra("action")) {
            action = getIntent().getStringExtra("action");
        }

        fullPath = FileUtilMisc.getAbsoluteDirPath(this, path);
        TextView fullPathText = findViewById(R.id.full_path_text);
        fullPathText.setText(fullPath);
        copyButton = findViewById(R.id.file_manage_copy_button);
        renameButton = findViewById(R.id.file_manage_rename_button);
        deleteButton = findViewById(R.id.file_manage_delete_button);
        shareButton = findViewById(R.id.file_manage_share_button);
        okButton = findViewById(R.id.file_manage_ok_button);

        // The up arrow is handled in onOptionsItemSelected through android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // AndroidX requires registerForActivityResult before the activity reaches STARTED, which
        // is why this happens in onCreate and not when a folder is tapped.
        registerFileManagerSubDirResultLauncher();
    }

    /**
     * A "new" action with a data path shows the new-file dialog and one with a layout path shows
     * the layout message, without building a list; every other case rebuilds the list, so
     * returning from the previewer or the split screen shows the current folder contents.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (action.equals("new") && path.startsWith("data")) {
            setupNewDataFile();
        } else if (action.equals("new") && path.startsWith("layout")) {
            setupNewLayoutFile();
        } else {
            makeListView();
        }
    }

    /**
     * The menu, which holds select all, deselect all and new folder, is only inflated for operate
     * or export below the root; returning true still shows an empty menu in the other cases.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (action.equals("operate") && !path.equals("")) {
            getMenuInflater().inflate(R.menu.menu_file_manager, menu);
        } else if (action.equals("export") && !path.equals("")) {
            getMenuInflater().inflate(R.menu.menu_file_manager, menu);
        }

        return true;
    }

    /**
     * Sets the prompt, reads and sorts the folder's names, filters them by action, attaches a
     * thumbnail to each, then installs a new adapter with multiple or single choice and hooks up
     * all listeners. Callers that change files call it afterwards so the list matches the folder.
     */
    void makeListView() {
        TextView textView = findViewById(R.id.list_file_message);
        // Order matters: operate, split and export win over open, and an open at the root gets its
        // own prompt before the data, layout and media prefixes are tested.
        if (action.equals("operate")) {
            textView.setText(R.string.select_files_to_operate);
        } else if (action.equals("split")) {
            textView.setText(R.string.select_file_to_split);
        } else if (action.equals("export")) {
            textView.setText(R.string.select_files_to_export);
        } else if (action.equals("open") && path.equals("")) {
            textView.setText(R.string.select_file_to_open);
        } else if (action.equals("open") && path.startsWith("data")) {
            textView.setText(R.string.select_data_to_open);
        } else if (action.equals("open") && path.startsWith("layout")) {
            textView.setText(R.string.select_layout_to_use);
        } else if (action.equals("open") && path.startsWith("media")) {
            textView.setText(R.string.select_media_to_open);
        } else if (action.equals("paste") && path.startsWith("media")) {
            textView.setText(R.string.select_media_to_paste);
        } else {
            textView.setText(R.string.select_file);
        }

        List<String> listItems = new ArrayList<>();

        // Built from path on each call, so a path changed by a dialog is listed without reopening
        // the activity.
        File folder = new File(FileUtilMisc.getAbsoluteDirPath(this, path));

        // An unreadable folder only changes the prompt; the list that follows is then typically
        // empty.
        if (!folder.canRead()) {
            textView.setText(getString(R.string.cannot_read_folder));
        }

        // File.list returns null when the folder is not a directory or cannot be read, which the
        // null check turns into an empty list.
        String[] subFiles = folder.list();
        if (subFiles != null && subFiles.length > 0) {
            Collections.addAll(listItems, subFiles);
        }
        // Natural String order, so it is case sensitive: "B.csv" sorts before "a.csv".
        Collections.sort(listItems);

        fileListItems = new ArrayList<>();
        for (String str : listItems) {
            // && binds tighter than ||, so for every action other than open and split all entries
            // pass, and so do all media entries; for open and split elsewhere only folders and
            // names accepted by isFileAcceptableForData pass.
            if (!action.equals("open") && !action.equals("split") || path.startsWith("media") || new File(fullPath, str).isDirectory() || isFileAcceptableForData(str)) { // Only acceptable data file (.xls, .xlsx, .csv, .tsv, .txt) or media is shown.
                // Fetch thumbnail-file
                Bitmap thumbnail = null;
                // The media helper looks up a bitmap for this path and name; a found bitmap is
                // scaled to thumbnailSize square.
                if (mainAct != null && mainAct.media != null) {
                    thumbnail = mainAct.media.getBitmap(path, str);
                    if (thumbnail != null) {
                        thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, thumbnailSize, thumbnailSize);
                    }
                }
                // Fallback icons: a folder icon for directories, an audio icon anywhere under
                // media, and a generic file icon otherwise.
                if (thumbnail == null) { // was not provided -> Generic Thumbnail
                    if (new File(fullPath, str).isDirectory()) {
                        thumbnail = mainAct.media.getBitmapForResId(R.drawable.ic_baseline_folder_24);
                    } else if (path.startsWith("media")) {
                        thumbnail = mainAct.media.getBitmapForResId(R.drawable.ic_baseline_audiotrack_24);
                    } else {
                        thumbnail = mainAct.media.getBitmapForResId(R.drawable.ic_baseline_insert_drive_file_24);
                    }
                }
                FileListItem item = new FileListItem(thumbnail, str);

                fileListItems.add(item);
            }
        }

        fileListView = findViewById(R.id.file_manage_list_view);
        TextView guideTextView = findViewById(R.id.guide_text);
        // Export and operate below the root get checkable rows and multiple choice, and export
        // relabels the copy button; every other case, including the root, uses plain rows.
        if (action.equals("export") && !path.equals("")) {
            copyButton.setText(R.string.export_file);
            adapter = new FileListAdapter(this, R.layout.simple_list_item_checked_with_image, fileListItems, this);
            fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            guideTextView.setVisibility(View.VISIBLE);
        } else if (action.equals("operate") && !path.equals("")) {
            adapter = new FileListAdapter(this, R.layout.simple_list_item_checked_with_image, fileListItems, this);
            fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            guideTextView.setVisibility(View.VISIBLE);
        } else {
            adapter = new FileListAdapter(this, R.layout.simple_list_item_1_with_image, fileListItems, this);
            copyButton.setOnClickListener(null);
            guideTextView.setVisibility(View.GONE);
        }
        // Recomputes button visibility from the check count of the list being set up.
        updateButtonVisibility();
        copyButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        fileListView.setOnItemClickListener(this);
        fileListView.setAdapter(adapter);

        // Long press only works below the root; root entries respond to taps alone.
        if (!path.equals("")) {
            registerForContextMenu(fileListView);
        }
    }

    /**
     * Called when a control inside a row is clicked; only the thumbnail view acts. All checks are
     * cleared first, then a folder opens a nested instance, a media file is shown by the media
     * helper, and any other file opens in the sheet previewer.
     */
    @Override
    public void onFileListItemButtonClick(int position, View v) {
        clearItemChecked();
        FileListItem item = adapter.getItem(position);
        if (item == null) return;

        filename = item.getFileName();

        if (v.getId() == R.id.image_view) {
            if (new File(fullPath, filename).isDirectory()) {
                startFileManagerForSubDirectory();
            } else if (path.startsWith("media")) {
                mainAct.media.showMediaFileForFileName(path, filename, false);
            } else {
                startSheetPreviewer(path, filename);
            }
        }
    }

    /**
     * Maps the check count to buttons: with none checked all are hidden; export with 3 checked
     * shows only OK; operate with 1 checked shows copy, rename, delete and share; operate with 2
     * checked hides rename because it works on one file. For other actions nothing changes once a
     * row is checked.
     */
    void updateButtonVisibility() {
        int checked = countCheckedListItems();

        if (checked <= 0) {
            copyButton.setVisibility(View.GONE);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        }

        if (action.equals("export")) {
            if (checked > 0) {
                copyButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            }
        } else if (action.equals("operate")) {
            if (checked == 1) {
                copyButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
            } else if (checked > 1) {
                copyButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Matches only all-lowercase or all-uppercase extensions, so "a.csv" and "A.CSV" pass but
     * "a.Csv" does not; ".xls" and ".xlsx" are tested separately because neither suffix matches
     * the other.
     */
    static Boolean isFileAcceptableForData(String str) {
        boolean result = false;
        if (str.endsWith(".xls")) result = true;
        if (str.endsWith(".XLS")) result = true;
        if (str.endsWith(".xlsx")) result = true;
        if (str.endsWith(".XLSX")) result = true;
        if (str.endsWith(".csv")) result = true;
        if (str.endsWith(".CSV")) result = true;
        if (str.endsWith(".tsv")) result = true;
        if (str.endsWith(".TSV")) result = true;
        if (str.endsWith(".txt")) result = true;
        if (str.endsWith(".TXT")) result = true;
        return result;
    }

    /**
     * Counts entries whose value is true instead of taking the array size, since the array can
     * keep positions that were unchecked again; getCheckedItemPositions returns null in single-tap
     * mode, giving 0.
     */
    int countCheckedListItems() {
        int checked = 0;
        SparseBooleanArray checkedPositions = fileListView.getCheckedItemPositions();
        if (checkedPositions != null) {
            for (int i = 0; i < checkedPositions.size(); i++) {
                if (checkedPositions.valueAt(i)) checked++;
            }
        }

        return checked;
    }

    /**
     * Branch order decides behavior: a folder opens a nested instance unless operating below the
     * root, where a tap toggles its check instead; a root file offers deletion; export and operate
     * taps only refresh after the list toggled the check; split validates the name; the rest
     * dispatch by action and path prefix.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the clicked item string.
        filename = ((FileListItem) parent.getItemAtPosition(position)).getFileName();

        if (new File(fullPath, filename).isDirectory() && (!action.equals("operate") || path.equals(""))) {
            // In multiple-choice mode the list has already checked the tapped row, so it is
            // unchecked before leaving for the subfolder.
            fileListView.setItemChecked(position, false);
            startFileManagerForSubDirectory();
        } else if (path.equals("") && !new File(fullPath, filename).isDirectory()) { /* root is selected and show delete file dialog. */
            // At the root, files are only offered for deletion.
            showDelFileDialog();
        } else if (action.equals("export") || action.equals("operate")) {
            // The check state is already updated by the list; this redraws the rows and
            // re-evaluates the buttons.
            adapter.notifyDataSetChanged();
            updateButtonVisibility();
        } else if (action.equals("split")) {
            if (!isFileAcceptableForData(filename)) {
                MyToast.show(this, R.string.this_file_is_not_supported, Toast.LENGTH_LONG);
            } else {
                requestSplitFileActivity();
            }
        } else {
            // At most one of the following branches can run, since each needs a different action
            // value or path prefix.
            if (action.equals("open") && path.startsWith("data")) {
                if (!isFileAcceptableForData(filename)) {
                    MyToast.show(this, R.string.this_file_is_not_supported, Toast.LENGTH_LONG);
                } else {
                    setDataFileToPreference();
                }
            }
            if (action.equals("open") && path.startsWith("layout")) {
                if (!isFileAcceptableForData(filename)) {
                    MyToast.show(this, R.string.this_file_is_not_supported, Toast.LENGTH_LONG);
                } else {
                    setLayoutFileToPreference();
                }
            }
            if (action.equals("open") && path.startsWith("media")) {
                mainAct.media.showMediaFileForFileName(path, filename, false);
            }
            if (action.equals("paste") && path.startsWith("media")) {
                pasteMediaToCurrentCell();
            }
            if (action.equals("pick") && path.startsWith("data")) {
                pickDataFile();
            }
        }
    }

    /**
     * Uses the filename field set just before by the caller.
     */
    void startFileManagerForSubDirectory() {
        startFileManagerSubDirForResult();
    }

    /**
     * Takes path and name as arguments, so the previewer gets the relative directory, not
     * fullPath.
     */
    void startSheetPreviewer(String path, String filename) {
        Intent intent = new Intent(this, SheetPreviewerActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("filename", filename);
        startActivity(intent);
    }

    /**
     * Operate dispatches by button and check count, with rename needing exactly one checked row;
     * export's OK collects checked names in ascending position order, since SparseBooleanArray
     * keeps its keys sorted, and returns them with the current path.
     */
    @Override
    public void onClick(View v) {

        if (action.equals("operate")) {
            SparseBooleanArray checkedPositions = fileListView.getCheckedItemPositions();
            int checked = countCheckedListItems();

            if (checkedPositions != null) {
                if (v == copyButton && checked > 0) {
                    showCopyFileListDialog();
                } else if (v == renameButton && checked == 1) {
                    showRenameFileListDialog();
                } else if (v == deleteButton && checked > 0) {
                    showDelFileListDialog();
                } else if (v == shareButton && checked > 0) {
                    execShareFiles();
                }
            }
        }
        if (action.equals("export")) {
            if (v == okButton) {
                Adapter adapter = fileListView.getAdapter();
                ArrayList<String> files = new ArrayList<>();
                SparseBooleanArray checkedPositions = fileListView.getCheckedItemPositions();
                if (checkedPositions != null) {
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        if (checkedPositions.valueAt(i)) {
                            files.add(((FileListItem) adapter.getItem(checkedPositions.keyAt(i))).getFileName());
                        }
                    }
                    returnToPreviousActivityFromExport(path, files);
                }
            }
        }
    }

    /**
     * Walks the checked positions, unchecking each, reading its name from the adapter and deleting
     * it; a failure shows a toast and the loop goes on to the next item, and the list is rebuilt
     * at the end.
     */
    private void execDeleteFiles() {
        Adapter adapter = fileListView.getAdapter();
        SparseBooleanArray checkedPositions = fileListView.getCheckedItemPositions();
        if (checkedPositions != null) {
            int n = checkedPositions.size();
            for (int i = 0; i < n; i++) {
                if (checkedPositions.valueAt(i)) {
                    int position = checkedPositions.keyAt(i);
                    fileListView.setItemChecked(position, false);
                    String filename = ((FileListItem) adapter.getItem(checkedPositions.keyAt(i))).getFileName();

                    String absolutePath = FileUtilMisc.getAbsoluteDirPath(this, path);
                    // This local File shadows the path field, which is why the calls below use
                    // this.path for the relative directory.
                    File path = new File(absolutePath, filename);
                    try {
                        if (path.isDirectory()) {
                            FileUtilMisc.recursiveDelete(path);
                        } else {
                            FileUtilMisc.deleteFile(this, this.path, filename);
                            // Clears the stored data or layout selection when it names the deleted
                            // file.
                            delFilePrefAtUsingFile(this.path, filename);
                        }
                    } catch (Exception e) {
                        MyToast.show(this, "Failed to delete file: " + e, Toast.LENGTH_LONG);
                    }
                }
            }
            makeListView();
        }
    }

    /**
     * toDir is a destination directory relative to the storage root, as chosen in the copy
     * dialog's spinner; every checked entry keeps its own name, folders being copied with absolute
     * paths and files through copyFile with relative ones.
     */
    private void execCopyFiles(String toDir) {
        Adapter adapter = fileListView.getAdapter();
        SparseBooleanArray checkedPositions = fileListView.getCheckedItemPositions();
        if (checkedPositions != null) {
            int n = checkedPositions.size();
            for (int i = 0; i < n; i++) {
                if (checkedPositions.valueAt(i)) {
                    int position = checkedPositions.keyAt(i);
                    fileListView.setItemChecked(position, false);
                    String filename = ((FileListItem) adapter.getItem(checkedPositions.keyAt(i))).getFileName();

                    String fromPath = FileUtilMisc.getAbsoluteDirPath(this, path);
                    File file = new File(fromPath, filename);
                    try {
                        if (file.isDirectory()) {
                            String toPath = FileUtilMisc.getAbsoluteDirPath(this, toDir);
                            FileUtilMisc.execRecursiveCopy(fromPath, filename, toPath, filename);
                        } else {
                            FileUtilMisc.copyFile(this, path, filename, toDir, filename);
                        }
                    } catch (Exception e) {
                        MyToast.show(this, "Failed to copy file: " + e, Toast.LENGTH_LONG);
                    }
                }
            }
            makeListView();
        }
    }

    private void execShareFiles() {
        ArrayList<Uri> uris = new ArrayList<>();
        Adapter adapter = fileListView.getAdapter();
        SparseBooleanArray checkedPositions = fileListView.getCheckedItemPositions();
        if (checkedPositions != null) {
            int n = checkedPositions.size();
            for (int i = 0; i < n; i++) {
                if (checkedPositions.valueAt(i)) {
                    int position = checkedPositions.keyAt(i);
                    fileListView.setItemChecked(position, false);
                    String filename = ((FileListItem) adapter.getItem(checkedPositions.keyAt(i))).getFileName();

                    String absolutePath = FileUtilMisc.getAbsoluteDirPath(this, path);
                    File file = new File(absolutePath, filename);

                    if (file.isDirectory()) {
                        MyToast.show(this, getString(R.string.cannot_send_folder), Toast.LENGTH_LONG);
                    } else {
                        try {
                            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileProvider", file);
                            uris.add(uri);
                        } catch (Exception e) {
                            // Could not get the uri from the provided file.
                            MyToast.show(this, "Cannot set uri.", Toast.LENGTH_LONG);
                            return;
                        }
                    }
                }
            }
            if (uris.size() == 1) {
                try {
                    final ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this);
                    builder.setSubject("QESS");
                    Uri uri = uris.get(0);
                    builder.setStream(uri);
                    builder.setType(getContentResolver().getType(uri));
                    builder.startChooser();
                } catch (Exception e) {
                    MyToast.show(this, "Fail to share file.", Toast.LENGTH_LONG);
                }
            } else if (uris.size() > 1) {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.setType("*/*");
                    startActivity(intent);
                } catch (Exception e) {
                    MyToast.show(this, "Fail to share files.", Toast.LENGTH_LONG);
                }
            }
        }
        makeListView();
    }

    /**
     * Joins checked names with ", ", trims the trailing separator and cuts the text to 100
     * characters plus " ..."; for example "a.csv" and "b.csv" give "a.csv, b.csv". The dialogs
     * treat a comma in the result as a sign of more than one checked file.
     */
    private String getCheckedFiles() {
        StringBuilder files = new StringBuilder();
        Adapter adapter = fileListView.getAdapter();
        SparseBooleanArray checkedPositions = fileListView.getCheckedItemPositions();
        if (checkedPositions != null) {
            int n = checkedPositions.size();
            for (int i = 0; i < n; i++) {
                if (checkedPositions.valueAt(i)) {
                    files.append(((FileListItem) adapter.getItem(checkedPositions.keyAt(i))).getFileName()).append(", ");
                }
            }
        }
        if (files.toString().endsWith(", ")) {
            files = new StringBuilder(files.substring(0, files.length() - 2));
        }
        if (files.length() > 100) {
            files = new StringBuilder(files.substring(0, 100) + " ...");
        }
        return files.toString();
    }

    /**
     * Unchecks every row of the current adapter and refreshes the buttons.
     */
    private void clearItemChecked() {
        ListAdapter adapter = fileListView.getAdapter();
        int n = adapter.getCount();
        for (int i = 0; i < n; i++) {
            fileListView.setItemChecked(i, false);
        }
        updateButtonVisibility();
    }

    /**
     * Select all and deselect all loop over every adapter position and then refresh the buttons;
     * new folder opens its dialog, and the up arrow acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Do nothing before the file list is set up.
        if (fileListView == null) {
            return false;
        }

        int itemId = item.getItemId();
        int n = fileListView.getAdapter().getCount();
        if (itemId == R.id.menu_select_all) {
            for (int i = 0; i < n; i++) {
                fileListView.setItemChecked(i, true);
            }
            updateButtonVisibility();
        } else if (itemId == R.id.menu_deselect_all) {
            for (int i = 0; i < n; i++) {
                fileListView.setItemChecked(i, false);
            }
            updateButtonVisibility();
        } else if (itemId == R.id.menu_new_folder) {
            showNewFolderDialog();
        } else if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A nested instance that ends with RESULT_OK hands its result intent to this one, which
     * finishes too; a cancel leaves this level open so browsing can continue.
     */
    void registerFileManagerSubDirResultLauncher() {
        fileManagerSubDirResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        setResult(result.getResultCode(), result.getData());
                        finish();
                    }
                });
    }

    void startFileManagerSubDirForResult() {
        Intent intent = new Intent(this, FileManagerActivity.class);
        // For example path "data" and filename "sub" give "data/sub"; from the root "" plus "data"
        // gives "/data", which the nested onCreate strips to "data".
        intent.putExtra("path", (path + File.separator + filename));
        intent.putExtra("action", action);
        fileManagerSubDirResultLauncher.launch(intent);
    }

    /**
     * The same menu is inflated for every row; onContextItemSelected decides what each choice does
     * for that entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu_file_manager, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position indexes fileListItems, which holds the adapter's entries in the same
        // order.
        filename = fileListItems.get(info.position).getFileName();

        int itemId = item.getItemId();
        if (itemId == R.id.context_menu_open) {
            if (new File(fullPath, filename).isDirectory()) {
                startFileManagerForSubDirectory();
            } else if (path.startsWith("data") && isFileAcceptableForData(filename)) {
                setDataFileToPreference();
            } else if (path.startsWith("layout") && isFileAcceptableForData(filename)) {
                setLayoutFileToPreference();
            } else if (path.startsWith("media")) {
                mainAct.media.showMediaFileForFileName(path, filename, false);
            } else {
                MyToast.show(this, R.string.this_file_is_not_supported, Toast.LENGTH_LONG);
            }
            return true;
        } else if (itemId == R.id.context_menu_delete) {
            showDelFileDialog();
            return true;
        } else if (itemId == R.id.context_menu_copy) {
            showCopyFileDialog();
            return true;
        } else if (itemId == R.id.context_menu_rename) {
            showRenameFileDialog();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The dialog receives the current relative path and creates the folder there.
     */
    void showNewFolderDialog() {
        NewFolderDialogFragment fragment = new NewFolderDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "create_folder");
    }

    /**
     * Single-item variant: passing the entry's name makes the fragment act on that name alone.
     */
    void showCopyFileDialog() {
        CopyFileDialogFragment fragment = new CopyFileDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("filename", filename);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "copy_file");
    }

    /**
     * List variant: an empty filename tells the fragment to use the checked rows.
     */
    void showCopyFileListDialog() {
        CopyFileDialogFragment fragment = new CopyFileDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("filename", "");
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "copy_file");
    }

    /**
     * Single-item rename of the entry chosen in the context menu.
     */
    void showRenameFileDialog() {
        RenameFileDialogFragment fragment = new RenameFileDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("filename", filename);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "rename_file");
    }

    /**
     * Empty filename makes the fragment take the one checked row, or show a bare dialog when there
     * are none or several.
     */
    void showRenameFileListDialog() {
        RenameFileDialogFragment fragment = new RenameFileDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("filename", "");
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "rename_file");
    }

    /**
     * Single-item delete, used for root taps and the context menu.
     */
    void showDelFileDialog() {
        DelFileDialogFragment dialog = new DelFileDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("filename", filename);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "del_file");
    }

    /**
     * Empty filename makes the fragment delete every checked row.
     */
    void showDelFileListDialog() {
        DelFileDialogFragment dialog = new DelFileDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("filename", "");
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "del_file");
    }

    /**
     * The fragment always creates in the data tree and ignores this path argument.
     */
    void showNewFileDialog() {
        NewFileDialogFragment dialog = new NewFileDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "new_file");
    }

    void showCreateLayoutDescriptionDialog() {
        CreateLayoutDescriptionDialogFragment dialog = new CreateLayoutDescriptionDialogFragment();
        dialog.show(getSupportFragmentManager(), "create_layout_desc_file");
    }

    /**
     * Builds a value relative to the media root: path "media" gives the bare name, while path
     * "media/sounds" and file "a.mp3" give substring(6) "sounds" plus separator plus name,
     * "sounds/a.mp3"; any other path gives "?". The value is written as "Media:" plus that text
     * into the main activity's current cell, then the choice is returned.
     */
    void pasteMediaToCurrentCell() {
        String value = "?";
        if (path.equals("media")) {
            value = filename;
        } else if (path.startsWith("media")) {
            value = path.substring(6) + File.separator + filename;
        }

        mainAct.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue("Media:" + value);

        // Return the selected file.
        Intent data = new Intent();
        data.putExtra("path", path);
        data.putExtra("filename", filename);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Returns the chosen relative path and name to the caller without touching preferences.
     */
    void pickDataFile() {
        // Return the selected file.
        Intent data = new Intent();
        data.putExtra("path", path);
        data.putExtra("filename", filename);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The split screen gets the folder shown here, where the tapped file lies.
     */
    void requestSplitFileActivity() {
        Intent intent = new Intent(this, SplitFileActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("filename", filename);
        startActivity(intent);
    }

    /**
     * Stores name and directory as the current data file in two separate applies, then finishes
     * with file_change true.
     */
    void setDataFileToPreference() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("data_file", filename).apply();
        editor.putString("data_file_dir", path).apply();
        returnToPreviousActivityWithFileChangeResult(true);
    }

    /**
     * Same as setDataFileToPreference but under the layout keys.
     */
    void setLayoutFileToPreference() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("layout_file", filename).apply();
        editor.putString("layout_file_dir", path).apply();
        returnToPreviousActivityWithFileChangeResult(true);
    }

    void setupNewDataFile() {
        showNewFileDialog();
    }

    /**
     * Only shows a message; no file is created here.
     */
    void setupNewLayoutFile() {
        showCreateLayoutDescriptionDialog();
    }

    /**
     * True finishes with RESULT_OK and false with RESULT_CANCELED, both carrying the flag under
     * "file_change".
     */
    public void returnToPreviousActivityWithFileChangeResult(boolean result) {
        // return to the previous activity.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("file_change", result);
        intent.putExtras(bundle);
        if (result) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    /**
     * Returns the folder and the checked names; nothing is copied here.
     */
    public void returnToPreviousActivityFromExport(String path, ArrayList<String> files) {
        // return to the previous activity.
        Intent intent = new Intent();
        intent.putExtra("path", path);
        intent.putStringArrayListExtra("file_list", files);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Compares only the stored name, not the directory, so a file of the same name in another data
     * or layout folder also clears the selection; both the name and directory keys are removed
     * together.
     */
    void delFilePrefAtUsingFile(String path, String filename) {
        if (path == null || filename == null) {
            return;
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (path.startsWith("data")) {
            String current = sharedPrefs.getString("data_file", "");
            if (current != null && current.equals(filename)) { // Current file is removed; remove preferences.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove("data_file");
                editor.remove("data_file_dir");
                editor.apply();
            }
        } else if (path.startsWith("layout")) {
            String current = sharedPrefs.getString("layout_file", "");
            if (current != null && current.equals(filename)) { // Current file is removed; remove preferences.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove("layout_file");
                editor.remove("layout_file_dir");
                editor.apply();
            }
        }
    }

    /**
     * Copy dialog for one named entry or for the checked rows. The destination spinner lists
     * subfolders of the top-level tree the source lies in and is hidden when it has one entry or
     * fewer; the target name is editable for a single item and fixed to "auto" for several.
     */
    public static class CopyFileDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            FileManagerActivity fileManAct = (FileManagerActivity) getActivity();
            if (fileManAct == null || args == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            String filename = args.getString("filename");
            final String itemNames;
            if (filename != null && !filename.equals("")) {
                itemNames = filename;
            } else {
                itemNames = fileManAct.getCheckedFiles();
            }

            String fromPath = args.getString("path");
            // Stays "?" when the path lies under none of the three trees, for example at the root.
            String fromDir = "?";
            if (fromPath != null) {
                if (fromPath.startsWith("data")) {
                    fromDir = "data";
                }
                if (fromPath.startsWith("layout")) {
                    fromDir = "layout";
                }
                if (fromPath.startsWith("media")) {
                    fromDir = "media";
                }
            }

            LayoutInflater inflater = (LayoutInflater) fileManAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_copymove, fileManAct.findViewById(R.id.layout_root));

            AlertDialog.Builder builder = new AlertDialog.Builder(fileManAct);
            builder.setTitle(R.string.copy_file);
            builder.setView(layout);

            TextView fromTextView = layout.findViewById(R.id.from_item);
            fromTextView.setText(itemNames);
            final EditText editText = layout.findViewById(R.id.to_item);
            // An empty filename means the checked rows: a single name without a comma is editable,
            // while a comma means several files that keep their own names.
            if (filename == null || filename.equals("")) {
                // if a single file is selected,
                // file name can be changed as original file name.
                // if multiple files are selected, file name should be "auto".
                if (itemNames.indexOf(',') < 0) {
                    editText.setEnabled(true);
                    editText.setSingleLine();
                    editText.setText(itemNames);
                } else {
                    editText.setText(R.string.auto);
                    editText.setEnabled(false);
                }
            } else {
                editText.setEnabled(true);
                editText.setSingleLine();
                editText.setText(filename);
            }

            // Prepare list of item selection spinner.
            String absolutePath = FileUtilMisc.getAbsoluteDirPath(fileManAct, fromDir);
            Spinner dirSpinner = layout.findViewById(R.id.to_file_dir);
            List<String> dirStrList = FileUtilMisc.getSubDirList(new File(absolutePath));
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(fileManAct, android.R.layout.simple_list_item_1, dirStrList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dirSpinner.setAdapter(adapter);
            dirSpinner.setSelection(0);
            View folderLayout = layout.findViewById(R.id.folder_selection_layout);
            if (dirStrList.size() > 1) {
                folderLayout.setVisibility(View.VISIBLE);
            } else {
                folderLayout.setVisibility(View.GONE);
            }

            // Re-reads the activity inside the handler instead of reusing the outer reference.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                FileManagerActivity fileManAct1 = (FileManagerActivity) getActivity();
                String toFile = editText.getText().toString();
                // It is not necessary to check the file is exists.

                String toDir = (String) dirSpinner.getSelectedItem();
                String fromAbsDir = FileUtilMisc.getAbsoluteDirPath(fileManAct1, fromPath);
                String toAbsDir = FileUtilMisc.getAbsoluteDirPath(fileManAct1, toDir);

                try {
                    if (filename == null || filename.equals("")) {
                        // Several checked files go through execCopyFiles with the chosen
                        // directory; a single one is copied under the edited name, recursively
                        // when it is a folder.
                        if (itemNames.indexOf(',') >= 0) {
                            fileManAct1.execCopyFiles(toDir);
                        } else {
                            if (new File(fromAbsDir, itemNames).isDirectory()) {
                                FileUtilMisc.execRecursiveCopy(fromAbsDir, itemNames, toAbsDir, toFile);
                            } else {
                                FileUtilMisc.copyFile(fileManAct1, fromPath, itemNames, toDir, toFile);
                            }
                        }
                    } else {
                        if (new File(fromAbsDir, filename).isDirectory()) {
                            FileUtilMisc.execRecursiveCopy(fromAbsDir, filename, toAbsDir, toFile);
                        } else {
                            FileUtilMisc.copyFile(fileManAct1, fromPath, filename, toDir, toFile);
                        }
                    }
                } catch (IOException e) {
                    MyToast.show(fileManAct1, "File copy is failed", Toast.LENGTH_LONG);
                }

                // Rebuilds the list and then re-evaluates the buttons for the new list.
                fileManAct1.makeListView();
                fileManAct1.updateButtonVisibility();
            });
            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> ((FileManagerActivity) getActivity()).updateButtonVisibility());
            return builder.create();
        }
    }

    /**
     * Asks for a folder name, prefilled with "folder1", and creates it under the given path; on
     * failure it shows a toast and finishes the whole activity.
     */
    public static class NewFolderDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            Activity fileManAct = getActivity();
            if (fileManAct == null || args == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            final String path = args.getString("path");
            LayoutInflater inflater = (LayoutInflater) fileManAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_newfolder, fileManAct.findViewById(R.id.layout_root));
            final EditText editText = layout.findViewById(R.id.new_folder_name);
            editText.setSingleLine();
            editText.setText("folder1");

            AlertDialog.Builder builder = new AlertDialog.Builder(fileManAct);
            builder.setTitle(R.string.new_);
            builder.setView(layout);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                FileManagerActivity fileManAct1 = (FileManagerActivity) getActivity();
                String folderName = editText.getText().toString();

                if (!FileUtilMisc.makeSubDir(fileManAct1, path, folderName)) {
                    MyToast.show(fileManAct1, R.string.failed, Toast.LENGTH_LONG);
                    fileManAct1.finish();
                }
                fileManAct1.makeListView();
                fileManAct1.updateButtonVisibility();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // Do nothing.
            });
            return builder.create();
        }
    }

    /**
     * Used for the "new" action with a data path, where no list is shown. It combines the typed
     * name with the spinner's extension and takes a target folder from the data tree's subfolders;
     * an existing name finishes with a toast, otherwise the name and folder are stored as the
     * current data file and returned to the caller. Cancel finishes the activity.
     */
    public static class NewFileDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity fileManAct = getActivity();
            if (fileManAct == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            final String path = "data"; // can create a new file only in data directory.
            String absolutePath = FileUtilMisc.getAbsoluteDirPath(fileManAct, path);

            LayoutInflater inflater = (LayoutInflater) fileManAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_newfile, fileManAct.findViewById(R.id.layout_root));

            // Set up file name field.
            final EditText editText = layout.findViewById(R.id.new_file_name);
            editText.setSingleLine();
            editText.setText("new1");

            // Set up extension of file.
            final Spinner spinner = layout.findViewById(R.id.new_file_extension);
            spinner.setSelection(0);

            // Set up new file's directory.
            Spinner dirSpinner = layout.findViewById(R.id.new_file_dir);
            List<String> dirStrList = FileUtilMisc.getSubDirList(new File(absolutePath));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(fileManAct, android.R.layout.simple_list_item_1, dirStrList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dirSpinner.setAdapter(adapter);
            dirSpinner.setSelection(0);
            LinearLayout folderLayout = layout.findViewById(R.id.folder_selection_layout);
            if (dirStrList.size() > 1) {
                folderLayout.setVisibility(View.VISIBLE);
            } else {
                folderLayout.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(fileManAct);
            builder.setTitle(R.string.new_);
            builder.setView(layout);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                FileManagerActivity fileManAct1 = (FileManagerActivity) getActivity();
                String filename = editText.getText().toString();
                String extension = (String) spinner.getSelectedItem();
                String dir = (String) dirSpinner.getSelectedItem();
                // For example "new1" and ".csv" give "new1.csv"; the extension text comes from the
                // spinner's own entries.
                filename = filename + extension;
                if (FileUtilMisc.isFileFound(fileManAct1, dir, filename)) {
                    MyToast.show(fileManAct1, R.string.file_exists, Toast.LENGTH_LONG);
                    fileManAct1.finish();
                } else {
                    fileManAct1.filename = filename;
                    // The chosen spinner entry becomes the stored directory for data_file_dir.
                    fileManAct1.path = dir; // To set subfolder.
                    fileManAct1.setDataFileToPreference();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                getActivity().finish();
            });
            return builder.create();
        }
    }

    /**
     * Confirms deletion of one named entry or of the checked rows, showing the name or the joined
     * list as its message; a failure on a single entry shows a toast, and in every case the list
     * and buttons are rebuilt.
     */
    public static class DelFileDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FileManagerActivity fileManAct = (FileManagerActivity) getActivity();
            Bundle args = getArguments();
            if (fileManAct == null || args == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            String filename = args.getString("filename");
            String message = filename != null && !filename.equals("") ? filename : fileManAct.getCheckedFiles();

            String path = args.getString("path");
            AlertDialog.Builder builder = new AlertDialog.Builder(fileManAct);
            builder.setTitle(R.string.delete_file);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (filename == null || filename.equals("")) {
                    fileManAct.execDeleteFiles();
                } else {
                    try {
                        String absolutePath = FileUtilMisc.getAbsoluteDirPath(fileManAct, path);
                        File file = new File(absolutePath, filename);
                        if (file.isDirectory()) {
                            FileUtilMisc.recursiveDelete(file);
                        } else {
                            FileUtilMisc.deleteFile(fileManAct, path, filename);
                            fileManAct.delFilePrefAtUsingFile(path, filename);
                        }
                    } catch (Exception e) {
                        MyToast.show(fileManAct, "Failed to delete file: " + e, Toast.LENGTH_LONG);
                    }
                }
                fileManAct.makeListView();
                fileManAct.updateButtonVisibility();
            });
            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> ((FileManagerActivity) getActivity()).updateButtonVisibility());
            return builder.create();
        }
    }

    /**
     * Renames exactly one entry, named in the arguments or taken as the only checked row; with no
     * check or several it falls back to the default DialogFragment dialog. The new name is
     * prefilled with "_1" added by addSuffixToFilename, and after a rename the stored data or
     * layout selection naming the old file is cleared.
     */
    public static class RenameFileDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            FileManagerActivity fileManAct = (FileManagerActivity) getActivity();
            if (fileManAct == null || args == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            String filename = args.getString("filename");
            if (filename == null || filename.equals("")) {
                filename = fileManAct.getCheckedFiles();
                if (filename.equals("")) return super.onCreateDialog(savedInstanceState);
                if (filename.indexOf(',') >= 0) {
                    return super.onCreateDialog(savedInstanceState);
                }
                // The checks are cleared once the single name is read, so the list has no checked
                // rows while the dialog is open.
                fileManAct.clearItemChecked();
            }

            final String path = args.getString("path");
            LayoutInflater inflater = (LayoutInflater) fileManAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_copymove, fileManAct.findViewById(R.id.layout_root));

            AlertDialog.Builder builder = new AlertDialog.Builder(fileManAct);
            builder.setTitle(R.string.rename_file);
            builder.setView(layout);

            // Default file name gets the suffix "_1".
            TextView fromTextView = layout.findViewById(R.id.from_item);
            final String original = filename;
            final EditText editText = layout.findViewById(R.id.to_item);
            editText.setSingleLine();
            fromTextView.setText(filename);
            editText.setText(FileUtilMisc.addSuffixToFilename(filename, "_1"));

            // Folder selection is not used for renaming.
            View folderLayout = layout.findViewById(R.id.folder_selection_layout);
            // Reuses the copy layout, so its folder row is hidden here.
            folderLayout.setVisibility(View.GONE);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                String renamed = editText.getText().toString();
                try {
                    FileManagerActivity fileManAct1 = (FileManagerActivity) getActivity();
                    FileUtilMisc.renameFile(fileManAct1, path, original, renamed);
                    fileManAct1.delFilePrefAtUsingFile(path, original);
                } catch (IOException e) {
                    // A failed rename is only logged; the list is still rebuilt.
                    Log.w(logTag, "File rename is failed");
                }
                FileManagerActivity fileManAct1 = (FileManagerActivity) getActivity();
                fileManAct1.makeListView();
                fileManAct1.updateButtonVisibility();
            });

            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> ((FileManagerActivity) getActivity()).updateButtonVisibility());
            return builder.create();
        }
    }

    /**
     * Shows the message for creating a new layout file; OK returns file_change true to the caller,
     * and there is no cancel button.
     */
    public static class CreateLayoutDescriptionDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FileManagerActivity fileManAct = (FileManagerActivity) getActivity();
            if (fileManAct == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(fileManAct);
            builder.setTitle(R.string.new_layout_file);
            builder.setMessage(R.string.to_create_new_layout);

            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> ((FileManagerActivity) getActivity()).returnToPreviousActivityWithFileChangeResult(true));
            return builder.create();
        }
    }
}
