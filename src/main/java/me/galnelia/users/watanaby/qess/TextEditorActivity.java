/*
 * Full-screen editor for one cell's text. It is started with the extras value, x, y, auto_link and
 * cell_ref, and it returns the edited text together with the same x and y. onCreate turns literal
 * backslash-n and backslash-t sequences in the incoming value into the system line separator and a
 * tab, shows the cell reference, puts the cursor at the end and opens the soft keyboard. OK,
 * Cancel, Up and Back all return the current text; only Cancel reports RESULT_CANCELED.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TextEditorActivity extends AppCompatActivity implements View.OnClickListener {

	Button buttonOk, buttonCancel;
	EditText editText;
	TextView cellRefView;
	String value = "", cellRef = "";
	/**
	 * -1 means the caller gave no coordinates; x and y are sent back unchanged either way.
	 */
	int x = -1, y = -1;
	boolean autoLink = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_texteditor);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		if (getIntent().hasExtra("value")) {
			value = getIntent().getStringExtra("value");
			/* 改行文字を System Default に合わせる。 */
			String lineSeparator = System.getProperty("line.separator");
			if (lineSeparator == null) {
				lineSeparator = "\n";
			}
			// Example: the two characters backslash and n in "a\nb" become a real line break.
			// Nothing turns them back, so the caller gets real line breaks and tabs.
			value = value.replace("\\n", lineSeparator);
			/* タブもそのまま使う */
			value = value.replace("\\t", "\t");
		}
		if (getIntent().hasExtra("x")) {
			x = getIntent().getIntExtra("x", -1);
		}
		if (getIntent().hasExtra("y")) {
			y = getIntent().getIntExtra("y", -1);
		}
		if (getIntent().hasExtra("auto_link")) {
			autoLink = getIntent().getBooleanExtra("auto_link", false);
		}
		if (getIntent().hasExtra("cell_ref")) {
			cellRef = getIntent().getStringExtra("cell_ref");
			if (cellRef == null) {
				cellRef = "";
			}
		}

		cellRefView = findViewById(R.id.textedit_cell_ref);
		String cellStr = getString(R.string.cell);
		cellStr = cellStr + " [" + cellRef + "]";
		cellRefView.setText(cellStr);

		editText = findViewById(R.id.textedit_view);
		if (autoLink) {
			// Linkify.ALL makes web addresses, email addresses and phone numbers in the text
			// clickable.
			editText.setAutoLinkMask(Linkify.ALL);
		}
		editText.setText(value);
		editText.setSelection(editText.getText().length());  // 末尾にカーソルを移動

		buttonOk = findViewById(R.id.textedit_ok);
		buttonOk.setOnClickListener(this);
		buttonCancel = findViewById(R.id.textedit_cancel);
		buttonCancel.setOnClickListener(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// The text and coordinates go back even on cancel, so the caller must check the result
		// code before it uses the value.
		Intent data = new Intent();
		Bundle b = new Bundle();
		b.putString("value", editText.getText().toString());
		b.putInt("x", x);
		b.putInt("y", y);
		data.putExtras(b);
		if (v == buttonOk) {
			setResult(RESULT_OK, data);
		}
		if (v == buttonCancel) {
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up goes through onBackPressed, so it returns the edited text with RESULT_OK, the
				// same as Back.
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		Bundle b = new Bundle();
		b.putString("value", editText.getText().toString());
		b.putInt("x", x);
		b.putInt("y", y);
		data.putExtras(b);
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}
}
