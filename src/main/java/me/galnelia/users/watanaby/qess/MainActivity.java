/*
 * Hosts the spreadsheet screen: it builds the sheet view and sends touches, keypad presses, option
 * menus and context menus to the sheet model, the tools and the command interpreter, and it saves
 * the sheets when the screen is paused or left. Data reaches the screen through onResume, which
 * calls reloadDataAndLayout; that either reuses the sheet already held in memory or shows the
 * loader overlay. makeMainScreen then rebuilds the view and applies results stored by the
 * activity-result launchers. Those launchers, registered in onCreate, only store results in
 * fields; updateViewWithInputResult uses each one once and then resumes the paused command queue.
 * Range selection state lives in the static Range class and is shared by touch handling, menus and
 * the tools.
 */
package me.galnelia.users.watanaby.qess;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The activity itself implements the touch, long-click, speech-init, row-adapter and
 * recycler-touch callbacks, so views built by SheetView and by the table adapter report straight
 * back here instead of through separate listener objects.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnTouchListener, View.OnLongClickListener,
        TextToSpeech.OnInitListener,
        TableRecyclerViewAdapter.ViewHolderListener,
        TableRecyclerView.OnTouchInRecyclerViewListener {
    private static final String logTag = "QESS-MainActivity";
    /**
     * Static weak reference, set in onCreate, that lets other classes reach the live activity
     * without keeping a destroyed one in memory.
     */
    public static WeakReference<MainActivity> weakActivity;
    /**
     * Returns null before any onCreate has run or after the referenced activity has been garbage
     * collected, so every caller must check the result before using it.
     */
    public static MainActivity getInstanceActivity() {
        return weakActivity != null ? weakActivity.get() : null;
    }
    /**
     * Replaced with a new SheetView every time makeMainScreen runs, and null until the first
     * screen is built; the menu callbacks test it for null because the action bar menu can be
     * prepared before any data has loaded.
     */
    SheetView view = null;
    Conf conf;
    SheetModel model = null;
    Tools tools;
    Media media;
    /**
     * Path of the file last handed to the loader overlay. isDataSheetLoadedOnMemory compares it
     * with the configured data path. Menu actions that may change files behind the screen set it
     * to "", so the next reloadDataAndLayout cannot match it and always loads the file again.
     */
    String fileResidentOnMemory = "";
    Toolbar toolbar = null;
    /**
     * Static, so the speech engine is shared by every instance; it is created in onCreate only if
     * absent, replaced on every onResume, and shut down and set to null by shutdownTts.
     */
    static TextToSpeech tts;
    KeyInterpreter keyInterpreter;
    JsEngine jsEngine = null;
    /**
     * Initialised empty; no code in this class reads or writes it.
     */
    HashMap<String, String> requestResponseMap = new HashMap<>();
    // following is for ActionBar.
    void updateActionbarIconsVisibility() {
        if (optionMenu != null) {
            optionMenu.findItem(R.id.menu_change_keypad_layout).setVisible(!conf.isLayoutIconHidden());
        }
    }
    Menu optionMenu = null;
    /**
     * Last-modified time of the data file, read right after saving it. It stays 0 when no data
     * file is configured, and any real file time is then greater than 0, so the in-memory check
     * fails and the file is loaded again.
     */
    long dataFileSavedTime = 0;
    /**
     * Time of the last completed tap, compared against conf.getDoubleTapInterval to detect a
     * double tap on a cell or a heading.
     */
    long prevTouchTime = 0;
    /**
     * Set while a drag is extending a range, so that ACTION_UP knows to move the cursor to the
     * cell where the drag ended; cleared on release and on a new keypad or entry-bar touch.
     */
    boolean isRangeDragging = false;
    /**
     * Cell under the finger at ACTION_DOWN, used as the fixed first corner while a drag extends
     * the range.
     */
    Conf.ViewAndPos vpTouchDown = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weakActivity = new WeakReference<>(this);
        // These three properties point Apache POI's StAX factory lookups at the Aalto
        // implementations. They are set before any workbook can be parsed, because the lookups
        // read them when the factories are first created.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        // Android accepts window features only before content is set, so this request must stay
        // ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_main);
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        fragmentManager = getSupportFragmentManager();
        // Creates the engine only when no shared instance exists; onResume replaces it anyway, so
        // this one covers the time between creation and the first resume.
        if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(), this);
        }
        conf = new Conf();
        conf.init(this);
        tools = new Tools(this);
        keyInterpreter = new KeyInterpreter(this);
        jsEngine = new JsEngine(this);
        media = new Media(this);
        // Reads conf.isEntryBarBelowSheet, so it must run after conf.init; it puts the entry bar
        // into either the top or the bottom frame.
        makeEntryBarLayout();
        AdViewControl.init(this);
        // Enable Home Button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // AndroidX rejects launcher registration once the activity has started, so all launchers
        // are registered here in onCreate and never later.
        registerActivityResultLaunchers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reset request stored in preferences is honoured here, before the layout is reloaded,
        // so the reload already sees the cleared settings.
        if (conf.isResetPrefRequested()) {
            conf.clearAllPrefsExceptVersion();
        }
        // Shuts down any earlier engine and creates a new one on every resume, so speech works
        // again after shutdownTts ran when the user backed out.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(getApplicationContext(), this);
        reloadDataAndLayout();
    }

    /**
     * Conf must be made before call.
     */
    void reloadDataAndLayout() {
        // The layout is reloaded every time; the data sheet is reloaded only when
        // isDataSheetLoadedOnMemory says the copy in memory is missing or out of date.
        conf.reloadLayout();
        if (isDataSheetLoadedOnMemory()) {
            runAfterDataLoader();
        }
        else {
            // Shows the loader overlay and records which file it stands for, so that the next
            // check can see that this file is now in memory. In layout edit mode the recorded path
            // is the layout file; otherwise it is the data file.
            showDataLoaderFragment(true);
            if (conf.isLayoutEditMode()) {
                fileResidentOnMemory = conf.getLayoutFileDir() + File.separator + conf.getLayoutFile();
            }
            else {
                fileResidentOnMemory = conf.getDataFileDir() + File.separator + conf.getDataFile();
            }
        }
    }

    /**
     * A sheet counts as loaded only outside layout edit mode, only when the configured path equals
     * fileResidentOnMemory, and only when the file has not been modified since the last save. For
     * example, if a save recorded 1000 ms and the file still reports 1000, this returns true; if
     * another app wrote it at 1500, it returns false and the file is reloaded.
     */
    boolean isDataSheetLoadedOnMemory() {
        if (conf.isLayoutEditMode()) {
            return false;
        }
        String dataFile = conf.getDataFile();
        String dataFileDir = conf.getDataFileDir();
        if (dataFileDir == null || dataFile == null) {
            return false;
        }
        String fileName = dataFileDir + File.separator + dataFile;
        if (! fileName.equals(fileResidentOnMemory)) {
            return false;
        }
        long lastModified = FileUtilMisc.getLastModified(this, dataFileDir, dataFile);
        return lastModified <= dataFileSavedTime;
    }

    void runAfterDataLoader() {
        // A null workbook means loading failed. The data_file preference is then removed, so the
        // next start does not try the same file again, and the screen is not built.
        if (model.getCurrentWorkBook() == null) {
            MyToast.show(this, getString(R.string.failed_to_load_data_sheet), Toast.LENGTH_LONG);
            conf.removePreference("data_file");
            return;
        }
        // Order matters: the screen must exist before shared data is pasted into the current cell,
        // and the load-time commands run last, against the finished view.
        makeMainScreen();
        acquireDataFromActionSend();
        // The text listener is registered on the entry bar only once. The flag is cleared when the
        // settings result re-inflates the entry bar, so that the new views get a listener as well.
        if (! hasTextChangeListener) {
            view.entryBar.registerTextChangedListener();
            hasTextChangeListener = true;
        }
        // Commands configured to run at load time are queued into the interpreter and run
        // immediately, the same init-then-execute pair that keypad buttons use.
        String commandsAtLoading = conf.getCommandsAtLoading();
        keyInterpreter.init(commandsAtLoading);
        keyInterpreter.executeCommands();
    }

    void acquireDataFromActionSend() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Acts only on ACTION_SEND intents that carry a MIME type. Text is either appended to the
        // current cell as it is or pasted through tools.paste, which may split it across cells;
        // any other type is read from EXTRA_STREAM and attached as a media file in the "media"
        // directory.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null ) {
                    if (conf.getTreatSharedTextDataWithoutProcessing()) {
                        view.cellTableView.currentCell.appendCurrentCellValue(text);
                    } else {
                        tools.paste(text);
                    }
                }
            }
            else {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                media.attachMediaFileToCell("media", uri, this);
            }
        }
        // Clears action, extras, data and flags afterwards. makeMainScreen runs on every reload,
        // and without this step the same shared content would be pasted again each time.
        getIntent().replaceExtras(new Bundle());
        getIntent().setAction("");
        getIntent().setData(null);
        getIntent().setFlags(0);
    }

    /**
     * The title shows the full path of the layout file in layout edit mode, or of the data file
     * otherwise.
     */
    void makeTitle() {
        setTitle(conf.isLayoutEditMode() ?
                conf.getLayoutFileDir() + File.separator + conf.getLayoutFile() :
                conf.getDataFileDir() + File.separator + conf.getDataFile());
        updateActionbarIconsVisibility();
        // A tap on the toolbar switches the title TextViews between START and END ellipsizing, so
        // a long path can show either its folder part or its file name. The listener returns
        // false, so the toolbar still handles the touch itself.
        toolbar.setOnTouchListener((v, event) -> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                v.performClick();
                for (int i=0; i< toolbar.getChildCount(); i++) {
                    View childView = toolbar.getChildAt(i);
                    if (childView instanceof TextView) {
                        TextView tv = (TextView)childView;
                        if (tv.getEllipsize().equals(TextUtils.TruncateAt.START)) {
                            tv.setEllipsize(TextUtils.TruncateAt.END);
                        }
                        else {
                            tv.setEllipsize(TextUtils.TruncateAt.START);
                        }
                    }
                }
            }
            return false;
        });
    }

    void makeMainScreen() {
        // A new SheetView is built on every call. Anything that holds on to the old view
        // (listeners, cached cells) must be rebuilt as well, which is why menu actions that change
        // the sheet call this method again.
        view = new SheetView(this);
        // Restores the saved cursor position and related state onto the new view; it must follow
        // the SheetView construction because it works on that view.
        CurrentState.recover(MainActivity.this);
        // The system keyboard and the app keypad exclude each other: either the edit field takes
        // focus with the keyboard, or the keypad is shown and its buttons are drawn.
        if (conf.isSystemKeyboardUsedAlways()) {
            view.entryBar.showKeyboard();
            view.entryBar.cellEditView.requestFocus();
        }
        else {
            view.entryBar.showKeypad();
            view.keypad.drawButtons();
        }
        makeTitle();
        view.entryBar.setViews();
        view.entryBar.setEditViewText();
        view.makeLayoutModeMessage();
        // Results stored by the launcher callbacks are applied only now, once the rebuilt view
        // exists to receive them.
        updateViewWithInputResult();
        view.cellTableView.adjustHeadingsAndCentering();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the cursor state first, then the sheets, and only then marks a normal termination,
        // so the termination flag is set only after both saves have been attempted.
        CurrentState.save(this);
        saveSheetToFile();
        conf.setNormalTermination();
    }

    /**
     * Writes both the data model and, when one exists, the layout model. Afterwards it reads the
     * data file's last-modified time into dataFileSavedTime, so isDataSheetLoadedOnMemory treats
     * this just-saved file as unchanged.
     */
    protected void saveSheetToFile() {
        if (model != null) {
            model.ssfToFile();
        }
        if (conf != null && conf.layoutModel != null) {
            conf.layoutModel.ssfToFile();
        }
        if (conf == null) return;
        String dataFile = conf.getDataFile();
        String dataFileDir = conf.getDataFileDir();
        if (dataFileDir != null && dataFile != null) {
            dataFileSavedTime = FileUtilMisc.getLastModified(this, dataFileDir, dataFile);
        }
        else {
            // Without a configured data file the time is reset to 0, which makes the next
            // in-memory check fail.
            dataFileSavedTime = 0;
        }
    }

    /**
     * Each keypad button maps to a command string in conf; it is loaded into the interpreter and
     * run at once.
     */
    void buttonExecute(int index) {
        String commands = conf.getButtonCommand(index);
        keyInterpreter.init(commands);
        keyInterpreter.executeCommands();
    }

    void onClickInRecyclerView(TextView view) {
        LinearLayoutCompat llc = (LinearLayoutCompat) view.getParent();
        if (llc == null) return;
        // Resolves the tapped TextView to sheet coordinates, where column 0 and row 0 are the
        // headings. When a range is active the tap moves its second corner; otherwise the tap
        // selects a single cell.
        Conf.ViewAndPos vp = CellTableView.findClickedPos(view);
        if (vp == null) return;
        if (Range.active) {
            Range.setRangeSecondCorner(this, vp.posX, vp.posY);
        }
        else {
            Range.setSingleCell(this, vp.posX, vp.posY);
        }
        // The double-tap check runs before jumpAbsolute, so execDoubleTouchEvent still sees the
        // cursor at the cell chosen by the first tap and can tell whether the same cell was tapped
        // twice.
        if (System.currentTimeMillis() - prevTouchTime < conf.getDoubleTapInterval()) {
            execDoubleTouchEvent(vp.posX, vp.posY);
        }
        if (vp.view != null) {
            this.view.cellTableView.currentCell.jumpAbsolute(vp.posX, vp.posY);
        }
        // Records the tapped cell and the time, the same state that onTouchInRecyclerView keeps,
        // so a later drag or double tap can use it.
        vpTouchDown = vp;
        prevTouchTime = System.currentTimeMillis();
    }

    /**
     * Handles raw touches over the table to build ranges by dragging. The kind of range follows
     * where the finger currently is: over cells it is CELL, over the column headings (row 0) it is
     * COLUMN, over the row headings (column 0) it is ROW, and a drag that started on the corner
     * heading selects the whole SHEET.
     */
    @Override
    public void onTouchInRecyclerView(RecyclerView rcv, MotionEvent event) {
        View view = rcv.findChildViewUnder(event.getX(), event.getY());
        LinearLayoutCompat llc = (LinearLayoutCompat) view;
        if (llc == null) return;
        Conf.ViewAndPos vp = CellTableView.findTouchedPos(rcv, event);
        if (vp == null) return;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The touch-down cell becomes the anchor for a later drag, and a touch-down also
                // counts as the second tap of a double tap when it comes within the configured
                // interval after the last release.
                vpTouchDown = vp;
                if (Range.active) {
                    Range.setRangeSecondCorner(this, vpTouchDown.posX, vpTouchDown.posY);
                }
                else {
                    Range.setSingleCell(this, vpTouchDown.posX, vpTouchDown.posY);
                }
                if (System.currentTimeMillis() - prevTouchTime < conf.getDoubleTapInterval()) {
                    execDoubleTouchEvent(vp.posX, vp.posY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that starts on the corner heading (0,0) selects the whole sheet, whatever
                // cell the finger is now over.
                if (vpTouchDown.posX == 0 && vpTouchDown.posY == 0) {
                    Range.setType(Range.Type.SHEET);
                    if (!Range.active) {
                        Range.setRangeFirstCorner(this, vpTouchDown.posX, vpTouchDown.posY);
                    }
                    Range.setRangeSecondCorner(this, vp.posX, vp.posY);
                    isRangeDragging = true;
                }
                // The range starts only once the finger has left the touch-down view, so a plain
                // tap does not start one. For example, touching down on B3 (2,3) and moving to D5
                // (4,5) sets the first corner to (2,3) and the second to (4,5); the first corner
                // is set only when no range is active yet.
                else if (vpTouchDown.view != vp.view) {
                    if (vp.posX > 0 && vp.posY > 0) {
                        Range.setType(Range.Type.CELL);
                        if (!Range.active) {
                            Range.setRangeFirstCorner(this, vpTouchDown.posX, vpTouchDown.posY);
                        }
                        Range.setRangeSecondCorner(this, vp.posX, vp.posY);
                        isRangeDragging = true;
                    }
                    else if (vp.posX > 0 && vp.posY == 0) {
                        Range.setType(Range.Type.COLUMN);
                        if (!Range.active) {
                            Range.setRangeFirstCorner(this, vpTouchDown.posX, vpTouchDown.posY);
                        }
                        Range.setRangeSecondCorner(this, vp.posX, vp.posY);
                        isRangeDragging = true;
                    }
                    else if (vp.posX == 0 && vp.posY > 0) {
                        Range.setType(Range.Type.ROW);
                        if (!Range.active) {
                            Range.setRangeFirstCorner(this, vpTouchDown.posX, vpTouchDown.posY);
                        }
                        Range.setRangeSecondCorner(this, vp.posX, vp.posY);
                        isRangeDragging = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag the cursor moves to the cell where the finger was lifted; after a
                // plain tap it moves only when the lifted position maps to a view. In both cases
                // the release time is stored for double-tap detection.
                if (isRangeDragging) {
                    this.view.cellTableView.currentCell.jumpAbsolute(vp.posX, vp.posY);
                    isRangeDragging = false;
                }
                else if (vp.view != null) {
                    this.view.cellTableView.currentCell.jumpAbsolute(vp.posX, vp.posY);
                }
                prevTouchTime = System.currentTimeMillis();
                break;
        }
    }

    /**
     * A double tap on the current cell opens the media shown in it. A double tap on the column
     * heading of the current column shows the width seek bar, one on the row heading of the
     * current row shows the height seek bar, and one on the corner heading shows both.
     */
    private void execDoubleTouchEvent(int posX, int posY) {
        if (view.cellTableView.currentCell.posX == posX && view.cellTableView.currentCell.posY == posY) {
            media.showMediaFileForDisplayText(view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit());
        }
        else {
            if (posY == 0 && posX == view.cellTableView.currentCell.posX) {
                view.cellSizeSeekBarControl.setCellWidthSeekBarVisibility(View.VISIBLE);
            }
            else if (posX == 0 && posY == view.cellTableView.currentCell.posY) {
                view.cellSizeSeekBarControl.setCellHeightSeekBarVisibility(View.VISIBLE);
            }
            else if (posX == 0 && posY == 0) {
                view.cellSizeSeekBarControl.setCellHeightSeekBarVisibility(View.VISIBLE);
                view.cellSizeSeekBarControl.setCellWidthSeekBarVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on views already detached from their parent are ignored.
        if (v == null || v.getParent() == null) return false; // View must have parent.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.performClick();
                // If cellEditView is touched, then break here without following processing.
                if (v == view.entryBar.cellEditView) {
                    view.entryBar.showKeyboard();
                    view.entryBar.cellEditView.requestFocus();
                    break;
                }
                // Any touch-down outside the edit field ends a range drag that may have been left
                // unfinished.
                isRangeDragging = false;
                break;
            case MotionEvent.ACTION_UP:
                // A keypad button is found by a linear search over the button array. The index
                // found picks the command string that buttonExecute runs, after the press
                // animation and the optional vibration.
                if (v.getParent() == view.keypad.keypad_layout) {
                    for (int i=0; i<view.keypad.buttonTotalCount; i++) {
                        if (v == view.keypad.button[i]) {
                            v.startAnimation(view.keypad.alphaAnimation);
                            vibrate();
                            buttonExecute(i);
                            // Refreshes the entry bar text straight after the commands run, so the
                            // edit field matches the cell the commands may have changed.
                            view.entryBar.updateEditViewTextTemporary();
                            return false;
                        }
                    }
                    return false;
                }
                else if (v == view.entryBar.cellEditView || conf.isSystemKeyboardUsedAlways()) {
                    view.entryBar.showKeyboard();
                    view.entryBar.cellEditView.requestFocus();
                }
                else {
                    view.entryBar.showKeypad();
                }
                prevTouchTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                return false;
        }
        // Every branch returns false, so the view's own touch handling, including long-click
        // detection for onLongClick, still runs.
        return false; // Not consumed, continue to process.
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on a keypad button switches to layout edit mode on the current layout file
        // and places the cursor on that button's cell in the layout sheet: button i maps to column
        // i + 2, row 3, so button 0 opens at column 2, row 3.
        if (v.getParent() == view.keypad.keypad_layout) {
            // Stays 0 if the pressed view is not found in the button array.
            int buttonIndex = 0;
            for (int i=0; i<view.keypad.buttonTotalCount; i++) {
                if (v == view.keypad.button[i]) {
                    buttonIndex = i;
                    break;
                }
            }
            String file = conf.getLayoutFile();
            String dir = conf.getLayoutFileDir();
            // The default layout in the "layout" directory cannot be opened for editing this way;
            // the long press is ignored for it.
            if (dir.equals("layout") && file.equals(conf.getDefaultLayoutFile())) {
                return false;
            }
            // The current data is saved before the mode switch, because reloadDataAndLayout will
            // then load the layout file in its place.
            saveSheetToFile();
            conf.setLayoutEditMode(true);
            // CurrentState is filled in before the reload, so CurrentState.recover inside
            // makeMainScreen puts the cursor on the button's cell.
            CurrentState.file = file;
            CurrentState.dir = dir;
            CurrentState.cellX = buttonIndex + 2;
            CurrentState.cellY = 3;
            reloadDataAndLayout();
            MyToast.show(this, getString(R.string.layout_edit_mode_exit_by_top_right_x), Toast.LENGTH_LONG);
        }
        return false;
    }

    void vibrate() {
        if (! conf.isVibrationEnabled()) {
            return;
        }
        Vibrator vibrator;
        // On API 31 and later the vibrator comes from VibratorManager, and on API 26 and later the
        // pulse is given as a VibrationEffect; older devices use the deprecated calls kept in the
        // two helpers below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        }
        else {
            vibrator = deprecatedCodeForGetVibrator();
        }
        // A fixed 50 ms pulse at the default amplitude.
        long duration = 50;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else {
            deprecatedCodeForVibrate(vibrator, duration);
        }
    }
    /**
     * Kept in its own method so the deprecation suppression covers only this one call.
     */
    @SuppressWarnings("deprecation")
    private void deprecatedCodeForVibrate(Vibrator vibrator, long duration) {
        vibrator.vibrate(duration);
    }
    /**
     * Kept in its own method so the deprecation suppression covers only this one call.
     */
    @SuppressWarnings("deprecation")
    private Vibrator deprecatedCodeForGetVibrator() {
        return (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Stores the menu so updateActionbarIconsVisibility can change item visibility later,
        // outside the menu callbacks.
        optionMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateActionbarIconsVisibility();
        // Hides the action_show_get_no_ad_app item when the app-name resource equals one fixed
        // name.
        if (getString(R.string.app_name).equals("QESS pro")) {
            menu.findItem(R.id.action_show_get_no_ad_app).setVisible(false);
        }
        if (view != null) {
            MenuItem cellMenuItem = menu.findItem(R.id.menu_operate_cell);
            MenuItem columnMenuItem = menu.findItem(R.id.menu_operate_column);
            MenuItem rowMenuItem = menu.findItem(R.id.menu_operate_row);
            MenuItem sheetMenuItem = menu.findItem(R.id.menu_operate_sheet);
            // Without a range, the Cell, Column and Row titles name the cursor position, for
            // example "(B3)", "(B)" and "(3)". With a range they name the model's range
            // references. The Sheet title always shows the current sheet number.
            if (!Range.active && !Range.activeAlt) {
                Point point = view.cellTableView.currentCell.getCurrentCellPoint();
                cellMenuItem.setTitle(getString(R.string.cell_) +
                        " (" + model.getCellA1Reference(point.x, point.y) + ")");
                columnMenuItem.setTitle(getString(R.string.column_) + " (" +
                        model.getColumnString(point.x) + ")");
                rowMenuItem.setTitle(getString(R.string.row_) + " (" + point.y + ")");
            } else {
                cellMenuItem.setTitle(getString(R.string.cell_) + " (" +
                        model.getRangeReference() + ")");
                columnMenuItem.setTitle(getString(R.string.column_) + " (" +
                        model.getRangeColumnsReference() + ")");
                rowMenuItem.setTitle(getString(R.string.row_) + " (" +
                        model.getRangeRowsReference() + ")");
            }
            sheetMenuItem.setTitle(getString(R.string.sheet_) + " (" +
                    model.currentSheetNumber + ")");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    void requestFileManager(String dir, String action) {
        startFileManagerActivityForResult(dir, action);
    }

    void requestFileExport(String dir) {
        // The export and import screens receive their start directory in the "path" extra; the
        // menus pass "" here.
        Intent intent = new Intent(this, FileExportActivity.class);
        intent.putExtra("path", dir);
        startActivity(intent);
    }

    void requestFileImport(String dir) {
        Intent intent = new Intent(this, FileImportActivity.class);
        intent.putExtra("path", dir);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save current cell value before executing the menu item.
        if (view != null && view.cellTableView != null && view.cellTableView.currentCell != null) {
            view.cellTableView.currentCell.saveCurrentCellViewValueToSsf();
        }
        int itemId = item.getItemId();
        // The Home/Up button behaves like Back, including range clearing and the save on exit.
        if (itemId == android.R.id.home){
            onBackPressed();
            return true;
        }
        if (optionMenuExec(itemId)) {
            return true;
        }
        // Option menu items that share ids with context menu items are handled by contextMenuExec.
        // That method returns true for every id, so the super call below is never reached once it
        // runs.
        if (contextMenuExec(itemId)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Boolean optionMenuExec(int itemId) {
        if (itemId == R.id.menu_change_keypad_layout) {
            // Changing the keypad layout also turns off always-on system keyboard mode, so the new
            // keypad will be shown.
            conf.setSystemKeyboardUsedAlways(false);
            requestFileManager("layout", "open");
            return true;
        }
        else if (itemId == R.id.menu_open_data_file) {
            requestFileManager("data", "open");
            return true;
        }
        else if (itemId == R.id.menu_new_data_file) {
            requestFileManager("data", "new");
            return true;
        }
        else if (itemId == R.id.menu_save_data_file) {
            saveSheetToFile();
            return true;
        }
        else if (itemId == R.id.menu_save_data_file_as) {
            saveSheetToFile();
            if (conf.isLayoutEditMode()) {
                showSaveAsConditionDescriptionDialog();
            }
            else {
                showDialogSaveAs("data");
            }
            return true;
        }
        else if (itemId == R.id.menu_load_data_file_via_sql) {
            // The sheet is saved before the query screen opens, so the query screen reads the
            // current contents from file.
            saveSheetToFile();
            startDbQueryActivity(true);
            return true;
        }
        else if (itemId == R.id.menu_open_layout_file) {
            requestFileManager("layout", "open");
            return true;
        }
        else if (itemId == R.id.menu_new_layout_file) {
            requestFileManager("layout", "new");
            return true;
        }
        else if (itemId == R.id.menu_save_layout_file) {
            saveSheetToFile();
            return true;
        }
        else if (itemId == R.id.menu_save_layout_file_as) {
            saveSheetToFile();
            if (conf.isLayoutEditMode()) {
                showDialogSaveAs("layout");
            }
            else {
                showSaveAsConditionDescriptionDialog();
            }
            return true;
        }
        else if (itemId == R.id.action_operate_file) {
            requestFileManager("", "operate");
            // Clearing fileResidentOnMemory after file operations, import, restore, sample reset
            // and history forces the next resume to load the data file again instead of trusting
            // the copy in memory.
            fileResidentOnMemory = "";
            return true;
        }
        else if (itemId == R.id.action_split_data_file) {
            requestFileManager("data", "split");
            return true;
        }
        else if (itemId == R.id.action_export_file) {
            requestFileExport("");
            return true;
        }
        else if (itemId == R.id.action_import_file) {
            requestFileImport("");
            fileResidentOnMemory = "";
            return true;
        }
        else if (itemId == R.id.action_backup) {
            startActivity(new Intent(this, FileBackupActivity.class));
            return true;
        }
        else if (itemId == R.id.action_restore) {
            startActivity(new Intent(this, FileRestoreActivity.class));
            fileResidentOnMemory = "";
            return true;
        }
        else if (itemId == R.id.action_delete_external_file) {
            startActivity(new Intent(this, FileDeleteExternalActivity.class));
            return true;
        }
        else if (itemId == R.id.menu_settings) {
            startPrefSettingsActivityForResult();
            return true;
        }
        else if (itemId == R.id.action_check_sample_files) {
            showCheckSamplesDialog();
            return true;
        }
        else if (itemId == R.id.action_initialize_sample_files) {
            // onResume is called directly here so the copied sample files are loaded at once,
            // without waiting for a real lifecycle resume.
            SampleFiles.copySamples(this);
            fileResidentOnMemory = "";
            onResume();
            return true;
        }
        else if (itemId == R.id.action_return_to_previous_save) {
            showHistoryDialog();
            fileResidentOnMemory = "";
            return true;
        }
        else if (itemId == R.id.action_show_how_to) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("web_page", getString(R.string.howto_url));
            startActivity(intent);
            return true;
        }
        else if (itemId == R.id.action_how_to_start) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("web_page", getString(R.string.how_to_start_url));
            startActivity(intent);
            return true;
        }
        else if (itemId == R.id.action_show_help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("web_page", getString(R.string.help_url));
            startActivity(intent);
            return true;
        }
        else if (itemId == R.id.action_show_version) {
            conf.showVersionDialog();
            return true;
        }
        else if (itemId == R.id.action_show_get_no_ad_app) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("web_page", getString(R.string.google_play_for_qess_pro));
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Holds the view that last opened a context menu, cast to TextView when the menu is created.
     */
    TextView viewOfContextMenu;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A long press on the edit field opens the full-screen editor through tools.edit instead
        // of a context menu.
        if ((viewOfContextMenu = (TextView) v) == view.entryBar.cellEditView) {
            tools.edit();
            return;
        }
        // Coordinates that cannot be resolved give no menu. Otherwise the cursor first moves to
        // the pressed cell, so that the menu titles and the later actions refer to it.
        Point point = view.cellTableView.getCoordinate(viewOfContextMenu);
        if (point == null) return;
        view.cellTableView.currentCell.jumpAbsolute(point.x, point.y);
        MenuInflater inflater = getMenuInflater();
        int frozenColumnCount = conf.getFrozenColumnCount();
        int frozenRowCount = conf.getFrozenRowCount();
        // Menu choice by position: the corner heading gives the sheet menu, column 0 the row menu,
        // row 0 the column menu, frozen cells the frozen-cell menu, and all other cells the cell
        // menu. With frozen counts of 1 column and 2 rows, cells (1,5) and (4,2) both get the
        // frozen menu. While a range is active the range type decides instead, except for frozen
        // cells.
        if (point.x == 0 && point.y == 0) {
            if (!Range.active && !Range.activeAlt) {
                inflater.inflate(R.menu.context_menu_sheet, menu);
                menu.setHeaderTitle(getString(R.string.sheet_) + " (" + model.currentSheetNumber + ")");
            }
            else {
                showRangeRelatedContextMenu(inflater, menu);
            }
        }
        else if (point.x == 0) {
            if (!Range.active && !Range.activeAlt) {
                inflater.inflate(R.menu.context_menu_row, menu);
                menu.setHeaderTitle(getString(R.string.row_) + " (" + point.y + ")");
            }
            else {
                showRangeRelatedContextMenu(inflater, menu);
            }
        }
        else if (point.y == 0) {
            if (!Range.active && !Range.activeAlt) {
                inflater.inflate(R.menu.context_menu_column, menu);
                menu.setHeaderTitle(getString(R.string.column_) + " (" + model.getColumnString(point.x) + ")");
            }
            else {
                showRangeRelatedContextMenu(inflater, menu);
            }
        }
        else if (point.x <= frozenColumnCount || point.y <= frozenRowCount) {
            inflater.inflate(R.menu.context_menu_frozen, menu);
            menu.setHeaderTitle(R.string.frozen_cell);
        }
        else {
            if (!Range.active && !Range.activeAlt) {
                inflater.inflate(R.menu.context_menu_cell, menu);
                menu.setHeaderTitle(getString(R.string.cell_) + " (" + model.getRangeReference() + ")");
                menu.findItem(R.id.menu_operate_column).setTitle(getString(R.string.column_) + " (" + model.getRangeColumnsReference() + ")");
                menu.findItem(R.id.menu_operate_row).setTitle(getString(R.string.row_) + " (" + model.getRangeRowsReference() + ")");
                menu.findItem(R.id.menu_operate_sheet).setTitle(getString(R.string.sheet_) + " (" + model.currentSheetNumber + ")");
            }
            else {
                showRangeRelatedContextMenu(inflater, menu);
            }
        }
    }

    /**
     * The menu follows Range.type, so a range built by dragging column headings gets the column
     * menu even when the long press was on an ordinary cell.
     */
    private void showRangeRelatedContextMenu(MenuInflater inflater, ContextMenu menu) {
        if (Range.type == Range.Type.CELL) {
            inflater.inflate(R.menu.context_menu_cell, menu);
            menu.setHeaderTitle(getString(R.string.cell_) + " (" + model.getRangeReference() + ")");
            menu.findItem(R.id.menu_operate_column).setTitle(getString(R.string.column_) + " (" + model.getRangeColumnsReference() + ")");
            menu.findItem(R.id.menu_operate_row).setTitle(getString(R.string.row_) + " (" + model.getRangeRowsReference() + ")");
            menu.findItem(R.id.menu_operate_sheet).setTitle(getString(R.string.sheet_) + " (" + model.currentSheetNumber + ")");
        } else if (Range.type == Range.Type.COLUMN) {
            inflater.inflate(R.menu.context_menu_column, menu);
            menu.setHeaderTitle(getString(R.string.column_) + " (" + model.getRangeColumnsReference() + ")");
        } else if (Range.type == Range.Type.ROW) {
            inflater.inflate(R.menu.context_menu_row, menu);
            menu.setHeaderTitle(getString(R.string.row_) + " (" + model.getRangeRowsReference() + ")");
        } else if (Range.type == Range.Type.SHEET) {
            inflater.inflate(R.menu.context_menu_sheet, menu);
            menu.setHeaderTitle(getString(R.string.sheet_) + " (" + model.currentSheetNumber + ")");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (contextMenuExec(item.getItemId())) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Each item first sets Range.type to the scope of its menu (cell, column, row or sheet) and
     * then calls the tool, so that the tools act on that scope. The method returns true for every
     * id, handled or not.
     */
    boolean contextMenuExec(int itemId) {
        if (itemId == R.id.menu_specify_range_cell) {
            Range.setType(Range.Type.CELL);
            tools.specifyRange();
        }
        else if (itemId == R.id.menu_copy_cell) {
            Range.setType(Range.Type.CELL);
            tools.copy();
        }
        else if (itemId == R.id.menu_cut_cell) {
            Range.setType(Range.Type.CELL);
            tools.cut();
        }
        else if (itemId == R.id.menu_paste_cell) {
            Range.setType(Range.Type.CELL);
            tools.paste();
        }
        else if (itemId == R.id.menu_copy_ref_cell) {
            Range.setType(Range.Type.CELL);
            tools.copyReference();
        }
        else if (itemId == R.id.menu_input_formula) {
            // Formula, series and voice input work on the current cell directly and leave
            // Range.type as it is.
            startInputFormulaActivity();
        }
        else if (itemId == R.id.menu_input_series_data) {
            startInputSeriesDataActivity();
        }
        else if (itemId == R.id.menu_voice_recognition_cell) {
            startVoiceInput();
        }
        else if (itemId == R.id.menu_share_cell) {
            Range.setType(Range.Type.CELL);
            tools.share();
        }
        else if (itemId == R.id.menu_full_screen_edit) {
            Range.setType(Range.Type.CELL);
            tools.edit();
        }
        else if (itemId == R.id.menu_resize_cell) {
            view.cellSizeSeekBarControl.setCellWidthSeekBarVisibility(View.VISIBLE);
            view.cellSizeSeekBarControl.setCellHeightSeekBarVisibility(View.VISIBLE);
        }
        else if (itemId == R.id.menu_freeze_up_and_left_side) {
            // Freezing uses the current cell as the edge: columns to its left and rows above it
            // become frozen.
            view.cellTableView.freezeUpAndLeftSideOfCurrent();
        }
        else if (itemId == R.id.menu_type_and_format_cell) {
            Range.setType(Range.Type.CELL);
            tools.changeTypeAndFormat();
        }
        else if (itemId == R.id.menu_clear_cell) {
            Range.setType(Range.Type.CELL);
            tools.clear();
        }
        else if (itemId == R.id.menu_speak_cell) {
            Range.setType(Range.Type.CELL);
            tools.speak();
        }
        else if (itemId == R.id.menu_fill_color_cell) {
            Range.setType(Range.Type.CELL);
            showFillColorSettingDialog();
        }
        else if (itemId == R.id.menu_font_cell) {
            Range.setType(Range.Type.CELL);
            showFontSettingDialog();
        }
        else if (itemId == R.id.menu_text_align_cell) {
            Range.setType(Range.Type.CELL);
            showTextAlignDialog();
        }
        else if (itemId == R.id.menu_border_cell) {
            Range.setType(Range.Type.CELL);
            showBorderSettingDialog();
        }
        else if (itemId == R.id.menu_web_search_cell) {
            Range.setType(Range.Type.CELL);
            keyInterpreter.web();
        }
        else if (itemId == R.id.menu_generate_qr_code_cell) {
            Range.setType(Range.Type.CELL);
            keyInterpreter.qrcodeOut();
        }
        else if (itemId == R.id.menu_capture_qr_code_cell) {
            Range.setType(Range.Type.CELL);
            keyInterpreter.qrcodeIn();
        }
        else if (itemId == R.id.menu_capture_photo_cell) {
            Range.setType(Range.Type.CELL);
            confirmOrStartImageCapture();
        }
        else if (itemId == R.id.menu_capture_video_cell) {
            Range.setType(Range.Type.CELL);
            confirmOrStartVideoCapture();
        }
        else if (itemId == R.id.menu_capture_audio_cell) {
            Range.setType(Range.Type.CELL);
            confirmOrStartAudioCapture();
        }
        else if (itemId == R.id.menu_capture_file_cell) {
            Range.setType(Range.Type.CELL);
            startMediaFileSelector();
        }
        else if (itemId == R.id.menu_paste_media_file_cell) {
            // Media pasting goes through the file manager screen in "paste" mode; its result
            // callback is empty and the change shows up on the next reload.
            requestFileManager("media", "paste");
        }
        else if (itemId == R.id.menu_rename_media_cell) {
            Range.setType(Range.Type.CELL);
            showRenameMediaDialog();
        }
        else if (itemId == R.id.menu_draw_graph_cell) {
            // A graph needs an active range to plot. Without one, a warning tells the user how to
            // set a range by long pressing.
            if (Range.active) {
                startGraphActivity();
            }
            else {
                showWarningDialog(getString(R.string.no_plotting_range_specified),
                        getString(R.string.long_touch_and_select_set_range));
            }
        }
        else if (itemId == R.id.menu_sql_query_cell) {
            Range.setType(Range.Type.CELL);
            startDbQueryActivity(false);
        }
        else if (itemId == R.id.menu_hand_write_cell) {
            Range.setType(Range.Type.CELL);
            startHandWriteActivity();
        }
        else if (itemId == R.id.menu_run_commands_cell) {
            Range.setType(Range.Type.CELL);
            view.runCommands.setVisible(true);
        }
        else if (itemId == R.id.menu_specify_range_column) {
            Range.setType(Range.Type.COLUMN);
            tools.specifyRange();
        }
        else if (itemId == R.id.menu_copy_column) {
            Range.setType(Range.Type.COLUMN);
            tools.copy();
        }
        else if (itemId == R.id.menu_cut_column) {
            Range.setType(Range.Type.COLUMN);
            tools.cut();
        }
        else if (itemId == R.id.menu_paste_column) {
            Range.setType(Range.Type.COLUMN);
            tools.paste();
        }
        else if (itemId == R.id.menu_copy_ref_column) {
            Range.setType(Range.Type.COLUMN);
            tools.copyReference();
        }
        else if (itemId == R.id.menu_share_column) {
            Range.setType(Range.Type.COLUMN);
            tools.share();
        }
        else if (itemId == R.id.menu_hide_column) {
            Range.setType(Range.Type.COLUMN);
            tools.hide();
        }
        else if (itemId == R.id.menu_unhide_column) {
            Range.setType(Range.Type.COLUMN);
            tools.unHide();
        }
        else if (itemId == R.id.menu_insert_column) {
            Range.setType(Range.Type.COLUMN);
            tools.insert();
        }
        else if (itemId == R.id.menu_delete_column) {
            Range.setType(Range.Type.COLUMN);
            tools.delete();
        }
        else if (itemId == R.id.menu_width_column) {
            view.cellSizeSeekBarControl.setCellWidthSeekBarVisibility(View.VISIBLE);
        }
        else if (itemId == R.id.menu_freeze_left_side) {
            view.cellTableView.freezeLeftSideOfCurrent();
        }
        else if (itemId == R.id.menu_type_and_format_column) {
            Range.setType(Range.Type.COLUMN);
            tools.changeTypeAndFormat();
        }
        else if (itemId == R.id.menu_clear_column) {
            Range.setType(Range.Type.COLUMN);
            tools.clear();
        }
        else if (itemId == R.id.menu_speak_column) {
            Range.setType(Range.Type.COLUMN);
            tools.speak();
        }
        else if (itemId == R.id.menu_fill_color_column) {
            Range.setType(Range.Type.COLUMN);
            showFillColorSettingDialog();
        }
        else if (itemId == R.id.menu_font_column) {
            Range.setType(Range.Type.COLUMN);
            showFontSettingDialog();
        }
        else if (itemId == R.id.menu_text_align_column) {
            Range.setType(Range.Type.COLUMN);
            showTextAlignDialog();
        }
        else if (itemId == R.id.menu_border_column) {
            Range.setType(Range.Type.COLUMN);
            showBorderSettingDialog();
        }
        else if (itemId == R.id.menu_generate_qr_code_column) {
            Range.setType(Range.Type.COLUMN);
            keyInterpreter.qrcodeOut();
        }
        else if (itemId == R.id.menu_sql_query_column) {
            Range.setType(Range.Type.COLUMN);
            startDbQueryActivity(false);
        }
        else if (itemId == R.id.menu_run_commands_column) {
            Range.setType(Range.Type.COLUMN);
            view.runCommands.setVisible(true);
        }
        else if (itemId == R.id.menu_specify_range_row) {
            Range.setType(Range.Type.ROW);
            tools.specifyRange();
        }
        else if (itemId == R.id.menu_copy_row) {
            Range.setType(Range.Type.ROW);
            tools.copy();
        }
        else if (itemId == R.id.menu_cut_row) {
            Range.setType(Range.Type.ROW);
            tools.cut();
        }
        else if (itemId == R.id.menu_paste_row) {
            Range.setType(Range.Type.ROW);
            tools.paste();
        }
        else if (itemId == R.id.menu_copy_ref_row) {
            Range.setType(Range.Type.ROW);
            tools.copyReference();
        }
        else if (itemId == R.id.menu_share_row) {
            Range.setType(Range.Type.ROW);
            tools.share();
        }
        else if (itemId == R.id.menu_hide_row) {
            Range.setType(Range.Type.ROW);
            tools.hide();
        }
        else if (itemId == R.id.menu_unhide_row) {
            Range.setType(Range.Type.ROW);
            tools.unHide();
        }
        else if (itemId == R.id.menu_insert_row) {
            Range.setType(Range.Type.ROW);
            tools.insert();
        }
        else if (itemId == R.id.menu_delete_row) {
            Range.setType(Range.Type.ROW);
            tools.delete();
        }
        else if (itemId == R.id.menu_height_row) {
            view.cellSizeSeekBarControl.setCellHeightSeekBarVisibility(View.VISIBLE);
        }
        else if (itemId == R.id.menu_freeze_up_side) {
            view.cellTableView.freezeUpSideOfCurrent();
        }
        else if (itemId == R.id.menu_type_and_format_row) {
            Range.setType(Range.Type.ROW);
            tools.changeTypeAndFormat();
        }
        else if (itemId == R.id.menu_clear_row) {
            Range.setType(Range.Type.ROW);
            tools.clear();
        }
        else if (itemId == R.id.menu_speak_row) {
            Range.setType(Range.Type.ROW);
            tools.speak();
        }
        else if (itemId == R.id.menu_fill_color_row) {
            Range.setType(Range.Type.ROW);
            showFillColorSettingDialog();
        }
        else if (itemId == R.id.menu_font_row) {
            Range.setType(Range.Type.ROW);
            showFontSettingDialog();
        }
        else if (itemId == R.id.menu_text_align_row) {
            Range.setType(Range.Type.ROW);
            showTextAlignDialog();
        }
        else if (itemId == R.id.menu_border_row) {
            Range.setType(Range.Type.ROW);
            showBorderSettingDialog();
        }
        else if (itemId == R.id.menu_generate_qr_code_row) {
            Range.setType(Range.Type.ROW);
            keyInterpreter.qrcodeOut();
        }
        else if (itemId == R.id.menu_sql_query_row) {
            Range.setType(Range.Type.ROW);
            startDbQueryActivity(false);
        }
        else if (itemId == R.id.menu_run_commands_row) {
            Range.setType(Range.Type.ROW);
            view.runCommands.setVisible(true);
        }
        else if (itemId == R.id.menu_copy_sheet) {
            Range.setType(Range.Type.SHEET);
            tools.copy();
        }
        else if (itemId == R.id.menu_cut_sheet) {
            Range.setType(Range.Type.SHEET);
            tools.cut();
        }
        else if (itemId == R.id.menu_paste_sheet) {
            Range.setType(Range.Type.SHEET);
            tools.paste();
        }
        else if (itemId == R.id.menu_share_sheet) {
            Range.setType(Range.Type.SHEET);
            tools.share();
        }
        else if (itemId == R.id.menu_clear_sheet) {
            Range.setType(Range.Type.SHEET);
            tools.clear();
        }
        else if (itemId == R.id.menu_speak_sheet) {
            Range.setType(Range.Type.SHEET);
            tools.speak();
        }
        else if (itemId == R.id.menu_type_and_format_sheet) {
            Range.setType(Range.Type.SHEET);
            tools.changeTypeAndFormat();
        }
        else if (itemId == R.id.menu_unfreeze_sheet) {
            view.cellTableView.unFreezeUpAndLeftSideOfCurrent();
        }
        else if (itemId == R.id.menu_select_sheet) {
            tools.selectSheet();
        }
        else if (itemId == R.id.menu_add_sheet) {
            // Adding and cloning leave the screen as it is. Deleting a sheet reloads the layout
            // and rebuilds the whole screen, because the current view still shows the deleted
            // sheet.
            model.addSheet();
        }
        else if (itemId == R.id.menu_delete_sheet) {
            model.deleteSheet();
            conf.reloadLayout();
            makeMainScreen();
        }
        else if (itemId == R.id.menu_clone_sheet) {
            model.cloneSheet();
        }
        else if (itemId == R.id.menu_rename_sheet) {
            tools.renameSheet();
        }
        else if (itemId == R.id.menu_fill_color_sheet) {
            Range.setType(Range.Type.SHEET);
            showFillColorSettingDialog();
        }
        else if (itemId == R.id.menu_font_sheet) {
            Range.setType(Range.Type.SHEET);
            showFontSettingDialog();
        }
        else if (itemId == R.id.menu_text_align_sheet) {
            Range.setType(Range.Type.SHEET);
            showTextAlignDialog();
        }
        else if (itemId == R.id.menu_border_sheet) {
            Range.setType(Range.Type.SHEET);
            showBorderSettingDialog();
        }
        else if (itemId == R.id.menu_generate_qr_code_sheet) {
            Range.setType(Range.Type.SHEET);
            keyInterpreter.qrcodeOut();
        }
        else if (itemId == R.id.menu_sort_rows_sheet) {
            showSortRowsDialog();
        }
        else if (itemId == R.id.menu_search_replace_sheet) {
            view.showSearchReplaceBar();
        }
        else if (itemId == R.id.menu_show_zoom_sheet) {
            // Showing the zoom control also stores its visibility in conf, so it stays visible on
            // later screens.
            view.zoomControl.setVisible(true);
            conf.setZoomButtonVisibility(true);
        }
        else if (itemId == R.id.menu_sql_query_sheet) {
            Range.setType(Range.Type.SHEET);
            startDbQueryActivity(false);
        }
        else if (itemId == R.id.menu_run_commands_sheet) {
            Range.setType(Range.Type.SHEET);
            view.showRunCommandsBar();
        }
        return true;
    }

    /**
     * Builds a pick list from keys in Conf.layoutMap. Key prefix_0 holds the title, and prefix_1,
     * prefix_2 and so on hold the item names until a key is missing or empty. For example,
     * L_0="Fruit", L_1="Apple", L_2="Pear" and no L_3 give the title "Fruit" and two items. In
     * LISTV mode the values come the same way from the second prefix.
     */
    void selectInputFromItemList(String mode, String layoutNamePrefix, String layoutListPrefix) {
        // LIST~  mode
        ArrayList<String> listName = new ArrayList<>();
        ArrayList<String> listValue = new ArrayList<>();
        int i=0;
        String title;
        String titleHeaderKey = layoutNamePrefix + "_0";
        String section0Key = layoutNamePrefix + "_1";
        // If neither the title key nor the first item key exists, a toast names the unknown prefix
        // and the dialog still opens, with an empty title.
        if (Conf.layoutMap.get(titleHeaderKey) == null && Conf.layoutMap.get(section0Key) == null) {
            MyToast.show(this, "Unknown List " + layoutNamePrefix, Toast.LENGTH_LONG);
            title = "";
        }
        else {
            title = Conf.layoutMap.get(titleHeaderKey);
        }
        for (i=1 ;; i++) {
            String key = layoutNamePrefix + "_" + i;
            String name = Conf.layoutMap.get(key);
            if (name == null || name.equals("")) {break;}
            listName.add(name);
        }
        // Values are paired with names by position only; nothing checks that the two lists have
        // the same length.
        if (mode.equals("LISTV")) {
            String sectionKey = layoutListPrefix + "_1";
            if (Conf.layoutMap.get(sectionKey) == null) {
                MyToast.show(this, "Unknown List " + layoutListPrefix, Toast.LENGTH_LONG);
            }
            for (i=1 ;; i++) {
                String key = layoutListPrefix + "_" + i;
                String value = Conf.layoutMap.get(key);
                if (value == null || value.equals("")) {break;}
                listValue.add(value);
            }
        }
        // Create the dialog fragment and show it
        MainActivity.SelectInputFromItemListDialogFragment dialog =
                new MainActivity.SelectInputFromItemListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("list_type", mode);
        bundle.putString("item_header", title);
        bundle.putStringArrayList("item_list_name", listName);
        bundle.putStringArrayList("item_list_value", listValue);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "select_input_from_item_list");
    }

    FragmentManager fragmentManager;
    DataLoaderFragment dataLoaderFragment = null;
    /**
     * The loader and the progress bar share one overlay holder. replace swaps whichever fragment
     * is in it, and the holder is made visible only while one is shown. The fragment instance is
     * created once and reused.
     */
    void showDataLoaderFragment(Boolean show) {
        if (show) {
            if (dataLoaderFragment == null) {
                dataLoaderFragment = new DataLoaderFragment();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.overlay_fragment_holder, dataLoaderFragment);
            fragmentTransaction.commit();
            findViewById(R.id.overlay_fragment_holder).setVisibility(FrameLayout.VISIBLE);
        }
        else {
            if (dataLoaderFragment != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(dataLoaderFragment);
                fragmentTransaction.commit();
            }
            // Hiding sets the holder to GONE even when this fragment was never added, so hiding
            // one overlay also hides the other.
            findViewById(R.id.overlay_fragment_holder).setVisibility(FrameLayout.GONE);
        }
    }
    ProgressBarFragment progressBarFragment = null;
    /**
     * Same pattern as showDataLoaderFragment, with the same shared holder.
     */
    void showProgressBarFragment(Boolean show) {
        if (show) {
            if (progressBarFragment == null) {
                progressBarFragment = new ProgressBarFragment();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.overlay_fragment_holder, progressBarFragment);
            fragmentTransaction.commit();
            findViewById(R.id.overlay_fragment_holder).setVisibility(FrameLayout.VISIBLE);
        }
        else {
            if (progressBarFragment != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(progressBarFragment);
                fragmentTransaction.commit();
            }
            findViewById(R.id.overlay_fragment_holder).setVisibility(FrameLayout.GONE);
        }
    }

    void startTextEditorActivity() {
        startTextEditorActivityForResult();
    }
    void startInputFormulaActivity() {
        startInputFormulaActivityForResult();
    }
    void startInputSeriesDataActivity() {
        startInputSeriesDataActivityForResult();
    }
    void startGraphActivity() {
        // The graph screen reads the sheet itself, so the edit field is written into the model
        // first.
        view.cellTableView.currentCell.saveCurrentCellViewValueToSsf();
        startActivity(new Intent(this, GraphActivity.class));
    }
    void startDbQueryActivity(boolean queryToLoadData) {
        Intent intent = new Intent(this, DbQueryActivity.class);
        // The query screen gets the sheet number, the current range reference and whether the
        // query result should be loaded as the new data file.
        int sheetNumber = model.currentSheetNumber;
        String range = Range.getRangeReference();
        intent.putExtra("sheet_no", sheetNumber);
        intent.putExtra("range", range);
        intent.putExtra("load_file", queryToLoadData);
        startActivity(intent);
    }
    void startHandWriteActivity() {
        startHandWriteActivityForResult();
    }

    void registerActivityResultLaunchers() {
        registerFileManagerActivityResultLauncher();
        registerTextEditorActivityResultLauncher();
        registerPrefSettingsActivityResultLauncher();
        registerVoiceInputActivityResultLauncher();
        registerInputFormulaActivityResultLauncher();
        registerInputSeriesDataActivityResultLauncher();
        registerMediaFileSelectorResultLauncher();
        registerHandWriteActivityResultLauncher();
        registerImageCaptureActivityResultLauncher();
        registerVideoCaptureActivityResultLauncher();
        registerAudioRecorderResultLauncher();
        registerQrCodeScanActivityResultLauncher();
    }

    ActivityResultLauncher<Intent> fileManagerActivityResultLauncher;
    void registerFileManagerActivityResultLauncher() {
        // The result is ignored; whatever the file manager changed is picked up by the onResume
        // reload that follows when the file manager closes.
        fileManagerActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {});
    }
    void startFileManagerActivityForResult(String dir, String action) {
        Intent intent = new Intent(this, FileManagerActivity.class);
        intent.putExtra("path", dir);
        intent.putExtra("action", action);
        fileManagerActivityResultLauncher.launch(intent);
    }

    ActivityResultLauncher<Intent> textEditorActivityResultLauncher;
    Bundle textEditResultBundle = null;
    void registerTextEditorActivityResultLauncher() {
        textEditorActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a successful result with data is kept. The bundle carries "value", "x"
                    // and "y" and is applied by updateViewWithInputResult, not here.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            textEditResultBundle = intent.getExtras();
                        }
                    }
        });
    }
    void startTextEditorActivityForResult() {
        // The cell is saved first, so the editor receives the model's current value together with
        // the A1 reference and coordinates it needs to write the result back.
        view.cellTableView.currentCell.saveCurrentCellViewValueToSsf();
        Intent intent = new Intent(this, TextEditorActivity.class);
        // Pass cell address and text to TextEditorActivity by Intent.
        int cellX = view.cellTableView.currentCell.posX;
        int cellY = view.cellTableView.currentCell.posY;
        String value = view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        boolean autoLink = conf.isAutoLinkEnabled();
        intent.putExtra("cell_ref", model.getCellA1Reference(cellX, cellY));
        intent.putExtra("value", value);
        intent.putExtra("x", cellX);
        intent.putExtra("y", cellY);
        intent.putExtra("auto_link", autoLink);
        textEditorActivityResultLauncher.launch(intent);
    }

    ActivityResultLauncher<Intent> prefSettingsActivityResultLauncher;
    void registerPrefSettingsActivityResultLauncher() {
        prefSettingsActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        Bundle extra = null;
                        if (intent != null) {
                            extra = intent.getExtras();
                        }
                        if (extra != null) {
                            // A change of either charset setting makes the model read its file
                            // again with the new charset.
                            boolean changedReadingDataCharset = extra.getBoolean("changed_reading_data_charset");
                            if (changedReadingDataCharset) {
                                model.fileToSsf();
                            }
                            boolean changedReadingLayoutCharset = extra.getBoolean("changed_reading_layout_charset");
                            if (changedReadingLayoutCharset) {
                                model.fileToSsf();
                            }
                            boolean changedImageThumbnail = extra.getBoolean("changed_image_thumbnail");
                            if (changedImageThumbnail) {
                                media.resetBitmapCache();
                            }
                            boolean changedEntryBarBelowSheet = extra.getBoolean("changed_entry_bar_below_sheet");
                            // Moving the entry bar above or below the sheet re-inflates it. The
                            // flag is cleared so that runAfterDataLoader registers the text
                            // listener on the new views.
                            if (changedEntryBarBelowSheet) {
                                makeEntryBarLayout();
                                hasTextChangeListener = false;
                            }
                        }
                    }
                });
    }
    void startPrefSettingsActivityForResult() {
        Intent intent = new Intent(this, SettingsActivity.class);
        prefSettingsActivityResultLauncher.launch(intent);
    }
    ActivityResultLauncher<Intent> voiceInputActivityResultLauncher;
    void registerVoiceInputActivityResultLauncher() {
        voiceInputActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A good result stores the first recognised phrase. A cancelled or failed
                    // recognition drops the queued commands instead, and either way the
                    // interpreter's wait for this action is released.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            storeVoiceInput(intent);
                        }
                    }
                    else {
                        KeyInterpreter.clearLeftCommands();
                    }
                    KeyInterpreter.releaseActionWaiting();
        });
    }
    void startVoiceInputActivityForResult() {
        Intent intent;
        try {
            intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.please_speak));
            voiceInputActivityResultLauncher.launch(intent);
        }
        catch (ActivityNotFoundException e) {
            // Devices without a speech recogniser only get a toast.
            MyToast.show(this, R.string.voice_not_support, Toast.LENGTH_LONG);
        }
    }

    ActivityResultLauncher<Intent> inputFormulaActivityResultLauncher;
    Bundle inputFormulaResultBundle = null;
    void registerInputFormulaActivityResultLauncher() {
        inputFormulaActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // As with the text editor, the bundle is kept and applied by
                    // updateViewWithInputResult.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            inputFormulaResultBundle = intent.getExtras();
                        }
                    }
        });
    }
    void startInputFormulaActivityForResult() {
        view.cellTableView.currentCell.saveCurrentCellViewValueToSsf();
        Intent intent = new Intent(this, InputFormulaActivity.class);
        // Pass cell address, and data to InputFormulaActivity by Intent.
        int cellX = view.cellTableView.currentCell.posX;
        int cellY = view.cellTableView.currentCell.posY;
        String value = view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        intent.putExtra("value", value);
        intent.putExtra("x", cellX);
        intent.putExtra("y", cellY);
        inputFormulaActivityResultLauncher.launch(intent);
    }

    ActivityResultLauncher<Intent> inputSeriesDataActivityResultLauncher;
    Bundle inputSeriesDataResultBundle = null;
    void registerInputSeriesDataActivityResultLauncher() {
        inputSeriesDataActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The series parameters are kept here and turned into cell values by
                    // fillCellsWithSeriesData during the next updateViewWithInputResult.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            inputSeriesDataResultBundle = intent.getExtras();
                        }
                    }
        });
    }
    void startInputSeriesDataActivityForResult() {
        view.cellTableView.currentCell.saveCurrentCellViewValueToSsf();
        Intent intent = new Intent(this, InputSeriesDataActivity.class);
        // Pass cell address, and data to InputSeriesDataActivity by Intent.
        int cellX = view.cellTableView.currentCell.posX;
        int cellY = view.cellTableView.currentCell.posY;
        String value = view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        intent.putExtra("value", value);
        intent.putExtra("x", cellX);
        intent.putExtra("y", cellY);
        inputSeriesDataActivityResultLauncher.launch(intent);
    }

    ActivityResultLauncher<Intent> mediaFileSelectorResultLauncher;
    /**
     * Shared by the file selector and the handwriting screen; either result is attached to the
     * current cell as media by updateViewWithInputResult.
     */
    Uri openFileResultUri = null;
    void registerMediaFileSelectorResultLauncher() {
        mediaFileSelectorResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            openFileResultUri = intent.getData();
                        }
                    }
        });
    }
    void startMediaFileSelectorForResult() {
        try {
            // Opens the system document picker for any openable file type, wrapped in a chooser.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            mediaFileSelectorResultLauncher.launch(Intent.createChooser(intent, getString(R.string.open_files)));
        }
        catch (ActivityNotFoundException e) {
            MyToast.show(this, "Fail to start open-document app", Toast.LENGTH_LONG);
        }
    }
    ActivityResultLauncher<Intent> handWriteActivityResultLauncher;
    void registerHandWriteActivityResultLauncher() {
        handWriteActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            openFileResultUri = intent.getData();
                        }
                    }
        });
    }
    void startHandWriteActivityForResult() {
        Intent intent = new Intent(this, HandWriteActivity.class);
        // If the cell already shows media, its bitmap is dropped from the cache and the cell is
        // cleared. Only a JPEG file's path and name are passed on, presumably so the drawing can
        // continue on it; other media types pass empty strings, and a cell without media passes no
        // extras at all.
        String cellValue = view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEval();
        Media.PathAndFileName pafn = media.getMediaPathAndFileNameFromDisplayText(cellValue);
        if (pafn != null) {
            media.removeBitmapFromBitmapCache(pafn.path, pafn.fileName);
            view.cellTableView.currentCell.setSsfSetViewCurrentCellValue("");
            String uFileName = pafn.fileName.toUpperCase();
            if (uFileName.endsWith(".JPG") || uFileName.endsWith(".JPEG")) {
                intent.putExtra("path", pafn.path);
                intent.putExtra("file_name", pafn.fileName);
            } else {
                intent.putExtra("path", "");
                intent.putExtra("file_name", "");
            }
        }
        handWriteActivityResultLauncher.launch(intent);
    }

    ActivityResultLauncher<Intent> imageCaptureActivityResultLauncher;
    void registerImageCaptureActivityResultLauncher() {
        imageCaptureActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Delete just created file when result CANCELED.
                    if (media.capturedUri != null) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            captureCameraResult = "Image";
                        } else {
                            media.deleteUri(media.capturedUri);
                        }
                    }
        });
    }
    void startImageCaptureActivityForResult() {
        Intent intent;
        try {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The capture starts only when a camera app resolves the intent and the output URI and
            // file were created; otherwise nothing happens and nothing is shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                if (media.createMediaUriAndFileForExtension(".jpg")) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, media.capturedUri);
                    imageCaptureActivityResultLauncher.launch(intent);
                }
            }
        }
        catch (ActivityNotFoundException e) {
            MyToast.show(this, "Fail to start camera app", Toast.LENGTH_LONG);
        }
    }
    ActivityResultLauncher<Intent> videoCaptureActivityResultLauncher;
    void registerVideoCaptureActivityResultLauncher() {
        videoCaptureActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Delete just created file when result CANCELED.
                    if (media.capturedUri != null) {
                        // Same handling as for images: the file made in advance is deleted unless
                        // the recording succeeded, and success is recorded as "Video".
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            captureCameraResult = "Video";
                        } else {
                            media.deleteUri(media.capturedUri);
                        }
                    }
        });
    }
    void startVideoCaptureActivityForResult() {
        Intent intent;
        try {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Same flow as the image capture, with an .mp4 output file.
            if (intent.resolveActivity(getPackageManager()) != null) {
                if (media.createMediaUriAndFileForExtension(".mp4")) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, media.capturedUri);
                    videoCaptureActivityResultLauncher.launch(intent);
                }
            }
        }
        catch (ActivityNotFoundException e) {
            MyToast.show(this, "Fail to start video app", Toast.LENGTH_LONG);
        }
    }
    ActivityResultLauncher<Intent> audioRecorderResultLauncher;
    void registerAudioRecorderResultLauncher() {
        audioRecorderResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The recorder returns a URI of its own; the file is moved into the media
                    // directory later, in updateViewWithInputResult.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            captureAudioResultUri = intent.getData();
                        }
                    }
        });
    }
    void startAudioRecorderForResult() {
        Intent intent;
        try {
            intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            audioRecorderResultLauncher.launch(intent);
        }
        catch (ActivityNotFoundException e) {
            MyToast.show(this, "Fail to start recorder app", Toast.LENGTH_LONG);
        }
    }

    // Results of camera and audio capture.
    String captureCameraResult = null;
    Uri captureAudioResultUri = null;
    ActivityResultLauncher<Intent> qrCodeScanActivityResultLauncher;
    void registerQrCodeScanActivityResultLauncher() {
        qrCodeScanActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Reset first, so a failed scan leaves an empty string rather than an older
                    // value; a successful scan stores the SCAN_RESULT text for pasting.
                    inputResultSaveString = "";
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            inputResultSaveString = intent.getStringExtra("SCAN_RESULT");
                        }
                    } else {
                        MyToast.show(this, "Fail to read QR/Bar Code", Toast.LENGTH_LONG);
                    }
        });
    }
    void startQrCodeScanActivityForResult() {
        Intent intent = new Intent(this, CaptureActivityAnyOrientation.class);
        qrCodeScanActivityResultLauncher.launch(intent);
    }

    void moveStorageFrom(String oldStorage) {
        // onPause saves everything before the copy and onResume reloads afterwards. The old
        // storage is deleted only if the copy reports success, so a failed copy keeps the original
        // files.
        onPause();
        conf.setStorageType(getString(R.string.external_files_dir));
        String newStorage = getString(R.string.external_files_dir);
        FileUtilMisc.makeQessDirs(this);
        // copy content of old storage to new storage
        if (FileUtilMisc.copyDataStorage(this, oldStorage, newStorage)) { //if copy success, delete old storage
            FileUtilMisc.deleteStorageArea(this, oldStorage);
        }
        onResume();
    }

    void makeEntryBarLayout() {
        FrameLayout frameLayoutTop = findViewById(R.id.top_entry_frame);
        FrameLayout frameLayoutBottom = findViewById(R.id.bottom_entry_frame);
        // Both frames are emptied first, so the entry bar never exists twice when the setting
        // changes.
        frameLayoutTop.removeAllViews();
        frameLayoutBottom.removeAllViews();
        if (conf.isEntryBarBelowSheet()) {
            getLayoutInflater().inflate(R.layout.content_main_entry_bar, frameLayoutBottom);
        }
        else {
            getLayoutInflater().inflate(R.layout.content_main_entry_bar, frameLayoutTop);
        }
    }

    void startVoiceInput() {
        startVoiceInputActivityForResult();
    }
    void startWebSearch() {
        // The edit text of the current cell becomes the web-search query.
        String value = view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY,value);
        startActivity(intent);
    }
    void locationInputWarning() {
        showWarningDialog(getString(R.string.location_search_warning),
                getString(R.string.location_search_is_removed));
    }
    /**
     * Text waiting to go into the sheet, from voice input or a QR scan; null means nothing is
     * waiting.
     */
    String inputResultSaveString = null;
    void storeVoiceInput(Intent data) {
        ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS);
        // Takes the first recognition candidate, or "" when the recogniser returned none.
        inputResultSaveString = (thingsYouSaid != null && thingsYouSaid.size() > 0) ?
                thingsYouSaid.get(0) : "";
    }

    void updateViewWithInputResult() {
        // The saved range is restored before any result is applied, because tools.paste and the
        // series fill use it.
        Range.restoreRange(this);
        if (textEditResultBundle != null) {
            String value = textEditResultBundle.getString("value");
            int cellX = textEditResultBundle.getInt("x");
            int cellY = textEditResultBundle.getInt("y");
            // getInt returns 0 for missing keys, so the check skips bundles without coordinates as
            // well as results aimed at a heading. Each bundle is set to null afterwards so it is
            // applied only once.
            if (cellX > 0 && cellY > 0) {
                view.cellTableView.currentCell.jumpAbsolute(cellX, cellY);
                view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(value);
                view.entryBar.setEditViewText();
            }
            textEditResultBundle = null;
        }
        if (inputResultSaveString != null) {
            // The same choice as for shared text: append to the current cell unchanged, or paste
            // through the tools.
            if (conf.getTreatSharedTextDataWithoutProcessing()) {
                view.cellTableView.currentCell.appendCurrentCellValue(inputResultSaveString);
            }
            else {
                tools.paste(inputResultSaveString);
            }
            inputResultSaveString = null;
        }
        if (inputFormulaResultBundle != null) {
            String value = inputFormulaResultBundle.getString("value");
            int cellX = inputFormulaResultBundle.getInt("x");
            int cellY = inputFormulaResultBundle.getInt("y");
            if (cellX > 0 && cellY > 0) {
                view.cellTableView.currentCell.jumpAbsolute(cellX, cellY);
                view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(value);
                view.entryBar.setEditViewText();
            }
            inputFormulaResultBundle = null;
        }
        if (inputSeriesDataResultBundle != null) {
            fillCellsWithSeriesData();
            inputSeriesDataResultBundle = null;
        }
        if (captureCameraResult != null) {
            String displayName = media.getDisplayNameFromUri(media.capturedUri);
            // The thumbnail is built from the captured file in the "media" directory, using its
            // display name from the URI.
            if (captureCameraResult.equalsIgnoreCase("Image") ||
                    captureCameraResult.equalsIgnoreCase("Video")) {
                BitmapDrawable bmpDrawable = media.createBitmapDrawable("media", displayName);
                view.cellTableView.currentCell.setMediaCellValue(displayName, bmpDrawable);
            }
            captureCameraResult = null;
        }
        if (captureAudioResultUri != null) {
            String displayName = media.getDisplayNameFromUri(captureAudioResultUri);
            view.cellTableView.currentCell.setMediaCellValue(displayName, null);
            // The audio cell shows the display name at once; the recording is moved only if a
            // matching file could be created in the media directory.
            if (media.createUriAndFile("media", displayName)) {
                media.moveUri(captureAudioResultUri, media.capturedUri);
            }
            captureAudioResultUri = null;
        }
        if (openFileResultUri != null) {
            media.attachMediaFileToCell("media", openFileResultUri, this);
            openFileResultUri = null;
        }
        // Applying a result ends the pause for input, and the interpreter carries on with the
        // commands still queued, for example those after a voice-input command.
        KeyInterpreter.releaseActionWaiting();
        keyInterpreter.executeCommands();
    }

    /**
     * Writes a series into cells. Each value is produced by evaluating the text of the previous
     * value followed by the increment, and each value is written into the template at "#". For
     * example, start "1", increment "+2" and template "No.#" give No.1, No.3, No.5.
     */
    void fillCellsWithSeriesData() {
        ArithmeticParser parser = new ArithmeticParser(this);
        boolean rowFirst = inputSeriesDataResultBundle.getBoolean("rowFirst");
        String startValue = inputSeriesDataResultBundle.getString("startValue");
        String increment = inputSeriesDataResultBundle.getString("increment");
        String countStr = inputSeriesDataResultBundle.getString("count");
        int count = 0;
        try {
            // The count is evaluated as an expression and truncated to int. A parse error leaves
            // it at 0, so nothing is written unless a range is active.
            count = (int) parser.startEval(countStr);
        } catch (ParseException e) {
            MyToast.show(this, getString(R.string.error_in_count), Toast.LENGTH_LONG);
        }
        String template = inputSeriesDataResultBundle.getString("template");
        // An empty template stands for the bare value.
        if (template==null || template.equals("")) {template = "#";}
        int baseX = inputSeriesDataResultBundle.getInt("x");
        int baseY = inputSeriesDataResultBundle.getInt("y");
        int columns = 1;
        int rows = 1;
        // With a range active, the range replaces the start cell and the count: a range of 2 rows
        // by 3 columns fills 6 cells starting at its top-left cell.
        if (Range.active) {
            rows = Range.bottomRow - Range.topRow + 1;
            columns = Range.rightColumn - Range.leftColumn + 1;
            baseX = Range.leftColumn;
            baseY = Range.topRow;
            count = columns * rows;
        }
        String value = startValue;
        for (int i=0; i<count; i++) {
            int cellX, cellY;
            // With rowFirst, positions run down each column before moving right: with 2 rows, i =
            // 0..3 gives offsets (0,0), (0,1), (1,0), (1,1). Otherwise they run across each row
            // first. Without a range rows and columns are both 1, so rowFirst fills to the right
            // and the other order fills downwards.
            if (rowFirst) {
                cellX = baseX + i / rows;
                cellY = baseY + i % rows;
            }
            else {
                cellX = baseX + i % columns;
                cellY = baseY + i / columns;
            }
            double val = 0.0;
            try {
                val = parser.startEval(value);
            } catch (ParseException e) {
                // A failure on the first value blames the start value; a failure later blames the
                // increment. Either way filling stops at that cell.
                if (i == 0) {
                    MyToast.show(this, getString(R.string.error_in_start_value), Toast.LENGTH_LONG);
                }
                else {
                    MyToast.show(this, getString(R.string.error_in_increment), Toast.LENGTH_LONG);
                }
                break;
            }
            value = Double.toString(val);
            // Removes a trailing ".0" from whole numbers, so 3.0 is written as 3 and 2.5 stays
            // 2.5.
            value = value.replaceAll("\\.0$", "");
            String textToSet = template.replace("#", value);
            model.setSsfCellValue(cellX, cellY, textToSet);
            // The next value is this result followed by the increment text, evaluated on the next
            // pass; "3" with "+2" becomes "3+2", which gives 5.
            value = value + increment;
        }
        // The range is reset after filling, then the entry bar and the table are refreshed so the
        // new values show.
        Range.resetRangeAndAlt(this);
        view.entryBar.setEditViewText();
        view.cellTableView.updateCellTableView();
    }

    /* Permission Check in Menu Action */
    void confirmOrStartImageCapture() {
        // From API 23 the capture starts only from onRequestPermissionsResult, after the grant;
        // the request code tells it which capture to start. Older versions start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perm[] = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, perm, Conf.REQUEST_PERMISSIONS_CAMERA);
        } else {
            startImageCapture();
        }
    }
    void confirmOrStartVideoCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perm[] = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, perm, Conf.REQUEST_PERMISSIONS_VIDEO);
        } else {
            startVideoCapture();
        }
    }
    void confirmOrStartAudioCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perm[] = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, perm, Conf.REQUEST_PERMISSIONS_MIC);
        } else {
            startAudioRecorder();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any requested permission was refused, nothing is started.
        for (int i=0; i<permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return; //not start activity if some of the permissions is failed.
            }
        }
        // Request codes 2015, 2016 and 2017 are the ones passed by the three confirmOrStart
        // methods above; any other code is ignored.
        switch (requestCode) {
            case Conf.REQUEST_PERMISSIONS_CAMERA:
                startImageCapture();
                break;
            case Conf.REQUEST_PERMISSIONS_VIDEO:
                startVideoCapture();
                break;
            case Conf.REQUEST_PERMISSIONS_MIC:
                startAudioRecorder();
                break;
            default:
                break;
        }
    }

    void startImageCapture() {
        startImageCaptureActivityForResult();
    }
    void startVideoCapture() {
        startVideoCaptureActivityForResult();
    }
    private void startAudioRecorder() {
        startAudioRecorderForResult();
    }
    void startMediaFileSelector() {
        startMediaFileSelectorForResult();
    }

    @Override
    public void onBackPressed() {
        // Back first drops any queued commands and the interpreter's wait.
        KeyInterpreter.clearLeftCommands();
        KeyInterpreter.releaseActionWaiting();
        // Back checks in order: an active range is cleared; otherwise a fragment back stack entry
        // is popped; otherwise speech in progress is stopped; only when none of these apply does
        // it save, warn about text formats, release speech and leave.
        if (Range.active || Range.activeAlt) {
            Range.resetRangeAndAlt(this);
            Range.clearAllCellFrameDrawing(this);
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
            } else {
                saveSheetToFile();
                csvFileCheckAndWarning();
                shutdownTts();
                super.onBackPressed();
            }
        }
    }

    void csvFileCheckAndWarning() {
        String layoutFile = conf.getLayoutFile();
        String dataFile = conf.getDataFile();
        // A warning toast appears when either the layout or the data file ends in .csv, .tsv or
        // .txt.
        if (layoutFile.endsWith(".csv") || layoutFile.endsWith(".tsv") || layoutFile.endsWith(".txt") ||
                dataFile.endsWith(".csv") || dataFile.endsWith(".tsv") || dataFile.endsWith(".txt")) {
            MyToast.show(this, getString(R.string.csv_file_not_hold_formula), Toast.LENGTH_LONG);
        }
    }

    /**
     * Stops any speech, shuts the engine down and sets the shared field to null; onResume creates
     * a new engine.
     */
    void shutdownTts() {
        if (tts != null && tts.isSpeaking()) {tts.stop();}
        if (tts != null) {tts.shutdown();}
        tts = null;
    }

    void showDialogSaveAs(String sheetType) {
        // Create the dialog fragment and show it
        SaveAsDialogFragment dialog = new SaveAsDialogFragment();
        Bundle bundle = new Bundle();
        // The Save As dialog reads "sheet_type" to decide whether it renames the layout file or
        // the data file.
        bundle.putString("sheet_type", sheetType);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "save_as");
    }
    void showTextAlignDialog() {
        // Create the dialog fragment and show it
        TextAlignDialogFragment dialog = new TextAlignDialogFragment();
        dialog.show(getSupportFragmentManager(), "text_align");
    }
    void showBorderSettingDialog() {
        // Create the dialog fragment and show it
        BorderSettingDialogFragment dialog = new BorderSettingDialogFragment();
        dialog.show(getSupportFragmentManager(), "border_setting");
    }
    void showFontSettingDialog() {
        // Create the dialog fragment and show it
        FontSettingDialogFragment dialog = new FontSettingDialogFragment();
        dialog.show(getSupportFragmentManager(), "font_setting");
    }
    void showFillColorSettingDialog() {
        // Create the dialog fragment and show it
        FillColorDialogFragment dialog = new FillColorDialogFragment();
        dialog.show(getSupportFragmentManager(), "fill_color_setting");
    }
    void showHistoryDialog() {
        // Create the dialog fragment and show it
        HistoryDialogFragment dialog = new HistoryDialogFragment();
        dialog.show(getSupportFragmentManager(), "history");
    }
    void showRenameMediaDialog() {
        // Checks before opening the dialog that the current cell names media. The dialog then
        // parses the same cell text again on its own.
        String value = view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        Media.PathAndFileName pafn = media.getMediaPathAndFileNameFromDisplayText(value);
        if (pafn == null || pafn.fileName == null) {
            MyToast.show(this, getString(R.string.no_media_in_the_cell), Toast.LENGTH_LONG);
            return;
        }
        RenameMediaDialogFragment dialog = new RenameMediaDialogFragment();
        dialog.show(getSupportFragmentManager(), "rename_media");
    }
    void showSortRowsDialog() {
        SortRowsDialogFragment dialog = new SortRowsDialogFragment();
        dialog.show(getSupportFragmentManager(), "sort_rows");
    }
    public SheetModel getModel() {
        return model;
    }
    void showSaveAsConditionDescriptionDialog() {
        CreateSaveAsConditionDescriptionDialogFragment dialog = new CreateSaveAsConditionDescriptionDialogFragment();
        dialog.show(getSupportFragmentManager(), "deny_save_as_desc");
    }
    void showQRCodeDisplayDialog(String encodeString) {
        ShowQRCodeDisplayDialogFragment dialog = new ShowQRCodeDisplayDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("encode_str", encodeString);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "show_qr_code");
    }

    void showSearchReplaceDialog() {
        new SearchReplaceDialog().show(getSupportFragmentManager(), "search_replace_dialog");
    }

    void showCheckSamplesDialog() {
        new CheckSamplesDialog().show(getSupportFragmentManager(), "check_samples_dialog");
    }

    void showWarningDialog(String title, String message) {
        // Create the dialog fragment and show it
        DialogFragment dialog = new WarningDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "reset_warning_dialog");
    }

    /**
     * Whether the entry bar's text-change listener is registered; read and set by
     * runAfterDataLoader, and cleared when the entry bar is re-inflated.
     */
    Boolean hasTextChangeListener = false;

    // RecyclerView.Adapter methods.
    @Override
    public TableRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated without attaching it to the parent, because the RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_table_row_layout, parent, false);
        return new TableRecyclerViewAdapter.ViewHolder(view, parent);
    }

    /**
     * A row's children are one TextView per table column. The column heading and row heading
     * recycler views hold only the heading column plus the frozen columns, so they get frozen
     * count + 1 children: for 1 frozen column, index 0 is the row heading and index 1 is column A.
     */
    @Override
    public void onBindViewHolder(TableRecyclerViewAdapter.ViewHolder holder, int position) {
        LinearLayoutCompat llc = (LinearLayoutCompat) holder.getView();
        int llcChildCount = llc.getChildCount();
        int tableColumnCount = view.cellTableView.getTableColumnCount();
        View parent = holder.getViewGroup();
        if (parent == findViewById(R.id.table_header_recycler_view) ||
                parent == findViewById(R.id.row_header_recycler_view)) {
            tableColumnCount = conf.getFrozenColumnCount() + 1; // X(0), A(1), B(2) etc.
        }
        // A recycled row may hold more or fewer TextViews than needed; missing ones are added and
        // extra ones removed from the end.
        if (llcChildCount < tableColumnCount) {
            // Marks the row as having transient state while children are added or removed, and
            // clears the mark afterwards.
            llc.setHasTransientState(true);
            for (int i = llcChildCount; i < tableColumnCount; i++) {
                TextView newTextView = new TextView(this);
                llc.addView(newTextView);
            }
            llc.setHasTransientState(false);
        }
        else if (llcChildCount > tableColumnCount) {
            llc.setHasTransientState(true);
            for (int i = llcChildCount - 1; i >= tableColumnCount; i--) {
                llc.removeViewAt(i);
            }
            llc.setHasTransientState(false);
        }
        llc.setBaselineAligned(false);
        for (int i=0; i<tableColumnCount; i++) {
            // Make cell views for children of LinearLayoutCompat.
            TextView child = (TextView) llc.getChildAt(i);
            if (child == null) continue; // TextView may be null.
            // makeCellView fills the child for column i of row position. Every cell view gets this
            // activity as its context-menu listener and a click handler that routes to
            // onClickInRecyclerView.
            TextView cellView = view.cellTableView.makeCellView(child, i, position);
            cellView.setOnCreateContextMenuListener(this);
            cellView.setOnClickListener(v -> onClickInRecyclerView((TextView) v));
        }
    }

    // TextToSpeech
    @Override
    public void onInit(int status) {
        // No need initialize.
    }

    /**
     * Shows the "checking" text in the sample-check layout under a file-history title, with an OK
     * button; it starts no work of its own.
     */
    public static class HistoryDialog extends DialogFragment {
        TextView messageView;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return super.onCreateDialog(savedInstanceState);
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_check_samples,
                    activity.findViewById(R.id.layout_root));
            messageView = view.findViewById(R.id.check_samples_message);
            messageView.setText(R.string.checking);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.file_history);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
            return builder.create();
        }
    }

    /**
     * Returns the default dialog when the activity or the arguments are missing, for example after
     * a restore without arguments.
     */
    public static class WarningDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            Bundle arguments = getArguments();
            if (activity == null || arguments == null) {
                return super.onCreateDialog(savedInstanceState);
            }
            String message = getArguments().getString("message");
            String title = getArguments().getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
            return builder.create();
        }
    }

    public static class ShowQRCodeDisplayDialogFragment extends DialogFragment {
        ImageView imageView = null;
        String encodeString;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The text to encode comes from the "encode_str" argument.
            if (getArguments() != null) {
                encodeString = getArguments().getString("encode_str");
            }
            MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return super.onCreateDialog(savedInstanceState);
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_show_qrcode,
                    activity.findViewById(R.id.layout_root));
            imageView = dialogView.findViewById(R.id.qr_code);
            // Draw the QR code once the screen size is known.
            dialogView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the QR code is drawn only once, on the
                    // first pre-draw pass.
                    dialogView.getViewTreeObserver().removeOnPreDrawListener(this);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int scrWidth = displayMetrics.widthPixels;
                    int scrHeight = displayMetrics.heightPixels;
                    // The code is drawn square, with its side equal to the smaller screen
                    // dimension: on a 1080 by 2340 screen it is requested as 1080 by 1080.
                    int size = scrWidth > scrHeight ? scrHeight : scrWidth;
                    try {
                        Bitmap bitmap = encodeAsBitmap(encodeString, size);
                        imageView.setImageBitmap(bitmap);
                    } catch (WriterException e) {
                        MyToast.show(activity, "Fail to set image: " + e,
                                Toast.LENGTH_LONG);
                    }
                    return true;
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.generate_qr_code);
            builder.setView(dialogView);
            // OK ends the interpreter's wait and runs the remaining commands, so a command that
            // shows a QR code can continue afterwards.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                KeyInterpreter.releaseActionWaiting();
                activity.keyInterpreter.executeCommands();
            });
            return builder.create();
        }

        /**
         * Encodes the text as a QR code with a UTF-8 character-set hint. Each module of the bit
         * matrix becomes a black or white ARGB pixel, written row by row at offset y * width + x.
         * An IllegalArgumentException from the writer makes the method return null.
         */
        Bitmap encodeAsBitmap(String contents, int dimension) throws WriterException {
            BitMatrix result;
            try {
                Hashtable<EncodeHintType, String> hintMap = new Hashtable<>();
                hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE,
                        dimension, dimension, hintMap);
            } catch (IllegalArgumentException iae) {
                // Unsupported format
                return null;
            }
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }

        /**
         * Cancelling the dialog releases the wait but also drops the queued commands, so the
         * command sequence stops here.
         */
        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            KeyInterpreter.releaseActionWaiting();
            KeyInterpreter.clearLeftCommands();
        }
    }

    /**
     * Lists the names passed in the arguments. A pick appends to the current cell: in "LIST" mode
     * the name, in "LISTN" mode the zero-based index (the second item appends "1"), and in "LISTV"
     * mode the value at the same index.
     */
    public static class SelectInputFromItemListDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            if (bundle == null) return super.onCreateDialog(savedInstanceState);
            String listType = bundle.getString("list_type");
            String listHeader = bundle.getString("item_header");
            ArrayList<String> listName = bundle.getStringArrayList("item_list_name");
            ArrayList<String> listValue = bundle.getStringArrayList("item_list_value");
            if (listName == null || listValue == null) return super.onCreateDialog(savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(listHeader);
            builder.setItems(listName.toArray(new CharSequence[]{}), (dialog, which) -> {
                MainActivity activity = (MainActivity) getActivity();
                if (activity == null || listType == null) return;
                switch (listType) {
                    case "LIST":
                        activity.view.cellTableView.currentCell.appendCurrentCellValue(listName.get(which));
                        break;
                    case "LISTN":
                        activity.view.cellTableView.currentCell.appendCurrentCellValue(String.valueOf(which));
                        break;
                    case "LISTV":
                        activity.view.cellTableView.currentCell.appendCurrentCellValue(listValue.get(which));
                        break;
                }
                // After the append, the interpreter's wait is released and the queued commands
                // continue.
                KeyInterpreter.releaseActionWaiting();
                activity.keyInterpreter.executeCommands();
            });
            return builder.create();
        }

        /**
         * Cancelling releases the wait and drops the queued commands, the same as the QR dialog.
         */
        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            KeyInterpreter.releaseActionWaiting();
            KeyInterpreter.clearLeftCommands();
        }
    }

    /**
     * Only explains that Save As is done in the other editing mode; OK closes it and nothing else
     * happens.
     */
    public static class CreateSaveAsConditionDescriptionDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.save_as);
            builder.setMessage(R.string.execute_save_as_in_edit);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
            return builder.create();
        }
    }

    public static class CheckSamplesDialog extends DialogFragment {
        TextView messageView;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The "checking" text shows at once while the comparison runs in the background.
            MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return super.onCreateDialog(savedInstanceState);
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_check_samples,
                    activity.findViewById(R.id.layout_root));
            messageView = view.findViewById(R.id.check_samples_message);
            messageView.setText(R.string.checking);
            checkSamplesByConcurrentExecutor();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.check_sample_files);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
            return builder.create();
        }
        void checkSamplesByConcurrentExecutor() {
            Handler handler = new Handler(Looper.getMainLooper());
            // Samples are compared on a new single-thread executor so the UI thread is not
            // blocked; the result text is posted back to the main looper because messageView may
            // only be changed on the UI thread. An empty result means every sample matches the
            // bundled copy.
            Executors.newSingleThreadExecutor().execute(() -> {
                final String results = SampleFiles.checkSamples((MainActivity)getActivity());
                // Following code is in UI thread by post() method of the main looper Handler.
                handler.post(() -> {
                    if (results.equals("")) {
                        messageView.setText(R.string.all_samples_are_same_as_bundled);
                    }
                    else {
                        String message = getString(R.string.following_samples_differ_from_bundled) +
                                "\n\n" + results + "\n" +
                                getString(R.string.please_execute_initialize_samples);
                        messageView.setText(message);
                    }
                });
            });
        }
    }

    public static class SearchReplaceDialog  extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return super.onCreateDialog(savedInstanceState);
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_search_replace_menu,
                    activity.findViewById(R.id.layout_root));
            final CheckBox regExCheckBox = view.findViewById(R.id.reg_ex_search_check_box);
            final CheckBox ignoreCaseCheckBox = view.findViewById(R.id.ignore_case_check_box);
            // The check boxes start from the stored search options; OK stores both options in conf
            // and then opens the search and replace bar.
            regExCheckBox.setChecked(activity.conf.isRegExSearch());
            ignoreCaseCheckBox.setChecked(activity.conf.isIgnoreCase());
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                activity.conf.setRegExSearch(regExCheckBox.isChecked());
                activity.conf.setIgnoreCase(ignoreCaseCheckBox.isChecked());
                activity.view.showSearchReplaceBar();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
            return builder.create();
        }
    }

    /**
     * Lists the saved versions of the current model file, with size and modification time, and
     * copies the one picked over the entry at position 0.
     */
    public static class HistoryDialogFragment extends DialogFragment {
        private static final String logTag = "QESS-History";
        LayoutInflater inflater;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return super.onCreateDialog(savedInstanceState);
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_history,
                    activity.findViewById(R.id.layout_root));
            ListView listView = view.findViewById(R.id.history_list_view);
            // Returns the default dialog when the file list is null.
            List<File> files = FileUtilMisc.getFileListForName(activity, activity.model.fileDir,
                    activity.model.fileName);
            if (files == null) return super.onCreateDialog(savedInstanceState);
            FileUtilMisc.sortFileByModifiedTime(files);
            List<Map<String, String>> items = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                // Each line shows the byte count and the modification date, for example
                // "2048Bytes: " followed by the date.
                String info = file.length() + "Bytes: " + new Date(file.lastModified());
                Map<String, String> item = new HashMap<>();
                item.put("Name", file.getName());
                item.put("Info", info);
                items.add(item);
            }
            listView.setAdapter(new SimpleAdapter(activity, items, android.R.layout.simple_list_item_2,
                    new String[]{"Name", "Info"}, new int[]{android.R.id.text1, android.R.id.text2}));
            listView.setOnItemClickListener((parent, itemView, position, id) -> {
                // Copy the selected history file over the newest one.
                if (position > 0) {
                    try {
                        FileUtilMisc.copy(new FileInputStream(files.get(position)),
                                new FileOutputStream(files.get(0)));
                    } catch (IOException e) {
                        MyToast.show(activity, "Fail to copy file", Toast.LENGTH_LONG);
                    }
                }
                dismiss();
                activity.onResume();
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.file_history);
            builder.setView(view);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
            return builder.create();
        }
    }

    public static class SortRowsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return super.onCreateDialog(savedInstanceState);
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_sort_rows,
                    activity.findViewById(R.id.layout_root));
            Spinner orderSpinner = view.findViewById(R.id.sort_rows_order_spinner);
            orderSpinner.setSelection(0);
            ArrayList<String> columnNames = new ArrayList<>();
            int columnCount = activity.model.getSsfColumnMaxCount();
            // Column letters are listed from 1 up to the model's largest column count, so spinner
            // index 0 is column A.
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(activity.model.getColumnString(i));
            }
            Spinner keySpinner = view.findViewById(R.id.sort_rows_key_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, columnNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            keySpinner.setAdapter(adapter);
            // The key column starts at the current cell's column: a cursor in column C (posX 3)
            // selects index 2.
            keySpinner.setSelection(activity.view.cellTableView.currentCell.posX - 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.sort_rows);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                int orderPosition = orderSpinner.getSelectedItemPosition();
                int keyPosition = keySpinner.getSelectedItemPosition();
                // Order position 0 means ascending and any other position descending. The key is
                // passed as the zero-based spinner index.
                Conf.SortOrder order = orderPosition == 0 ? Conf.SortOrder.ASCENDING : Conf.SortOrder.DESCENDING;
                ((MainActivity) getActivity()).model.sortRows(order, keyPosition);
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
            return builder.create();
        }
    }

    public static class TextAlignDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return super.onCreateDialog(savedInstanceState);
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_text_align,
                    activity.findViewById(R.id.layout_root));
            Spinner horizontalSpinner = view.findViewById(R.id.horizontal_align_spinner);
            // Both spinners start at position 0, and their positions are passed unchanged to
            // tools.setCellTextAlign.
            horizontalSpinner.setSelection(0);
            Spinner verticalSpinner = view.findViewById(R.id.vertical_align_spinner);
            verticalSpinner.setSelection(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.text_alignment);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                int horizontalAlign = horizontalSpinner.getSelectedItemPosition();
                int verticalAlign = verticalSpinner.getSelectedItemPosition();
                ((MainActivity) getActivity()).tools.setCellTextAlign(horizontalAlign, verticalAlign);
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
            return builder.create();
        }
    }

    public static class RenameMediaDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return super.onCreateDialog(savedInstanceState);
            String value = activity.view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
            Media.PathAndFileName pafn = activity.media.getMediaPathAndFileNameFromDisplayText(value);
            if (pafn == null) return super.onCreateDialog(savedInstanceState);
            String path = pafn.path;
            String subPath = pafn.subPath;
            String fileName = pafn.fileName;
            // The extension is taken from the last dot of the old name and kept; the user types
            // only the new base name.
            String extension = fileName.substring(fileName.lastIndexOf("."));
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_rename_media,
                    activity.findViewById(R.id.layout_root));
            TextView oldNameView = view.findViewById(R.id.media_old_name);
            EditText newBaseNameText = view.findViewById(R.id.media_new_base_name);
            TextView extensionView = view.findViewById(R.id.media_extension);
            oldNameView.setText(fileName);
            extensionView.setText(extension);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.rename_media_in_cell);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                MainActivity currentActivity = (MainActivity) getActivity();
                String newBaseName = newBaseNameText.getText().toString();
                // An empty base name does nothing. On a successful rename the cell text is
                // rewritten to match: with sub path "trip", base "beach" and extension ".jpg" it
                // becomes "Media:trip" + separator + "beach.jpg", and without a sub path
                // "Media:beach.jpg".
                if (newBaseName.length() > 0) {
                    String newFileName = newBaseName + extension;
                    if (currentActivity.media.renameMediaFile(path, fileName, newFileName)) {
                        if (subPath.equals("")) {
                            currentActivity.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue("Media:" + newFileName);
                        }
                        else {
                            currentActivity.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue("Media:" + subPath
                                    + File.separator + newFileName);
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
            return builder.create();
        }
    }

    public static class SaveAsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            // The dialog works only when a sheet type is passed; "layout" acts on the layout file
            // and directory, anything else on the data file.
            String sheetType = arguments != null ? arguments.getString("sheet_type") : null;
            MainActivity activity = (MainActivity)getActivity();
            if (sheetType == null || activity == null) return super.onCreateDialog(savedInstanceState);
            String currentFile;
            String dirPath;
            if (sheetType.equals("layout")) {
                currentFile = activity.conf.getLayoutFile();
                dirPath = FileUtilMisc.getAbsoluteDirPath(activity, "layout");
            }
            else {
                currentFile = activity.conf.getDataFile();
                dirPath = FileUtilMisc.getAbsoluteDirPath(activity, "data");
            }
            // The name field starts with the current file name up to its last dot, so "budget.csv"
            // gives "budget".
            String baseName = currentFile.substring(0, currentFile.lastIndexOf("."));
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_save_as,
                    activity.findViewById(R.id.layout_root));
            EditText fileNameText = view.findViewById(R.id.save_file_name);
            fileNameText.setSingleLine();
            fileNameText.setText(baseName);
            Spinner extensionSpinner = view.findViewById(R.id.save_file_extension);
            extensionSpinner.setSelection(0);
            Spinner dirSpinner = view.findViewById(R.id.save_file_dir);
            List<String> subDirList = FileUtilMisc.getSubDirList(new File(dirPath));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_list_item_1, subDirList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dirSpinner.setAdapter(adapter);
            dirSpinner.setSelection(0);
            // Show folder selection only when there is more than one folder.
            LinearLayout folderSelectionLayout = view.findViewById(R.id.folder_selection_layout);
            // The folder spinner is shown only when there is more than one subdirectory; otherwise
            // its first entry is used without asking.
            if (subDirList.size() > 1) {
                folderSelectionLayout.setVisibility(View.VISIBLE);
            }
            else {
                folderSelectionLayout.setVisibility(View.GONE);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.save_as);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                MainActivity currentActivity = (MainActivity) getActivity();
                if (currentActivity == null) return;
                String newBaseName = fileNameText.getText().toString();
                String extension = (String) extensionSpinner.getSelectedItem();
                String dir = (String) dirSpinner.getSelectedItem();
                String newFileName = newBaseName + extension;
                // The new name and folder are stored in conf first, so that saveSheetToFile writes
                // under them and makeTitle shows the new path.
                if (sheetType.equals("layout")) {
                    currentActivity.conf.setLayoutFile(newFileName);
                    currentActivity.conf.setLayoutFileDir(dir);
                }
                else if (sheetType.equals("data")) {
                    currentActivity.conf.setDataFile(newFileName);
                    currentActivity.conf.setDataFileDir(dir);
                }
                currentActivity.saveSheetToFile();
                currentActivity.makeTitle();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
            return builder.create();
        }
    }

}
