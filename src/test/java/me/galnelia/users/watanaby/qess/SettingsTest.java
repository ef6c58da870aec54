/*
 * Runs the settings screen the way the main activity starts it, then checks what that activity
 * does with the result. It opens the screen from the options menu and builds it from the captured
 * intent. For the first test it then passes the result back and restarts the main activity. It
 * checks the entry bar position, the column count, dropped date patterns and the Enter key. It
 * also checks the first entry, default and summary of each charset list.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SettingsTest {

    /**
     * Looks up the fragment held in the settings container and casts it; the cast fails if that
     * container holds another kind of fragment.
     */
    private static PreferenceFragmentCompat fragment(SettingsActivity s) {
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void changedSettingsAreReadBackAfterTheResult() {
        ActivityController<MainActivity> main = AppRule.launch();
        MainActivity act = main.get();
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // The captured request is used twice: its intent builds the settings activity, and it is
        // passed back with the result.
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        // The main activity is paused and stopped, so the result later arrives to a stopped
        // activity, as it would on a device.
        main.pause().stop();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        PreferenceFragmentCompat f = fragment(s);
        ((CheckBoxPreference) f.findPreference("entry_bar_below_sheet")).performClick();
        ((CheckBoxPreference) f.findPreference("enter_key_action")).performClick();
        ((ListPreference) f.findPreference("init_column_count")).setValue("32");
        ((EditTextPreference) f.findPreference("date_format")).setText("bad");
        ((EditTextPreference) f.findPreference("datetime_format")).setText("yyyy bad");
        // Lets posted work run before the summary and result code are read.
        AppRule.idle();
        assertEquals("32", f.findPreference("init_column_count").getSummary().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        s.finish();
        // Passes the settings result back to the main activity, so it handles the result before it
        // restarts.
        shadowOf(act).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        main.restart().resume();
        // The main activity builds its view again after the result, so the test waits until that
        // view exists.
        AppRule.waitFor(() -> act.view != null);

        // The entry bar moved below the sheet, so the top frame is empty and the bottom frame
        // holds it.
        assertEquals(0, ((ViewGroup) act.findViewById(R.id.top_entry_frame)).getChildCount());
        assertEquals(1, ((ViewGroup) act.findViewById(R.id.bottom_entry_frame)).getChildCount());
        // With the setting at 32 the table reports 33 columns, one more than the chosen value.
        assertEquals(33, act.view.cellTableView.getTableColumnCount());
        // invalid patterns are dropped with a message naming the setting
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        assertFalse(prefs.contains("date_format") || prefs.contains("datetime_format"));
        // The toast text is also the failure message, so a failing run shows what was actually
        // displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(act.getString(R.string.pref_datetime_format)));
        // Enter in the entry bar now moves right
        act.view.cellTableView.currentCell.jumpRefStr("B2");
        ((EditText) act.findViewById(R.id.cell_edit_view)).setText("7\n");
        AppRule.idle();
        // Cells are addressed as (column, row) counted from 1, so B2 is (2, 2).
        assertEquals("7", act.model.getSsfCellValueEval(2, 2));
        // Enter moved the cursor right from B2 to C2, so the column goes to 3 and the row stays at
        // 2.
        assertEquals(3, act.view.cellTableView.currentCell.posX);
        assertEquals(2, act.view.cellTableView.currentCell.posY);
    }

    @Test
    public void charsetListsOfferDetectionOrSameAsReadFirst() {
        MainActivity act = AppRule.launch().get();
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
        // Row 0 holds the reading lists and row 1 the writing lists; first[i] is the entry
        // expected at the head of row i.
        String[][] keys = {{"reading_data_charset", "reading_layout_charset"}, {"writing_data_charset", "writing_layout_charset"}};
        String[] first = {s.getString(R.string.auto_detection), s.getString(R.string.same_as_read)};
        for (int i = 0; i < 2; i++) {
            for (String key : keys[i]) {
                ListPreference lp = fragment(s).findPreference(key);
                assertEquals(key, first[i], lp.getEntries()[0].toString());
                assertTrue(key, Arrays.asList(lp.getEntryValues()).contains("UTF-8"));
                // The default value is the same display string as the first entry, not a charset
                // name.
                assertEquals(key, first[i], lp.getValue());
                assertEquals(key, first[i], lp.getSummary().toString());
            }
        }
    }
}
