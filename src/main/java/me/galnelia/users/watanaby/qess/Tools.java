/*
 * Carries out the spreadsheet commands that act on the current selection, which lives in static
 * Range fields: a type (cell, column, row or sheet), inclusive 1-based bounds, and an alt range
 * recorded through setRangeAlt by copy, cut and specifyRange. paste uses that alt range as its
 * source when Range.activeAlt is set. Otherwise text travels through the clipboard:
 * createCsvOfRange writes quoted fields with CRLF rows, and parseCsv and pasteStr read them back
 * and tile them over the destination. Styling commands widen the selection with getExecRange,
 * apply the change at column or row level first and cell level last through act.model, and most
 * commands end by resetting Range and redrawing act.view.cellTableView. A cut sets a flag that
 * makes the next paste clear the source and empty the clipboard, and three dialog fragments pass
 * sheet renaming, sheet choice and type/format changes back to the model.
 */
package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.net.URLCodec;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * Tools holds only the activity; every command reads the selection from the static Range fields at
 * call time, so one instance serves whatever range was last set.
 */
class Tools {
    /**
     * All model, view, configuration, clipboard and fragment-manager access goes through this
     * activity.
     */
    private final MainActivity act;
    private final static String logTag = "QESS-Tools";

    Tools(MainActivity activity) {
        this.act = activity;
    }

    /**
     * Puts the selection's text on the clipboard as delimited text and records the selection as
     * the alt source range; the false flag means a later paste leaves the source intact.
     */
    void copy() {
        copyToClip(createCsv());
        Range.setRangeAlt(act);
        Range.setClearAltDataFlag(false);
    }

    /**
     * Same as copy, but the true flag makes the next paste clear the source range and empty the
     * clipboard after pasting.
     */
    void cut() {
        copyToClip(createCsv());
        Range.setRangeAlt(act);
        Range.setClearAltDataFlag(true);
    }

    /**
     * Builds a cell, column or row reference string chosen by Range.type; for SHEET or any other
     * type the string stays empty, and that empty text is what reaches the clipboard. The range
     * and alt range are reset afterwards.
     */
    void copyReference() {
        String strToClip = "";

        act.keyInterpreter.getRefA1Str();

        switch (Range.type) {
            case CELL:
                strToClip = act.keyInterpreter.getRefA1Str();
                break;
            case COLUMN:
                strToClip = act.keyInterpreter.getRefColStr();
                break;
            case ROW:
                strToClip = act.keyInterpreter.getRefRowStr();
                break;
        }
        copyToClip(strToClip);
        Range.resetRangeAndAlt(act);
    }

    /**
     * Turns the selection into 1-based inclusive bounds plus the configured separator, then
     * delegates to createCsvOfRange. For example, a COLUMN selection of columns 2–3 on a table
     * reporting 50 rows exports rows 1–50 of those two columns.
     */
    String createCsv() {
        int startColumn = 1;
        int startRow = 1;
        int lastColumn = 1;
        int lastRow = 1;
        String clipboardTextForm;
        // Stays NUL unless the text form below is one of the three known values.
        char separator = '\0';

        // Bounds start at 1, so a type not listed here exports only the cell at column 1, row 1.
        switch (Range.type) {
            case CELL:
                startRow = Range.topRow;
                lastRow = Range.bottomRow;
                startColumn = Range.leftColumn;
                lastColumn = Range.rightColumn;
                break;
            case COLUMN:
                lastRow = act.view.cellTableView.getTableRowCount();
                startColumn = Range.leftColumn;
                lastColumn = Range.rightColumn;
                break;
            case ROW:
                startRow = Range.topRow;
                lastRow = Range.bottomRow;
                lastColumn = act.view.cellTableView.getTableColumnCount();
                break;
            case SHEET:
                lastColumn = act.view.cellTableView.getTableColumnCount();
                lastRow = act.view.cellTableView.getTableRowCount();
                break;
        }
        // An unknown text form leaves the NUL separator, which then only matches NUL characters
        // inside cell text.
        clipboardTextForm = act.conf.getClipboardTextForm();
        switch (clipboardTextForm) {
            case ".csv":
                separator = ',';
                break;
            case ".tsv":
                separator = '\t';
                break;
            case ".txt":
                separator = act.conf.getSeparatorCharInTxtForm();
                break;
        }
        return createCsvOfRange(startColumn, startRow, lastColumn, lastRow, separator);
    }

    /**
     * Wraps the text in a single plain-text clip labeled "qess"; null text becomes an empty clip,
     * and when the clipboard service is unavailable nothing is stored.
     */
    void copyToClip(String strToClip) {
        ClipData clipData;
        ClipboardManager clipboard;
        String[] pasteDescription = {"text/plain"};

        // Treat null as an empty string.
        if (strToClip == null) {
            strToClip = "";
        }

        ClipData.Item cellClip = new ClipData.Item(strToClip);
        clipData = new ClipData(new ClipDescription("qess", pasteDescription), cellClip);

        clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clipData);
        }
    }

    /**
     * Writes rows startRow..lastRow, each holding columns startColumn..lastColumn, from evaluated
     * cell values, so formulas export their results. A field is quoted when it contains a double
     * quote, the separator, CR or LF, and its inner quotes are doubled: the value say "hi" becomes
     * "say ""hi""". Every row, including the last, ends with CRLF.
     */
    String createCsvOfRange(int startColumn, int startRow, int lastColumn, int lastRow, char separator) {
        String strFromSsfCellValue;
        StringBuilder csvStr = new StringBuilder();
        int i, j;

        for (i = startRow; i <= lastRow; i++) {
            for (j = startColumn; j <= lastColumn; j++) {
                // Model calls take the column first and the row second, hence (j, i).
                strFromSsfCellValue = act.model.getSsfCellValueEval(j, i);
                boolean needsQuotes = false;
                // Quotes are doubled before the other checks, and only the presence of each
                // trigger character matters, not how often it occurs.
                if (strFromSsfCellValue.indexOf('"') != -1) {
                    strFromSsfCellValue = strFromSsfCellValue.replace("\"", "\"\"");
                    needsQuotes = true;
                }
                if (strFromSsfCellValue.indexOf(separator) != -1) {
                    needsQuotes = true;
                }
                if (strFromSsfCellValue.indexOf('\r') != -1) {
                    needsQuotes = true;
                }
                if (strFromSsfCellValue.indexOf('\n') != -1) {
                    needsQuotes = true;
                }
                if (needsQuotes) {
                    strFromSsfCellValue = "\"" + strFromSsfCellValue + "\"";
                }
                csvStr.append(strFromSsfCellValue);
                // The separator goes only between fields: values a, b and c give a,b,c followed by
                // CRLF.
                if (j != lastColumn) {
                    csvStr.append(separator);
                }
            }
            csvStr.append("\r\n");
        }
        return csvStr.toString();
    }

    /**
     * Applies the same quoting rules as createCsvOfRange to ready strings. Each field is followed
     * by the separator, and the last separator of the row is removed before CRLF, so
     * [["a","b"],["c"]] with a comma yields a,b CRLF c CRLF.
     */
    String createCsvFromArray(ArrayList<ArrayList<String>> data, char separator) {
        StringBuilder csvStr = new StringBuilder();

        for (ArrayList<String> row : data) {
            for (String strFromSsfCellValue : row) {
                boolean needsQuotes = false;
                if (strFromSsfCellValue.indexOf('"') != -1) {
                    strFromSsfCellValue = strFromSsfCellValue.replace("\"", "\"\"");
                    needsQuotes = true;
                }
                if (strFromSsfCellValue.indexOf(separator) != -1) {
                    needsQuotes = true;
                }
                if (strFromSsfCellValue.indexOf('\r') != -1) {
                    needsQuotes = true;
                }
                if (strFromSsfCellValue.indexOf('\n') != -1) {
                    needsQuotes = true;
                }
                if (needsQuotes) {
                    strFromSsfCellValue = "\"" + strFromSsfCellValue + "\"";
                }
                csvStr.append(strFromSsfCellValue);
                csvStr.append(separator);
            }
            // Delete the last separator in the row and add CRLF
            csvStr.deleteCharAt(csvStr.length() - 1);
            csvStr.append("\r\n");
        }
        return csvStr.toString();
    }

    /**
     * With an active alt range (set by copy, cut or specifyRange), cells are cloned from that
     * range. Otherwise the clipboard text is used: if the content resolver reports an image, video
     * or audio MIME type for it, the URI is attached as media to the cell, and any other text is
     * parsed as delimited data and pasted.
     */
    void paste() {
        boolean isUri = false;
        String strFromClip;
        Uri uri = null;
        String mimeType = null;

        if (Range.activeAlt) {
            pasteFromRangeSrc();
        } else {
            // Check if string from clipboard is a URI.
            strFromClip = getStrFromClip();
            // Any exception from parsing or from the type lookup leaves isUri false, so the text
            // is then pasted as plain data.
            try {
                uri = Uri.parse(strFromClip);
                mimeType =  act.getContentResolver().getType(uri);
                isUri = true;
            } catch(Exception ignored){
            }

            // Only these three MIME families count as media; a URI that resolves to any other type
            // is pasted as its URI string.
            if (isUri && mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.startsWith("audio/"))) {
                act.media.attachMediaFileToCell("media", uri, act);
            } else {
                pasteStr(strFromClip);
            }
        }

        // After a cut, the source is cleared and the clipboard emptied. clear reads the alt bounds
        // and the flag, so it has to run before the range is reset below.
        if (Range.getClearAltDataFlag()) {
            clear();
            clearClip();
        }
        Range.resetRange(act);
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Pastes the given text at the current selection without looking at the alt range, the
     * clipboard or the cut flag.
     */
    void paste(String strFromClip) {
        pasteStr(strFromClip);
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Offers the selection's delimited text to other apps through the system chooser. Text
     * starting with "Media" shows a hint toast, but the text is shared anyway, and the range is
     * reset afterwards.
     */
    void share() {
        String csvStr = createCsv();
        if (csvStr.startsWith("Media")) {
            MyToast.show(act, act.getString(R.string.to_share_media_use_file_manager), Toast.LENGTH_LONG);
        }

        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(act);

        builder.setChooserTitle(R.string.share)
                .setSubject("qess-text")
                .setText(csvStr)
                .setType("text/plain")
                .startChooser();

        Range.resetRangeAndAlt(act);
    }

    /**
     * Returns the first clip item as text, falling back to its URI string when the item has no
     * text. A missing clip, item or description, or a description that does not match the wildcard
     * MIME type, yields an empty string.
     */
    private String getStrFromClip() {
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence sequence;
        Uri uri;
        ClipData clipData;
        ClipData.Item item;
        ClipDescription description;

        String strFromClip = "";

        // There is clip data.
        if (!clipboard.hasPrimaryClip()) {
            return strFromClip;
        }
        clipData = clipboard.getPrimaryClip();
        if (clipData == null) {
            return strFromClip;
        }
        item = clipData.getItemAt(0);
        if (item == null) {
            return strFromClip;
        }
        // Mime type is Something.
        description = clipboard.getPrimaryClipDescription();
        if (description == null) {
            return strFromClip;
        }
        // The wildcard matches any MIME type, so only a description listing no type stops here.
        if (!description.hasMimeType("*/*")) {
            return strFromClip;
        }

        // When an item has both text and a URI, the text wins.
        sequence = item.getText(); // Get the clip data as text.
        uri = item.getUri();       // Get the clip data as uri.

        if (sequence != null) {
            strFromClip = sequence.toString();
        } else {
            if (uri != null) {
                strFromClip = uri.toString();
            }
        }
        return strFromClip;
    }

    /**
     * Parses the text with the configured separator and tiles it over the destination. The
     * destination starts at the selection's top-left cell and spans at least the size of the
     * parsed data. Empty text returns at once, before any cell changes.
     */
    private void pasteStr(String strFromClip) {
        ArrayList<ArrayList<String>> dataArrayList;
        char separator = '\0';
        Boolean foldSeparatorsInTxt = false;
        String clipboardTextForm;
        int lastTargetX;
        int lastTargetY;
        int lastSrcX;
        int lastSrcY;

        if (strFromClip.equals("")) {
            return;
        }

        clipboardTextForm = act.conf.getClipboardTextForm();
        switch (clipboardTextForm) {
            case ".csv":
                separator = ',';
                break;
            case ".tsv":
                separator = '\t';
                break;
            // Only the txt form can fold runs of separators into one.
            case ".txt":
                separator = act.conf.getSeparatorCharInTxtForm();
                foldSeparatorsInTxt = act.conf.getSeparatorFoldingInTxtForm();
                break;
        }
        dataArrayList = parseCsv(strFromClip, separator, foldSeparatorsInTxt);

        // Memorize the last cell
        lastSrcY = dataArrayList.size(); // Height
        lastSrcX = 0;                    // Width
        // The height is the row count, and the width is the longest row, because parsed rows can
        // differ in length. Non-empty text always parses to at least one row with at least one
        // field, so both modulo divisors below are at least 1.
        for (int i = 0; i < lastSrcY; i++) {
            if (lastSrcX < dataArrayList.get(i).size()) {
                lastSrcX = dataArrayList.get(i).size();
            }
        }

        // Calculate the range to paste.
        lastTargetX = Range.rightColumn - Range.leftColumn + 1;
        lastTargetY = Range.bottomRow - Range.topRow + 1;

        // A selection larger than the data repeats it, and a smaller one grows to the data's size.
        // For example, the one-row clip a,b pasted into a 4-column, 2-row selection fills a,b,a,b
        // in both rows.
        if (lastTargetX < lastSrcX) {
            lastTargetX = lastSrcX;
        }
        if (lastTargetY < lastSrcY) {
            lastTargetY = lastSrcY;
        }

        // Paste from the data at the top-left cell.
        int col;
        int row;
        int i;
        int j;
        // The outer loop walks columns and the inner one rows; i and j are offsets from the
        // top-left cell, reduced modulo the source size to pick the source field.
        for (i = 0, col = Range.leftColumn; i < lastTargetX; i++, col++) {
            for (j = 0, row = Range.topRow; j < lastTargetY; j++, row++) {
                // If there is no matching cell, put data from the top-left.
                if ((i % lastSrcX) < dataArrayList.get(j % lastSrcY).size()) {
                    act.model.setSsfCellValue(col, row, dataArrayList.get(j % lastSrcY).get(i % lastSrcX));
                } else {
                    // Rows shorter than the widest row are padded with empty cells: with parsed
                    // rows [a,b] and [c], the second row gets c and then an empty cell.
                    act.model.setSsfCellValue(col, row, "");
                }
                // Each written cell also gets the standard cell style, whatever style it had
                // before.
                act.model.setStandardCellStyle(col, row);
            }
        }
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Splits text into rows of fields in one pass. A double quote opens a quoted field only at the
     * start of a field; inside quotes, separators and line breaks are kept, and a doubled quote
     * yields one quote. A quote in the middle of an unquoted field is kept literally. CRLF, LFCR,
     * a lone CR and a lone LF each end one row. Null input yields an empty list, and a,"b""c" CRLF
     * d gives [[a, b"c], [d]].
     */
    static ArrayList<ArrayList<String>> parseCsv(String strFromClip, char separator, Boolean foldSeparatorsInTxt) {
        ArrayList<ArrayList<String>> dataArrayList = new ArrayList<>();
        ArrayList<String> columnArrayList = new ArrayList<>();
        char ch = '\0'; /* Initially mean NULL */
        int i;
        boolean isWithinDoubleQuote = false;
        StringBuilder unquotedSb = new StringBuilder();

        if (strFromClip == null) {
            return dataArrayList;
        }

        for (i = 0; i < strFromClip.length(); i++) {
            ch = strFromClip.charAt(i);

            // Inside quotes only a quote is special; every other character, separators and line
            // breaks included, goes into the field.
            if (isWithinDoubleQuote) {
                if (ch == '"') {
                    if ((i < strFromClip.length() - 1) && (strFromClip.charAt(i + 1) == '"')) {
                        /* Escape double quote */
                        unquotedSb.append('"');
                        i++;
                        continue;
                    } else {
                        isWithinDoubleQuote = false;
                        continue;
                    }
                }
                unquotedSb.append(ch);
                continue;
            }

            // After a closing quote the field keeps collecting characters, so "a"b becomes ab.
            if (ch == '"') {
                if (unquotedSb.length() == 0) {
                    /* opening double quote at the beginning of a field */
                    isWithinDoubleQuote = true;
                    continue;
                }
                unquotedSb.append(ch);
                continue;
            }

            if (ch == separator) {
                columnArrayList.add(unquotedSb.toString());
                unquotedSb = new StringBuilder();

                // Folding skips the separators that follow, so a,,,b gives [a, b] instead of [a,
                // "", "", b]. i is stepped back onto the last separator because the for loop
                // increments it again.
                if (foldSeparatorsInTxt) {
                    while (i < strFromClip.length() - 1) {
                        i++;
                        if (strFromClip.charAt(i) != separator) {
                            i--;
                            break;
                        }
                    }
                }
                continue;
            }

            // The CR of a CRLF pair is skipped, so that the LF alone closes the row.
            if (ch == '\r') {
                if ((i < strFromClip.length() - 1) && (strFromClip.charAt(i + 1) == '\n')) {
                    continue;
                }
                /* Finish here one row */
                columnArrayList.add(unquotedSb.toString());
                unquotedSb = new StringBuilder();
                dataArrayList.add(columnArrayList);
                columnArrayList = new ArrayList<>();
                continue;
            }

            // Likewise, the LF of an LFCR pair is skipped, and the CR closes the row.
            if (ch == '\n') {
                if ((i < strFromClip.length() - 1) && (strFromClip.charAt(i + 1) == '\r')) {
                    continue;
                }
                /* Finish here one row */
                columnArrayList.add(unquotedSb.toString());
                unquotedSb = new StringBuilder();
                dataArrayList.add(columnArrayList);
                columnArrayList = new ArrayList<>();
                continue;
            }
            unquotedSb.append(ch);
        }
        // Add the last string to the array and the array to data
        if (ch == '\n' || ch == '\r') {
            // At the end, one need not add the column in this case
        } else {
            // Reached when the text does not end with a line break, so the pending field still
            // belongs to the last row; empty input also lands here and gives [[""]]. A trailing
            // line break has already closed its row, so a,b LF yields one row, not an extra empty
            // one.
            columnArrayList.add(unquotedSb.toString());
        }
        // Rows closed inside the loop already hold at least one field, so this adds only the
        // pending last row.
        if (columnArrayList.size() > 0) {
            dataArrayList.add(columnArrayList);
        }
        return dataArrayList;
    }

    /**
     * Replaces the clip with an empty plain-text clip; pasteStr returns without changes when it is
     * handed that empty text.
     */
    private void clearClip() {
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /**
     * Picks the copy routine by the source (alt) range type; the destination is always the current
     * selection on sheet Range.sheetNo.
     */
    private void pasteFromRangeSrc() {
        switch (Range.typeAlt) {
            case CELL:
                pasteFromRangeSrcCell();
                break;
            case COLUMN:
                pasteFromRangeSrcColumn();
                break;
            case ROW:
                pasteFromRangeSrcRow();
                break;
            case SHEET:
                pasteFromRangeSrcSheet();
                break;
        }
    }

    /**
     * Two ranges on one sheet overlap when, on both axes, each range's end is at or past the
     * other's start. For example, source columns 2–3 and destination columns 3–5 overlap on
     * columns, because 5 ≥ 2 and 3 ≥ 3. In that case a toast is shown instead of pasting.
     */
    private void pasteFromRangeSrcCell() {
        int sheetNumberSrc = Range.sheetNoAlt;
        int sheetNumberDst = Range.sheetNo;

        if (Range.rightColumn >= Range.leftColumnAlt && Range.rightColumnAlt >= Range.leftColumn
                && Range.bottomRow >= Range.topRowAlt && Range.bottomRowAlt >= Range.topRow
                && sheetNumberSrc == sheetNumberDst) {
            MyToast.show(act, R.string.overlapped_source_and_destination, Toast.LENGTH_LONG);
            return;
        }

        // The destination grows to at least the source size, and the source repeats across it.
        // Pasting source columns 2–3, rows 2–3 at a single cell in column 5, row 10 fills columns
        // 5–6, rows 10–11. With a destination of columns 5–8, column 7 has i = 2 and takes source
        // column 2 % 2 + 2 = 2.
        int srcWidth = Range.rightColumnAlt - Range.leftColumnAlt + 1;
        int srcHeight = Range.bottomRowAlt - Range.topRowAlt + 1;
        int dstWidth = Range.rightColumn - Range.leftColumn + 1;
        int dstHeight = Range.bottomRow - Range.topRow + 1;

        if (dstWidth < srcWidth) {
            dstWidth = srcWidth;
        }
        if (dstHeight < srcHeight) {
            dstHeight = srcHeight;
        }

        // Repeat the source cells over the destination range.
        for (int i = 0; i < dstWidth; i++) {
            int col = i + Range.leftColumn;
            int srcCol = i % srcWidth + Range.leftColumnAlt;
            for (int j = 0; j < dstHeight; j++) {
                int row = Range.topRow + j;
                int srcRow = j % srcHeight + Range.topRowAlt;
                act.model.cloneCell(sheetNumberDst, col, row, sheetNumberSrc, srcCol, srcRow);
            }
        }
        act.view.cellTableView.updateCellTableView();
    }

    private void pasteFromRangeSrcColumn() {
        int sheetNumberSrc = Range.sheetNoAlt;
        int sheetNumberDst = Range.sheetNo;

        // Only the column spans are compared, since whole columns cover every row.
        if (Range.rightColumn >= Range.leftColumnAlt && Range.rightColumnAlt >= Range.leftColumn
                && sheetNumberSrc == sheetNumberDst) {
            MyToast.show(act, R.string.overlapped_source_and_destination, Toast.LENGTH_LONG);
            return;
        }

        int srcWidth = Range.rightColumnAlt - Range.leftColumnAlt + 1;
        int dstWidth = Range.rightColumn - Range.leftColumn + 1;
        if (dstWidth < srcWidth) {
            dstWidth = srcWidth;
        }
        // Unless the destination is whole columns, paste below the top row of the destination.
        int rowOffset = Range.type != Range.Type.COLUMN ? Range.topRow - 1 : 0;

        // For example, a cell destination whose top row is 5 gives rowOffset 4, so source row 1
        // lands in row 5; source columns repeat across a wider destination as in
        // pasteFromRangeSrcCell.
        for (int i = 0; i < dstWidth; i++) {
            int col = i + Range.leftColumn;
            int srcCol = i % srcWidth + Range.leftColumnAlt;
            // Source rows run from 1 up to, but not including, getTableRowCount(), and each is
            // written at its own number plus rowOffset.
            for (int j = 1; j < act.view.cellTableView.getTableRowCount(); j++) {
                act.model.cloneCell(sheetNumberDst, col, j + rowOffset, sheetNumberSrc, srcCol, j);
            }
        }
        act.view.cellTableView.updateCellTableView();
    }

    private void pasteFromRangeSrcRow() {
        int sheetNumberSrc = Range.sheetNoAlt;
        int sheetNumberDst = Range.sheetNo;

        // Only the row spans are compared, since whole rows cover every column.
        if (Range.bottomRow >= Range.topRowAlt && Range.bottomRowAlt >= Range.topRow
                && sheetNumberSrc == sheetNumberDst) {
            MyToast.show(act, R.string.overlapped_source_and_destination, Toast.LENGTH_LONG);
            return;
        }

        // As with cells, a shorter destination grows to the source height and the source rows
        // repeat: source rows 3–4 pasted into rows 10–13 copy rows 3, 4, 3, 4.
        int srcHeight = Range.bottomRowAlt - Range.topRowAlt + 1;
        int dstHeight = Range.bottomRow - Range.topRow + 1;
        if (dstHeight < srcHeight) {
            dstHeight = srcHeight;
        }
        // Unless the destination is whole rows, columns shift right by leftColumn - 1. For
        // example, leftColumn 3 puts source column 1 in column 3.
        int columnOffset = Range.type != Range.Type.ROW ? Range.leftColumn - 1 : 0;

        // Source columns run from 1 up to, but not including, getTableColumnCount(), and each is
        // written at its own index plus columnOffset.
        for (int i = 1; i < act.view.cellTableView.getTableColumnCount(); i++) {
            for (int j = 0; j < dstHeight; j++) {
                int row = Range.topRow + j;
                int srcRow = j % srcHeight + Range.topRowAlt;
                act.model.cloneCell(sheetNumberDst, i + columnOffset, row, sheetNumberSrc, i, srcRow);
            }
        }
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Copies a whole sheet only between different sheets: every cell with column from 1 and row
     * from 1, each below the table's counts, is cloned to the same position.
     */
    private void pasteFromRangeSrcSheet() {
        int sheetNumberSrc = Range.sheetNoAlt;
        int sheetNumberDst = Range.sheetNo;

        if (sheetNumberSrc == sheetNumberDst) {
            MyToast.show(act, R.string.overlapped_source_and_destination, Toast.LENGTH_LONG);
            return;
        }

        for (int i = 1; i < act.view.cellTableView.getTableColumnCount(); i++) {
            for (int j = 1; j < act.view.cellTableView.getTableRowCount(); j++) {
                act.model.cloneCell(sheetNumberDst, i, j, sheetNumberSrc, i, j);
            }
        }
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Hides the selected columns or rows in the model; cell and sheet selections change nothing
     * but still run the jump and the reset. jumpToUnHiddenCell runs after the model change, so it
     * sees the new hidden state. When the activity, its view or the table view is null, the call
     * does nothing.
     */
    void hide() {
        if (act == null || act.view == null || act.view.cellTableView == null) {
            return;
        }
        // Only COLUMN and ROW selections are handled here.
        switch (Range.type) {
            case COLUMN:
                for (int i = Range.leftColumn; i <= Range.rightColumn; i++) {
                    act.model.setSsfColumnHidden(i, true);
                }
                break;
            case ROW:
                for (int j = Range.topRow; j <= Range.bottomRow; j++) {
                    act.model.setSsfRowHidden(j, true);
                }
                break;
        }
        act.view.cellTableView.jumpToUnHiddenCell();
        Range.resetRangeAndAlt(act);
    }

    /**
     * A selection of several columns or rows unhides exactly those. A single one unhides its two
     * neighbours instead, so selecting column 5 unhides columns 4 and 6 and leaves column 5 as it
     * was.
     */
    void unHide() {
        if (act == null || act.view == null || act.view.cellTableView == null) {
            return;
        }
        switch (Range.type) {
            case COLUMN:
                if (Range.leftColumn == Range.rightColumn) {
                    // A single column: unhide its neighbours.
                    act.model.setSsfColumnHidden(Range.leftColumn - 1, false);
                    act.model.setSsfColumnHidden(Range.leftColumn + 1, false);
                    break;
                }
                for (int i = Range.leftColumn; i <= Range.rightColumn; i++) {
                    act.model.setSsfColumnHidden(i, false);
                }
                break;
            case ROW:
                if (Range.topRow == Range.bottomRow) {
                    // A single row: unhide its neighbours.
                    act.model.setSsfRowHidden(Range.topRow - 1, false);
                    act.model.setSsfRowHidden(Range.topRow + 1, false);
                    break;
                }
                for (int j = Range.topRow; j <= Range.bottomRow; j++) {
                    act.model.setSsfRowHidden(j, false);
                }
                break;
        }
        act.view.cellTableView.jumpToUnHiddenCell();
        Range.resetRangeAndAlt(act);
    }

    /**
     * Passes the selection's inclusive bounds to the table view, so selecting rows 3–4 asks for
     * rows 3 through 4. Cell and sheet selections only reset the range.
     */
    void insert() {
        if (act == null || act.view == null || act.view.cellTableView == null) {
            return;
        }
        switch (Range.type) {
            case COLUMN:
                act.view.cellTableView.insertColumns(Range.leftColumn, Range.rightColumn);
                break;
            case ROW:
                act.view.cellTableView.insertRows(Range.topRow, Range.bottomRow);
                break;
        }
        Range.resetRangeAndAlt(act);
    }

    /**
     * Uses the same bounds as insert; afterwards jumpToUnHiddenCell runs before the range is
     * reset.
     */
    void delete() {
        if (act == null || act.view == null || act.view.cellTableView == null) {
            return;
        }
        switch (Range.type) {
            case COLUMN:
                act.view.cellTableView.deleteColumns(Range.leftColumn, Range.rightColumn);
                break;
            case ROW:
                act.view.cellTableView.deleteRows(Range.topRow, Range.bottomRow);
                break;
        }
        act.view.cellTableView.jumpToUnHiddenCell();
        Range.resetRangeAndAlt(act);
    }

    /**
     * Removes the last character of the current cell's edit text; empty text is left alone.
     */
    void backSpace() {
        String str = act.view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        if (str.length() > 0) {
            act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(str.substring(0, str.length() - 1));
        }
    }

    /**
     * Balances parentheses through addParentheses in each STRING-typed cell of the widened
     * selection; cells of other types are not touched.
     */
    void addParen() {
        ExecRange execRange = getExecRange();

        for (int i = execRange.xStart; i <= execRange.xStop; i++) {
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.view.cellTableView.getCellTypeAndForm(i, j).type == CellType.STRING) {
                    String str = addParentheses(act.view.cellTableView.getSsfSetCellViewValueEdit(i, j));
                    act.view.cellTableView.setSsfSetCellViewValueEdit(i, j, str);
                }
            }
        }
    }

    /**
     * Empties cell values and thumbnails in the current selection, or in the alt source range when
     * the cut flag is set, which is how paste calls it after a cut. ROW and SHEET ranges widen to
     * every table column, and COLUMN and SHEET ranges to every table row.
     */
    void clear() {
        Range.Type rangeType;
        int lastSrcX;
        int lastSrcY;
        int startSrcX;
        int startSrcY;
        int sheetNumberSrc;
        int sheetNumberCur;

        lastSrcX = Range.rightColumn;
        startSrcX = Range.leftColumn;
        lastSrcY = Range.bottomRow;
        startSrcY = Range.topRow;
        rangeType = Range.type;
        sheetNumberSrc = Range.sheetNo;

        if (Range.getClearAltDataFlag()) {
            lastSrcX = Range.rightColumnAlt;
            startSrcX = Range.leftColumnAlt;
            lastSrcY = Range.bottomRowAlt;
            startSrcY = Range.topRowAlt;
            rangeType = Range.typeAlt;
            sheetNumberSrc = Range.sheetNoAlt;
        }
        // The widening uses the chosen range's type, so after a cut the source's type decides, not
        // the current selection's.
        if (rangeType == Range.Type.ROW || rangeType == Range.Type.SHEET) {
            lastSrcX = act.view.cellTableView.getTableColumnCount();
            startSrcX = 1;
        }
        if (rangeType == Range.Type.COLUMN || rangeType == Range.Type.SHEET) {
            lastSrcY = act.view.cellTableView.getTableRowCount();
            startSrcY = 1;
        }

        // The cell writes below take no sheet number, so when the target range lies on another
        // sheet the model moves there first and moves back afterwards; -1 marks that no move
        // happened.
        sheetNumberCur = act.model.currentSheetNumber;
        if (sheetNumberSrc != sheetNumberCur) {
            act.model.moveToSheet(sheetNumberSrc);
        } else {
            // If nothing has changed, set to -1 in order to distinguish.
            sheetNumberCur = -1;
        }
        for (int i = startSrcX; i <= lastSrcX; i++) {
            for (int j = startSrcY; j <= lastSrcY; j++) {
                act.view.cellTableView.setSsfSetCellViewValueEdit(i, j, "");
                act.view.cellTableView.clearThumbnail(i, j);
            }
        }
        act.view.entryBar.updateEditViewTextTemporary();
        if (sheetNumberCur != -1) {
            act.model.moveToSheet(sheetNumberCur);
        }

        act.view.cellTableView.adjustHeadingsAndCentering();
        Range.resetRangeAndAlt(act);
    }

    void edit() {
        act.startTextEditorActivity();
    }

    /**
     * Opens the type and format dialog with the range type in its arguments; the dialog's OK
     * button applies the choice through changeDataTypeAndFormat.
     */
    void changeTypeAndFormat() {
        ChangeTypeAndFormatDialog changeFormatDialog = new ChangeTypeAndFormatDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable("range_type", Range.type);
        changeFormatDialog.setArguments(bundle);

        changeFormatDialog.show(act.getSupportFragmentManager(), "change_format_dialog");
    }

    /**
     * The names from getListOfSheets are shown in order, and the dialog uses the picked position
     * as the sheet number.
     */
    void selectSheet() {
        SelectSheetDialog selectSheetDialog = new SelectSheetDialog();

        ArrayList<String> sheetList = act.model.getListOfSheets();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("sheet_list", sheetList);
        selectSheetDialog.setArguments(bundle);

        selectSheetDialog.show(act.getSupportFragmentManager(), "select_sheet_dialog");
    }

    /**
     * The current sheet name goes into the dialog's arguments, where it is shown and also used to
     * prefill the new name.
     */
    void renameSheet() {
        RenameSheetDialog renameSheetDialog = new RenameSheetDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable("sheet_name", act.model.getSheetName());
        renameSheetDialog.setArguments(bundle);

        renameSheetDialog.show(act.getSupportFragmentManager(), "rename_sheet_dialog");
    }

    /**
     * The model writes the current date and time into the current cell, using the given format
     * string.
     */
    void setNowValueToCurrentCell(String format) {
        int currentX = act.view.cellTableView.currentCell.posX;
        int currentY = act.view.cellTableView.currentCell.posY;
        act.model.setSsfCellValueNowDate(currentX, currentY, format);
        act.view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
    }

    /**
     * Converts the reference to a point, takes that cell's evaluated value, runs it through
     * ArithmeticParser and writes the numeric result as text into the current cell, so 3 appears
     * as "3.0". A point whose column or row is below 1 gives 0.0. On a parse error, a toast shows
     * the exception and the cell gets the source text, or "?" if the error came before that text
     * was read.
     */
    void evalCell(String ref) {
        double answer;
        String formula = "?";
        try {
            if (ref.equals("")) {
                ref = "RC";
            }
            Point point = act.model.convertFromRefToPoint(ref);

            if (point.x < 1 || point.y < 1) {
                answer = 0.0;
            } else {
                String str = act.model.getSsfCellValueEval(point.x, point.y);
                formula = str;
                ArithmeticParser p = new ArithmeticParser(act);
                answer = p.startEval(str);
            }
        } catch (ParseException e) {
            MyToast.show(act, "Arithmetic Parse Error: " + e, Toast.LENGTH_LONG);
            act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(formula);
            return;
        }
        act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(String.valueOf(answer));
    }

    /**
     * Builds a selection in two steps. The first call sets one corner at the current cell and asks
     * for the opposite one. Once Range.active is set, the next call sets the second corner and
     * also records the range as the alt range.
     */
    void specifyRange() {
        Point p = act.view.cellTableView.currentCell.getCurrentCellPoint();
        if (Range.active) {
            Range.setRangeSecondCorner(act, p.x, p.y);
            Range.setRangeAlt(act);
        } else {
            Range.setRangeFirstCorner(act, p.x, p.y);
            MyToast.show(act, R.string.long_touch_opposite_corner, Toast.LENGTH_LONG);
        }
    }

    /**
     * Creates the shared TextToSpeech on first use, with the activity as its listener. Only
     * non-empty text is queued, and QUEUE_ADD appends it behind earlier utterances instead of
     * cutting them off.
     */
    private void speakStr(String str) {
        if (MainActivity.tts == null) {
            MainActivity.tts = new TextToSpeech(act.getApplicationContext(), act);
        }
        if (str != null && !str.equals("")) {
            MainActivity.tts.speak(str, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    /**
     * Reads the evaluated values of the widened range aloud, column by column when the configured
     * direction flag is true and row by row otherwise. In row order, A1:B2 plays A1, column gap,
     * B1, column gap, row gap, A2, and so on. Empty cells, and lines without speech, add no
     * silence.
     */
    void speak() {
        int silenceBetweenColumns = act.conf.getSilentTimeBetweenColumn();
        int silenceBetweenRows = act.conf.getSilentTimeBetweenRow();
        ExecRange execRange = getExecRange();
        boolean existSpeechText = false; // whether a text was spoken in the current line
        if (act.conf.getPriorityDirectionOfSpeech()) { /* top to bottom priority */
            // With top-to-bottom priority, silenceBetweenRows separates cells within a column and
            // silenceBetweenColumns separates columns.
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                existSpeechText = false;
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    String str = act.view.cellTableView.getSsfSetCellViewValueEval(i, j);
                    if (!str.equals("")) {
                        speakStr(str);
                        // MainActivity.tts is non-null here because speakStr has just run; the
                        // end-of-line pause likewise only plays after some cell in that line was
                        // spoken.
                        MainActivity.tts.playSilentUtterance(silenceBetweenRows, TextToSpeech.QUEUE_ADD, null);
                        existSpeechText = true;
                    }
                }
                if (existSpeechText) {
                    MainActivity.tts.playSilentUtterance(silenceBetweenColumns, TextToSpeech.QUEUE_ADD, null);
                }
            }
        } else { /* left to right priority */
            // In row order, silenceBetweenColumns follows each spoken cell and silenceBetweenRows
            // ends each row that had speech.
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                existSpeechText = false;
                for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                    String str = act.view.cellTableView.getSsfSetCellViewValueEval(i, j);
                    if (!str.equals("")) {
                        speakStr(str);
                        MainActivity.tts.playSilentUtterance(silenceBetweenColumns, TextToSpeech.QUEUE_ADD, null);
                        existSpeechText = true;
                    }
                }
                if (existSpeechText) {
                    MainActivity.tts.playSilentUtterance(silenceBetweenRows, TextToSpeech.QUEUE_ADD, null);
                }
            }
        }
    }

    /**
     * Inclusive 1-based column (x) and row (y) bounds for commands that walk the selection cell by
     * cell.
     */
    private static class ExecRange {
        int xStart;
        int xStop;
        int yStart;
        int yStop;
    }

    /**
     * CELL keeps the selected rectangle, COLUMN spans every table row, ROW every table column and
     * SHEET the whole table. For example, rows 3–4 selected as ROW on a 10-column table give x
     * 1–10 and y 3–4. A type not listed leaves only the cell at 1,1.
     */
    private ExecRange getExecRange() {
        ExecRange execRange = new ExecRange();
        execRange.xStart = 1;
        execRange.xStop = 1;
        execRange.yStart = 1;
        execRange.yStop = 1;

        switch (Range.type) {
            case CELL:
                execRange.xStart = Range.leftColumn;
                execRange.xStop = Range.rightColumn;
                execRange.yStart = Range.topRow;
                execRange.yStop = Range.bottomRow;
                break;
            case COLUMN:
                execRange.xStart = Range.leftColumn;
                execRange.xStop = Range.rightColumn;
                execRange.yStart = 1;
                execRange.yStop = act.view.cellTableView.getTableRowCount();
                break;
            case ROW:
                execRange.xStart = 1;
                execRange.xStop = act.view.cellTableView.getTableColumnCount();
                execRange.yStart = Range.topRow;
                execRange.yStop = Range.bottomRow;
                break;
            case SHEET:
                execRange.xStart = 1;
                execRange.xStop = act.view.cellTableView.getTableColumnCount();
                execRange.yStart = 1;
                execRange.yStop = act.view.cellTableView.getTableRowCount();
                break;
        }
        return execRange;
    }

    /**
     * Applies the color at the widest level first and cell level last. ROW sets each row's style,
     * then every cell of those rows. COLUMN sets column styles, fetches with the true flag the
     * cells of rows that carry their own style, then sets every cell. SHEET styles columns 0 up to
     * at least SheetModel.LAST_COLUMN_INDEX, then only rows that already have a style, then every
     * table cell. A cell selection fetches each cell with the true flag before setting it.
     * Afterwards the range is reset and the table redrawn.
     */
    void setFillColor(short color) {
        ExecRange execRange = getExecRange();

        if (Range.type == Range.Type.ROW) {
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                act.model.setSsfRowForeColor(j, color);
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellForeColor(i, j, color);
                }
            }
        } else if (Range.type == Range.Type.COLUMN) {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                act.model.setSsfColumnForeColor(i, color);
            }
            // Only rows that carry their own style have their cells fetched here, and this happens
            // before the per-cell pass below.
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                        act.model.getSsfCell(i, j, true);
                    }
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellForeColor(i, j, color);
                }
            }
        } else if (Range.type == Range.Type.SHEET) {
            // Column styles reach past the table: with a 10-column table they still cover every
            // index up to LAST_COLUMN_INDEX when that is larger.
            int xStop = execRange.xStop;
            if (xStop < SheetModel.LAST_COLUMN_INDEX) {
                xStop = SheetModel.LAST_COLUMN_INDEX;
            }
            for (int i = 0; i <= xStop; i++) {
                act.model.setSsfColumnForeColor(i, color);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    act.model.setSsfRowForeColor(j, color);
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellForeColor(i, j, color);
                }
            }
        } else {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.getSsfCell(i, j, true);
                    act.model.setSsfCellForeColor(i, j, color);
                }
            }
        }
        Range.resetRangeAndAlt(act);
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Sets the font color in the same level order as setFillColor, then resets the range and
     * redraws.
     */
    void setFontColor(short color) {
        ExecRange execRange = getExecRange();

        if (Range.type == Range.Type.ROW) {
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                act.model.setSsfRowFontColor(j, color);
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellFontColor(i, j, color);
                }
            }
        } else if (Range.type == Range.Type.COLUMN) {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                act.model.setSsfColumnFontColor(i, color);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                        act.model.getSsfCell(i, j, true);
                    }
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellFontColor(i, j, color);
                }
            }
        } else if (Range.type == Range.Type.SHEET) {
            int xStop = execRange.xStop;
            if (xStop < SheetModel.LAST_COLUMN_INDEX) {
                xStop = SheetModel.LAST_COLUMN_INDEX;
            }
            for (int i = 0; i <= xStop; i++) {
                act.model.setSsfColumnFontColor(i, color);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    act.model.setSsfRowFontColor(j, color);
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellFontColor(i, j, color);
                }
            }
        } else {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.getSsfCell(i, j, true);
                    act.model.setSsfCellFontColor(i, j, color);
                }
            }
        }
        Range.resetRangeAndAlt(act);
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Horizontal codes 1–4 mean general, left, center and right, and vertical codes 1–3 mean top,
     * center and bottom; any other code passes null to the model for that axis. The range is then
     * styled in the same level order as setFillColor.
     */
    void setCellTextAlign(int horizontal, int vertical) {
        HorizontalAlignment horizontalAlignment = null;
        VerticalAlignment verticalAlignment = null;

        switch (horizontal) {
            case 1:
                horizontalAlignment = HorizontalAlignment.GENERAL;
                break;
            case 2:
                horizontalAlignment = HorizontalAlignment.LEFT;
                break;
            case 3:
                horizontalAlignment = HorizontalAlignment.CENTER;
                break;
            case 4:
                horizontalAlignment = HorizontalAlignment.RIGHT;
                break;
        }

        switch (vertical) {
            case 1:
                verticalAlignment = VerticalAlignment.TOP;
                break;
            case 2:
                verticalAlignment = VerticalAlignment.CENTER;
                break;
            case 3:
                verticalAlignment = VerticalAlignment.BOTTOM;
                break;
        }

        // Both alignments are mapped before the range is walked, so every level receives the same
        // pair.
        ExecRange execRange = getExecRange();

        if (Range.type == Range.Type.ROW) {
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                act.model.setSsfRowTextAlignment(j, horizontalAlignment, verticalAlignment);
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellTextAlignment(i, j, horizontalAlignment, verticalAlignment);
                }
            }
        } else if (Range.type == Range.Type.COLUMN) {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                act.model.setSsfColumnTextAlignment(i, horizontalAlignment, verticalAlignment);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                        act.model.getSsfCell(i, j, true);
                    }
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellTextAlignment(i, j, horizontalAlignment, verticalAlignment);
                }
            }
        } else if (Range.type == Range.Type.SHEET) {
            int xStop = execRange.xStop;
            if (xStop < SheetModel.LAST_COLUMN_INDEX) {
                xStop = SheetModel.LAST_COLUMN_INDEX;
            }
            for (int i = 0; i <= xStop; i++) {
                act.model.setSsfColumnTextAlignment(i, horizontalAlignment, verticalAlignment);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    act.model.setSsfRowTextAlignment(j, horizontalAlignment, verticalAlignment);
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellTextAlignment(i, j, horizontalAlignment, verticalAlignment);
                }
            }
        } else {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.getSsfCell(i, j, true);
                    act.model.setSsfCellTextAlignment(i, j, horizontalAlignment, verticalAlignment);
                }
            }
        }
        Range.resetRangeAndAlt(act);
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Shows the progress bar, then hands the border parameters to a BorderSettingConcurrent task
     * and starts it on its executor. The callback receives the task's result string; it resets the
     * range, redraws the table and hides the bar.
     */
    void callBorderSettingConcurrent(int maskSelection, int borderStylePosition, IndexedColors indexedColors) {

        BorderSettingConcurrent concurrent = new BorderSettingConcurrent();

        concurrent.setOnCallBack(new BorderSettingConcurrent.MyCallBack() {
            @Override
            public void CallBack(String result) {
                super.CallBack(result);

                Range.resetRangeAndAlt(act);
                act.view.cellTableView.updateCellTableView();
                act.showProgressBarFragment(false);
            }
        });
        act.showProgressBarFragment(true);
        concurrent.setBorderParameters(act, maskSelection, borderStylePosition, indexedColors);
        concurrent.executeByConcurrentExecutor();
    }

    /**
     * Same sequence for fonts: the progress bar goes on, the parameters go to
     * FontSettingConcurrent, and the callback resets the range, redraws and hides the bar.
     */
    void callFontSettingConcurrent(Conf.FontProperties fontProperties) {

        FontSettingConcurrent concurrent = new FontSettingConcurrent();

        concurrent.setOnCallBack(new FontSettingConcurrent.MyCallBack() {
            @Override
            public void CallBack(String result) {
                super.CallBack(result);
                Range.resetRangeAndAlt(act);
                act.view.cellTableView.updateCellTableView();
                act.showProgressBarFragment(false);
            }
        });
        act.showProgressBarFragment(true);
        concurrent.setFontParameters(act, fontProperties);
        concurrent.executeByConcurrentExecutor();
    }

    /**
     * Maps the style position to a BorderStyle and the mask to flags. Plain flags draw that side
     * on every cell, and edge flags draw it only on the range's outer boundary. Unlike
     * setFillColor and the other styling commands, this method neither resets the range nor
     * redraws the table.
     */
    void setBorders(int maskSelection, int borderStylePosition, IndexedColors indexedColors) {
        BorderStyle borderStyle = null;
        boolean top = false;
        boolean bottom = false;
        boolean left = false;
        boolean right = false;
        boolean topEdge = false;
        boolean bottomEdge = false;
        boolean leftEdge = false;
        boolean rightEdge = false;

        // A position outside 0–7 leaves borderStyle null unless mask 10 sets NONE below.
        switch (borderStylePosition) {
            case 0:
                borderStyle = BorderStyle.THIN;
                break;
            case 1:
                borderStyle = BorderStyle.MEDIUM;
                break;
            case 2:
                borderStyle = BorderStyle.THICK;
                break;
            case 3:
                borderStyle = BorderStyle.DOTTED;
                break;
            case 4:
                borderStyle = BorderStyle.DASHED;
                break;
            case 5:
                borderStyle = BorderStyle.DASH_DOT;
                break;
            case 6:
                borderStyle = BorderStyle.DASH_DOT_DOT;
                break;
            case 7:
                borderStyle = BorderStyle.NONE;
                break;
        }

        // Mask 0 gives every cell all four sides. Mask 1 draws an outline: on cells B2:C3, B2 gets
        // top and left, C2 top and right, and C3 bottom and right. Masks 2 and 3 draw every
        // horizontal or every vertical side, 4–7 draw one outer edge, 8 and 9 draw a pair of
        // opposite outer edges, and 10 sets NONE on all sides.
        switch (maskSelection) {
            case 0:
                top = true;
                bottom = true;
                left = true;
                right = true;
                break;
            case 1:
                topEdge = true;
                bottomEdge = true;
                leftEdge = true;
                rightEdge = true;
                break;
            case 2:
                top = true;
                bottom = true;
                break;
            case 3:
                left = true;
                right = true;
                break;
            case 4:
                topEdge = true;
                break;
            case 5:
                bottomEdge = true;
                break;
            case 6:
                leftEdge = true;
                break;
            case 7:
                rightEdge = true;
                break;
            case 8:
                topEdge = true;
                bottomEdge = true;
                break;
            case 9:
                leftEdge = true;
                rightEdge = true;
                break;
            case 10:
                borderStyle = BorderStyle.NONE;
                top = true;
                bottom = true;
                left = true;
                right = true;
                break;
        }

        ExecRange execRange = getExecRange();

        // Row styles get the top and bottom edges of the whole range, but left and right only from
        // the plain flags; the outline's side edges reach only the boundary cells in the loop
        // below.
        if (Range.type == Range.Type.ROW) {
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                BorderStyle bt = null;
                BorderStyle bb = null;
                BorderStyle bl = null;
                BorderStyle br = null;
                // Selecting rows 3–5 with mask 8 gives row 3 a top border and row 5 a bottom
                // border, both in the row style and in the cells.
                if (top || (topEdge && j == execRange.yStart)) {
                    bt = borderStyle;
                }
                if (bottom || (bottomEdge && j == execRange.yStop)) {
                    bb = borderStyle;
                }
                if (left) {
                    bl = borderStyle;
                }
                if (right) {
                    br = borderStyle;
                }
                act.model.setSsfRowBorders(j, bt, bb, bl, br, indexedColors);
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    BorderStyle bt = null;
                    BorderStyle bb = null;
                    BorderStyle bl = null;
                    BorderStyle br = null;
                    if (top || (topEdge && j == execRange.yStart)) {
                        bt = borderStyle;
                    }
                    if (bottom || (bottomEdge && j == execRange.yStop)) {
                        bb = borderStyle;
                    }
                    if (left || (leftEdge && i == execRange.xStart)) {
                        bl = borderStyle;
                    }
                    if (right || (rightEdge && i == execRange.xStop)) {
                        br = borderStyle;
                    }
                    act.model.setSsfCellBorders(i, j, bt, bb, bl, br, indexedColors);
                }
            }
        } else if (Range.type == Range.Type.COLUMN) {
            // Column styles take top and bottom only from the plain flags, and the left and right
            // edges only at the first and last selected column.
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                BorderStyle bt = null;
                BorderStyle bb = null;
                BorderStyle bl = null;
                BorderStyle br = null;
                if (top) {
                    bt = borderStyle;
                }
                if (bottom) {
                    bb = borderStyle;
                }
                if (left || (leftEdge && i == execRange.xStart)) {
                    bl = borderStyle;
                }
                if (right || (rightEdge && i == execRange.xStop)) {
                    br = borderStyle;
                }
                act.model.setSsfColumnBorders(i, bt, bb, bl, br, indexedColors);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                        act.model.getSsfCell(i, j, true);
                    }
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    BorderStyle bt = null;
                    BorderStyle bb = null;
                    BorderStyle bl = null;
                    BorderStyle br = null;
                    if (top || (topEdge && j == execRange.yStart)) {
                        bt = borderStyle;
                    }
                    if (bottom || (bottomEdge && j == execRange.yStop)) {
                        bb = borderStyle;
                    }
                    if (left || (leftEdge && i == execRange.xStart)) {
                        bl = borderStyle;
                    }
                    if (right || (rightEdge && i == execRange.xStop)) {
                        br = borderStyle;
                    }
                    act.model.setSsfCellBorders(i, j, bt, bb, bl, br, indexedColors);
                }
            }
        } else if (Range.type == Range.Type.SHEET) {
            int xStop = execRange.xStop;
            if (xStop < SheetModel.LAST_COLUMN_INDEX) {
                xStop = SheetModel.LAST_COLUMN_INDEX;
            }
            for (int i = 0; i <= xStop; i++) {
                BorderStyle bt = null;
                BorderStyle bb = null;
                BorderStyle bl = null;
                BorderStyle br = null;
                if (top) {
                    bt = borderStyle;
                }
                if (bottom) {
                    bb = borderStyle;
                }
                if (left || (leftEdge && i == execRange.xStart)) {
                    bl = borderStyle;
                }
                if (right || (rightEdge && i == execRange.xStop)) {
                    br = borderStyle;
                }
                act.model.setSsfColumnBorders(i, bt, bb, bl, br, indexedColors);
            }
            // In a sheet selection, only rows that already have a style get row borders.
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    BorderStyle bt = null;
                    BorderStyle bb = null;
                    BorderStyle bl = null;
                    BorderStyle br = null;
                    if (top || (topEdge && j == execRange.yStart)) {
                        bt = borderStyle;
                    }
                    if (bottom || (bottomEdge && j == execRange.yStop)) {
                        bb = borderStyle;
                    }
                    if (left) {
                        bl = borderStyle;
                    }
                    if (right) {
                        br = borderStyle;
                    }
                    act.model.setSsfRowBorders(j, bt, bb, bl, br, indexedColors);
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    BorderStyle bt = null;
                    BorderStyle bb = null;
                    BorderStyle bl = null;
                    BorderStyle br = null;
                    if (top || (topEdge && j == execRange.yStart)) {
                        bt = borderStyle;
                    }
                    if (bottom || (bottomEdge && j == execRange.yStop)) {
                        bb = borderStyle;
                    }
                    if (left || (leftEdge && i == execRange.xStart)) {
                        bl = borderStyle;
                    }
                    if (right || (rightEdge && i == execRange.xStop)) {
                        br = borderStyle;
                    }
                    act.model.setSsfCellBorders(i, j, bt, bb, bl, br, indexedColors);
                }
            }
        } else {
            // A cell selection fetches each cell with the true flag before setting its borders, as
            // the other styling commands do.
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.getSsfCell(i, j, true);
                    BorderStyle bt = null;
                    BorderStyle bb = null;
                    BorderStyle bl = null;
                    BorderStyle br = null;
                    if (top || (topEdge && j == execRange.yStart)) {
                        bt = borderStyle;
                    }
                    if (bottom || (bottomEdge && j == execRange.yStop)) {
                        bb = borderStyle;
                    }
                    if (left || (leftEdge && i == execRange.xStart)) {
                        bl = borderStyle;
                    }
                    if (right || (rightEdge && i == execRange.xStop)) {
                        br = borderStyle;
                    }
                    act.model.setSsfCellBorders(i, j, bt, bb, bl, br, indexedColors);
                }
            }
        }
    }

    /**
     * Applies the font properties in the same level order as setFillColor, then resets the range;
     * it does not redraw the table itself.
     */
    void setFont(Conf.FontProperties fontProperties) {
        ExecRange execRange = getExecRange();

        if (Range.type == Range.Type.ROW) {
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                act.model.setSsfRowFontProperties(j, fontProperties);
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellFontProperties(i, j, fontProperties);
                }
            }
        } else if (Range.type == Range.Type.COLUMN) {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                act.model.setSsfColumnFontProperties(i, fontProperties);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                        act.model.getSsfCell(i, j, true);
                    }
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellFontProperties(i, j, fontProperties);
                }
            }
        } else if (Range.type == Range.Type.SHEET) {
            int xStop = execRange.xStop;
            if (xStop < SheetModel.LAST_COLUMN_INDEX) {
                xStop = SheetModel.LAST_COLUMN_INDEX;
            }
            for (int i = 0; i <= xStop; i++) {
                act.model.setSsfColumnFontProperties(i, fontProperties);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    act.model.setSsfRowFontProperties(j, fontProperties);
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.setSsfCellFontProperties(i, j, fontProperties);
                }
            }
        } else {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.getSsfCell(i, j, true);
                    act.model.setSsfCellFontProperties(i, j, fontProperties);
                }
            }
        }
        Range.resetRangeAndAlt(act);
    }

    /**
     * Applies the type and format in the same level order as setFillColor, then resets the range
     * and redraws.
     */
    void changeDataTypeAndFormat(Conf.CellTypeAndFormat cellTypeAndFormat) {
        ExecRange execRange = getExecRange();

        if (Range.type == Range.Type.ROW) {
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                act.model.setSsfRowDataFormat(j, cellTypeAndFormat);
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.changeSsfCellTypeAndFormat(i, j, cellTypeAndFormat);
                }
            }
        } else if (Range.type == Range.Type.COLUMN) {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                act.model.setSsfColumnDataFormat(i, cellTypeAndFormat);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                        act.model.getSsfCell(i, j, true);
                    }
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.changeSsfCellTypeAndFormat(i, j, cellTypeAndFormat);
                }
            }
        } else if (Range.type == Range.Type.SHEET) {
            int xStop = execRange.xStop;
            if (xStop < SheetModel.LAST_COLUMN_INDEX) {
                xStop = SheetModel.LAST_COLUMN_INDEX;
            }
            for (int i = 0; i <= xStop; i++) {
                act.model.setSsfColumnDataFormat(i, cellTypeAndFormat);
            }
            for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                if (act.model.isRowStyleDefined(j)) {
                    act.model.setSsfRowDataFormat(j, cellTypeAndFormat);
                }
            }
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.changeSsfCellTypeAndFormat(i, j, cellTypeAndFormat);
                }
            }
        } else {
            for (int i = execRange.xStart; i <= execRange.xStop; i++) {
                for (int j = execRange.yStart; j <= execRange.yStop; j++) {
                    act.model.getSsfCell(i, j, true);
                    act.model.changeSsfCellTypeAndFormat(i, j, cellTypeAndFormat);
                }
            }
        }
        Range.resetRangeAndAlt(act);
        act.view.cellTableView.updateCellTableView();
    }

    /**
     * Percent-encodes the text as UTF-8 form data with URLCodec, which turns a space into +, so a
     * b becomes a+b.
     */
    public static String urlEncode(String s) throws Exception {
        URLCodec codec = new URLCodec("UTF-8");
        return codec.encode(s,"UTF-8");
    }

    /**
     * Decodes UTF-8 percent-encoding and rejects text that does not get shorter. a%20b (5
     * characters) decodes to a b (3 characters) and is returned, while abc or a+b keep their
     * length and throw "Not URL Encoded".
     */
    public static String urlDecode(String s) throws Exception {
        URLCodec codec = new URLCodec("UTF-8");
        String ret=codec.decode(s,"UTF-8");

        if( ret.length() >= s.length() ){
            throw new Exception("Not URL Encoded");
        }
        return ret;
    }

    /**
     * Joins lines until the running count of double quotes is even, so a quoted field containing
     * line breaks stays in one record; each line gets a trailing LF. For example, the lines a,"b
     * and c" give a,"b LF c" LF. At end of input it returns whatever it has gathered, which is
     * empty when nothing was left.
     */
    public static StringBuilder readOneRow(BufferedReader br) throws Exception {

        StringBuilder ret=new StringBuilder();
        int count=0;

        for(;;){
            String str=br.readLine();
            if(str == null){
                break;
            }
            ret.append(str); ret.append('\n');

            // even = ok, odd = continue
            for( char ch : str.toCharArray() ){
                if( ch == '"' ){
                    count++;
                }
            }

            // An odd count means a quote is still open and the record goes on to the next line; a
            // line such as "x" with two quotes leaves the count even.
            if( (count%2) == 0 ){
                break;
            }
        }

        return ret;
    }

    /**
     * Balances the counts of ( and ) by appending closers or prepending openers: "(a+(b" becomes
     * "(a+(b))" and "a)" becomes "(a)". Only the counts are compared, so ")(" is returned
     * unchanged.
     */
    public static String addParentheses(String str){

        StringBuilder sb=new StringBuilder(str);
        int op=0,cl=0;
        int count;

        for(int i=0 ; i<sb.length() ; ++i ) {
            if (sb.charAt(i) == '(') {
                op++;
            }
            if (sb.charAt(i) == ')') {
                cl++;
            }
        }

        count=op-cl;

        if( count > 0 ){
            for( int i=0 ; i<count ; ++i ){
                sb.append(')');
            }
        } else if( count < 0 ){
            for( int i=0 ; i<-count ; ++i ){
                sb=sb.insert(0,'(');
            }
        }

        return sb.toString();
    }

    /**
     * Returns def when the text is not a decimal int, including null, empty text and values
     * outside the int range.
     */
    public static int parseIntWithDefault( String str, int def ){
        int val;

        try {
            val = Integer.parseInt(str);
        } catch( NumberFormatException e){
            val = def;
        }

        return val;
    }

    /**
     * Counts decimal digits by repeated division, ignoring the sign: 305 gives 3, -42 gives 2, and
     * 0 gives 0.
     */
    static int getDigits(int n) {
        int digits = 0;

        while( n != 0 ) {
            n = n / 10;
            digits++;
        }
        return digits;
    }

    /**
     * Reuses the from/to layout with sheet-name labels, shows the current name and prefills the
     * new name with _1 appended; OK stores the edited text as the sheet name. Without arguments or
     * an activity, the default dialog is returned.
     */
    public static class RenameSheetDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            final MainActivity act = (MainActivity) getActivity();

            if (bundle == null || act == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            View layout = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_copymove,
                    act.findViewById(R.id.layout_root));

            ((TextView) layout.findViewById(R.id.from_text)).setText(act.getString(R.string.from_sheet_name));
            ((TextView) layout.findViewById(R.id.to_text)).setText(act.getString(R.string.to_sheet_name));
            TextView fromItem = layout.findViewById(R.id.from_item);
            final EditText toItem = layout.findViewById(R.id.to_item);
            toItem.setSingleLine();

            String sheetName = bundle.getString("sheet_name");
            fromItem.setText(sheetName);
            // For example, a sheet named Sheet1 is prefilled as Sheet1_1.
            toItem.setText(sheetName + "_1");

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(act.getString(R.string.rename_sheet));
            builder.setView(layout);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                String rename = toItem.getText().toString();
                act.model.setSheetName(rename);
            });
            return builder.create();
        }
    }

    /**
     * Lists the sheet names; choosing position n resets the range, moves the model to sheet n and
     * redraws, so the list order has to match the sheet numbering.
     */
    public static class SelectSheetDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            final MainActivity act = (MainActivity) getActivity();

            if (bundle == null || act == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            ArrayList<String> sheetList = bundle.getStringArrayList("sheet_list");
            // A missing or empty list becomes a single empty entry, so the dialog still shows one
            // item.
            if (sheetList == null || sheetList.size() <= 0) {
                sheetList = new ArrayList<>();
                sheetList.add("");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_sheet_to_show);

            int size = sheetList.size();
            String[] sheetListArray = new String[size];
            sheetListArray = sheetList.toArray(sheetListArray);

            // which is the 0-based position of the tapped entry, passed on unchanged as the sheet
            // number.
            builder.setItems(sheetListArray, (dialog, which) -> {
                Range.resetRange(act);
                act.model.moveToSheet(which);
                act.view.cellTableView.updateCellTableView();
            });
            return builder.create();
        }
    }

    /**
     * Offers a data type spinner and a format list. The list holds the app's display names
     * followed by the library's built-in formats, without index 0 and the reserved placeholders.
     * Each entry shows a rendered sample, and OK turns the two spinner positions into a
     * Conf.CellTypeAndFormat and applies it to the selection.
     */
    public static class ChangeTypeAndFormatDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MainActivity act = (MainActivity) getActivity();

            if (act == null) {
                return super.onCreateDialog(savedInstanceState);
            }

            Resources res = getResources();
            String[] displayFormatListResource = res.getStringArray(R.array.display_format_list);
            // The built-in format strings, positioned by their built-in index.
            String[] formatListResource = BuiltinFormats.getAll();

            ArrayList<String> displayFormatList = new ArrayList<>(Arrays.asList(displayFormatListResource));
            ArrayList<String> formatList = new ArrayList<>(Arrays.asList(formatListResource));

            // Index 0 is dropped here; position 0 of the combined list comes from the app's own
            // names, and OK maps it to format 0.
            formatList.remove(0); // remove format index 0 from format list
            Iterator<String> it = formatList.iterator();
            while (it.hasNext()) {
                String string = it.next();
                if (string.startsWith("reserved-")) {
                    it.remove();
                }
            }

            displayFormatList.addAll(formatList);

            // Each map feeds one two-line list row: the format name on top and its sample below.
            List<Map<String, String>> formatMaps = new ArrayList<>();
            for (int i = 0; i < displayFormatList.size(); i++) {
                Map<String, String> m = new HashMap<>();
                String format = displayFormatList.get(i); // initial format
                m.put("format", format);

                // Positions 0–5 take their samples from the app's own format strings, returned by
                // getQessFormatStr, matching cases 0–5 of the OK handler; later positions sample
                // the listed format text itself.
                if (i < 6) { // formats defined by the app
                    format = act.model.getQessFormatStr(i);
                }
                m.put("sample", act.model.getFormatSample(format));
                formatMaps.add(m);
            }

            View layout = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_type_and_format,
                    act.findViewById(R.id.layout_root));

            Spinner dataTypeSpinner = layout.findViewById(R.id.data_type_spinner);
            // Position 0, the numeric type, is preselected.
            dataTypeSpinner.setSelection(0);

            SimpleAdapter simpleAdapter = new SimpleAdapter(act, formatMaps, android.R.layout.simple_list_item_2,
                    new String[]{"format", "sample"}, new int[]{android.R.id.text1, android.R.id.text2});

            final TextView displayFormatTextView = layout.findViewById(R.id.display_format_textview);
            final Spinner displayFormatSpinner = layout.findViewById(R.id.display_format_spinner);

            displayFormatSpinner.setAdapter(simpleAdapter);
            displayFormatSpinner.setSelection(0);

            dataTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing the string type hides the format picker and resets it to position
                    // 0, so a stale choice is not carried into OK.
                    if (position == 2) { /* 2: STRING type */
                        displayFormatTextView.setVisibility(View.GONE);
                        displayFormatSpinner.setVisibility(View.GONE);
                        displayFormatSpinner.setSelection(0);
                    } else {
                        displayFormatTextView.setVisibility(View.VISIBLE);
                        displayFormatSpinner.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.type_and_format);
            builder.setView(layout);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                int dataType = dataTypeSpinner.getSelectedItemPosition();
                int displayFormat = displayFormatSpinner.getSelectedItemPosition();
                Conf.CellTypeAndFormat cellTypeAndFormat = new Conf.CellTypeAndFormat();

                // Positions 1–5 map to the model's date, time, date-time and two user format
                // indices, and position 0 to format 0. Any later position converts its format text
                // to an index through createFormatIndexFromStr.
                switch (displayFormat) {
                    case 0: /* general format */
                        cellTypeAndFormat.format = 0;
                        break;
                    case 1: /* date format */
                        cellTypeAndFormat.format = act.model.dateFormatIndex;
                        break;
                    case 2: /* time format */
                        cellTypeAndFormat.format = act.model.timeFormatIndex;
                        break;
                    case 3: /* date and time format */
                        cellTypeAndFormat.format = act.model.dateTimeFormatIndex;
                        break;
                    case 4: /* user defined format 1 */
                        cellTypeAndFormat.format = act.model.userDef1FormatIndex;
                        break;
                    case 5: /* user defined format 2 */
                        cellTypeAndFormat.format = act.model.userDef2FormatIndex;
                        break;
                    default: /* built-in format */
                        String str = formatMaps.get(displayFormat).get("format");
                        cellTypeAndFormat.format = act.model.createFormatIndexFromStr(str);
                        break;
                }

                // Spinner positions 0, 1 and 2 mean numeric, formula and string; the string type
                // replaces whatever format was chosen above.
                switch (dataType) {
                    case 0:
                        cellTypeAndFormat.type = CellType.NUMERIC;
                        break;
                    case 1:
                        cellTypeAndFormat.type = CellType.FORMULA;
                        break;
                    case 2:
                        cellTypeAndFormat.type = CellType.STRING;
                        cellTypeAndFormat.format = 49;  // '@' Number format string
                        break;
                    default:
                        cellTypeAndFormat.type = CellType.NUMERIC;
                        break;
                }
                act.tools.changeDataTypeAndFormat(cellTypeAndFormat);
                act.view.entryBar.updateEditViewTextTemporary();
            });

            // Cancel only closes the dialog; nothing is applied.
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // do nothing
            });
            return builder.create();
        }
    }
}
