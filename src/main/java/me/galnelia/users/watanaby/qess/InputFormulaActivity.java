/*
 * Lets the user compose a formula and hands it back to the calling activity as a result. The field
 * always starts with a bare "=", whatever value was passed in; buttons append function names, a
 * closing parenthesis, or references taken from the alternate range held in Range, and a dialog
 * explains when no such range is active. OK and Cancel both return the typed formula with the x
 * and y passed in and differ only in result code, so the caller can match it to a cell. The
 * function list comes from the Apache POI formula evaluator, plus names added by hand.
 */
package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.poi.ss.formula.WorkbookEvaluator;

public class InputFormulaActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = "QESS-InputFormulaAct";

    /**
     * The shared MainActivity instance; the activity closes at once when none exists.
     */
    MainActivity mainAct = null;
    EditText editText;
    Button buttonFunction;
    Button buttonRange;
    Button buttonParen;
    Button buttonTopLeftCell;
    Button buttonBottomRightCell;
    Button buttonClear;
    Button buttonOk;
    Button buttonCancel;
    TextView textViewWarning;

    String value = "";
    /**
     * Cell position from the intent, -1 when not supplied, sent back unchanged in the result.
     */
    int x = -1;
    int y = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_formula);
        mainAct = MainActivity.getInstanceActivity();
        if (mainAct == null) {
            finish(); // Cannot start this activity without mainAct
        }

        if (getIntent().hasExtra("value")) {
            value = getIntent().getStringExtra("value");
            // Turns literal backslash-n and backslash-t sequences into the platform line separator
            // and a tab, falling back to a line feed when the property is absent.
            String separator = System.getProperty("line.separator");
            if (separator == null) { separator = "\n"; }
            value = value.replace("\\n", separator).replace("\\t", "\t");
        }
        if (getIntent().hasExtra("x")) {
            x = getIntent().getIntExtra("x", -1);
        }
        if (getIntent().hasExtra("y")) {
            y = getIntent().getIntExtra("y", -1);
        }

        editText = findViewById(R.id.formula_edit_text);
        // The field starts as a bare "=", regardless of the value read above.
        editText.setText("=");
        editText.setSelection(editText.getText().length()); // Keep cursor rightmost.
        buttonFunction = findViewById(R.id.formula_function);
        buttonFunction.setOnClickListener(this);
        buttonRange = findViewById(R.id.formula_range);
        buttonRange.setOnClickListener(this);
        buttonParen = findViewById(R.id.formula_paren);
        buttonParen.setOnClickListener(this);
        buttonTopLeftCell = findViewById(R.id.formula_top_left_cell);
        buttonTopLeftCell.setOnClickListener(this);
        buttonBottomRightCell = findViewById(R.id.formula_bottom_right_cell);
        buttonBottomRightCell.setOnClickListener(this);
        buttonClear = findViewById(R.id.formula_clear);
        buttonClear.setOnClickListener(this);
        buttonOk = findViewById(R.id.formula_ok);
        buttonOk.setOnClickListener(this);
        buttonCancel = findViewById(R.id.formula_cancel);
        buttonCancel.setOnClickListener(this);
        textViewWarning = findViewById(R.id.formula_warning);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Keep the soft keyboard shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    /**
     * Every button appends at the end of the text, not at the cursor, because EditText.append is
     * used.
     */
    public void onClick(View v) {
        if (v == buttonFunction) {
            showGetFunctionNameDialog();
        } else if (v ==  buttonRange) {
            // References are inserted only while the alternate range is active; otherwise a dialog
            // explains how to set one.
            if (Range.activeAlt) {
                editText.append(Range.getAltRangeReference());
            } else {
                showNoRangeWarningDialog();
            }
        } else if (v ==  buttonParen) {
            // A picked function is inserted with its opening parenthesis, so this button supplies
            // the closing one.
            editText.append(")");
        } else if (v == buttonTopLeftCell) {
            if (Range.activeAlt) {
                editText.append(Range.getAltRange1stCellReference());
            } else {
                showNoRangeWarningDialog();
            }
        } else if (v == buttonBottomRightCell) {
            if (Range.activeAlt) {
                editText.append(Range.getAltRange2ndCellReference());
            } else {
                showNoRangeWarningDialog();
            }
        } else if (v == buttonClear) {
            // Returns the field to the state onCreate left it in.
            editText.setText("=");
            editText.setSelection(editText.getText().length());
        } else if (v == buttonOk || v == buttonCancel) {
            String formula = editText.getText().toString();
            String lowerFormula = formula.toLowerCase();
            // Shows a notice only; the formula is still returned as typed.
            if (lowerFormula.startsWith("=today(") || lowerFormula.startsWith("=now(")) {
                MyToast.show(this, getString(R.string.today_and_now_return_the_raw_value), Toast.LENGTH_LONG);
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("value", formula);
            bundle.putInt("x", x);
            bundle.putInt("y", y);
            intent.putExtras(bundle);
            // Cancel also sends the formula text, so callers must check the result code.
            if (v == buttonOk) setResult(RESULT_OK, intent);
            if (v == buttonCancel) setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the action bar's up arrow as back; the super call still runs for every item.
        if (item.getItemId() == android.R.id.home) { // back button
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    void showNoRangeWarningDialog() {
        DialogFragment newFragment = new NoRangeWarningDialogFragment();
        newFragment.show(getSupportFragmentManager(), "warning_dialog");
    }

    /**
     * Public, static and with no constructor arguments, as the fragment manager requires to
     * recreate it; all its text comes from resources.
     */
    public static class NoRangeWarningDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            String title = getString(R.string.set_calc_range_previously);
            String message = getString(R.string.set_calc_range_sequence);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // The OK button only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
            return builder.create();
        }
    }

    void showGetFunctionNameDialog() {
        DialogFragment newFragment = new GetFunctionNameDialogFragment();
        newFragment.show(getSupportFragmentManager(), "select_function");
    }

    /**
     * Shows the names from the POI evaluator plus extra names, each with "(" appended and sorted,
     * and appends the picked one to the formula field of the hosting activity.
     */
    public static class GetFunctionNameDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity == null) { // May be null while the app is being disposed.
                return super.onCreateDialog(savedInstanceState);
            }

            Collection<String> fns = WorkbookEvaluator.getSupportedFunctionNames();
            ArrayList<String> misc = new ArrayList<>(); // Functions missing from "getSupportedFunctionNames".
            misc.add("FREQUENCY");
            // The array is sized for both lists; toArray fills the first fns.size() slots and the
            // loop fills the rest, so with N supported names FREQUENCY lands at index N before
            // sorting.
            String[] names = fns.toArray(new String[fns.size() + misc.size()]);
            for (int i = 0; i < misc.size(); i++) {
                names[fns.size() + i] = misc.get(i);
            }
            for (int i = 0; i < names.length; i++) {
                // Appending "(" before the sort means the list is ordered by the full text with
                // the parenthesis, and the chosen entry is ready for arguments.
                names[i] = names[i] + "(";
            }
            Arrays.sort(names);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Functions");
            // Finds the field through the activity at click time rather than holding a reference
            // to it; trim removes any surrounding whitespace.
            builder.setItems(names, (dialog, which) -> {
                EditText editText = activity.findViewById(R.id.formula_edit_text);
                editText.append(names[which].trim());
            });
            return builder.create();
        }
    }
}
