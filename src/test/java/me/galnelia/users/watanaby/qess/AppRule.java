package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does and waits for its background work, for the tests. */
final class AppRule {
    private AppRule() { }

    /**
     * Starts the app as on a fresh install. The app keeps the cursor, the range, the script buffer
     * and the database helper in statics, so what an earlier test left there is cleared first.
     */
    static ActivityController<MainActivity> launch() {
        CurrentState.file = "";
        Range.active = false;
        Range.activeAlt = false;
        Range.setClearAltDataFlag(false);
        KeyInterpreter.clearLeftCommands();
        try {
            java.lang.reflect.Field helper = DbOpenHelper.class.getDeclaredField("dbOpenHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return launchAgain();
    }

    /** Starts the app again in the same process: the statics keep what the last start left. */
    static ActivityController<MainActivity> launchAgain() {
        forgetFileProviderRoots();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("me.galnelia.users.watanaby.qess", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> controller.get().view != null);
        return controller;
    }

    /** Ends the app and starts it again in the same process. */
    static ActivityController<MainActivity> relaunch(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        idle();
        return launchAgain();
    }

    /** Runs the main looper, letting background threads finish, until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits until the data loader, which fills the model on a background thread, has finished. */
    static void waitForLoad(MainActivity act) {
        waitFor(() -> act.getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_holder) == null);
    }

    /** FileProvider keeps the roots of the first test's files folder in a static cache; each test has a new folder. */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of all TextViews under the view, in tree order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Touches the view as a finger does: down, then up. */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** The keypad button with this label. */
    static Button key(MainActivity act, String label) {
        ViewGroup pad = act.findViewById(R.id.keypad_layout);
        for (int i = 0; i < pad.getChildCount(); i++) {
            View b = pad.getChildAt(i);
            if (b instanceof Button && ((Button) b).getText().toString().equals(label)) return (Button) b;
        }
        throw new AssertionError("no key " + label);
    }

    /** Presses the keypad button with this label as a finger does. */
    static void press(MainActivity act, String label) {
        touch(key(act, label));
    }

    static void pressAll(MainActivity act, String... labels) {
        for (String l : labels) press(act, l);
    }

    /** The value of the current cell. */
    static String cell(MainActivity main) {
        CurrentCell cur = main.view.cellTableView.currentCell;
        return main.model.getSsfCellValueEval(cur.posX, cur.posY);
    }

    /** Marks the cells from one corner to the other with the cell menu's "specify range". */
    static void range(MainActivity act, String from, String to) {
        act.view.cellTableView.currentCell.jumpRefStr(from);
        idle();
        assertTrue(act.contextMenuExec(R.id.menu_specify_range_cell));
        idle();
        act.view.cellTableView.currentCell.jumpRefStr(to);
        idle();
    }

    /** The dialog shown last. */
    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog of the dialog fragment with this tag. */
    static AlertDialog dialog(FragmentActivity act, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses the dialog's positive button. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Selects the item in the spinner. */
    static void pick(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        assertEquals(item, spinner.getSelectedItem());
    }

    /** Hands back the result of a screen the activity started: it stops, gets the result and comes back. */
    static void answer(ActivityController<? extends Activity> controller, Intent request, int resultCode, Intent data) {
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.restart().resume();
    }

    /** Writes the keypad layout workbook to another (or the same) file with one more row: column A the key, B its value. */
    static void addLayoutRow(File from, File to, String key, String value) throws Exception {
        try (Workbook wb = WorkbookFactory.create(new FileInputStream(from))) {
            Sheet sheet = wb.getSheetAt(0);
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            row.createCell(0).setCellValue(key);
            row.createCell(1).setCellValue(value);
            try (FileOutputStream out = new FileOutputStream(to)) { wb.write(out); }
        }
    }
}
