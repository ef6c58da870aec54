/*
 * Hosts a preference fragment and reports back to the activity that started it which settings were
 * changed. While the fragment is resumed it listens for shared-preference changes. Each change to
 * one of four watched keys sets a matching static flag. After any change the fragment refreshes
 * every summary and calls setChanged(true), which packs all four flags into the result intent. The
 * four charset lists are filled from the runtime's available charsets at creation and again on
 * each click.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Static, so the flags outlast the fragment and the activity instance. The listener sets them
     * to true, and setChanged reads them. Nothing in this file sets them back to false.
     */
    static Boolean flagChangedReadingDataCharset = false;
    static Boolean flagChangedReadingLayoutCharset = false;
    static Boolean flagChangedImageThumbnail = false;
    static Boolean flagChangedEntryBarBelowSheet = false;

    private static final String logTag = "QESS-SettingsAct";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        // The fragment goes into the R.id.settings container of the layout that setContentView has
        // just inflated.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();

        // The support action bar can be null under a theme without one, so the up arrow is only
        // enabled when it exists.
        if (getSupportActionBar() !=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /* アクションバーで<-の時の処理 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with whatever result setChanged last set. If no setting changed,
        // Android delivers RESULT_CANCELED with no data.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * All four flags are written on every call, whatever the value of changed, and each flag
     * reflects every change made so far. For example, toggling only image_thumbnail gives
     * changed_image_thumbnail true and leaves the other three false.
     */
    public void setChanged(boolean changed)
    {
        final Intent intent = new Intent();
        Bundle extra = new Bundle();
            extra.putBoolean("changed_reading_data_charset", flagChangedReadingDataCharset);
            extra.putBoolean("changed_reading_layout_charset", flagChangedReadingLayoutCharset);
            extra.putBoolean("changed_image_thumbnail", flagChangedImageThumbnail);
            extra.putBoolean("changed_entry_bar_below_sheet", flagChangedEntryBarBelowSheet);
        intent.putExtras(extra);
        setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
    }




    public static class SettingsFragment
            extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        SharedPreferences sharedPrefs;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // The XML must be inflated before preparePreferenceLists can find the lists.
            // sharedPrefs must be set before resetSummary, because resetSummary reads from it.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            preparePreferenceLists();
            sharedPrefs = getPreferenceManager().getSharedPreferences();
            resetSummary();
        }


        /*  リスナー  */
        @Override
        public void onResume()
        {
            super.onResume();
            // Summaries are refreshed on every resume, not only at creation.
            resetSummary();
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            // Registering here and unregistering in onPause means only changes made while the
            // screen is active set flags or the result.
            if (sharedPreferences != null) {
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            if (sharedPreferences != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }



        /**
         * Each of the four lists is filled now and refilled on every click. The listener returns
         * false, so the normal click handling that opens the choice dialog still runs.
         */
        private void preparePreferenceLists() {
            final ListPreference readDataPrefs = findPreference("reading_data_charset");
            if (readDataPrefs != null) {
                setReadCharsetListPreferenceData(readDataPrefs);
                readDataPrefs.setOnPreferenceClickListener((pref) -> {
                    setReadCharsetListPreferenceData(readDataPrefs);
                    return false;
                });
            }

            final ListPreference readLayoutPrefs = findPreference("reading_layout_charset");
            if (readLayoutPrefs != null) {
                setReadCharsetListPreferenceData(readLayoutPrefs);
                readLayoutPrefs.setOnPreferenceClickListener((pref) -> {
                    setReadCharsetListPreferenceData(readLayoutPrefs);
                    return false;
                });
            }

            final ListPreference writeDataPrefs = findPreference("writing_data_charset");
            if (writeDataPrefs != null) {
                setWriteCharsetListPreferenceData(writeDataPrefs);
                writeDataPrefs.setOnPreferenceClickListener((pref) -> {
                    setWriteCharsetListPreferenceData(writeDataPrefs);
                    return false;
                });
            }

            final ListPreference writeLayoutPrefs = findPreference("writing_layout_charset");
            if (writeLayoutPrefs != null) {
                setWriteCharsetListPreferenceData(writeLayoutPrefs);
                writeLayoutPrefs.setOnPreferenceClickListener((pref) -> {
                    setWriteCharsetListPreferenceData(writeLayoutPrefs);
                    return false;
                });
            }
        }


        /**
         * Entries and values are the same strings, so the stored value is either a charset name or
         * the auto-detection label. Charset.availableCharsets() is a sorted map, so the names
         * follow that label in alphabetical order.
         */
        void setReadCharsetListPreferenceData(ListPreference lp)
        {
            ArrayList<CharSequence> arrayList = new ArrayList<>();
            arrayList.add(getString(R.string.auto_detection));
            arrayList.addAll(Charset.availableCharsets().keySet());
            CharSequence[] entries = arrayList.toArray(new CharSequence[0]);
            lp.setEntries(entries);
            lp.setEntryValues(entries);
            lp.setDefaultValue(getString(R.string.auto_detection));
        }

        /**
         * Same as the reading list, but the first entry is the same-as-read label.
         */
        void setWriteCharsetListPreferenceData(ListPreference lp)
        {
            ArrayList<CharSequence> arrayList = new ArrayList<>();
            arrayList.add(getString(R.string.same_as_read));
            arrayList.addAll(Charset.availableCharsets().keySet());
            CharSequence[] entries = arrayList.toArray(new CharSequence[0]);
            lp.setEntries(entries);
            lp.setEntryValues(entries);
            lp.setDefaultValue(getString(R.string.same_as_read));
        }



        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Any key, including an unwatched one such as a writing charset, still reaches
            // resetSummary and setChanged(true). So RESULT_OK can be set while all four flags stay
            // false.
            if (key.equals("reading_data_charset")) {
                flagChangedReadingDataCharset = true;
            }
            if (key.equals("reading_layout_charset")) {
                flagChangedReadingLayoutCharset = true;
            }
            if (key.equals("image_thumbnail")) {
                flagChangedImageThumbnail = true;
                // Only image_thumbnail shows a long toast when it changes.
                MyToast.show(getActivity(), getString(R.string.if_thumbnail_cannot_fit), Toast.LENGTH_LONG);
            }
            if (key.equals("entry_bar_below_sheet")) {
                flagChangedEntryBarBelowSheet = true;
            }

            resetSummary();
            // getActivity() is null when the fragment is detached; in that case the result is not
            // updated.
            SettingsActivity sa = (SettingsActivity) getActivity();
            if (sa != null) {
                sa.setChanged(true);
            }
        }


        /** 設定したPrefsのsummaryを表示する処理 **/
        void resetSummary()
        {
            // Walks the top level and hands each group to setupPrefsRecursive. Checkboxes and
            // switches are skipped because they store booleans, and SharedPreferences.getString on
            // a boolean key throws ClassCastException. A keyless preference gets no summary, and a
            // key with no stored value shows an empty summary.
            PreferenceScreen ps = getPreferenceScreen();
            int cnt = ps.getPreferenceCount();

            for (int i= 0; i < cnt; i++) {
                Preference p = ps.getPreference(i);
                if(p instanceof PreferenceGroup){
                    //再帰呼び出し
                    setupPrefsRecursive((PreferenceGroup)p);
                } else if (!(p instanceof CheckBoxPreference) && !(p instanceof SwitchPreferenceCompat)) {
                    String key = p.getKey();
                    if (key != null) {
                        p.setSummary(sharedPrefs.getString(key, ""));
                    }
                }
            }
        }

        /**
         * Applies the same summary rule as resetSummary to groups at any depth.
         */
        private void setupPrefsRecursive(PreferenceGroup pg)
        {
            int cnt = pg.getPreferenceCount();
            for (int i= 0; i < cnt; i++) {
                Preference p = pg.getPreference(i);
                if(p instanceof PreferenceGroup){
                    setupPrefsRecursive((PreferenceGroup)p);
                } else if (!(p instanceof CheckBoxPreference) && !(p instanceof SwitchPreferenceCompat)) {
                    String key = p.getKey();
                    if (key != null) {
                        p.setSummary(sharedPrefs.getString(key, ""));
                    }
                }
            }
        }
    }

}
