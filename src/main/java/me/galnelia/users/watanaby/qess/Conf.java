/*
 * Holds the app's settings and keypad layout. Typed getters and setters wrap the default
 * SharedPreferences and fill in defaults, clamp numbers or drop invalid entries. A layout
 * spreadsheet is read into the static layoutMap, which the button getters then query. Upper-case
 * command names are mapped to menu ids. Two dialog fragments show version information. init must
 * run first with the activity, because every preference accessor uses act and sharedPrefs.
 * reloadLayout must run before any getter that reads layoutMap, since that map is only built
 * there.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;

@SuppressWarnings ("WeakerAccess")
class Conf {
    private static final String logTag = "QESS-Conf";

    // Pairs a TextView with an x and y position so both can be passed around as one value.
    static class ViewAndPos {
        TextView view;
        int posX;
        int posY;

        ViewAndPos (TextView t, int x, int y) {
            view = t; posX = x; posY = y;
        }
    }
    // Starts as NUMERIC type with format index 0 until a caller assigns other values.
    static class CellTypeAndFormat { // Cell type and format
        CellType type = CellType.NUMERIC;
        short format = 0;
    }
    // Each field starts at -1 or UNDEF, so code reading it can tell a value that was never set
    // from one that was set; OnOff has a third state for exactly this.
    static class FontProperties {
        short colorIndex = -1;
        int colorArgb = -1; // ARGB display color
        short size = -1; // default size
        OnOff bold = OnOff.UNDEF;
        OnOff italic = OnOff.UNDEF;
        OnOff underline = OnOff.UNDEF;
        OnOff strikeOut = OnOff.UNDEF;
    }
    enum OnOff { UNDEF, ON, OFF }
    enum SortOrder { ASCENDING, DESCENDING }
    // Three distinct request codes, so a permission result can be matched to the camera, video or
    // microphone request that produced it.
    static final int REQUEST_PERMISSIONS_CAMERA = 2015;
    static final int REQUEST_PERMISSIONS_VIDEO = 2016;
    static final int REQUEST_PERMISSIONS_MIC = 2017;

    // Set by init; every preference getter and every toast depends on it.
    MainActivity act;
    SharedPreferences sharedPrefs;

    // Rewritten by makeLayoutConfMap each time a layout is loaded, and read back through
    // getButtonTotalCount.
    private int numberOfButtons = 1; // Default 1 shows just "Intro"
    // Non-null only while reloadLayout runs, since makeLayoutConfMap reads its cells and the
    // reference is cleared right afterwards.
    SheetModel layoutModel;

    // Keys are the upper-cased first-column label, an underscore and the zero-based value index,
    // for example BUTTONTEXT_0; values keep their case.
    static Map<String, String> layoutMap;
    // Keys are upper-case, and HashMap lookup is case-sensitive, so callers must upper-case a
    // command name before looking it up.
    HashMap<String, Integer> menuIdHashMap;

    // Intervals of dotted and dashed lines (for setPathEffect)
    static float[] dottedIntervals = {1*8.0f, 1*8.0f}; // 1:1 ratio
    // Intervals alternate on and off lengths in pixels, scaled by 8: dashed draws 32 and skips 8.
    static float[] dashedIntervals = {4*8.0f, 1*8.0f}; // 4:1 ratio
    // Dash-dot is a 32 dash, an 8 gap, an 8 dot and an 8 gap; every array has an even length, as
    // DashPathEffect requires.
    static float[] dashDotIntervals = {4*8.0f, 1*8.0f, 1*8.0f, 1*8.0f};
    static float[] dashDotDotIntervals = {4*8.0f, 1*8.0f, 1*8.0f, 1*8.0f, 1*8.0f, 1*8.0f};
    // Names the ways a cell frame can be drawn: header, normal or current, each combined with
    // being inside a range or an alternate area.
    enum CellFrameType {HEADER, NORMAL, CURRENT, NORMAL_IN_RANGE, CURRENT_IN_RANGE, NORMAL_IN_ALT, NORMAL_IN_RANGE_AND_ALT, HEADER_CURRENT};

    static String tempSuffix = "~"; // Temporary File Suffix When Save As

    // Does nothing; init must be called before any other member is used.
    Conf () {}

    void init (MainActivity mainActivity) {
        act = mainActivity;
        // Must come first, since every getter and setter called below reads or writes these
        // preferences.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences (act.getApplicationContext ());
        // Set files when sharedPrefs has no string

        if (getDataFile ().equals ("")) setDataFile (getDefaultDataFile ());
        if (getLayoutFile ().equals ("")) setLayoutFile (getDefaultLayoutFile ());

        // Reset Preferences, when previous run did not terminate normally or requested by Pref
        if (! isNormalTermination () || isResetPrefRequested ()) {
            // The stored version survives the reset, so the version-up check below still compares
            // against the previously run version.
            clearAllPrefsExceptVersion ();
            KeyInterpreter.clearLeftCommands ();
        }
        // Clears the flag for this run; only a later call to setNormalTermination makes the next
        // start look normal.
        resetNormalTermination ();

        // Move storage from dedicated area when found there
        if (FileUtilMisc.isQessDirsFound (act, act.getString (R.string.dedicated_area)))
            act.moveStorageFrom (act.getString (R.string.dedicated_area));

        // Must run before setVersionNameToPref, because afterwards the stored and current versions
        // are always equal and the dialog would never show.
        if (checkFirstBootAfterVersionUp ()) showFirstBootAfterVersionUpDialog ();
        setVersionNameToPref (getVersionName ());

        // Built here, so getMenuIdFromItemKeyStr cannot be used before init.
        menuIdHashMap = createMenuIdHashMap ();

        // Forces external storage on every start, whatever type was stored before.
        setStorageType (act.getString (R.string.external_files_dir)); // Set storage default as EXTERNAL

        if (!SampleFiles.isSamplesFound (act)) SampleFiles.copySamples (act);
    }

    // Get menu id from item string
    public int getMenuIdFromItemKeyStr (String item) {
        // Returns 0 when the name is unknown, including when it was not upper-cased, so callers
        // can treat 0 as no such menu.
        Object id = menuIdHashMap.get (item);
        if (id == null) return 0;
        else return (int) id;
    }

    // Create HashMap referred by KeyInterpreter
    private HashMap<String, Integer> createMenuIdHashMap () {
        // Each put upper-cases its key so lookups match regardless of how the names are written;
        // several synonyms share one id, for example SaveDataAs and ConvertDataTo.
        final HashMap<String, Integer> hashMapMenuId = new HashMap<> ();

        hashMapMenuId.put ("ChangeKeypad".toUpperCase (), R.id.menu_change_keypad_layout);

        hashMapMenuId.put ("OpenData".toUpperCase (), R.id.menu_open_data_file);
        hashMapMenuId.put ("NewData".toUpperCase (), R.id.menu_new_data_file);
        hashMapMenuId.put ("SaveData".toUpperCase (), R.id.menu_save_data_file);
        hashMapMenuId.put ("SaveDataAs".toUpperCase (), R.id.menu_save_data_file_as);
        hashMapMenuId.put ("ConvertDataTo".toUpperCase (), R.id.menu_save_data_file_as);  // Synonym
        hashMapMenuId.put ("LoadViaSql".toUpperCase (), R.id.menu_load_data_file_via_sql);

        hashMapMenuId.put ("OpenLayout".toUpperCase (), R.id.menu_open_layout_file);
        hashMapMenuId.put ("NewLayout".toUpperCase (), R.id.menu_new_layout_file);
        hashMapMenuId.put ("SaveLayout".toUpperCase (), R.id.menu_save_layout_file);
        hashMapMenuId.put ("SaveLayoutAs".toUpperCase (), R.id.menu_save_layout_file_as);
        hashMapMenuId.put ("ConvertLayoutTo".toUpperCase (), R.id.menu_save_layout_file_as);  // Synonym

        hashMapMenuId.put ("OperateFile".toUpperCase (), R.id.action_operate_file);
        hashMapMenuId.put ("SplitFile".toUpperCase (), R.id.action_split_data_file);
        hashMapMenuId.put ("ExportFile".toUpperCase (), R.id.action_export_file);
        hashMapMenuId.put ("ImportFile".toUpperCase (), R.id.action_import_file);
        hashMapMenuId.put ("Backup".toUpperCase (), R.id.action_backup);
        hashMapMenuId.put ("Restore".toUpperCase (), R.id.action_restore);
        hashMapMenuId.put ("DelExtFile".toUpperCase (), R.id.action_delete_external_file);
        hashMapMenuId.put ("CheckSamples".toUpperCase (), R.id.action_check_sample_files);
        hashMapMenuId.put ("InitSamples".toUpperCase (), R.id.action_initialize_sample_files);
        // Three names lead to the same return-to-previous-save action.
        hashMapMenuId.put ("ReturnToPrevSave".toUpperCase (), R.id.action_return_to_previous_save); // Synonym
        hashMapMenuId.put ("ReturnToLastSave".toUpperCase (), R.id.action_return_to_previous_save); // Synonym
        hashMapMenuId.put ("ReturnToBackup".toUpperCase (), R.id.action_return_to_previous_save); // Synonym

        hashMapMenuId.put ("Settings".toUpperCase (), R.id.menu_settings);

        hashMapMenuId.put ("RangeCell".toUpperCase (), R.id.menu_specify_range_cell);
        hashMapMenuId.put ("CopyCell".toUpperCase (), R.id.menu_copy_cell);
        hashMapMenuId.put ("CutCell".toUpperCase (), R.id.menu_cut_cell);
        hashMapMenuId.put ("PasteCell".toUpperCase (), R.id.menu_paste_cell);
        hashMapMenuId.put ("CopyRefCell".toUpperCase (), R.id.menu_copy_ref_cell);
        hashMapMenuId.put ("InputFormula".toUpperCase (), R.id.menu_input_formula);
        hashMapMenuId.put ("InputSeries".toUpperCase (), R.id.menu_input_series_data);
        hashMapMenuId.put ("ShareCell".toUpperCase (), R.id.menu_share_cell);
        hashMapMenuId.put ("FullScreenEdit".toUpperCase (), R.id.menu_full_screen_edit);
        hashMapMenuId.put ("ResizeCell".toUpperCase (), R.id.menu_resize_cell);
        hashMapMenuId.put ("FreezeUpLeft".toUpperCase (), R.id.menu_freeze_up_and_left_side);
        hashMapMenuId.put ("DataTypeCell".toUpperCase (), R.id.menu_type_and_format_cell);
        hashMapMenuId.put ("ClearCell".toUpperCase (), R.id.menu_clear_cell);
        hashMapMenuId.put ("SpeakCell".toUpperCase (), R.id.menu_speak_cell);
        hashMapMenuId.put ("FillColorCell".toUpperCase (), R.id.menu_fill_color_cell);
        // FontColor and Font names for cell, column, row and sheet each reach the same font menu.
        hashMapMenuId.put ("FontColorCell".toUpperCase (), R.id.menu_font_cell);  // Synonym
        hashMapMenuId.put ("FontCell".toUpperCase (), R.id.menu_font_cell);  // Synonym
        hashMapMenuId.put ("TextAlignCell".toUpperCase (), R.id.menu_text_align_cell);
        hashMapMenuId.put ("BorderCell".toUpperCase (), R.id.menu_border_cell);
        hashMapMenuId.put ("WebSearchCell".toUpperCase (), R.id.menu_web_search_cell);
        hashMapMenuId.put ("GenerateQrCell".toUpperCase (), R.id.menu_generate_qr_code_cell);
        hashMapMenuId.put ("CaptureQrCell".toUpperCase (), R.id.menu_capture_qr_code_cell);
        hashMapMenuId.put ("CapturePhotoCell".toUpperCase (), R.id.menu_capture_photo_cell);
        hashMapMenuId.put ("CaptureVideoCell".toUpperCase (), R.id.menu_capture_video_cell);
        hashMapMenuId.put ("CaptureAudioCell".toUpperCase (), R.id.menu_capture_audio_cell);
        hashMapMenuId.put ("CaptureFileCell".toUpperCase (), R.id.menu_capture_file_cell);
        hashMapMenuId.put ("PasteMediaCell".toUpperCase (), R.id.menu_paste_media_file_cell);
        hashMapMenuId.put ("RenameMediaCell".toUpperCase (), R.id.menu_rename_media_cell);
        hashMapMenuId.put ("DrawGraphCell".toUpperCase (), R.id.menu_draw_graph_cell);
        hashMapMenuId.put ("SqlQueryCell".toUpperCase (), R.id.menu_sql_query_cell);
        hashMapMenuId.put ("HandWriteCell".toUpperCase (), R.id.menu_hand_write_cell);
        hashMapMenuId.put ("RunCmdCell".toUpperCase (), R.id.menu_run_commands_cell);

        hashMapMenuId.put ("RangeColumn".toUpperCase (), R.id.menu_specify_range_column);
        hashMapMenuId.put ("CopyColumn".toUpperCase (), R.id.menu_copy_column);
        hashMapMenuId.put ("CutColumn".toUpperCase (), R.id.menu_cut_column);
        hashMapMenuId.put ("PasteColumn".toUpperCase (), R.id.menu_paste_column);
        hashMapMenuId.put ("CopyRefColumn".toUpperCase (), R.id.menu_copy_ref_column);

        hashMapMenuId.put ("ShareColumn".toUpperCase (), R.id.menu_share_column);
        hashMapMenuId.put ("HideColumn".toUpperCase (), R.id.menu_hide_column);
        hashMapMenuId.put ("UnhideColumn".toUpperCase (), R.id.menu_unhide_column);
        hashMapMenuId.put ("InsertColumn".toUpperCase (), R.id.menu_insert_column);
        hashMapMenuId.put ("DeleteColumn".toUpperCase (), R.id.menu_delete_column);
        hashMapMenuId.put ("WidthColumn".toUpperCase (), R.id.menu_width_column);
        hashMapMenuId.put ("FreezeLeft".toUpperCase (), R.id.menu_freeze_left_side);
        hashMapMenuId.put ("DataTypeColumn".toUpperCase (), R.id.menu_type_and_format_column);
        hashMapMenuId.put ("ClearColumn".toUpperCase (), R.id.menu_clear_column);
        hashMapMenuId.put ("SpeakColumn".toUpperCase (), R.id.menu_speak_column);
        hashMapMenuId.put ("FillColorColumn".toUpperCase (), R.id.menu_fill_color_column);
        hashMapMenuId.put ("FontColorColumn".toUpperCase (), R.id.menu_font_column);  // Synonym
        hashMapMenuId.put ("FontColumn".toUpperCase (), R.id.menu_font_column);  // Synonym
        hashMapMenuId.put ("TextAlignColumn".toUpperCase (), R.id.menu_text_align_column);
        hashMapMenuId.put ("BorderColumn".toUpperCase (), R.id.menu_border_column);
        hashMapMenuId.put ("GenerateQrColumn".toUpperCase (), R.id.menu_generate_qr_code_column);
        hashMapMenuId.put ("SqlQueryColumn".toUpperCase (), R.id.menu_sql_query_column);
        hashMapMenuId.put ("RunCmdColumn".toUpperCase (), R.id.menu_run_commands_column);

        hashMapMenuId.put ("RangeRow".toUpperCase (), R.id.menu_specify_range_row);
        hashMapMenuId.put ("CopyRow".toUpperCase (), R.id.menu_copy_row);
        hashMapMenuId.put ("CutRow".toUpperCase (), R.id.menu_cut_row);
        hashMapMenuId.put ("PasteRow".toUpperCase (), R.id.menu_paste_row);
        hashMapMenuId.put ("CopyRefRow".toUpperCase (), R.id.menu_copy_ref_row);

        hashMapMenuId.put ("ShareRow".toUpperCase (), R.id.menu_share_row);
        hashMapMenuId.put ("HideRow".toUpperCase (), R.id.menu_hide_row);
        hashMapMenuId.put ("UnhideRow".toUpperCase (), R.id.menu_unhide_row);
        hashMapMenuId.put ("InsertRow".toUpperCase (), R.id.menu_insert_row);
        hashMapMenuId.put ("DeleteRow".toUpperCase (), R.id.menu_delete_row);
        hashMapMenuId.put ("HeightRow".toUpperCase (), R.id.menu_height_row);
        hashMapMenuId.put ("FreezeUp".toUpperCase (), R.id.menu_freeze_up_side);
        hashMapMenuId.put ("DataTypeRow".toUpperCase (), R.id.menu_type_and_format_row);
        hashMapMenuId.put ("ClearRow".toUpperCase (), R.id.menu_clear_row);
        hashMapMenuId.put ("SpeakRow".toUpperCase (), R.id.menu_speak_row);
        hashMapMenuId.put ("FillColorRow".toUpperCase (), R.id.menu_fill_color_row);
        hashMapMenuId.put ("FontColorRow".toUpperCase (), R.id.menu_font_row);  // Synonym
        hashMapMenuId.put ("FontRow".toUpperCase (), R.id.menu_font_row);  // Synonym
        hashMapMenuId.put ("TextAlignRow".toUpperCase (), R.id.menu_text_align_row);
        hashMapMenuId.put ("BorderRow".toUpperCase (), R.id.menu_border_row);
        hashMapMenuId.put ("GenerateQrRow".toUpperCase (), R.id.menu_generate_qr_code_row);
        hashMapMenuId.put ("SqlQueryRow".toUpperCase (), R.id.menu_sql_query_row);
        hashMapMenuId.put ("RunCmdRow".toUpperCase (), R.id.menu_run_commands_row);

        hashMapMenuId.put ("CopySheet".toUpperCase (), R.id.menu_copy_sheet);
        hashMapMenuId.put ("CutSheet".toUpperCase (), R.id.menu_cut_sheet);
        hashMapMenuId.put ("PasteSheet".toUpperCase (), R.id.menu_paste_sheet);
        hashMapMenuId.put ("ShareSheet".toUpperCase (), R.id.menu_share_sheet);
        hashMapMenuId.put ("ClearSheet".toUpperCase (), R.id.menu_clear_sheet);
        hashMapMenuId.put ("SpeakSheet".toUpperCase (), R.id.menu_speak_sheet);
        hashMapMenuId.put ("DataTypeSheet".toUpperCase (), R.id.menu_type_and_format_sheet);
        hashMapMenuId.put ("Unfreeze".toUpperCase (), R.id.menu_unfreeze_sheet);
        hashMapMenuId.put ("SelectSheet".toUpperCase (), R.id.menu_select_sheet);
        hashMapMenuId.put ("AddSheet".toUpperCase (), R.id.menu_add_sheet);
        hashMapMenuId.put ("DeleteSheet".toUpperCase (), R.id.menu_delete_sheet);
        hashMapMenuId.put ("CloneSheet".toUpperCase (), R.id.menu_clone_sheet);
        hashMapMenuId.put ("RenameSheet".toUpperCase (), R.id.menu_rename_sheet);
        hashMapMenuId.put ("FillColorSheet".toUpperCase (), R.id.menu_fill_color_sheet);
        hashMapMenuId.put ("FontColorSheet".toUpperCase (), R.id.menu_font_sheet);  // Synonym
        hashMapMenuId.put ("FontSheet".toUpperCase (), R.id.menu_font_sheet);  // Synonym
        hashMapMenuId.put ("TextAlignSheet".toUpperCase (), R.id.menu_text_align_sheet);
        hashMapMenuId.put ("BorderSheet".toUpperCase (), R.id.menu_border_sheet);
        hashMapMenuId.put ("GenerateQrSheet".toUpperCase (), R.id.menu_generate_qr_code_sheet);
        hashMapMenuId.put ("SortRows".toUpperCase (), R.id.menu_sort_rows_sheet);
        hashMapMenuId.put ("SearchReplace".toUpperCase (), R.id.menu_search_replace_sheet);
        hashMapMenuId.put ("ShowZoom".toUpperCase (), R.id.menu_show_zoom_sheet);
        hashMapMenuId.put ("SqlQuerySheet".toUpperCase (), R.id.menu_sql_query_sheet);
        hashMapMenuId.put ("RunCmdSheet".toUpperCase (), R.id.menu_run_commands_sheet);

        hashMapMenuId.put ("ShowHowTo".toUpperCase (), R.id.action_show_how_to);
        hashMapMenuId.put ("ShowHowToStart".toUpperCase (), R.id.action_how_to_start);
        hashMapMenuId.put ("ShowHelp".toUpperCase (), R.id.action_show_help);
        hashMapMenuId.put ("ShowVersion".toUpperCase (), R.id.action_show_version);

        return hashMapMenuId;
    }

    // Reload layout settings from current Layout file
    void reloadLayout () {
        // In layout edit mode the model is built with type NONE instead of LAYOUT, which also
        // affects getButtonCommand below.
        if (isLayoutEditMode ())
            layoutModel = new SheetModel (act, SheetModel.SheetType.NONE);
        else
            layoutModel = new SheetModel (act, SheetModel.SheetType.LAYOUT);

        // The file must be loaded into the model before makeLayoutConfMap reads its rows and
        // columns.
        layoutModel.fileToSsf ();
        makeLayoutConfMap ();
        // Dropped once its values are copied into layoutMap, so only the map outlives this call.
        layoutModel = null;
    }

    // Set and reset "normal termination" flag
    void setNormalTermination () {
        // Called at shutdown; init reads it at the next start and then clears it.
        sharedPrefs.edit ().putBoolean ("NormalTermination", true).apply ();
    }
    private void resetNormalTermination () {
        sharedPrefs.edit ().putBoolean ("NormalTermination", false).apply ();
    }
    private boolean isNormalTermination () {
        return sharedPrefs.getBoolean ("NormalTermination", false);
    }

    // A missing key yields the default file name, not an empty string.
    String getLayoutFile () {return sharedPrefs.getString ("layout_file", getDefaultLayoutFile ());}
    String getDataFile () {return sharedPrefs.getString ("data_file", getDefaultDataFile ());}
    void setLayoutFile (String file) {sharedPrefs.edit ().putString ("layout_file", file).apply ();}
    void setDataFile (String file) {sharedPrefs.edit ().putString ("data_file", file).apply ();}

    // Directory defaults are the relative names layout and data.
    String getLayoutFileDir () {return sharedPrefs.getString ("layout_file_dir", "layout");}
    String getDataFileDir () {return sharedPrefs.getString ("data_file_dir", "data");}
    void setLayoutFileDir (String dir) {sharedPrefs.edit ().putString ("layout_file_dir", dir).apply ();}
    void setDataFileDir (String dir) {sharedPrefs.edit ().putString ("data_file_dir", dir).apply ();}

    void clearAllPrefsExceptVersion () {
        // Read before clear, because clear also removes the version key.
        String version = getVersionNameInPref (); // Get version beforehand to keep it
        // apply updates the in-memory preferences at once, so the version written next is not
        // erased by this clear.
        sharedPrefs.edit ().clear ().apply ();
        setVersionNameToPref (version);
        MyToast.show (act, act.getString (R.string.reset_all_settings), Toast.LENGTH_LONG);
    }

    // Deleting the key makes later reads fall back to the getter's default; the message color and
    // date formats use this to drop an invalid value.
    void removePreference (String key) {
        SharedPreferences.Editor editor = sharedPrefs.edit ();
        editor.remove (key);
        editor.apply ();
    }

    private void makeLayoutConfMap () {
        // Always a fresh map, so keys from a previous layout never survive a reload.
        layoutMap = new HashMap<> ();

        // Stays 1 when the layout has no ButtonText row, which leaves room for the single intro
        // button.
        int countOfButtons = 1; // Default 1 shows just "Intro"

        for (int row = 1; row <= layoutModel.getSsfRowCount (); row++) {
            // Column 1 holds the label, upper-cased so lookups that also upper-case their keys
            // match; rows with a blank label are skipped.
            String key = layoutModel.getSsfCellValueEval (1, row).toUpperCase ();
            // A leading quote only marks the cell as text, so it is removed before trimming and
            // comparing.
            if (key.startsWith ("'")) key = key.substring (1);  // Cut heading ' for Text String
            key = key.trim ();
            if (key.equals ("")) continue;

            // Values start in column 2 and get index column minus 2, so column 2 becomes _0,
            // column 3 becomes _1, and so on.
            for (int column = 2; column <= layoutModel.getSsfColumnCount (row); column++) {
                String value = layoutModel.getSsfCellValueEdit (column, row);
                if (value.startsWith ("'")) value = value.substring (1);  // Cut heading ' for Text String
                // Empty cells are skipped, so no key is made for them and the getters fall back to
                // their defaults.
                if (value.equals ("")) continue;

                layoutMap.put (key + "_" + (column - 2), value);

                // Because count is set to column minus 1 each time, this tracks the last non-empty
                // ButtonText column: texts in columns 2 to 5 give a count of 4, for buttons 0 to
                // 3, and gaps still count.
                if (key.equals ("BUTTONTEXT") && column > countOfButtons)
                    countOfButtons = column - 1;
            }
        }
        // Assigned before the zero check, because getButtonColumnCount loops over
        // getButtonTotalCount and needs the new count.
        numberOfButtons = countOfButtons;

        // No button if zero-column
        if (getButtonColumnCount () == 0) numberOfButtons = 0;
    }

    int getButtonTotalCount () {
        return numberOfButtons;
    }

    // Text size of messages
    int getMessageTextSize () {
        // Stored as a string, as list preferences keep values; a blank entry is treated as the
        // default 16.
        String fontSize = sharedPrefs.getString ("message_font_size", "16");
        if (fontSize == null || fontSize.equals ("")) fontSize = "16";
        return Integer.parseInt (fontSize);
    }
    // Text color of messages
    String getMessageTextColor () {
        String color = sharedPrefs.getString ("message_font_color", "#FF000000");
        // An invalid stored color is removed after one warning, so the toast does not repeat on
        // later reads.
        if (isColorCodeStringValid (color))
            return color;
        else {
            MyToast.show (act, act.getString (R.string.illegal_color_code_setting)
                    + ": " + act.getString (R.string.entry_field_font_color) + ": " + act.getString (R.string.deleted)
                    , Toast.LENGTH_LONG);
            removePreference ("message_font_color");
            return "#FF000000";
        }
    }

    // Auto Height of Cells
    boolean isCellAutoHeight () {
        // Defaults to enabled when the key has never been stored.
        return sharedPrefs.getBoolean ("enable_cell_auto_height", true);
    }

    // Max Cell Height
    int getCellMaxHeight () {
        String maxHeight = sharedPrefs.getString ("cell_max_height", "200");
        if (maxHeight == null || maxHeight.equals ("")) maxHeight = "200";
        return Integer.parseInt (maxHeight);
    }

    // Initial Zoom Factor
    float getInitialZoomFactor () {
        // Any parse failure, for example text, leaves the 1.5 default.
        String factor = sharedPrefs.getString ("initial_zoom_factor", "1.5");
        if (factor == null || factor.equals ("")) factor = "1.5"; // Default
        float result = 1.5F;
        try {
            result = Float.parseFloat (factor);
        } catch (Exception ignored) {}
        return result;
    }

    // Image thumbnail size
    int getImageThumbnailSize () {
        // The stored value is a multiplier of 48, so the default "2" gives 96; "0" or a negative
        // value is raised to 1.
        String factor = sharedPrefs.getString ("image_thumbnail", "2");
        int result = 1;
        if (factor != null) result = Integer.parseInt (factor) * 48;
        if (result <= 0) result = 1;
        return result;
    }

    // Zoom buttons
    Boolean isZoomButtonVisible () {
        return sharedPrefs.getBoolean ("show_zoom_button_control", false);
    }
    void setZoomButtonVisibility (boolean visibility) {
        sharedPrefs.edit ().putBoolean ("show_zoom_button_control", visibility).apply ();
    }

    // Text Search and Replace bar
    Boolean isTextSearchReplaceBarVisible () {
        return sharedPrefs.getBoolean ("show_text_search_replace", false);
    }
    Boolean isRegExSearch () {
        return sharedPrefs.getBoolean ("use_regex_in_search", false);
    }
    void setRegExSearch (Boolean flag) {
        sharedPrefs.edit ().putBoolean ("use_regex_in_search", flag).apply ();
    }
    Boolean isIgnoreCase () {
        return sharedPrefs.getBoolean ("ignore_case_in_search", false);
    }
    void setIgnoreCase (Boolean flag) {
        sharedPrefs.edit ().putBoolean ("ignore_case_in_search", flag).apply ();
    }

    // Reset all preferences
    Boolean isResetPrefRequested () {return sharedPrefs.getBoolean ("reset_preferences", false);}

    // Set preference of showing and hiding text search and replace bar
    void setPreferenceOfTextSearchReplace (Boolean flag) {
        sharedPrefs.edit ().putBoolean ("show_text_search_replace", flag).apply ();
    }
    // Run Commands Bar
    Boolean isRunCommandsBarVisible () {return sharedPrefs.getBoolean ("show_run_commands", false);}
    // Set preference of showing and hiding run command bar
    void setPreferenceOfRunCommandsBar (Boolean flag) {
        sharedPrefs.edit ().putBoolean ("show_run_commands", flag).apply ();
    }

    // Column Count
    int getButtonColumnCount () {
        // Reads the first value of the ColumnCount row, default 1, and returns 0 at once so no
        // button area is laid out.
        int count = intWithDefault (layoutMap.get ("ColumnCount_0".toUpperCase ()), 1);
        if (count == 0) return 0;

        // The result is the larger of ColumnCount and every button's column span: ColumnCount 3
        // with a button spanning 4 gives 4.
        for (int i = 0; i < getButtonTotalCount (); i++) {
            int span = getButtonColumnSpan (i); if (span > count) count = span;
        }
        return count;
    }

    // Button Row Height
    int getButtonRowHeight () {
        return intWithDefault (layoutMap.get ("RowHeight_0".toUpperCase ()), 48);
    }

    // Max Row Count
    int getButtonRowCount () {
        // Not a count of button rows: it is the largest row span of any button, at least 1.
        int count = 1;
        for (int i = 0; i < getButtonTotalCount (); i++) {
            int span = getButtonRowSpan (i); if (span > count) count = span;
        }
        return count;
    }

    String getButtonText (int i) {
        // Escape sequences such as a backslash, u and four hex digits in the layout text are
        // converted by strWithDefault.
        String result = strWithDefault (layoutMap.get ("ButtonText_".toUpperCase () + i), "");
        // Start message for dedicated apps requiring no layout definition
        if (result.equals ("") && getButtonTotalCount () == 1)
            result = act.getString (R.string.how_to_start_click_here);

        return result;
    }

    int getButtonTextSize (int i) {
        return intWithDefault (layoutMap.get ("ButtonTextSize_".toUpperCase () + i), 16);
    }

    String getButtonTextColor (int i) {
        // Layout colors are not removed when invalid, since they come from the file, so the
        // warning appears on every call until the file is fixed.
        String color = strWithDefault (layoutMap.get ("ButtonTextColor_".toUpperCase () + i), "#FF000000");
        if (isColorCodeStringValid (color))
            return color;
        else {
            MyToast.show (act, act.getString (R.string.illegal_color_code_setting)
                    + ": Layout File, ButtonTextColor at " + i
                    , Toast.LENGTH_LONG);
            return "#FF000000";
        }
    }

    String getButtonCommand (int i) {
        String result = strWithDefault (layoutMap.get ("ButtonCommand_".toUpperCase () + i), "");
        // Intro for dedicated apps requiring no layout definition, not in layout edit mode
        if (result.equals ("") && getButtonTotalCount () == 1 && ! isLayoutEditMode ())
            result = "<INTRO>";
        return result;
    }

    int getButtonColumnSpan (int i) {
        return intWithDefault (layoutMap.get ("ButtonColumnSpan_".toUpperCase () + i), 1);
    }

    int getButtonRowSpan (int i) {
        return intWithDefault (layoutMap.get ("ButtonRowSpan_".toUpperCase () + i), 1);
    }

    String getButtonBackColor (int i) {
        String color = strWithDefault (layoutMap.get ("ButtonBackColor_".toUpperCase () + i), "#FFCCCCCC");
        if (isColorCodeStringValid (color))
            return color;
        else {
            MyToast.show (act, act.getString (R.string.illegal_color_code_setting)
                            + ": Layout File, ButtonBackColor at " + i
                    , Toast.LENGTH_LONG);
            return "#FFCCCCCC";
        }
    }

    // Accepts any decimal form and rounds down: "2.7" gives 2, "-1.5" gives -2 and "1e2" gives
    // 100; blank or non-numeric text gives def.
    private int intWithDefault (String value, int def) {
        if (value == null || value.equals ("")) return def;
        try {
            return (int) Math.floor (Double.parseDouble (value));
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    // The default also passes through escape conversion, so a default may contain escapes too.
    private String strWithDefault (String value, String def) {
        if (value == null || value.equals ("")) value = def;
        return convertUnicodeEscape (value);
    }

    // Convert Unicode escapes (backslash, u or U and 4 hex digits) into characters
    private static String convertUnicodeEscape (String str) {
        // Devide with escape u or U as sign marker
        String[] parts = str.split ("\\\\u|\\\\U");

        // No escape found, so the text is returned unchanged.
        if (parts.length <= 1) return str;

        // Code array used to build the converted string
        int[] codes = new int[parts.length];

        // suffixes hold the raw substrings following the escape codes
        String[] suffixes = new String[parts.length];

        try {
            for (int p = 1; p < parts.length; p++) {
                // Every part after a marker must start with four hex digits; a shorter part or
                // non-hex text throws, and the catch returns the input unchanged.
                String hex = parts[p].substring (0, 4);

                if (hex.length() < 4) return str;

                codes[p] = Integer.parseInt (hex, 16);
                // Whatever follows the four digits is kept as plain text: "00e9B" gives code 0xE9
                // and suffix "B".
                suffixes[p] = parts[p].substring (4);
            }

            // Convert code points to a string
            String decoded = new String (codes, 0, codes.length);

            // Create string builder, copy prefix, then append each converted char and its suffix
            StringBuilder utfString = new StringBuilder (parts[0]);

            // Rebuilds the text as the prefix, then each decoded char and its suffix, giving "AéB"
            // for the example above.
            for(int i = 1; i < codes.length; i++) {
                utfString.append (decoded.charAt(i));
                utfString.append (suffixes[i]);
            }

            return utfString.toString ();
        } catch (Exception ignored) {}

        return str;
    }

    boolean isLayoutEditMode () {
        // Also decides the SheetModel type in reloadLayout and disables the intro default in
        // getButtonCommand.
        return sharedPrefs.getBoolean ("layout_edit_mode", false);
    }
    void setLayoutEditMode (boolean flag) {
        sharedPrefs.edit ().putBoolean ("layout_edit_mode", flag).apply ();
    }

    // True means the Enter key moves to the right; the default false keeps the other direction.
    boolean isEnterKeyRightMove () {
        return sharedPrefs.getBoolean ("enter_key_action", false);
    }

    // Clip board text form
    String getClipboardTextForm () {
        return sharedPrefs.getString ("clipboard_text_form", act.getString (R.string.default_text_form_in_clipboard));
    }

    // Separator for --txt, --csv and --tsv
    char getSeparatorCharInTxtForm () {
        char sep = '\0';
        // The setting wraps one character in brackets, for example "[;]" gives ';' from index 1,
        // while "[\t]" starts with a bracket, backslash and t and gives a tab.
        String spec = sharedPrefs.getString ("separator_in_txt_form", act.getString (R.string.default_separator_in_txt));
        if (spec != null) {
            if (spec.length () > 2) {
                // Char such as tab 2 letters wrapped by []
                if (spec.startsWith ("[\\t"))
                    sep = '\t';
                    // Normal char 3 letters
                else
                    sep = spec.charAt (1);
            }
        }
        // A spec of two characters or fewer leaves '\0' for text form, while the CSV and TSV
        // versions fall back to a comma and a tab.
        return sep;
    }
    char getSeparatorCharInCsvForm () {
        char sep = '\0';
        String spec = sharedPrefs.getString ("separator_in_csv_form", act.getString (R.string.default_separator_in_csv));
        if (spec != null) {
            if (spec.length () > 2) {
                // Char such as tab 2 letters wrapped by []
                if (spec.startsWith ("[\\t"))
                    sep = '\t';
                    // Normal char 3 letters
                else
                    sep = spec.charAt (1);
            }
            // 2 letters, no wrapper
            else sep = ',';
        }
        return sep;
    }
    char getSeparatorCharInTsvForm () {
        char sep = '\0';
        String spec = sharedPrefs.getString ("separator_in_tsv_form", act.getString (R.string.default_separator_in_tsv));
        if (spec != null) {
            if (spec.length () > 2) {
                // Char such as tab 2 letters wrapped by []
                if (spec.startsWith ("[\\t"))
                    sep = '\t';
                    // Normal char 3 letters
                else
                    sep = spec.charAt (1);
            }
            // 2 letters, no wrapper
            else sep = '\t';
        }
        return sep;
    }

    // Separator folding for --txt, --csv and --tsv
    Boolean getSeparatorFoldingInTxtForm () {
        String spec = sharedPrefs.getString ("separator_in_txt_form", act.getString (R.string.default_separator_in_txt));
        // A trailing plus, for example "[ ]+", turns folding on; anything else returns false.
        if (spec == null || spec.charAt (spec.length () - 1) != '+')
            return false;
        else
            return true;
    }
    Boolean getSeparatorFoldingInCsvForm () {
        String spec = sharedPrefs.getString ("separator_in_csv_form", act.getString (R.string.default_separator_in_csv));
        if (spec == null || spec.charAt (spec.length () - 1) != '+')
            return false;
        else
            return true;
    }
    Boolean getSeparatorFoldingInTsvForm () {
        String spec = sharedPrefs.getString ("separator_in_tsv_form", act.getString (R.string.default_separator_in_tsv));
        if (spec == null || spec.charAt (spec.length () - 1) != '+')
            return false;
        else
            return true;
    }

    // Always use system keyborad
    boolean isSystemKeyboardUsedAlways () {
        return sharedPrefs.getBoolean ("use_system_keyboard_always", false);
    }
    void setSystemKeyboardUsedAlways (boolean flag) {
        sharedPrefs.edit ().putBoolean ("use_system_keyboard_always", flag).apply ();
    }

    boolean isVibrationEnabled () {
        return sharedPrefs.getBoolean ("vibrate_at_button_click", false);
    }

    boolean isEntryBarBelowSheet () {
        return sharedPrefs.getBoolean ("entry_bar_below_sheet", false);
    }

    boolean isAutoLinkEnabled () {
        return sharedPrefs.getBoolean ("enable_auto_link", false);
    }

    boolean isLayoutIconHidden () {
        return sharedPrefs.getBoolean ("hide_layout_icon", false);
    }

    // Date format
    String getDateFormat () {
        String format = sharedPrefs.getString ("date_format", act.getString (R.string.date_format_default));
        // SimpleDateFormat rejects an invalid pattern in its constructor; the bad value is removed
        // so the default is used from then on.
        if (isDateTimeFormatStringValid (format))
            return format;
        else {
            MyToast.show (act, act.getString (R.string.illegal_date_format_setting)
                            + ": " + act.getString (R.string.date_format) + ": " + act.getString (R.string.deleted)
                    , Toast.LENGTH_LONG);
            removePreference ("date_format");
            return act.getString (R.string.date_format_default);
        }
    }

    // Time format
    String getTimeFormat () {
        String format = sharedPrefs.getString ("time_format", act.getString (R.string.time_format_default));
        if (isDateTimeFormatStringValid (format))
            return format;
        else {
            MyToast.show (act, act.getString (R.string.illegal_date_format_setting)
                            + ": " + act.getString (R.string.time_format) + ": " + act.getString (R.string.deleted)
                    , Toast.LENGTH_LONG);
            removePreference ("time_format");
            return act.getString (R.string.time_format_default);
        }
    }

    // Date and time format
    String getDateTimeFormat () {
        String format = sharedPrefs.getString ("datetime_format", act.getString (R.string.datetime_format_default));
        if (isDateTimeFormatStringValid (format))
            return format;
        else {
            MyToast.show (act, act.getString (R.string.illegal_date_format_setting)
                            + ": " + act.getString (R.string.pref_datetime_format) + ": " + act.getString (R.string.deleted)
                    , Toast.LENGTH_LONG);
            removePreference ("datetime_format");
            return act.getString (R.string.datetime_format_default);
        }
    }
    // Unlike the three formats above, these two are returned without validation.
    String getUserDef1Format () {return sharedPrefs.getString ("userdef1_format", act.getString (R.string.userdef1_format_default));}
    String getUserDef2Format () {return sharedPrefs.getString ("userdef2_format", act.getString (R.string.userdef2_format_default));}

    void setStorageType (String type) {
        sharedPrefs.edit ().putString ("data_storage_type", type).apply ();
    }

    // Version Info
    private String getVersionName () {
        // Stays empty if the package lookup fails, which checkFirstBootAfterVersionUp then sees as
        // a version change.
        String version_name = "";
        PackageManager packageManager = act.getPackageManager ();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo (act.getPackageName (), 0);
            version_name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e (logTag, "Cannot get version name" + e);
        }
        return version_name;
    }

    // Handle character codes
    String getDataWritingCharset () {return sharedPrefs.getString ("writing_data_charset", act.getString (R.string.same_as_read));}
    String getDataReadingCharset () {return sharedPrefs.getString ("reading_data_charset", act.getString (R.string.auto_detection));}
    String getLayoutWritingCharset () {return sharedPrefs.getString ("writing_layout_charset", act.getString (R.string.same_as_read));}
    String getLayoutReadingCharset () {return sharedPrefs.getString ("reading_layout_charset", act.getString (R.string.auto_detection));}

    // Initial count of row and column
    int getInitialRowCount () {
        // A stored value below 1 is raised to 1, so a new sheet always has at least one row.
        String rowCount = sharedPrefs.getString ("init_row_count", "160");
        if (rowCount == null || rowCount.equals ("")) rowCount = "160";
        int init = Integer.parseInt (rowCount);
        return init < 1 ? 1 : init;
    }
    int getInitialColumnCount () {
        String columnCount = sharedPrefs.getString ("init_column_count", "16");
        if (columnCount == null || columnCount.equals ("")) columnCount = "16";
        int init = Integer.parseInt (columnCount);
        return init < 1 ? 1 : init;
    }

    // Count of frozen column an row
    int getFrozenColumnCount () {
        String countStr = sharedPrefs.getString ("frozen_column_count", "0");
        if (countStr == null || countStr.equals ("")) countStr = "0"; // Default
        int init = 0;
        // Text that does not parse gives 0, and negative values are raised to 0, so the result is
        // never negative.
        try {
            init = Integer.parseInt (countStr);
        } catch (Exception ignored) {}
        return init >= 0 ? init : 0;
    }
    void setFrozenColumnCount (int column) {
        // Stored as a string, matching the string read back by getFrozenColumnCount.
        sharedPrefs.edit ().putString ("frozen_column_count", String.valueOf (column)).apply ();
    }
    int getFrozenRowCount () {
        String countStr = sharedPrefs.getString ("frozen_row_count", "0");
        if (countStr == null || countStr.equals ("")) countStr = "0"; // Default
        int init = 0;
        try {
            init = Integer.parseInt (countStr);
        } catch (Exception ignored) {}
        return init >= 0 ? init : 0;
    }
    void setFrozenRowCount (int row) {
        sharedPrefs.edit ().putString ("frozen_row_count", String.valueOf (row)).apply ();
    }

    // When shared text is received from other apps via SEND Intent
    boolean getTreatSharedTextDataWithoutProcessing () {
        return sharedPrefs.getBoolean ("treat_shared_text_data_without_processing", false);
        }

    // Silent time between columns and between rows
    int getSilentTimeBetweenColumn () {
        int silentTime = 0;
        String silentTimeStr = sharedPrefs.getString ("silent_time_between_column", "0");
        if (silentTimeStr == null || silentTimeStr.equals ("")) silentTimeStr = "0"; // Silent time between columns
        try {
            // Parse failures and negatives both give 0, meaning no pause.
            silentTime = Integer.parseInt (silentTimeStr);
        } catch (Exception ignored) {}
        return silentTime >= 0 ? silentTime : 0;
    }
    int getSilentTimeBetweenRow () {
        int silentTime = 0;
        String silentTimeStr = sharedPrefs.getString ("silent_time_between_row", "0");
        if (silentTimeStr == null || silentTimeStr.equals ("")) silentTimeStr = "0"; // Silent time between row
        try {
            silentTime = Integer.parseInt (silentTimeStr);
        } catch (Exception ignored) {}
        return silentTime >= 0 ? silentTime : 0;
    }

    // Speech priority
    boolean getPriorityDirectionOfSpeech () {
        return sharedPrefs.getBoolean ("priority_direction_of_speech", false);
    }

    // Commands specified on layout sheet
    String getCommandsAtLoading () {
        // Nothing stored becomes an empty string, so callers need not check for null; layoutMap
        // must already be built.
        String str = layoutMap.get ("CommandsAtLoading_0".toUpperCase ());
        if (str == null) str = "";
        return str;
    }

    // Width and Height seek bar
    boolean isWidthSeekBarShown () {
        return sharedPrefs.getBoolean ("show_width_seekbar", false);
    }
    boolean isHeightSeekBarShown () {
        return sharedPrefs.getBoolean ("show_height_seekbar", false);
    }
    void setWidthSeekBarShown (Boolean flag) {
        sharedPrefs.edit ().putBoolean ("show_width_seekbar", flag).apply ();
    }
    void setHeightSeekBarShown (Boolean flag) {
        sharedPrefs.edit ().putBoolean ("show_height_seekbar", flag).apply ();
    }

    // Check if color code string is valid or not
    boolean isColorCodeStringValid (String code) {
        // Color.parseColor throws for unknown names, malformed hex or null, and each of these
        // counts as invalid.
        try {
            Color.parseColor (code);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Check if Date format code string is valid or not
    boolean isDateTimeFormatStringValid (String code) {
        try {
            new SimpleDateFormat (code, Locale.getDefault ());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Number of decimal places
    int getNumberOfDecimalPlaces () {
        // Negative counts are raised to 0; the default is 10 places.
        String places = sharedPrefs.getString ("number_of_decimal_places", "10");
        if (places == null || places.equals ("")) places = "10"; // Default
        int result =  Integer.parseInt (places);
        return result < 0 ? 0 : result;
    }

    String getVersionNameInPref () {return sharedPrefs.getString ("version_name", "");}
    void setVersionNameToPref (String ver_name) {sharedPrefs.edit ().putString ("version_name", ver_name).apply ();}

    // SQL Select columns
    String getSqlSelectColumnsFromPref () {return sharedPrefs.getString ("sql_select_columns", "*");}
    void setSqlSelectColumnsToPref (String columns) {sharedPrefs.edit ().putString ("sql_select_columns", columns).apply ();}
    // SQL Select tables
    String getSqlSelectTablesFromPref () {return sharedPrefs.getString ("sql_select_tables", "t1");}
    void setSqlSelectTablesToPref (String tables) {sharedPrefs.edit ().putString ("sql_select_tables", tables).apply ();}
    // SQL Select conditions
    String getSqlSelectConditionsFromPref () {return sharedPrefs.getString ("sql_select_conditions", "");}
    void setSqlSelectConditionsToPref (String conditions) {sharedPrefs.edit ().putString ("sql_select_conditions", conditions).apply ();}

    int getDoubleTapInterval () {
        String doubleTapStr = sharedPrefs.getString ("double_tap_interval", "500");
        if (doubleTapStr == null || doubleTapStr.equals ("")) doubleTapStr = "500"; // Default
        return Integer.parseInt (doubleTapStr);
    }

    // Count of history files
    int getHistoryCount () {
        String hisCountStr = sharedPrefs.getString ("count_of_history_files", "3");
        if (hisCountStr == null || hisCountStr.equals ("")) hisCountStr = "3"; // Default
        int result = 3;
        try {
            // A value that does not parse keeps 3, and anything below 1 is raised to 1.
            result = Integer.parseInt (hisCountStr);
        } catch (Exception ignored) {}
        return result >= 1 ? result : 1;
    }

    // Interval between history files
    int getHistoryInterval () {
        String hisIntervalStr = sharedPrefs.getString ("history_interval", "600");
        if (hisIntervalStr == null || hisIntervalStr.equals ("")) hisIntervalStr = "600"; // Default
        int result = 600;
        try {
            result = Integer.parseInt (hisIntervalStr);
        } catch (Exception ignored) {}
        // A negative interval returns the default 600, not 0: "-5" gives 600.
        return result >= 0 ? result : 600;
    }

    // Check first boot after version up
    private boolean checkFirstBootAfterVersionUp () {
        String verCur = getVersionName ();
        String verPre = getVersionNameInPref ();
        // An empty stored version means nothing was recorded yet, as after installation or a reset
        // without a version, so no upgrade dialog is shown.
        if (verPre.equals ("")) return false; // When just after installation
        else return ! verCur.equals (verPre);
    }

    // Show Dialog First Boot After Version Up
    private void showFirstBootAfterVersionUpDialog () {
        DialogFragment dialog = new FirstBootAfterVersionUpDialog ();
        Bundle args = new Bundle ();
        // The version goes into the arguments Bundle so the dialog can read it again if the
        // fragment is recreated.
        args.putString ("version_name", getVersionName ());
        dialog.setArguments (args);
        dialog.show (act.getSupportFragmentManager (), "first_boot_after_version_up_dialog");
    }

    // Show Version Dialog
    void showVersionDialog () {
        DialogFragment dialog = new VersionDialog ();
        Bundle args = new Bundle ();
        args.putString ("version_name", getVersionName ());
        dialog.setArguments (args);
        dialog.show (act.getSupportFragmentManager (), "version_dialog");
    }

    // Dialog For First Boot After Version Up (Internal Class)
    public static class FirstBootAfterVersionUpDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState) {
            String version_name = "";
            Bundle args = getArguments ();
            // An absent Bundle leaves the version blank rather than failing.
            if (args != null) version_name = args.getString ("version_name");

            final MainActivity act = (MainActivity) getActivity ();
            // Without an activity there is no context to inflate or style the dialog, so the base
            // dialog is returned.
            if (act == null) return super.onCreateDialog (savedInstanceState);

            LayoutInflater inflater = (LayoutInflater) act.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate (R.layout.dialog_version_up,
                    act.findViewById (R.id.layout_root));

            AlertDialog.Builder builder = new AlertDialog.Builder (act);
            builder.setTitle (act.getString (R.string.app_name));
            builder.setView (layout);

            TextView versionUpMessage = layout.findViewById (R.id.version_up_message);
            TextView versionName = layout.findViewById (R.id.version_name);
            TextView versionReferLog = layout.findViewById (R.id.version_refer_log);

            versionUpMessage.setText (act.getString (R.string.version_is_upgraded));
            versionName.setText (act.getString (R.string.version) + " " + version_name);
            versionReferLog.setText (act.getString (R.string.refer_changelog));

            final CheckBox checkBoxInitSampleFiles = layout.findViewById (R.id.init_sample_files);
            // Starts unticked, so sample files are only overwritten when the user asks for it.
            checkBoxInitSampleFiles.setChecked (false);

            builder.setPositiveButton (android.R.string.ok, (dialog, id) -> {
                // Init sample files when checked
                if (checkBoxInitSampleFiles.isChecked ()) {
                    // Copying samples runs only when the box is ticked; the activity then loads
                    // them again, as Initialize sample files does.
                    SampleFiles.copySamples (act);
                    act.fileResidentOnMemory = "";
                    act.onResume ();
                }
            });

            return builder.create ();
        }
    }

    // Dialog for version display (Internal Class)
    public static class VersionDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState) {
            String version_name = "";
            Bundle args = getArguments ();
            // Reads the version the same way as the upgrade dialog; without arguments it stays
            // blank.
            if (args != null) version_name = args.getString ("version_name");

            Activity act = getActivity ();
            if (act == null) return super.onCreateDialog (savedInstanceState);

            AlertDialog.Builder builder = new AlertDialog.Builder (act);
            builder.setTitle (act.getString (R.string.app_name));
            builder.setMessage (act.getString (R.string.version) + " " + version_name + "\n"
                    + act.getString (R.string.refer_changelog) + "\n\n" + act.getString (R.string.copyright));
            // The OK button does nothing beyond closing the dialog.
            builder.setPositiveButton (android.R.string.ok, (dialog, id) -> {});

            return builder.create ();
        }
    }

    // Default file
    String getDefaultDataFile () {return "initSheet.xlsx";}
    String getDefaultLayoutFile () {return "initKeypad.xlsx";}
}
