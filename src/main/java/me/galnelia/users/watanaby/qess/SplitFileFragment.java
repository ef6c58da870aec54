/*
 * Shows the form for splitting a spreadsheet book into parts and runs the split in a background
 * loader. onViewCreated takes the book's folder path and file name from the fragment arguments and
 * wires the start and cancel buttons. A start click turns the form fields and the text-separator
 * preference into a Bundle through prepareArgs, and hands it to a SplitFileAsync loader. When the
 * loader finishes, when it is reset, or when the fragment is destroyed, the loader is destroyed
 * and the host activity is finished, so the screen serves a single split.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

public class SplitFileFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<String> {

    private static final String logTag = "QESS-SplitFileFragment";

    /**
     * A single loader id is shared by initLoader in onClick and by every destroyLoader call, so
     * cancel and cleanup reach the loader that start created.
     */
    private static final int LOADER_ID = 2;

    /**
     * Folder path and file name of the book, copied from the fragment arguments in onViewCreated
     * and read by prepareArgs. Both stay null if the arguments or the activity were missing.
     */
    private String path = null;
    private String filename = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /// xml レイアウトファイルを Java のビューオブジェクトに変換しておく。
        return inflater.inflate(R.layout.fragment_split_file, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args=getArguments();
        Activity act = getActivity();

        // Without arguments or an activity nothing is wired, and the buttons do nothing. The views
        // are looked up through the activity rather than through the fragment's own view.
        if ((args != null) && (act != null)) {
            path = args.getString("path");
            filename = args.getString("filename");

            View button = act.findViewById(R.id.button_split_file_start);
            button.setOnClickListener(this);
            button = act.findViewById(R.id.button_split_file_cancel);
            button.setOnClickListener(this);

            TextView t = act.findViewById(R.id.input_file_to_split);
            t.setText(filename);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final Activity act = getActivity();
        if (act == null) {
            return;
        }

        int id = view.getId();
        // initLoader reuses a loader that already exists under LOADER_ID and ignores the new args,
        // so a second press while a split is running does not start another one.
        if (id == R.id.button_split_file_start) {
            Bundle args = prepareArgs();
            act.findViewById(R.id.split_file_progress_bar).setVisibility(View.VISIBLE);
            LoaderManager.getInstance(this).initLoader(LOADER_ID, args, this);
        } else if (id == R.id.button_split_file_cancel) {
            // The loader is destroyed before the activity finishes, so its result is not delivered
            // to a closing screen.
            LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
            act.finish();
        }
    }

    private static final char TAB_SIMBOL='\t';
    /**
     * Collects the split parameters into a Bundle for the loader, or returns null when the
     * fragment has no activity. Bad numeric input is replaced with a default and reported by a
     * toast; it never stops the split.
     */
    private Bundle prepareArgs() {
        Activity act = getActivity();
        if (act == null) {
            return null;
        }

        Bundle args = new Bundle();

        /// absolute path of the book
        String absPath = FileUtilMisc.getAbsoluteDirPath(act, path);
        args.putString("absPath", absPath);

        /// name of the target book file
        args.putString("inFileName", filename);

        /// output sheet number
        EditText e=act.findViewById(R.id.split_output_sheet_number);
        String text=e.getText().toString();
        // Empty or non-numeric text gives sheet 1 with a toast. "0" or "-3" gives 1 silently, so
        // the value passed on is always at least 1.
        int sheetNumber;
        try {
            sheetNumber = Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            sheetNumber = 1;
            MyToast.show(act, "Sheet Number is Not A Number", Toast.LENGTH_LONG);
        }
        if (sheetNumber<1) {
            sheetNumber=1;
        }
        args.putInt("sheetNumber", sheetNumber);

        /// range
        e = act.findViewById(R.id.split_output_range);
        String rangeText = e.getText().toString();
        // An empty range keeps CellRangeIndex's defaults, which cover the whole sheet from row and
        // column 0 to Integer.MAX_VALUE.
        CellRangeIndex cri = new CellRangeIndex(rangeText);
        args.putInt("rangeFirstCol", cri.firstCol);
        args.putInt("rangeLastCol", cri.lastCol);
        args.putInt("rangeFirstRow", cri.firstRow);
        args.putInt("rangeLastRow", cri.lastRow);

        /// rows
        e=act.findViewById(R.id.split_max_rows);
        text=e.getText().toString();
        // Empty or non-numeric text gives 0 with a toast, and negative numbers are raised to 0, so
        // maxRows is never negative.
        int rows;
        try {
            rows = Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            rows = 0;
            MyToast.show(act, "Rows Count is Not A Number", Toast.LENGTH_LONG);
        }
        if (rows<0) {
            rows=0;
        }
        args.putInt("maxRows", rows);

        /// separator in txt
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        String separatorInTxt = sp.getString("separator_in_txt_form", act.getString(R.string.default_separator_in_txt));
        // The preference holds the separator as its second character, so "[;]" gives ';'. A value
        // starting with the three characters [, backslash and t gives a tab, and a value of two
        // characters or fewer gives '\0'. A null value leaves both txt keys out of the Bundle.
        if (separatorInTxt != null) {
            char separator;
            if (separatorInTxt.length() <= 2) {
                separator = '\0'; // separator not set.
            } else if (separatorInTxt.startsWith("[\\t")) {
                separator = TAB_SIMBOL;
            } else {
                separator = separatorInTxt.charAt(1);
            }
            boolean fold;
            // A trailing '+' on the preference turns on folding, independent of which separator
            // was chosen.
            if (separatorInTxt.endsWith("+")) {
                fold = true;
            } else {
                fold = false;
            }
            args.putChar("txtSeparator", separator);
            args.putBoolean("txtFolding", fold);
        }

        return args;
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle bundle) {
        return new SplitFileAsync(getActivity(), bundle);
    }

    // This is called when a previously created loader has finished its load.
    @Override
    public void onLoadFinished(Loader<String> loader, String result) {
        // Any failure while destroying the loader is swallowed so that the activity is still
        // finished. The result string itself is not used.
        try {
            LoaderManager.getInstance(this).destroyLoader(loader.getId());
        } catch (Exception ignore) {
        }

        final Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
        final Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
        // Destroying the loader along with the fragment keeps a still-running split from calling
        // back into a fragment that is gone.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
        final Activity act1 = getActivity();
        if (act1 != null) {
            act1.finish();
        }
    }


    /// returned result of the cell range string
    public class CellRangeIndex {
        /**
         * The bounds are 0-based indexes as in POI and default to the whole sheet, from 0 to
         * Integer.MAX_VALUE on each axis.
         */
        int firstCol=0;
        int lastCol=Integer.MAX_VALUE;
        int firstRow=0;
        int lastRow=Integer.MAX_VALUE;

        /**
         * Tries the text first as a full POI range such as A1:C10, which gives columns 0 to 2 and
         * rows 0 to 9. Text that POI rejects but that has a cell reference before a colon sets
         * only the start: a prefix of B2 gives firstCol 1 and firstRow 1, with both last bounds
         * left open.
         */
        CellRangeIndex(String range) {
            if (range==null || range.equals("")) {
                return;
            }
            range = range.trim();
            boolean isCellRange;
            CellRangeAddress cra=null;
            try {
                cra = CellRangeAddress.valueOf(range);
                isCellRange = true;
            } catch (IllegalArgumentException ignore) {
                isCellRange = false;
            }
            if (isCellRange && cra != null) {
                firstCol = cra.getFirstColumn();
                // Each negative index is replaced by the open default bound on its side.
                if (firstCol < 0) firstCol = 0;
                lastCol = cra.getLastColumn();
                if (lastCol < 0) lastCol = Integer.MAX_VALUE;
                firstRow = cra.getFirstRow();
                if (firstRow < 0) firstRow = 0;
                lastRow = cra.getLastRow();
                if (lastRow < 0) lastRow = Integer.MAX_VALUE;
                return;
            }
            int cpos = range.indexOf(':');
            // Without a colon the text is not a range at all, so the defaults stay and the user is
            // told by a toast.
            if (cpos<0) {
                MyToast.show(getActivity(), getString(R.string.colon_is_not_found), Toast.LENGTH_LONG);
                return;
            }
            CellReference cr;
            try {
                cr = new CellReference(range.substring(0, cpos));
            } catch (IllegalArgumentException e) {
                // Text before the colon that is no cell reference is rejected like a missing colon.
                MyToast.show(getActivity(), getString(R.string.illegal_cellref_format) + range.substring(0, cpos), Toast.LENGTH_LONG);
                return;
            }
            // Only the start cell is taken. Text after the colon is ignored, and both end bounds
            // stay open.
            int col = cr.getCol();
            if (col<0) {
                col = 0;
            }
            firstCol = col;
            lastCol = Integer.MAX_VALUE;
            int row = cr.getRow();
            if (row<0) {
                row = 0;
            }
            firstRow = row;
            lastRow = Integer.MAX_VALUE;
        }
    }
}
