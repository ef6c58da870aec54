/*
 * Holds the spreadsheet selection as shared static state. There are two ranges. The main range is
 * built from two corner cells. The alternate range is copied from the main one by setRangeAlt.
 * Each range has a sheet number, normalized bounds, an active flag and a type; when a range is
 * drawn or erased, the type stretches the bounds to whole rows, whole columns or the whole table.
 * Every corner change first erases the painted frames, then updates the bounds, then repaints both
 * ranges, so cells inside both ranges get a combined frame. saveRange and restoreRange park the
 * whole state in a Bundle, and the reference getters turn the 1-based bounds into A1-style text.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.widget.TextView;

import org.apache.poi.ss.util.CellReference;

public class Range {
    private static final String logTag = "QESS-Range";

    /**
     * CELL keeps the stored bounds, COLUMN stretches rows to the full table height, ROW stretches
     * columns to the full table width, and SHEET does both; only drawing and erasing apply this
     * stretch.
     */
    enum Type {
        CELL, COLUMN, ROW, SHEET
    }

    /**
     * All positions are 1-based. sheetNo records the sheet the range was started on, and drawRange
     * does nothing while another sheet is current.
     */
    static int sheetNo = 1;
    /**
     * After setRangeSecondCorner, left <= right and top <= bottom always hold, while first/second
     * keep the corners as given; the second corner is the cell that gets the current-cell frame.
     */
    static int topRow = 1, bottomRow = 1, leftColumn = 1, rightColumn = 1;
    static int firstColumn = 1, firstRow = 1, secondColumn = 1, secondRow = 1;
    static Boolean active = false;
    static Type type = Type.CELL;

    /**
     * The alternate range has only normalized bounds, with no first/second corners, so it cannot
     * be re-extended corner by corner.
     */
    static int sheetNoAlt = 1;
    static int topRowAlt = 1, bottomRowAlt = 1, leftColumnAlt = 1, rightColumnAlt = 1;
    static Boolean activeAlt = false;
    static Type typeAlt = Type.CELL;

    /**
     * The code here only sets, reads, saves, restores and resets this flag; resetRangeAndAlt sets
     * it back to false.
     */
    private static Boolean clearAltDataFlag = false;

    /**
     * Stays null except between saveRange and restoreRange; restoreRange consumes it and sets it
     * back to null.
     */
    private static Bundle rangeSaved = null;

    /**
     * The old frames must be erased before the bounds change, because clearRangeDrawing uses the
     * current bounds to find which cells to repaint. Values below 1 are clamped to 1, so (0, 5)
     * becomes column 1, row 5 and all four bounds collapse onto that cell.
     */
    static void setRangeFirstCorner(MainActivity act, int column, int row) {
        clearRangeDrawing(act);
        if (column <  1) { column = 1; }
        if (row <  1) { row = 1; }
        sheetNo = act.model.currentSheetNumber;
        firstColumn = column;
        leftColumn = rightColumn = secondColumn = column;
        firstRow = row;
        topRow = bottomRow = secondRow = row;
        active = true;
        drawRange(act);
        // clearRangeDrawing also erased the alternate range, so it is redrawn here; any overlap
        // with the main range gets the combined frame.
        drawRangeAlt(act);
    }

    /**
     * sheetNo is not updated here, so the range stays tied to the sheet of the first corner.
     * Example: first corner (5,2) and second (3,7) give left 3, right 5, top 2, bottom 7.
     */
    static void setRangeSecondCorner(MainActivity act, int column, int row) {
        clearRangeDrawing(act);
        if (column <  1) { column = 1; }
        if (row <  1) { row = 1; }
        active = true;
        secondColumn = column;
        secondRow = row;
        // Equal values take the else branch, which gives the same bounds either way.
        if (firstColumn < secondColumn) {
            leftColumn = firstColumn; rightColumn = secondColumn;
        } else {
            leftColumn = secondColumn; rightColumn = firstColumn;
        }
        if (firstRow < secondRow) {
            topRow = firstRow; bottomRow = secondRow;
        } else {
            topRow = secondRow; bottomRow = firstRow;
        }
        drawRange(act);
        drawRangeAlt(act);
    }

    /**
     * Unlike the corner setters, this neither erases old frames nor sets active; it collapses the
     * bounds onto one cell, resets the type to CELL and paints only that cell as current.
     */
    static void setSingleCell(MainActivity act, int column, int row) {
        if (column <  1) { column = 1; }
        if (row <  1) { row = 1; }
        type = Type.CELL;
        sheetNo = act.model.currentSheetNumber;
        firstColumn = column;
        leftColumn = rightColumn = secondColumn = column;
        firstRow = row;
        topRow = bottomRow = secondRow = row;
        TextView view = act.view.cellTableView.getCellView(column, row);
        // getCellView can return null, and such cells are skipped here and in every loop below.
        if (view != null) {
            act.view.cellTableView.setCellViewBackground(view, column, row, Conf.CellFrameType.CURRENT);
        }
    }

    static void setType(Type t) {
        type = t;
    }

    /**
     * Inverse of setRangeTypeOfString, so the saved text round-trips back to the same Type.
     */
    static String getRangeTypeString() {
        String cellType = "CELL";
        switch (type) {
            case COLUMN:
                cellType = "COLUMN";
                break;
            case ROW:
                cellType = "ROW";
                break;
            case SHEET:
                cellType = "SHEET";
                break;
        }
        return cellType;
    }

    /**
     * A null or unrecognized string falls back to CELL.
     */
    static void setRangeTypeOfString(String rangeTypeString) {
        if (rangeTypeString == null) {
            type = Type.CELL;
        } else if (rangeTypeString.equals("CELL")) {
            type = Type.CELL;
        } else if (rangeTypeString.equals("COLUMN")) {
            type = Type.COLUMN;
        } else if (rangeTypeString.equals("ROW")) {
            type = Type.ROW;
        } else if (rangeTypeString.equals("SHEET")) {
            type = Type.SHEET;
        } else {
            type = Type.CELL;
        }
    }

    /**
     * resetRange runs first, while activeAlt is still set, so its clearRangeDrawing erases the
     * alternate frames too; resetAltRange itself repaints nothing.
     */
    static void resetRangeAndAlt(MainActivity act) {
        resetRange(act);
        resetAltRange(act);
        setClearAltDataFlag(false);
    }

    static void resetRange(MainActivity act) {
        // Erasing must come before active is set to false, since clearRangeDrawing only repaints
        // the main range while it is active.
        clearRangeDrawing(act);
        active = false;
        setSingleCell(act, act.view.cellTableView.currentCell.posX, act.view.cellTableView.currentCell.posY);
    }

    /**
     * Collapses the alternate bounds onto the current cell; sheetNoAlt and typeAlt keep their
     * previous values.
     */
    static void resetAltRange(MainActivity act) {
        activeAlt = false;
        int currentColumn = act.view.cellTableView.currentCell.posX;
        int currentRow = act.view.cellTableView.currentCell.posY;
        leftColumnAlt = rightColumnAlt = currentColumn;
        topRowAlt = bottomRowAlt = currentRow;
    }

    static void drawRange(MainActivity act) {
        if (!active) { return; }
        // current sheet 上での操作のみである場合のみ原則有効する。
        if (sheetNo != act.model.currentSheetNumber) { return; }
        // The locals shadow the static fields, so stretching for the type never changes the stored
        // bounds.
        int leftColumn = Range.leftColumn, rightColumn = Range.rightColumn,
                topRow = Range.topRow, bottomRow = Range.bottomRow;
        // Example: a COLUMN range with columns 2 to 3 on a 20-row table paints columns 2 to 3 over
        // rows 1 to 20.
        if (type == Type.COLUMN || type == Type.SHEET) {
            bottomRow = act.view.cellTableView.getTableRowCount();
            topRow = 1;
        }
        if (type == Type.ROW || type == Type.SHEET) {
            rightColumn = act.view.cellTableView.getTableColumnCount();
            leftColumn = 1;
        }
        for (int column = leftColumn; column <= rightColumn; column++) {
            for (int row = topRow; row <= bottomRow; row++) {
                TextView view = act.view.cellTableView.getCellView(column, row);
                if (view == null) { continue; }
                // The overlap test uses the stored alternate bounds as they are, without the
                // stretch for typeAlt.
                if (activeAlt && leftColumnAlt <= column && column <= rightColumnAlt
                        && topRowAlt <= row && row <= bottomRowAlt) {
                    act.view.cellTableView.setCellViewBackground(view, column, row, Conf.CellFrameType.NORMAL_IN_RANGE_AND_ALT);
                } else {
                    act.view.cellTableView.setCellViewBackground(view, column, row, Conf.CellFrameType.NORMAL_IN_RANGE);
                }
            }
        }
        // The second corner is painted last, so its current-cell frame overrides the in-range
        // frame painted by the loop.
        TextView view = act.view.cellTableView.getCellView(secondColumn, secondRow);
        if (view != null) {
            act.view.cellTableView.setCellViewBackground(view, secondColumn, secondRow, Conf.CellFrameType.CURRENT_IN_RANGE);
        }
    }

    /**
     * Repaints every table cell to NORMAL regardless of range state. It returns quietly if the
     * activity's views are not built yet.
     */
    static void clearAllCellFrameDrawing(MainActivity act) {
        if (act == null || act.view == null || act.view.cellTableView == null) { return; }
        int rowCount = act.view.cellTableView.getTableRowCount();
        int columnCount = act.view.cellTableView.getTableColumnCount();
        for (int column = 1; column <= columnCount; column++) {
            for (int row = 1; row <= rowCount; row++) {
                TextView view = act.view.cellTableView.getCellView(column, row);
                if (view == null) { continue; }
                act.view.cellTableView.setCellViewBackground(view, column, row, Conf.CellFrameType.NORMAL);
            }
        }
    }

    /**
     * Each range is erased only if it is active, over its type-stretched area. sheetNo is not
     * checked here, so the cells at those positions are repainted on whatever sheet is shown.
     */
    static void clearRangeDrawing(MainActivity act) {
        if (act == null || act.view == null || act.view.cellTableView == null) { return; }
        if (active) {
            int leftColumn, rightColumn, topRow, bottomRow;
            if (type == Type.ROW || type == Type.SHEET) {
                rightColumn = act.view.cellTableView.getTableColumnCount(); leftColumn = 1; }
                else {  leftColumn = Range.leftColumn; rightColumn = Range.rightColumn; }
            if (type == Type.COLUMN || type == Type.SHEET) {
                bottomRow = act.view.cellTableView.getTableRowCount(); topRow = 1;
            } else { topRow = Range.topRow; bottomRow = Range.bottomRow; }
            for (int column = leftColumn; column <= rightColumn; column++) {
                for (int row = topRow; row <= bottomRow; row++) {
                    TextView view = act.view.cellTableView.getCellView(column, row);
                    if (view == null) { continue; }
                    act.view.cellTableView.setCellViewBackground(view, column, row, Conf.CellFrameType.NORMAL);
                }
            }
        }
        if (activeAlt) {
            int leftColumn, rightColumn, topRow, bottomRow;
            if (typeAlt == Type.ROW || typeAlt == Type.SHEET) {
                rightColumn = act.view.cellTableView.getTableColumnCount(); leftColumn = 1; }
                else {  leftColumn = leftColumnAlt; rightColumn = rightColumnAlt; }
            if (typeAlt == Type.COLUMN || typeAlt == Type.SHEET) {
                bottomRow = act.view.cellTableView.getTableRowCount(); topRow = 1;
            } else { topRow = topRowAlt; bottomRow = bottomRowAlt; }
            for (int column = leftColumn; column <= rightColumn; column++) {
                for (int row = topRow; row <= bottomRow; row++) {
                    TextView view = act.view.cellTableView.getCellView(column, row);
                    if (view == null) { continue; }
                    act.view.cellTableView.setCellViewBackground(view, column, row, Conf.CellFrameType.NORMAL);
                }
            }
        }
    }

    /**
     * Moves the main range into the alternate range. Frames are erased while both ranges still
     * have their old types. Then the main range is deactivated and its type reset to CELL, so only
     * the alternate frame is drawn.
     */
    static void setRangeAlt(MainActivity act) {
        clearRangeDrawing(act);
        active = false;
        sheetNoAlt = sheetNo; topRowAlt = topRow; bottomRowAlt = bottomRow;
        leftColumnAlt = leftColumn; rightColumnAlt = rightColumn;
        typeAlt = type;
        type = Type.CELL;
        activeAlt = true;
        drawRangeAlt(act);
        act.view.cellTableView.currentCell.jumpRelative(0, 0);
    }

    /**
     * Mirrors drawRange for the alternate range. The overlap test counts the main range only while
     * it is active, and no current-cell frame is painted here.
     */
    static void drawRangeAlt(MainActivity act) {
        if (!activeAlt) { return; }
        // current sheet 上での操作のみである場合のみ原則有効する。
        if (sheetNoAlt != act.model.currentSheetNumber) { return; }
        int leftColumn = leftColumnAlt, rightColumn = rightColumnAlt,
                topRow = topRowAlt, bottomRow = bottomRowAlt;
        if (typeAlt == Type.COLUMN || typeAlt == Type.SHEET) {
            bottomRow = act.view.cellTableView.getTableRowCount();
            topRow = 1;
        }
        if (typeAlt == Type.ROW || typeAlt == Type.SHEET) {
            rightColumn = act.view.cellTableView.getTableColumnCount();
            leftColumn = 1;
        }
        for (int column = leftColumn; column <= rightColumn; column++) {
            for (int row = topRow; row <= bottomRow; row++) {
                TextView view = act.view.cellTableView.getCellView(column, row);
                if (view == null) { continue; }
                if (active && Range.leftColumn <= column && column <= Range.rightColumn
                        && Range.topRow <= row && row <= Range.bottomRow) {
                    act.view.cellTableView.setCellViewBackground(view, column, row, Conf.CellFrameType.NORMAL_IN_RANGE_AND_ALT);
                } else {
                    act.view.cellTableView.setCellViewBackground(view, column, row, Conf.CellFrameType.NORMAL_IN_ALT);
                }
            }
        }
    }

    static void setClearAltDataFlag(Boolean v) {
        clearAltDataFlag = v;
    }

    static Boolean getClearAltDataFlag() {
        return clearAltDataFlag;
    }

    /**
     * The Bundle is created once and its keys are overwritten on each call. Enum values are
     * Serializable, so the types go in through putSerializable. The first/second corner fields are
     * not stored, so after a restore they keep whatever values they held.
     */
    static void saveRange() {
        if (rangeSaved == null) rangeSaved = new Bundle();
        rangeSaved.putInt("sheetNo", sheetNo);
        rangeSaved.putInt("topRow", topRow);
        rangeSaved.putInt("bottomRow", bottomRow);
        rangeSaved.putInt("leftColumn", leftColumn);
        rangeSaved.putInt("rightColumn", rightColumn);
        rangeSaved.putBoolean("active", active);
        rangeSaved.putSerializable("type", type);

        rangeSaved.putInt("sheetNoAlt", sheetNoAlt);
        rangeSaved.putInt("topRowAlt", topRowAlt);
        rangeSaved.putInt("bottomRowAlt", bottomRowAlt);
        rangeSaved.putInt("leftColumnAlt", leftColumnAlt);
        rangeSaved.putInt("rightColumnAlt", rightColumnAlt);
        rangeSaved.putBoolean("activeAlt", activeAlt);
        rangeSaved.putSerializable("typeAlt", typeAlt);

        rangeSaved.putBoolean("clearAltDataFlag", clearAltDataFlag);
    }

    /**
     * Does nothing when nothing was saved. Otherwise it writes back every stored field, redraws
     * both ranges and drops the Bundle, so a second call is a no-op.
     */
    static void restoreRange(MainActivity act) {
        if (rangeSaved == null) return;
        sheetNo = rangeSaved.getInt("sheetNo");
        topRow = rangeSaved.getInt("topRow");
        bottomRow = rangeSaved.getInt("bottomRow");
        leftColumn = rangeSaved.getInt("leftColumn");
        rightColumn = rangeSaved.getInt("rightColumn");
        active = rangeSaved.getBoolean("active");
        type = (Type)rangeSaved.getSerializable("type");

        sheetNoAlt = rangeSaved.getInt("sheetNoAlt");
        topRowAlt = rangeSaved.getInt("topRowAlt");
        bottomRowAlt = rangeSaved.getInt("bottomRowAlt");
        leftColumnAlt = rangeSaved.getInt("leftColumnAlt");
        rightColumnAlt = rangeSaved.getInt("rightColumnAlt");
        activeAlt = rangeSaved.getBoolean("activeAlt");
        typeAlt = (Type)rangeSaved.getSerializable("typeAlt");

        clearAltDataFlag = rangeSaved.getBoolean("clearAltDataFlag");
        Range.drawRange(act);
        Range.drawRangeAlt(act);
        rangeSaved = null;
    }

    /**
     * CellReference takes 0-based row and column, hence the -1. The two false arguments give
     * relative text without '$'. Example: top 2, left 3 gives "C2".
     */
    static String getAltRange1stCellReference() {
        CellReference cellReference = new CellReference(topRowAlt - 1, leftColumnAlt - 1, false, false);
        return cellReference.formatAsString();
    }

    static String getAltRange2ndCellReference() {
        CellReference cellReference = new CellReference(bottomRowAlt - 1, rightColumnAlt - 1, false, false);
        return cellReference.formatAsString();
    }

    /**
     * Example: rows 2 to 7 and columns 3 to 5 give "C2:E7". typeAlt is not taken into account.
     */
    static String getAltRangeReference() {
        return getAltRange1stCellReference() + ":" + getAltRange2ndCellReference();
    }

    /**
     * Form depends on type. For CELL, left 3, top 2, right 5, bottom 7 gives "C2:E7". For ROW it
     * gives "2:7", for COLUMN "C:E", and for SHEET an empty string.
     */
    static String getRangeReference() {
        String reference = "";
        if (Range.type == Type.CELL) {
            String firstReference = CellReference.convertNumToColString(leftColumn - 1) + topRow;
            String secondReference = CellReference.convertNumToColString(rightColumn - 1) + bottomRow;
            reference = firstReference + ":" + secondReference;
        } else if (Range.type == Type.ROW) {
            reference = topRow + ":" + bottomRow;
        } else if (Range.type == Type.COLUMN) {
            reference = CellReference.convertNumToColString(leftColumn - 1) + ":"
                    + CellReference.convertNumToColString(rightColumn - 1);
        } else if (Range.type == Type.SHEET) {
            reference = "";
        }
        return reference;
    }

    /**
     * Uses the second corner, the cell with the current frame. Example: column 4, row 10 gives
     * "D10".
     */
    static String getCurrentCellReference() {
        return  CellReference.convertNumToColString(secondColumn - 1) + secondRow;
    }
}
