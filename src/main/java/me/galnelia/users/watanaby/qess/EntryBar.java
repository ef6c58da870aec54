/*
 * Ties the entry bar above the cell table to the current cell. A label shows the cell's A1
 * reference, and an EditText holds its editable value. The TextWatcher writes typed text into the
 * current cell and treats a newline as Enter: it commits the text without the newline, then moves
 * right or down as configured. Focus changes switch between the system keyboard and the app's own
 * keypad. registerTextChangedListener attaches the watcher as a separate step, and setEditViewText
 * loads the current cell into the bar.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class EntryBar {
    final private static String logTag = "QESS-EntryBar";

    /**
     * The host activity. Every method reaches the table view, model, keypad and configuration
     * through it.
     */
    final MainActivity act;

    final private TextView cellRefView;
    EditText cellEditView;
    ImageButton voice_recognition_entry_button;

    final private InputMethodManager inputMethodManager;

    /**
     * Uses act.view.cellTableView.currentCell without null checks, so it must only be attached
     * once the table view exists.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A "\n" in the text is treated as the Enter key

            if(s.toString().contains("\n")) {
                // Moves focus to table.
                act.view.cellTableView.tableRecyclerView.cellTableRecyclerView.requestFocus();

                // For example, typing "12" and then Enter produces "12\n". The cell receives "12".
                act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(s.toString().replace("\n", ""));
                // This setText re-enters the watcher. The new text has no newline, so the nested
                // call takes the plain-text path and cannot loop.
                cellEditView.setText(s.toString().replace("\n", ""));   // Set back to edit view from cell view

                // The configuration picks the step: (1,0) when Enter should move right, otherwise
                // (0,1).
                if(act.conf.isEnterKeyRightMove()){
                    act.view.cellTableView.currentCell.jumpRelative(1,0);
                }
                else {
                    act.view.cellTableView.currentCell.jumpRelative(0, 1);
                }

                // Focus and the caret come back to the end of the edit view so typing can go on in
                // the cell just moved to.
                cellEditView.requestFocus();
                cellEditView.setSelection(cellEditView.getText().length());
            }
            else{
                // Writes through only when the edit view is not focused, as with a programmatic
                // setText. While it is focused, afterTextChanged does the write.
                if( ! cellEditView.hasFocus()) {
                    act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(s.toString());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text still holding a newline is skipped because onTextChanged has already committed
            // the cleaned value. The redraw runs in both cases.
            if( ! s.toString().contains("\n")) {
                act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(s.toString());
            }

            act.view.cellTableView.currentCell.redrawCell();
        }
    };

    EntryBar(MainActivity activity) {
        this.act = activity;

        cellRefView = act.findViewById(R.id.cell_ref_view);
        cellEditView = act.findViewById(R.id.cell_edit_view);
        voice_recognition_entry_button = act.findViewById(R.id.voice_recognition_entry_button);

        //To use long tap on the view
        act.registerForContextMenu(cellEditView);
        cellEditView.setOnTouchListener(act);

        inputMethodManager  = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);

        cellEditView.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus events can arrive before the main view or current cell exist, so they are
            // ignored until then.
            if(act.view==null || act.view.cellTableView==null || act.view.cellTableView.currentCell ==null)
                return;

            int posX = act.view.cellTableView.currentCell.posX;
            int posY = act.view.cellTableView.currentCell.posY;

            if(hasFocus){
                // Both branches refresh the cell's edit value at the current position before
                // changing the input method.
                act.view.cellTableView.getSsfSetCellViewValueEdit(posX, posY);
                // Entering the edit view clears any range selection, so editing targets the single
                // current cell.
                Range.resetRangeAndAlt(act);
                showKeyboard();
                cellEditView.requestFocus();
                cellEditView.setSelection(cellEditView.getText().length());
            }
            else {
                act.view.cellTableView.getSsfSetCellViewValueEdit(posX, posY);

                // On losing focus, the configuration decides whether the system keyboard stays or
                // the app keypad replaces it.
                if(act.conf.isSystemKeyboardUsedAlways()) {
                    showKeyboard();
                }
                else {
                    showKeypad();
                }
            }
        });

        voice_recognition_entry_button.setOnClickListener(v -> act.startVoiceInput());
    }

    /**
     * Kept out of the constructor so the watcher is attached only once the caller has the table
     * view in place.
     */
    void registerTextChangedListener(){
        cellEditView.addTextChangedListener(textWatcher);
    }

    void setViews(){
        cellRefView.setTextSize(act.conf.getMessageTextSize());
        cellRefView.setTextColor(Color.parseColor(act.conf.getMessageTextColor()));

        cellEditView.setTextSize(act.conf.getMessageTextSize());
        cellEditView.setTextColor(Color.parseColor(act.conf.getMessageTextColor()));
    }

    void setEditViewText(){
        int posX = act.view.cellTableView.currentCell.posX;
        int posY = act.view.cellTableView.currentCell.posY;

        // The reference label is refreshed here only. updateEditViewTextTemporary leaves it
        // unchanged.
        cellRefView.setText(act.model.getCellA1Reference(posX, posY));

        String value = act.model.getSsfCellValueEdit(posX, posY);

        // Clear the current text before moving the focus to the table
        TextKeyListener.clear(cellEditView.getText());

        act.view.cellTableView.tableRecyclerView.cellTableRecyclerView.requestFocus();
        // Focus has just moved to the table, so the watcher treats this setText as an unfocused
        // change and writes the value back into the current cell.
        cellEditView.setText(value);
    }

    /**
     * Reloads only the edit text for the current cell, without moving focus or updating the
     * reference label.
     */
    void updateEditViewTextTemporary(){
        int posX = act.view.cellTableView.currentCell.posX;
        int posY = act.view.cellTableView.currentCell.posY;

        cellEditView.setText(act.model.getSsfCellValueEdit(posX, posY));
    }

    void showKeyboard(){
        // The app keypad is hidden first so it and the system keyboard are never shown together by
        // this method.
        act.view.keypad.setVisible(false);

        inputMethodManager.showSoftInput(cellEditView, InputMethodManager.SHOW_IMPLICIT);

        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    void showKeypad(){
        act.view.keypad.setVisible(true);

        // The window mode and the explicit hide together keep the system keyboard down while the
        // keypad is visible.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        inputMethodManager.hideSoftInputFromWindow(cellEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
