/*
 * Lists the database tables that DbModel reports and lets the user pick one, rename one, drop one,
 * or drop them all. A DbModel is opened in onResume and closed in onPause, so every list rebuild
 * and every dialog action uses the instance from the latest resume. makeListView reloads the names
 * into tableList and a new adapter. Tapping a row sends the name back to the caller under
 * "db_table_name" with RESULT_OK and closes the screen. Long-press items open dialog fragments
 * that get the name through their arguments and, on OK, call back into the host's dbModel and
 * rebuild the list.
 */
package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.util.List;

public class DbTableListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    final private static String logTag = "QESS-DbTableListAct";

    /**
     * Recreated on every resume and closed on every pause, so it is only usable between those two
     * callbacks.
     */
    DbModel dbModel = null;
    ListView tableListView = null;
    /**
     * The same list backs the adapter, and onContextItemSelected indexes it by row position, so it
     * must always be replaced together with the adapter, as makeListView does.
     */
    List<String> tableList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_table_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tableListView = findViewById(R.id.db_table_list);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Opening the model here rather than in onCreate pairs it with the close in onPause.
        // Returning from another screen therefore reopens it and reloads the list.
        dbModel = new DbModel(this);
        makeListView();
    }

    @Override
    protected void onPause(){
        super.onPause();
        dbModel.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is built over Strings in makeListView, so the item at any position is a
        // table name.
        String tableName = (String) parent.getItemAtPosition(position);

        Intent intent = new Intent();
        // The caller that started this screen for a result reads the chosen table under this key.
        intent.putExtra("db_table_name", tableName);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_db_table_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_query_drop_all_tables) {
            // Rebuilding the list right after the drop keeps the view matching what is left in the
            // database.
            dbModel.dropAllDbTables();
            makeListView();

        } else if (id == android.R.id.home) {
            onBackPressed();

        }

        // Handled items still fall through to super, so the framework decides the return value in
        // every case.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater minf = getMenuInflater();
        minf.inflate(R.menu.context_menu_db_table_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info comes from the ListView registered in makeListView, so info.position is
        // the long-pressed row and indexes tableList directly.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String tableName = tableList.get(info.position);
        int id = item.getItemId();

        if(id == R.id.context_menu_delete){
            showDelDbTableDialog(tableName);
            return true;
        }
        else if(id == R.id.context_menu_rename){
            showRenameDbTableDialog(tableName);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Reads the current table names from dbModel and builds a new adapter over them. It is called
     * on resume and after every drop or rename, so the view follows each change.
     */
    void makeListView(){
        tableList = dbModel.getDbTableList();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tableList);
        tableListView.setAdapter(adapter);
        tableListView.setOnItemClickListener(this);
        registerForContextMenu(tableListView);
    }

    void showRenameDbTableDialog(String tableName){
        DialogFragment dialogFragment = new RenameDbTableDialogFragment();

        Bundle bundle = new Bundle();
        // The name travels in fragment arguments, so it is still there if the fragment manager
        // recreates the dialog.
        bundle.putString("db_table_name", tableName);
        dialogFragment.setArguments(bundle);

        dialogFragment.show(getSupportFragmentManager(), "rename_db_table");
    }

    /**
     * Static, so the framework can recreate it without an outer instance. It reaches the activity
     * only through getActivity.
     */
    public static class RenameDbTableDialogFragment extends DialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            Bundle args = getArguments();
            DbTableListActivity activity = (DbTableListActivity) getActivity();

            // With no arguments or no host, a plain default dialog is returned and no rename can
            // happen.
            if(args == null || activity == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            String from = args.getString("db_table_name");
            // A missing or empty source name also yields the default dialog instead of the rename
            // form.
            if(from == null || from.equals("")){
                return super.onCreateDialog(savedInstanceState);
            }

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
            // Reuses the copy/move layout, which has a fixed source label and value plus an
            // editable target field.
            View dialogLayout = inflater.inflate(R.layout.dialog_copymove, activity.findViewById(R.id.layout_root));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.rename_db_table);
            builder.setView(dialogLayout);

            TextView fromTextView   = dialogLayout.findViewById(R.id.from_text);
            TextView fromItemView   = dialogLayout.findViewById(R.id.from_item);
            TextView toTextView     = dialogLayout.findViewById(R.id.to_text);
            final EditText toItemEdit     = dialogLayout.findViewById(R.id.to_item);
            toItemEdit.setSingleLine();

            fromTextView.setText(getString(R.string.from_table_name));
            fromItemView.setText(from);
            toTextView.setText(getString(R.string.to_table_name));

            // The target field is pre-filled with the source name passed through
            // addSuffixToFilename with "_1", so the user edits a suggestion rather than starting
            // empty.
            toItemEdit.setText(FileUtilMisc.addSuffixToFilename(from, "_1"));

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // The activity is fetched again at click time rather than captured at creation, so
                // the rename acts on the current host and its current dbModel.
                DbTableListActivity currentActivity = (DbTableListActivity) getActivity();
                String to = toItemEdit.getText().toString();
                // The typed text goes to renameDbTable as entered, and then the list is reloaded
                // from the database.
                currentActivity.dbModel.renameDbTable(from, to);
                currentActivity.makeListView();
            });

            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            });

            return builder.create();
        }
    }

    void showDelDbTableDialog(String tableName){
        // Follows the same pattern as the rename dialog, passing the table name through arguments
        // under the same key.
        DialogFragment dialogFragment = new DelDbTableDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("db_table_name", tableName);
        dialogFragment.setArguments(bundle);

        dialogFragment.show(getSupportFragmentManager(), "del_db_table");
    }

    public static class DelDbTableDialogFragment extends DialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            Bundle args = getArguments();
            DbTableListActivity activity = (DbTableListActivity) getActivity();

            if(args == null || activity == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            // The table name is shown as the dialog message, so the user sees exactly which table
            // the OK button will drop.
            String tableName = args.getString("db_table_name");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.delete_db_table);
            builder.setMessage(tableName);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // As in the rename dialog, the host is looked up when OK is pressed, and the list
                // is rebuilt after the drop.
                DbTableListActivity currentActivity = (DbTableListActivity) getActivity();
                currentActivity.dbModel.dropDbTable(tableName);
                currentActivity.makeListView();
            });

            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            });

            return builder.create();
        }
    }
}
