/*
 * Checks that menus, context menus and taps on the main screen lead to the right screens and
 * dialogs. Expected menu contents come from menu resources inflated into a bare MenuBuilder and
 * are compared as ordered item id lists. Context menus are reached by long-pressing cell views,
 * and ranges are selected by feeding synthetic touch events through drag. Started screens are read
 * from the shadow's next started intent and built by open, which also checks a key view and the
 * action bar. Dialog fragments are checked by assertShown.
 */
package me.galnelia.users.watanaby.qess;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ScreensTest {

    private static List<Integer> ids(Menu menu) {
        List<Integer> out = new ArrayList<>();
        // Ids are kept in menu order, so comparisons also check the order of items.
        for (int i = 0; i < menu.size(); i++) out.add(menu.getItem(i).getItemId());
        return out;
    }

    private static List<Integer> ids(Activity act, int menuRes) {
        // A fresh MenuBuilder holds only what the resource declares, not what the activity adds,
        // removes or hides at runtime.
        Menu menu = new MenuBuilder(act);
        act.getMenuInflater().inflate(menuRes, menu);
        return ids(menu);
    }

    /** Long-presses the cell view at (x, y) and returns the context menu's title and item ids. */
    private static List<Object> longPress(MainActivity act, int x, int y) {
        TextView cell = act.view.cellTableView.getCellView(x, y);
        // performLongClick returns true only when a long-click handler consumed the press. The
        // context menu that follows is read as an AlertDialog whose list items are MenuItems. The
        // result is its title followed by the item ids, and the dialog is dismissed so it does not
        // stay open into the next call.
        assertTrue(cell.performLongClick());
        AlertDialog dialog = AppRule.dialog();
        List<Object> out = new ArrayList<>();
        out.add(shadowOf(dialog).getTitle().toString());
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) out.add(((MenuItem) items.getItem(i)).getItemId());
        dialog.dismiss();
        return out;
    }

    private static List<Object> expected(String title, List<Integer> ids) {
        // Builds the same shape longPress returns, title then ids, so one assertEquals compares
        // both.
        List<Object> out = new ArrayList<>();
        out.add(title);
        out.addAll(ids);
        return out;
    }

    /** Drags across the cell table from one cell to another, as the finger would. */
    static void drag(MainActivity act, int fromX, int fromY, int toX, int toY) {
        // Each step looks up the cell view currently bound at (x, y) and sends its event at the
        // cell's horizontal centre and its row's vertical centre. Cell x is relative to the row
        // and row y is relative to the recycler view, so the point is in the recycler view's
        // coordinates. The sequence is down on the start cell, then move and up on the end cell.
        // For example, (1, 2) to (2, 3) selects A2:B3.
        RecyclerView rcv = act.findViewById(R.id.cell_table_recycler_view);
        for (int[] p : new int[][]{{fromX, fromY, MotionEvent.ACTION_DOWN}, {toX, toY, MotionEvent.ACTION_MOVE},
                {toX, toY, MotionEvent.ACTION_UP}}) {
            TextView cell = act.view.cellTableView.tableRecyclerView.getCellView(rcv, p[0], p[1]);
            View row = (View) cell.getParent();
            act.onTouchInRecyclerView(rcv, MotionEvent.obtain(0, 0, p[2],
                    cell.getX() + cell.getWidth() / 2f, row.getY() + row.getHeight() / 2f, 0));
        }
        AppRule.idle();
    }

    /**
     * Order is cell, column, row, sheet, and the menus array in the options-menu test uses the
     * same indices.
     */
    private static final int[] OPERATE = {R.id.menu_operate_cell, R.id.menu_operate_column, R.id.menu_operate_row,
            R.id.menu_operate_sheet};

    /** The main menu as the toolbar holds it after onCreateOptionsMenu and onPrepareOptionsMenu. */
    private static Menu mainMenu(MainActivity act) {
        // invalidateOptionsMenu only schedules a rebuild. Idling lets onCreateOptionsMenu and
        // onPrepareOptionsMenu run, so titles reflect the current selection.
        act.invalidateOptionsMenu();
        AppRule.idle();
        return ((Toolbar) act.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<String> operateTitles(MainActivity act) {
        Menu menu = mainMenu(act);
        List<String> out = new ArrayList<>();
        for (int id : OPERATE) out.add(menu.findItem(id).getTitle().toString());
        return out;
    }

    @Test
    public void optionsMenuTitlesOperateSubmenusWithCurrentPosition() {
        MainActivity act = AppRule.launch().get();
        String cell = act.getString(R.string.cell_), column = act.getString(R.string.column_),
                row = act.getString(R.string.row_), sheet = act.getString(R.string.sheet_);
        // Index 0 is the header on both axes: x 2 is column B and y 3 is row 3, so clicking (2, 3)
        // gives B3. The sheet title always shows " (0)".
        act.view.cellTableView.getCellView(2, 3).performClick();
        assertEquals(List.of(cell + " (B3)", column + " (B)", row + " (3)", sheet + " (0)"), operateTitles(act));
        // Dragging from (1, 2) to (2, 3) covers columns 1 to 2 and rows 2 to 3. This gives A2:B3,
        // A:B and 2:3.
        drag(act, 1, 2, 2, 3);
        assertEquals(List.of(cell + " (A2:B3)", column + " (A:B)", row + " (2:3)", sheet + " (0)"), operateTitles(act));

        Menu menu = mainMenu(act);
        List<Integer> cellItems = ids(act, R.menu.context_menu_cell);
        // The cell submenu in the main menu leaves out the operate column, row and sheet entries
        // that the cell context menu has, so they are dropped from the expected ids. menus[0]
        // stays unused because index 0 compares against cellItems.
        cellItems.removeAll(List.of(R.id.menu_operate_column, R.id.menu_operate_row, R.id.menu_operate_sheet));
        int[] menus = {0, R.menu.context_menu_column, R.menu.context_menu_row, R.menu.context_menu_sheet};
        for (int i = 0; i < OPERATE.length; i++) {
            assertEquals(i == 0 ? cellItems : ids(act, menus[i]), ids(menu.findItem(OPERATE[i]).getSubMenu()));
        }
    }

    @Test
    public void longPressOpensTheContextMenuOfWhereItIs() {
        MainActivity act = AppRule.launch().get();
        String cell = act.getString(R.string.cell_), column = act.getString(R.string.column_),
                row = act.getString(R.string.row_), sheet = act.getString(R.string.sheet_);
        List<Integer> cellMenu = ids(act, R.menu.context_menu_cell), columnMenu = ids(act, R.menu.context_menu_column),
                rowMenu = ids(act, R.menu.context_menu_row), sheetMenu = ids(act, R.menu.context_menu_sheet);
        // The cell context menu resource must hold both ordinary entries and the operate submenus
        // that the options-menu test removes.
        assertTrue(cellMenu.containsAll(List.of(R.id.menu_input_formula, R.id.menu_operate_sheet)));
        assertEquals(expected(cell + " (B3)", cellMenu), longPress(act, 2, 3));
        // Long-pressing a header picks the menu: (3, 0) is column C's header, (0, 4) is row 4's
        // header and (0, 0) is the corner, which gives the sheet menu.
        assertEquals(expected(column + " (C)", columnMenu), longPress(act, 3, 0));
        assertEquals(expected(row + " (4)", rowMenu), longPress(act, 0, 4));
        assertEquals(expected(sheet + " (0)", sheetMenu), longPress(act, 0, 0));

        drag(act, 1, 2, 2, 3);
        // With A2:B3 selected, long-pressing B4 outside it gives the cell menu for A2:B4, so the
        // range grows to the pressed cell.
        assertEquals(expected(cell + " (A2:B4)", cellMenu), longPress(act, 2, 4));
        act.onBackPressed();
        drag(act, 1, 0, 2, 0);
        // After a drag across column headers A to B, a long press on B4 still gives the column
        // menu for A:B. The kind of the selection decides the menu, not where the press lands.
        assertEquals(expected(column + " (A:B)", columnMenu), longPress(act, 2, 4));
        act.onBackPressed();
        drag(act, 0, 2, 0, 3);
        // After selecting rows 2:3 by their headers, a long press on B4 extends the row range to
        // 2:4.
        assertEquals(expected(row + " (2:4)", rowMenu), longPress(act, 2, 4));
        act.onBackPressed();
        drag(act, 0, 0, 2, 3);
        // A drag starting at the corner selects the whole sheet, so any long press gives the sheet
        // menu.
        assertEquals(expected(sheet + " (0)", sheetMenu), longPress(act, 2, 4));
        act.onBackPressed();

        // After freezing at D3, long-pressing (1, 3), a cell to its left, gives the frozen menu
        // titled frozen_cell.
        act.view.cellTableView.getCellView(3, 3).performClick();
        act.contextMenuExec(R.id.menu_freeze_up_and_left_side);
        AppRule.idle();
        assertEquals(expected(act.getString(R.string.frozen_cell), ids(act, R.menu.context_menu_frozen)),
                longPress(act, 1, 3));
    }

    /** Starts the screen the app asked for, as the system would, and checks its key view and action bar. */
    private static Activity open(Intent intent, Class<?> cls, int keyView) {
        // The intent must exist and name the expected class. setup runs the new activity up to
        // resumed, and the idle lets posted work finish. The cast to AppCompatActivity fails if
        // the screen is not one.
        Class<? extends Activity> type = cls.asSubclass(Activity.class);
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        AppRule.idle();
        assertNotNull(type.getSimpleName(), screen.findViewById(keyView));
        assertNotNull(type.getSimpleName(), ((AppCompatActivity) screen).getSupportActionBar());
        return screen;
    }

    private static Menu toolbarMenu(Activity screen) {
        // At least one toolbar item is required, so a screen whose menu was not inflated fails
        // here.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(screen.getClass().getSimpleName() + " menu", menu.size() > 0);
        return menu;
    }

    private static void assertShowsAsset(WebViewActivity page) throws Exception {
        // The page must be loaded from the packaged assets. Opening the path with the asset
        // manager throws if that asset does not exist.
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        page.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void mainMenuOpensItsScreens() throws Exception {
        MainActivity act = AppRule.launch().get();
        Menu menu = mainMenu(act);
        // Each row holds the menu id, the expected screen class, a view that screen must contain,
        // and the "action" extra the file manager must get, or null when none is checked.
        Object[][] cases = {
                {R.id.menu_open_data_file, FileManagerActivity.class, R.id.file_manage_list_view, "open"},
                {R.id.menu_open_layout_file, FileManagerActivity.class, R.id.file_manage_list_view, "open"},
                {R.id.action_operate_file, FileManagerActivity.class, R.id.file_manage_list_view, "operate"},
                {R.id.action_split_data_file, FileManagerActivity.class, R.id.file_manage_list_view, "split"},
                {R.id.action_export_file, FileExportActivity.class, R.id.export_ok, null},
                {R.id.action_import_file, FileImportActivity.class, R.id.import_ok, null},
                {R.id.action_backup, FileBackupActivity.class, R.id.backup_ok, null},
                {R.id.action_restore, FileRestoreActivity.class, R.id.restore_ok, null},
                {R.id.action_delete_external_file, FileDeleteExternalActivity.class, R.id.del_ext_ok, null},
                {R.id.menu_load_data_file_via_sql, DbQueryActivity.class, R.id.db_result_text, null},
                {R.id.menu_settings, SettingsActivity.class, R.id.settings, null},
                {R.id.action_show_how_to, WebViewActivity.class, R.id.web_view, null},
                {R.id.action_how_to_start, WebViewActivity.class, R.id.web_view, null},
                {R.id.action_show_help, WebViewActivity.class, R.id.web_view, null},
                {R.id.action_show_get_no_ad_app, WebViewActivity.class, R.id.web_view, null},
        };
        for (Object[] c : cases) {
            assertTrue(act.onOptionsItemSelected(menu.findItem((Integer) c[0])));
            // getNextStartedActivity removes the intent it returns, so each case sees only the
            // screen its own menu item started.
            Intent intent = shadowOf(act).getNextStartedActivity();
            Activity screen = open(intent, (Class<?>) c[1], (Integer) c[2]);
            if (c[3] != null) assertEquals(c[3], intent.getStringExtra("action"));
            if (screen instanceof WebViewActivity) assertShowsAsset((WebViewActivity) screen);
            if (screen instanceof DbQueryActivity) toolbarMenu(screen);
            if (screen instanceof SettingsActivity) {
                // The settings fragment must be attached under R.id.settings and hold at least one
                // preference.
                Fragment settings = ((SettingsActivity) screen).getSupportFragmentManager().findFragmentById(R.id.settings);
                assertTrue(((PreferenceFragmentCompat) settings).getPreferenceScreen().getPreferenceCount() > 0);
            }
        }
    }

    @Test
    public void cellMenuOpensItsScreens() throws Exception {
        MainActivity act = AppRule.launch().get();
        act.view.cellTableView.getCellView(2, 3).performClick();
        // Every case runs with B3 as the current cell, selected just above.
        Object[][] cases = {
                {R.id.menu_input_formula, InputFormulaActivity.class, R.id.formula_edit_text},
                {R.id.menu_input_series_data, InputSeriesDataActivity.class, R.id.series_start_value},
                {R.id.menu_full_screen_edit, TextEditorActivity.class, R.id.textedit_view},
                {R.id.menu_hand_write_cell, HandWriteActivity.class, R.id.hand_write_layout},
                {R.id.menu_sql_query_cell, DbQueryActivity.class, R.id.db_result_text},
        };
        for (Object[] c : cases) {
            assertTrue(act.contextMenuExec((Integer) c[0]));
            Activity screen = open(shadowOf(act).getNextStartedActivity(), (Class<?>) c[1], (Integer) c[2]);
            if (screen instanceof HandWriteActivity) toolbarMenu(screen);
            if (screen instanceof DbQueryActivity) {
                // The query screen's own menu opens the table list and the help page, and both
                // intents are taken from the query screen's shadow.
                Menu menu = toolbarMenu(screen);
                screen.onOptionsItemSelected(menu.findItem(R.id.menu_query_db_table_list));
                toolbarMenu(open(shadowOf(screen).getNextStartedActivity(), DbTableListActivity.class, R.id.db_table_list));
                screen.onOptionsItemSelected(menu.findItem(R.id.menu_query_help));
                assertShowsAsset((WebViewActivity) open(shadowOf(screen).getNextStartedActivity(), WebViewActivity.class, R.id.web_view));
            }
        }
        // Dragging (2, 2) to (3, 6) selects B2:C6 before the graph entry runs.
        drag(act, 2, 2, 3, 6);
        act.contextMenuExec(R.id.menu_draw_graph_cell);
        toolbarMenu(open(shadowOf(act).getNextStartedActivity(), GraphActivity.class, R.id.graph_frame));

        act.contextMenuExec(R.id.menu_capture_audio_cell);
        // The capture request is implicit, so it is resolved through the package manager to check
        // that the app's own SoundRecorder handles it. The class name is then set so open can
        // build it.
        Intent record = DevicesTest.grantAndGetLaunched(act, 2017, Manifest.permission.RECORD_AUDIO);
        ResolveInfo recorder = act.getPackageManager().resolveActivity(record, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SoundRecorder.class.getName(), recorder.activityInfo.name);
        open(record.setClassName(act, recorder.activityInfo.name), SoundRecorder.class, R.id.record_button);
    }

    @Test
    public void fileManagerOpensSplitAndPreview() {
        MainActivity act = AppRule.launch().get();
        Menu menu = mainMenu(act);
        act.onOptionsItemSelected(menu.findItem(R.id.action_split_data_file));
        Activity splitList = open(shadowOf(act).getNextStartedActivity(), FileManagerActivity.class, R.id.file_manage_list_view);
        ListView list = splitList.findViewById(R.id.file_manage_list_view);
        // The row at the position of initSheet.xlsx is clicked, and that must start the split
        // screen for it.
        int i = FilesTest.position((FileManagerActivity) splitList, "initSheet.xlsx");
        list.performItemClick(list.getChildAt(i), i, i);
        open(shadowOf(splitList).getNextStartedActivity(), SplitFileActivity.class, R.id.split_max_rows);

        act.onOptionsItemSelected(menu.findItem(R.id.menu_open_data_file));
        Activity openList = open(shadowOf(act).getNextStartedActivity(), FileManagerActivity.class, R.id.file_manage_list_view);
        list = openList.findViewById(R.id.file_manage_list_view);
        // In the open list, clicking the row's image view must start the sheet previewer. Its text
        // must include "Milk" from the sample sheet.
        list.getChildAt(FilesTest.position((FileManagerActivity) openList, "initSheet.xlsx")).findViewById(R.id.image_view).performClick();
        Activity preview = open(shadowOf(openList).getNextStartedActivity(), SheetPreviewerActivity.class, R.id.sheet_content_view);
        assertTrue(((TextView) preview.findViewById(R.id.sheet_content_view)).getText().toString().contains("Milk"));
    }

    @Test
    public void toastHoldsNoScreenThatMayClose() {
        MainActivity act = AppRule.launch().get();
        MyToast.show(act, "Saved", Toast.LENGTH_SHORT);
        // MyToast's static toast is read by reflection, and its context must not be an Activity,
        // so the static field cannot keep a closed screen alive.
        Object toast = ReflectionHelpers.getStaticField(MyToast.class, "toast");
        assertFalse(ReflectionHelpers.getField(toast, "mContext") instanceof Activity);
    }

    @Test
    public void doubleTapOnAudioCellOpensThePlayer() throws Exception {
        MainActivity act = AppRule.launch().get();
        // The 16 bytes are never decoded, because ShadowMediaPlayer gets the media info for this
        // file's URI below.
        try (FileOutputStream out = new FileOutputStream(new File(FilesTest.dir(act, "media"), "voice.m4a"))) { out.write(new byte[16]); }
        act.view.cellTableView.getCellView(2, 3).performClick();
        // The first click makes B3 current, and the upper-case "MEDIA:" prefix must also count as
        // a media reference. The second click, after idling, must start a view intent.
        act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue("MEDIA:voice.m4a");
        AppRule.idle();
        act.view.cellTableView.getCellView(2, 3).performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        ResolveInfo player = act.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SoundPlayer.class.getName(), player.activityInfo.name);
        // ShadowMediaPlayer needs media info registered for a data source before the player can
        // prepare it. MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, view.getData()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(view.setClassName(act, player.activityInfo.name), SoundPlayer.class, R.id.player_button_play);
    }

    @Test
    public void mainMenusShowTheirDialogs() {
        MainActivity act = AppRule.launch().get();
        Menu menu = mainMenu(act);
        // Each menu item must leave exactly one showing dialog fragment of the listed class.
        Object[][] cases = {
                {R.id.menu_save_data_file_as, MainActivity.SaveAsDialogFragment.class},
                {R.id.menu_sort_rows_sheet, MainActivity.SortRowsDialogFragment.class},
                {R.id.menu_text_align_cell, MainActivity.TextAlignDialogFragment.class},
                {R.id.menu_font_cell, FontSettingDialogFragment.class},
                {R.id.menu_fill_color_cell, FillColorDialogFragment.class},
                {R.id.menu_border_cell, BorderSettingDialogFragment.class},
                {R.id.menu_type_and_format_cell, Tools.ChangeTypeAndFormatDialog.class},
                {R.id.menu_rename_sheet, Tools.RenameSheetDialog.class},
                {R.id.menu_generate_qr_code_cell, MainActivity.ShowQRCodeDisplayDialogFragment.class},
                {R.id.action_show_version, Conf.VersionDialog.class},
                {R.id.action_check_sample_files, MainActivity.CheckSamplesDialog.class},
                {R.id.action_return_to_previous_save, MainActivity.HistoryDialogFragment.class},
        };
        for (Object[] c : cases) {
            assertTrue(act.onOptionsItemSelected(menu.findItem((Integer) c[0])));
            assertShown(act, (Class<?>) c[1]);
        }
        // The search-replace item does not show the dialog itself. Clicking the
        // R.id.search_replace_menu view it brings up does.
        act.onOptionsItemSelected(menu.findItem(R.id.menu_search_replace_sheet));
        AppRule.idle();
        act.findViewById(R.id.search_replace_menu).performClick();
        assertShown(act, MainActivity.SearchReplaceDialog.class);

        // New file goes through the file manager with action "new", and that screen must show its
        // own new-file dialog once started.
        act.onOptionsItemSelected(menu.findItem(R.id.menu_new_data_file));
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals("new", intent.getStringExtra("action"));
        assertShown(open(intent, FileManagerActivity.class, R.id.file_manage_list_view), FileManagerActivity.NewFileDialogFragment.class);
    }

    /** The one dialog fragment now showing is of the given class; it is then dismissed. */
    private static void assertShown(Activity screen, Class<?> cls) {
        AppRule.idle();
        // Only fragments whose dialog exists and is showing count, so ones still held by the
        // fragment manager after dismissal are ignored. The shown one is dismissed and the looper
        // idled, so the next case starts with none showing.
        List<DialogFragment> shown = new ArrayList<>();
        for (Fragment f : ((AppCompatActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) shown.add((DialogFragment) f);
        }
        assertEquals(cls.getSimpleName(), 1, shown.size());
        assertEquals(cls, shown.get(0).getClass());
        shown.get(0).dismiss();
        AppRule.idle();
    }
}
