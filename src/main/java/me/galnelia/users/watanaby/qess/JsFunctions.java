package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/**
 * Functions provided to JavaScript clients.
 */
public class JsFunctions {

    private final static String logTag = "QESS-" + JsFunctions.class.getSimpleName();

    MainActivity act;
    private long lastRequestId; // The last request id given by dialog1x or dialog2x.

    JsFunctions(MainActivity a) {
        act = a;
    }

    /**
     * Get the current value of the cell in view.
     *
     * @return the current value of the cell in view
     */
    public String takeCellVal() {
        warnAsyncWaiting();
        return act.view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEval();
    }

    /**
     * Get the current selected range address.
     *
     * @return the current selected range address
     */
    public String takeRangeStr() {
        warnAsyncWaiting();
        return act.keyInterpreter.getRefA1Str();
    }

    /**
     * Get the address of the selected row range.
     *
     * @return the address of the selected row range
     */
    public String takeRowStr() {
        warnAsyncWaiting();
        return act.keyInterpreter.getRefRowStr();
    }

    /**
     * Get the address of the selected column range.
     *
     * @return the address of the selected column range
     */
    public String takeColStr() {
        warnAsyncWaiting();
        Integer[] refArray = act.keyInterpreter.getRefIndexArray();
        // Column indexes handed to scripts are 1-based while CellReference counts from 0, hence
        // the minus one: column 1 gives "A", column 28 gives "AB".
        String s = CellReference.convertNumToColString(refArray[0] - 1);
        // A zero end column marks a single-column selection, so only one letter is returned, such
        // as "C" rather than "C:E".
        if (refArray[2] != 0) {
            s += ":" + CellReference.convertNumToColString(refArray[2] - 1);
        }
        return s;
    }

    /**
     * Get the address of the selected cell.
     *
     * @return the address of the selected cell.
     */
    public String takeCellStr() {
        warnAsyncWaiting();
        Point p = act.view.cellTableView.currentCell.getCurrentCellPoint();
        return act.model.getCellA1Reference(p.x, p.y);
    }

    /**
     * Returns the starting column number, starting row number, ending column number,
     * and ending row number of the given range in an array.
     * If the specified range is one cell, the third and fourth elements are zero.
     * @param rangeStr the range specification
     * @return the array of start col, start row, end col, end row
     */
    public Integer[] rangeStrToArray(Object rangeStr) {
        warnAsyncWaiting();
        Integer[] result = new Integer[4];
        String range = rangeStr.toString();
        // CellRangeAddress works with 0-based rows and columns; each field below adds one so
        // scripts see 1-based numbers, where "B3" gives column 2 and row 3.
        CellRangeAddress ra = CellRangeAddress.valueOf(range);
        result[0] = ra.getFirstColumn() + 1;
        result[1] = ra.getFirstRow() + 1;
        result[2] = ra.getLastColumn() + 1;
        result[3] = ra.getLastRow() + 1;
        // A single cell such as "B3" parses with its end equal to its start, so the end pair is
        // zeroed here to keep the rule that a lone cell has 0 in the third and fourth elements.
        if (! range.contains(":")) {
            result[2] = 0;
            result[3] = 0;
        }
        return result;
    }

    /**
     * Convert the given array to a range-specifying string.
     * Given array = start col, start row, end col, end row
     * If the row number of any cell is 0, the row number is omitted from the range.
     * @param rangeArray the array of start col, start row, end col, end row
     * @return the range-specifying string
     */
    public String rangeArrayToStr(Object[] rangeArray) {
        warnAsyncWaiting();
        // Script numbers arrive as Double, so every element must be a Double or the cast throws;
        // columns drop by one for the 0-based CellReference, while rows keep their 1-based value
        // because they are appended as text.
        int startCol = (int) Math.floor((Double) rangeArray[0] - 1);
        int startRow = (int) Math.floor((Double) rangeArray[1]);
        int endCol = (int) Math.floor((Double) rangeArray[2] - 1);
        int endRow = (int) Math.floor((Double) rangeArray[3]);
        String result;
        String startCellStr = CellReference.convertNumToColString(startCol);
        String endCellStr = CellReference.convertNumToColString(endCol);
        // A row of 0 leaves the column letters by themselves, so [1, 0, 3, 0] gives a whole-column
        // range such as "A:C".
        if (startRow != 0) {
            startCellStr = startCellStr + startRow;
        }
        // The ":" part is dropped only when the end column turns into an empty string and the end
        // row is 0.
        if (endCellStr.equals("") && endRow == 0) {
            result = startCellStr;
        } else {
            result = startCellStr + ":";
            result = result + endCellStr;
            if (endRow != 0) {
                result = result + endRow;
            }
        }
        return result;
    }

    /**
     * Put the given value into the cell in view.
     * @param val the value to be put
     */
    public void putToCell(Object val) {
        // Every exported call first checks whether an asynchronous command is still pending, so a
        // script that runs on past one gets a warning dialog.
        warnAsyncWaiting();
        act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(val.toString());
    }

    /**
     * Append the given value after the cell in view.
     * @param val the value to be appended
     */
    public void appendToCell(Object val) {
        warnAsyncWaiting();
        act.view.cellTableView.currentCell.appendCurrentCellValue(val.toString());
    }

    /**
     * Move the view to the upper cell.
     */
    public void up() {
        warnAsyncWaiting();
        act.keyInterpreter.up();
    }

    /**
     * Move the view to the lower cell.
     */
    public void down() {
        warnAsyncWaiting();
        act.keyInterpreter.down();
    }

    /**
     * Move the view to the left cell.
     */
    public void left() {
        warnAsyncWaiting();
        act.keyInterpreter.left();
    }

    /**
     * Move the view to the right cell.
     */
    public void right() {
        warnAsyncWaiting();
        act.keyInterpreter.right();
    }

    /**
     * Clear the cell content of the range in view.
     */
    public void clr() {
        warnAsyncWaiting();
        act.keyInterpreter.clr();
    }

    /**
     * Show the string input screen with the current cell value.
     */
    public void bs() {
        warnAsyncWaiting();
        act.keyInterpreter.bs();
    }

    /**
     * Move the view to the cell specified by the string.
     * String consists of alphabets (column number) and numbers (row number).
     * @param locStr the location string
     */
    public void go(Object locStr) {
        warnAsyncWaiting();
        act.keyInterpreter.go(locStr.toString());
    }

    /**
     * Move the view back.
     */
    public void goBack() {
        warnAsyncWaiting();
        act.keyInterpreter.goBack();
    }

    /**
     * Evaluate the cell content of the range in view.
     */
    public void eval(Object range) {
        warnAsyncWaiting();
        if (range != null) {
            act.keyInterpreter.eval(range.toString());
        }
    }

    /**
     * Append "(" after the cell in view.
     */
    public void paren() {
        warnAsyncWaiting();
        act.keyInterpreter.paren();
    }

    /**
     * Copy cells in the range in view.
     */
    public void copy() {
        warnAsyncWaiting();
        act.keyInterpreter.copy();
    }

    /**
     * Copy cells in the row in view.
     */
    public void copyRow() {
        warnAsyncWaiting();
        act.keyInterpreter.copyRow();
    }

    /**
     * Copy cells in the column in view.
     */
    public void copyCol() {
        warnAsyncWaiting();
        act.keyInterpreter.copyCol();
    }

    /**
     * Paste cell contents to the cell in view.
     */
    public void paste() {
        warnAsyncWaiting();
        act.keyInterpreter.paste();
    }

    /**
     * Paste cell contents to the row in view.
     */
    public void pasteRow() {
        warnAsyncWaiting();
        act.keyInterpreter.pasteRow();
    }

    /**
     * Paste cell contents to the column in view.
     */
    public void pasteCol() {
        warnAsyncWaiting();
        act.keyInterpreter.pasteCol();
    }

    /**
     * Hide the row in view.
     */
    public void hideRow() {
        warnAsyncWaiting();
        act.keyInterpreter.hideRow();
    }

    /**
     * Hide the column in view.
     */
    public void hideCol() {
        warnAsyncWaiting();
        act.keyInterpreter.hideCol();
    }

    /**
     * Unhide the row in view.
     */
    public void unHideRow() {
        warnAsyncWaiting();
        act.keyInterpreter.unHideRow();
    }

    /**
     * Unhide the column in view.
     */
    public void unHideCol() {
        warnAsyncWaiting();
        act.keyInterpreter.unHideCol();
    }

    /**
     * Unhide the row in view.
     */
    public void unhideRow() {
        warnAsyncWaiting();
        act.keyInterpreter.unHideRow();
    }

    /**
     * Unhide the column in view.
     */
    public void unhideCol() {
        warnAsyncWaiting();
        act.keyInterpreter.unHideCol();
    }

    /**
     * Insert rows in the range in view.
     */
    public void insRow() {
        warnAsyncWaiting();
        act.keyInterpreter.insRow();
    }

    /**
     * Insert columns in the range in view.
     */
    public void insCol() {
        warnAsyncWaiting();
        act.keyInterpreter.insCol();
    }

    /**
     * Delete rows in the range in view.
     */
    public void delRow() {
        warnAsyncWaiting();
        act.keyInterpreter.delRow();
    }

    /**
     * Delete columns in the range in view.
     */
    public void delCol() {
        warnAsyncWaiting();
        act.keyInterpreter.delCol();
    }

    /**
     * Clear rows in the range in view.
     */
    public void clrRow() {
        warnAsyncWaiting();
        act.keyInterpreter.clrRow();
    }

    /**
     * Clear columns in the range in view.
     */
    public void clrCol() {
        warnAsyncWaiting();
        act.keyInterpreter.clrCol();
    }

    /**
     * Clear the entire cells of the current sheet.
     */
    public void clrSheet() {
        warnAsyncWaiting();
        act.keyInterpreter.clrSheet();
    }

    /**
     * Let the user pick an item of the named list of the layout; its name goes to the cell.
     */
    public void list(Object listName) {
        warnAsyncWaiting();
        act.keyInterpreter.list(listName.toString());
    }

    /**
     * Let the user pick an item of the named list of the layout; its index goes to the cell.
     */
    public void listn(Object listName) {
        warnAsyncWaiting();
        act.keyInterpreter.listn(listName.toString());
    }

    /**
     * Let the user pick a name of one list of the layout; the value at its place in the other goes
     * to the cell.
     */
    public void listv(Object nameList, Object valueList) {
        warnAsyncWaiting();
        act.keyInterpreter.listv(nameList.toString(), valueList.toString());
    }

    /**
     * Change the data type of the range in view.
     * @param dataType the data type, such as STRING, NUMERIC or DATE
     */
    public void type(Object dataType) {
        warnAsyncWaiting();
        act.keyInterpreter.type(dataType.toString());
    }

    /**
     * Type the current date.
     */
    public void nowDate() {
        warnAsyncWaiting();
        act.keyInterpreter.nowDate();
    }

    /**
     * Type the current time.
     */
    public void nowTime() {
        warnAsyncWaiting();
        act.keyInterpreter.nowTime();
    }

    /**
     * Type the current date and time.
     */
    public void nowDateTime() {
        warnAsyncWaiting();
        act.keyInterpreter.nowDateTime();
    }

    /**
     * Type the current double value of the system date.
     */
    public void nowRaw() {
        warnAsyncWaiting();
        act.keyInterpreter.nowRaw();
    }

    /**
     * Show the range dialog.
     */
    public void range() {
        warnAsyncWaiting();
        act.keyInterpreter.range();
    }

    /**
     * Clear the selection, select the entire cells.
     */
    public void rangeReset() {
        warnAsyncWaiting();
        act.keyInterpreter.rangeReset();
    }

    /**
     * Save the range.
     */
    public void rangeSave() {
        warnAsyncWaiting();
        act.keyInterpreter.rangeSave();
    }

    /**
     * Restore the range.
     */
    public void rangeRestore() {
        warnAsyncWaiting();
        act.keyInterpreter.rangeRestore();
    }

    /**
     * Put the A1 address of the range in view into a variable.
     * @param variable the variable name
     */
    public void setR(Object variable) {
        warnAsyncWaiting();
        act.keyInterpreter.setR(variable.toString());
    }

    /**
     * Put the row numbers of the range in view into a variable.
     * @param variable the variable name
     */
    public void setRR(Object variable) {
        warnAsyncWaiting();
        act.keyInterpreter.setRR(variable.toString());
    }

    /**
     * Put the column letters of the range in view into a variable.
     * @param variable the variable name
     */
    public void setRC(Object variable) {
        warnAsyncWaiting();
        act.keyInterpreter.setRC(variable.toString());
    }

    /**
     * Put the A1 address of the cell in view into a variable.
     * @param variable the variable name
     */
    public void setRS(Object variable) {
        warnAsyncWaiting();
        act.keyInterpreter.setRS(variable.toString());
    }

    /**
     * Put the value of the cell in view into a variable.
     * @param variable the variable name
     */
    public void setV(Object variable) {
        warnAsyncWaiting();
        act.keyInterpreter.setV(variable.toString());
    }

    /**
     * Append the value of a variable to the cell in view.
     * @param variable the variable name
     */
    public void get(Object variable) {
        warnAsyncWaiting();
        act.keyInterpreter.get(variable.toString());
    }

    /**
     * Set a JS variable from a QESS variable.
     * @param varName the QESS variable name
     * @param jsVarName the JS variable name
     */
    public void q2j(Object varName, Object jsVarName) {
        // This method does not call warnAsyncWaiting. A name that is not in variable form and a
        // name that is well formed but unset both show the same toast, built from the two names
        // joined by "|".
        String varNameString = varName.toString();
        String jsVarNameString = jsVarName.toString();
        if (act.keyInterpreter.isVariableForm(varNameString)) {
            // Script variables are kept upper-cased, as KeyInterpreter stores them.
            if (act.keyInterpreter.variables.containsKey(varNameString.toUpperCase())) {
                String val = act.keyInterpreter.variables.get(varNameString.toUpperCase());
                act.jsEngine.put(jsVarNameString, val);
            } else {
                MyToast.show(act, act.getString(R.string.illegal_variable) + varNameString + "|" + jsVarNameString, Toast.LENGTH_LONG);
            }
        } else {
            MyToast.show(act, act.getString(R.string.illegal_variable) + varNameString + "|" + jsVarNameString, Toast.LENGTH_LONG);
        }
    }

    /**
     * Set a variable from the JS/Python world.
     * @param jsVarName the JS variable name
     * @param varName the QESS variable name
     */
    public void j2q(Object jsVarName, Object varName) {
        String varNameString = varName.toString();
        String jsVarNameString = jsVarName.toString();
        // The null checks here are always true, because toString has already been called on both
        // arguments above; a null argument throws before this point.
        if (varNameString != null && jsVarNameString != null && (act.keyInterpreter.isVariableForm(varNameString))) {
            // The JS value is stored in the QESS variable table as text.
            String val = act.jsEngine.get(jsVarNameString).toString();
            act.keyInterpreter.variables.put(varNameString.toUpperCase(), val);
        } else {
            MyToast.show(act, act.getString(R.string.illegal_variable) + varNameString + "|" + jsVarNameString, Toast.LENGTH_LONG);
        }
    }

    /**
     * Starts speech recognition.
     */
    public void voice() {
        warnAsyncWaiting();
        act.keyInterpreter.voice();
    }

    /**
     * Show the QR code reader.
     */
    public void qrcode() {
        warnAsyncWaiting();
        act.keyInterpreter.qrcodeIn();
    }

    /**
     * Show the QR code reader.
     */
    public void qrcodeIn() {
        warnAsyncWaiting();
        act.keyInterpreter.qrcodeIn();
    }

    /**
     * Output a QR code.
     */
    public void qrcodeOut() {
        warnAsyncWaiting();
        act.keyInterpreter.qrcodeOut();
    }

    /**
     * Open a web page with the current cell value.
     */
    public void web() {
        warnAsyncWaiting();
        act.keyInterpreter.web();
    }

    /**
     * Show a dialog.
     */
    public void dialog0(Object dialogSpec) {
        warnAsyncWaiting();
        String param = dialogSpec != null ? dialogSpec.toString() : "";
        act.keyInterpreter.dialog0(param);
    }

    /**
     * Show a dialog which has the OK button.
     */
    public void dialog1(Object dialogSpec) {
        warnAsyncWaiting();
        String param = dialogSpec != null ? dialogSpec.toString() : "";
        act.keyInterpreter.dialog1(param);
    }

    /**
     * Show a dialog which has the YES button and the NO button.
     */
    public void dialog2(Object dialogSpec) {
        warnAsyncWaiting();
        String param = dialogSpec != null ? dialogSpec.toString() : "";
        act.keyInterpreter.dialog2(param);
    }

    /**
     * Show a dialog which has only the OK button and returns immediately.
     * @return the request id to get the user response with getResponse
     */
    public String dialog1x(Object dialogSpec) {
        warnAsyncWaiting();
        String param = dialogSpec != null ? dialogSpec.toString() : "";
        // The current time in milliseconds serves as the request id, or the last id plus one when
        // that is later, so two dialogs opened within the same millisecond get different ids.
        String requestId = String.valueOf(lastRequestId = Math.max(lastRequestId + 1, System.currentTimeMillis()));
        act.keyInterpreter.dialog1x(param, requestId);
        return requestId;
    }

    /**
     * Show a dialog which has the YES button and the NO button, and returns immediately.
     * @return the request id to get the user response with getResponse
     */
    public String dialog2x(Object dialogSpec) {
        warnAsyncWaiting();
        String param = dialogSpec != null ? dialogSpec.toString() : "";
        String requestId = String.valueOf(lastRequestId = Math.max(lastRequestId + 1, System.currentTimeMillis()));
        act.keyInterpreter.dialog2x(param, requestId);
        return requestId;
    }

    /**
     * Returns the user response.
     * @return the user response
     */
    public String getResponse(Object requestId) {
        // A null id becomes the empty string. The lookup result is null when no response has been
        // recorded for the id yet.
        String param = requestId != null ? requestId.toString() : "";
        return act.requestResponseMap.get(param);
    }

    /**
     * Set the fill color to a range.
     * @param colorSpec the color specification
     */
    public void fillColor(Object colorSpec) {
        warnAsyncWaiting();
        String param = colorSpec != null ? colorSpec.toString() : "";
        act.keyInterpreter.fillColor(param);
    }

    /**
     * Set the font color to a range.
     * @param colorSpec the color specification
     */
    public void fontColor(Object colorSpec) {
        warnAsyncWaiting();
        String param = colorSpec != null ? colorSpec.toString() : "";
        act.keyInterpreter.fontColor(param);
    }

    /**
     * Set the alignment of the start row to the current cell in view.
     * @param hAlignSpec the horizontal alignment specification
     * @param vAlignSpec the vertical alignment specification
     */
    public void textAlign(Object hAlignSpec, Object vAlignSpec) {
        warnAsyncWaiting();
        // A missing alignment argument becomes "N", which is passed on to textAlign in place of a
        // value.
        String param1 = hAlignSpec != null ? hAlignSpec.toString() : "N";
        String param2 = vAlignSpec != null ? vAlignSpec.toString() : "N";
        act.keyInterpreter.textAlign(param1, param2);
    }

    /**
     * Share the file or cells with another application.
     */
    public void share() {
        warnAsyncWaiting();
        act.keyInterpreter.share();
    }

    /**
     * Share the current row with another application.
     */
    public void shareRow() {
        warnAsyncWaiting();
        act.keyInterpreter.shareRow();
    }

    /**
     * Share the current column with another application.
     */
    public void shareCol() {
        warnAsyncWaiting();
        act.keyInterpreter.shareCol();
    }

    /**
     * Share the current sheet with another application.
     */
    public void shareSheet() {
        warnAsyncWaiting();
        act.keyInterpreter.shareSheet();
    }

    /**
     * Vocalizes the current cell value.
     */
    public void speak() {
        warnAsyncWaiting();
        act.keyInterpreter.speak();
    }

    /**
     * Vocalizes the current row.
     */
    public void speakRow() {
        warnAsyncWaiting();
        act.keyInterpreter.speakRow();
    }

    /**
     * Vocalizes the current column.
     */
    public void speakCol() {
        warnAsyncWaiting();
        act.keyInterpreter.speakCol();
    }

    /**
     * Vocalizes the current sheet.
     */
    public void speakSheet() {
        warnAsyncWaiting();
        act.keyInterpreter.speakSheet();
    }

    /**
     * Paste an hand-write image into the cell.
     */
    public void handWrite() {
        warnAsyncWaiting();
        act.keyInterpreter.handWrite();
    }

    /**
     * Launch a JavaScript snippet.
     */
    public void js(Object jsCode) {
        warnAsyncWaiting();
        act.keyInterpreter.js(jsCode.toString());
    }

    /**
     * Save the file.
     */
    public void save() {
        warnAsyncWaiting();
        act.keyInterpreter.save();
    }

    /**
     * Open the specified file.
     */
    public void open(Object type, Object path) {
        warnAsyncWaiting();
        // With no type the call opens "LAYOUT", and with no path it passes an empty path.
        String typeString = type != null ? type.toString() : "LAYOUT";
        String pathString = path != null ? path.toString() : "";
        act.keyInterpreter.open(typeString, pathString);
    }

    /**
     * Run the menu item named by the given word.
     */
    public void menu(Object menuItem) {
        warnAsyncWaiting();
        act.keyInterpreter.menu(menuItem.toString());
    }

    // Warn when an asynchronous command is still waiting.
    void warnAsyncWaiting() {
        // The pending command is read twice, once for this test and once for the message text.
        if (KeyInterpreter.getActionWaiting() != null) {
            String msg = act.getString(R.string.async_command_is_included_in_script) + KeyInterpreter.getActionWaiting();
            showJsWarningDialog(act.getString(R.string.warning), msg);
        }
    }

    private void showJsWarningDialog(String titleString, String messageString) {
        DialogFragment newFragment = new JsWarningDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", titleString);
        args.putString("message", messageString);
        newFragment.setArguments(args);
        // The title and message travel in the fragment's argument Bundle rather than in
        // constructor fields, because the framework can rebuild a DialogFragment from its
        // arguments alone.
        newFragment.show(act.getSupportFragmentManager(), "warning_dialog");
    }

    /**
     * This class must stay public and static with a no-argument constructor so the FragmentManager
     * can recreate it.
     */
    public static class JsWarningDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            Bundle args = getArguments();
            // With no arguments there is nothing to show, so the default DialogFragment dialog is
            // used.
            if (args == null) {
                return super.onCreateDialog(savedInstanceState);
            } else {
                String messageString = args.getString("message");
                String titleString = args.getString("title");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(titleString);
                builder.setMessage(messageString)
                        .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        });
                // Create the AlertDialog object and return it
                return builder.create();
            }
        }
    }

}
