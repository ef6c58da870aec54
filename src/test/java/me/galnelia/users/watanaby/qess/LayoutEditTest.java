/*
 * Tests keypad layout files and app-wide upkeep in MainActivity. A layout is picked through
 * FileManagerActivity, and a long press opens the layout's sheet for editing; the tests also cover
 * save-as, commands that run when a layout loads, checking and restoring the sample files, the
 * dialog shown after a version change, and resetting preferences. changeKeypad drives the whole
 * round trip between the two activities by hand, since Robolectric launches nothing by itself.
 * Files under the layout and data folders and the default SharedPreferences carry state between
 * steps and across launches, so the order of steps inside a test matters.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import static me.galnelia.users.watanaby.qess.AppRule.key;
import static me.galnelia.users.watanaby.qess.SheetJobsTest.at;
import static me.galnelia.users.watanaby.qess.SheetJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class LayoutEditTest {

    static List<String> keys(MainActivity main) {
        // The keypad's visible texts; the list is empty while the layout is open for editing.
        return AppRule.texts(main.findViewById(R.id.keypad_layout));
    }

    /** Change keypad layout from the menu: the file manager lists layout/, the file is tapped, Main comes back. */
    static void changeKeypad(ActivityController<MainActivity> controller, String file) {
        MainActivity main = controller.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_change_keypad_layout));
        // The menu item asks for FileManagerActivity opened on the layout folder; the request
        // intent is captured so its result can be delivered back.
        Intent request = FilesTest.next(main);
        assertEquals("layout", request.getStringExtra("path"));
        // Main is paused and stopped before the file manager starts, as when leaving it for
        // another screen; it is restarted only after the result is delivered.
        controller.pause().stop();
        FileManagerActivity fm = FilesTest.start(FileManagerActivity.class, request);
        FilesTest.tap(fm, file);
        // Hands the file manager's result code and intent to Main by hand, as if it had come back
        // from startActivityForResult.
        shadowOf(main).receiveResult(request, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
        controller.restart().resume();
        // The new keypad is drawn asynchronously, so this waits until the view exists and has
        // keys.
        AppRule.waitFor(() -> main.view != null && !keys(main).isEmpty());
    }

    /** The one dialog now showing. */
    static AlertDialog shown() {
        AlertDialog dialog = AppRule.dialog();
        // Fails the test if the latest dialog has already been closed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String message(AlertDialog dialog) {
        // Reads the text of the standard message view that AlertDialog uses for its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void changeKeypadLayoutDrawsTheChosenKeypadAndLeavesTheSystemKeyboard() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        main.conf.setSystemKeyboardUsedAlways(true);
        changeKeypad(controller, "textKeypad.xlsx");
        assertEquals("textKeypad.xlsx", main.conf.getLayoutFile());
        // Picking a layout turns off the option, set above, to always use the system keyboard.
        assertFalse(main.conf.isSystemKeyboardUsedAlways());
        List<String> keys = keys(main);
        assertTrue(keys.toString(), keys.containsAll(List.of("a", "z", "Space", "Enter")) && !keys.contains("7"));
        // After the moves, CLR clears the cell and the letters type "tea" into B2.
        AppRule.pressAll(main, "→", "↓", "CLR", "t", "e", "a");
        assertEquals("tea", main.model.getSsfCellValueEval(2, 2));
    }

    @Test
    public void longPressEditsTheButtonsCellAndClosingShowsTheNewLabel() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        // A long press on the default keypad does nothing and returns false.
        assertFalse(key(main, "7").performLongClick());
        assertFalse("the default keypad is not edited", main.conf.isLayoutEditMode());

        changeKeypad(controller, "textKeypad.xlsx");
        SheetView before = main.view;
        // The "c" key comes from cell D3 of textKeypad.xlsx; a long press there swaps main.view to
        // that sheet with D3 current, so the test waits for the view to change.
        key(main, "c").performLongClick();
        AppRule.waitFor(() -> main.view != before);
        assertTrue(main.conf.isLayoutEditMode());
        assertEquals("D3", at(main));
        assertEquals("c", main.model.getSsfCellValueEval(4, 3));
        assertEquals("layout/textKeypad.xlsx", main.getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_mode_message_layout).getVisibility());
        assertTrue(keys(main).isEmpty());
        assertEquals(main.getString(R.string.layout_edit_mode_exit_by_top_right_x), ShadowToast.getTextOfLatestToast());

        EditText edit = main.findViewById(R.id.cell_edit_view);
        AppRule.touch(edit);
        edit.setText("");
        // The trailing newline commits the edit to D3.
        edit.append("cee\n");
        AppRule.idle();
        main.findViewById(R.id.close_layout_mode).performClick();
        AppRule.waitFor(() -> !keys(main).isEmpty());
        assertFalse(main.conf.isLayoutEditMode());
        assertTrue(keys(main).toString(), keys(main).contains("cee") && !keys(main).contains("c"));
        assertEquals("data/initSheet.xlsx", main.getTitle().toString());
        assertEquals("Milk", main.model.getSsfCellValueEval(1, 2));
        assertEquals(View.GONE, main.findViewById(R.id.layout_mode_message_layout).getVisibility());
        File layout = new File(FileUtilMisc.getAbsoluteDirPath(main, "layout"), "textKeypad.xlsx");
        try (Workbook wb = WorkbookFactory.create(new FileInputStream(layout))) {
            // POI counts rows and cells from 0, so getRow(2).getCell(3) is D3, and it shows the
            // edit was saved to the file.
            assertEquals("cee", wb.getSheetAt(0).getRow(2).getCell(3).getStringCellValue());
        }
    }

    @Test
    public void layoutSaveAsWorksOnlyInEditModeAndNewLayoutTellsHow() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        String onlyInEdit = main.getString(R.string.execute_save_as_in_edit);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_layout_file_as));
        AlertDialog dialog = shown();
        // Outside edit mode, saving the layout under a new name only shows a message that it must
        // be done in edit mode.
        assertEquals(onlyInEdit, message(dialog));
        dialog.dismiss();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_layout_file));
        Intent request = FilesTest.next(main);
        // A new layout file opens the file manager with action "new", which only explains how to
        // create one and then returns RESULT_OK.
        assertEquals("new", request.getStringExtra("action"));
        FileManagerActivity fm = FilesTest.start(FileManagerActivity.class, request);
        dialog = shown();
        assertEquals(main.getString(R.string.to_create_new_layout), message(dialog));
        AppRule.ok(dialog);
        assertTrue(fm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());

        changeKeypad(controller, "numberKeypad.xlsx");
        SheetView before = main.view;
        key(main, "7").performLongClick();
        AppRule.waitFor(() -> main.view != before);
        // In edit mode the data file's save-as is refused with the same message.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_data_file_as));
        dialog = shown();
        assertEquals(onlyInEdit, message(dialog));
        dialog.dismiss();
        // B3 of numberKeypad is the cell behind the "7" key, so "seven" becomes that key's label.
        run(main, "<GO B3><CLR>seven");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_layout_file_as));
        dialog = shown();
        EditText name = dialog.findViewById(R.id.save_file_name);
        // The name starts as the current layout's base name, and .xlsx is selected as the
        // extension.
        assertEquals("numberKeypad", name.getText().toString());
        name.setText("myKeypad");
        assertEquals(".xlsx", ((Spinner) dialog.findViewById(R.id.save_file_extension)).getSelectedItem());
        AppRule.ok(dialog);
        assertEquals("myKeypad.xlsx", main.conf.getLayoutFile());
        assertEquals("layout/myKeypad.xlsx", main.getTitle().toString());
        assertTrue(new File(FileUtilMisc.getAbsoluteDirPath(main, "layout"), "myKeypad.xlsx").exists());
        main.findViewById(R.id.close_layout_mode).performClick();
        AppRule.waitFor(() -> !keys(main).isEmpty());
        assertTrue(keys(main).toString(), keys(main).contains("seven") && keys(main).contains("/"));
        // Saving the layout under a new name changes only the layout file; the data file stays
        // initSheet.xlsx.
        assertEquals("initSheet.xlsx", main.conf.getDataFile());
    }

    @Test
    public void commandsAtLoadingOfTheLayoutRunWhenItLoads() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        File dir = new File(FileUtilMisc.getAbsoluteDirPath(main, "layout"));
        // Copies numberKeypad.xlsx to startKeypad.xlsx with one more row named CommandsAtLoading;
        // loading that layout runs its script, which types 7 into E5.
        AppRule.addLayoutRow(new File(dir, "numberKeypad.xlsx"), new File(dir, "startKeypad.xlsx"), "CommandsAtLoading", "<GO E5><CLR>7");
        changeKeypad(controller, "startKeypad.xlsx");
        assertEquals("E5", at(main));
        assertEquals("7", main.model.getSsfCellValueEval(5, 5));
    }

    @Test
    public void checkSamplesNamesTheEditedFileAndInitializeRestoresIt() {
        MainActivity main = AppRule.launch().get();
        // SAVE writes the changed B2 to the data file, so it no longer matches the bundled sample.
        run(main, "<GO B2><CLR>9<SAVE>");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_check_sample_files));
        TextView text = shown().findViewById(R.id.check_samples_message);
        AppRule.waitFor(() -> !text.getText().toString().equals(main.getString(R.string.checking)));
        // Only the changed data file is named, followed by a newline; layout files were not
        // touched, so none are listed.
        assertTrue(text.getText().toString(), text.getText().toString().contains("data/initSheet.xlsx\n"));
        assertFalse(text.getText().toString(), text.getText().toString().contains("layout/"));
        // The folder the check works in is gone once it finishes.
        assertFalse(new File(main.getExternalFilesDir(null), SampleFiles.dirStrForCheckData).exists());
        ShadowDialog.getLatestDialog().dismiss();

        SheetView before = main.view;
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_initialize_sample_files));
        // Initializing reloads the sheet, so the test waits for a new view; B2 is back to the
        // sample value, 2.
        AppRule.waitFor(() -> main.view != before);
        assertEquals("2", main.model.getSsfCellValueEval(2, 2));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_check_sample_files));
        TextView again = shown().findViewById(R.id.check_samples_message);
        AppRule.waitFor(() -> again.getText().toString().equals(main.getString(R.string.all_samples_are_same_as_bundled)));
    }

    @Test
    public void firstStartAfterVersionUpOffersToRestoreTheSamples() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        run(main, "<GO B2><CLR>9");
        // Main is fully destroyed before the stored version is lowered, so the next launch reads
        // the edited preference.
        controller.pause().stop().destroy();
        // A stored version of 0.9, older than 1.0, makes the next start show the version dialog;
        // commit writes it before that launch.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("version_name", "0.9").commit();

        controller = AppRule.launchAgain();
        MainActivity next = controller.get();
        AlertDialog dialog = shown();
        assertEquals(next.getString(R.string.version) + " 1.0", ((TextView) dialog.findViewById(R.id.version_name)).getText().toString());
        // The dialog does not restore anything by itself: the edited 9 is still there, and the
        // restore box starts unchecked.
        assertEquals("9", next.model.getSsfCellValueEval(2, 2));
        CheckBox restore = dialog.findViewById(R.id.init_sample_files);
        assertFalse(restore.isChecked());
        restore.setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.waitFor(() -> "2".equals(next.model.getSsfCellValueEval(2, 2)));
        // Confirming stores the new version, so the third launch shows no dialog and keeps the
        // restored 2.
        assertEquals("1.0", next.conf.getVersionNameInPref());

        MainActivity third = AppRule.relaunch(controller).get();
        assertEquals("2", third.model.getSsfCellValueEval(2, 2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resetPreferencesClearsSettingsAtTheNextResumeOrAfterACrash() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        String version = main.conf.getVersionNameInPref();
        // Sets reset_preferences next to another setting; the next resume clears both but keeps
        // version_name.
        prefs.edit().putBoolean("enter_key_action", true).putBoolean("reset_preferences", true).commit();
        controller.pause().resume();
        AppRule.waitFor(() -> main.view != null);
        assertFalse(prefs.contains("enter_key_action"));
        assertFalse(prefs.contains("reset_preferences"));
        assertEquals(version, prefs.getString("version_name", null));
        assertEquals(main.getString(R.string.reset_all_settings), ShadowToast.getTextOfLatestToast());

        prefs.edit().putBoolean("enter_key_action", true).commit();
        controller.pause();
        AppRule.launchAgain();
        // After a pause and a normal new launch, the setting is kept even though reset_preferences
        // is no longer set.
        assertTrue("kept after a normal end", prefs.getBoolean("enter_key_action", false));
        // A false NormalTermination flag stands for a run that did not end normally; the next
        // launch then clears the settings without any reset request.
        prefs.edit().putBoolean("NormalTermination", false).commit();
        AppRule.launchAgain();
        assertFalse("cleared after a crash", prefs.contains("enter_key_action"));
    }
}
