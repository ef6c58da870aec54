/*
 * Collects the settings for filling a series of cells and returns them to the caller as strings,
 * without parsing or checking them. The start value, increment, count and template are sent
 * exactly as typed, with a flag for whether the series runs along a row, and packed with the
 * incoming cell value and x, y position. OK and Cancel send the same extras and differ only in
 * result code.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

public class InputSeriesDataActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = "QESS-InputSeriesDataAct";

    RadioGroup rowColButtons;
    EditText startValue;
    EditText increment;
    EditText count;
    EditText template;
    Button buttonOk;
    Button buttonCancel;

    String value = ""; // Pass current value to result intent.
    int x = -1, y = -1; // Pass current position to result intent.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_series_data);

        if (getIntent().hasExtra("value")) {
            value = getIntent().getStringExtra("value");
            String separator = System.getProperty("line.separator");
            if (separator == null) { separator = "\n"; }
            // Turns literal backslash-n and backslash-t into the platform line separator and a
            // tab; this screen sends the value back without changing it further.
            value = value.replace("\\n", separator).replace("\\t", "\t");
        }
        if (getIntent().hasExtra("x")) {
            x = getIntent().getIntExtra("x", -1);
        }
        if (getIntent().hasExtra("y")) {
            y = getIntent().getIntExtra("y", -1);
        }
        rowColButtons = findViewById(R.id.series_row_col_buttons);
        startValue = findViewById(R.id.series_start_value);
        increment = findViewById(R.id.series_increment);
        count = findViewById(R.id.series_count);
        template = findViewById(R.id.series_template);
        buttonOk = findViewById(R.id.series_ok);
        buttonOk.setOnClickListener(this);
        buttonCancel = findViewById(R.id.series_cancel);
        buttonCancel.setOnClickListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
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

    public void onClick(View v) {
        // Fields go out as raw text, empty ones included, and the caller must interpret them.
        if (v == buttonOk || v == buttonCancel) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // True only when the horizontal button is checked; any other choice, or none, gives
            // false.
            bundle.putBoolean("rowFirst", rowColButtons.getCheckedRadioButtonId() == R.id.series_horizontal_button);
            bundle.putString("startValue", startValue.getText().toString());
            bundle.putString("increment", increment.getText().toString());
            bundle.putString("count", count.getText().toString());
            bundle.putString("template", template.getText().toString());
            bundle.putString("value", value);
            bundle.putInt("x", x);
            bundle.putInt("y", y);
            intent.putExtras(bundle);
            if (v == buttonOk) setResult(RESULT_OK, intent);
            if (v == buttonCancel) setResult(RESULT_CANCELED, intent);
            finish();
        }
    }
}
