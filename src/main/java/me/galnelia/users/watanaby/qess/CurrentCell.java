/*
 * Keeps the sheet's cursor cell as a 1-based column posX and row posY, and moves it. Every jump
 * goes through jumpAbsolute. That method remembers the cell being left and clamps the target to at
 * least (1,1). It then updates Range, stretching the selection while a range is active and
 * otherwise selecting just that cell, and refreshes the cell table and entry bar. The remaining
 * methods read or write the current cell's value through the cell table view or the model, keyed
 * by the current posX and posY, which CurrentState also reads when saving.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

class CurrentCell {
    private static final String logTag = "QESS-CurrentCell";

    // ファイルオープン時は(1,1)にする
    MainActivity act;
    int posX = 1, posY = 1;
    /**
     * Cell left by the last jump; jumpBack moves here.
     */
    private final Point previousPoint = new Point(1, 1);

    CurrentCell(MainActivity a) {
        act = a;
    }

    // 引数cellNameへジャンプ(1,1)より小さい場合は(1,1)にする
    void jumpRefStr(String cellName) {
        Point p = act.model.convertFromRefToPoint(cellName);
        if (p.x < 1) {
            p.x = 1;
        }
        if (p.y < 1) {
            p.y = 1;
        }
        jumpAbsolute(p.x, p.y);
    }

    // 相対移動する。(1,1)より小さい場合は1で補正される
    void jumpRelative(int relX, int relY) {
        // Example: at (2,5), jumpRelative(-4, 1) asks for (-2,6), which jumpAbsolute clamps to
        // (1,6).
        int newX = posX + relX;
        int newY = posY + relY;
        jumpAbsolute(newX, newY);
    }

    // 直前のセルに移動する
    void jumpBack () {
        // The coordinates are copied as arguments before jumpAbsolute overwrites previousPoint, so
        // repeated calls toggle between two cells: at (3,4) with previous (1,1), one call goes to
        // (1,1) and stores (3,4), and the next call returns to (3,4).
        jumpAbsolute(previousPoint.x, previousPoint.y);
    }

    // 絶対位置に移動する。(1,1)より小さい場合は1で補正される
    void jumpAbsolute(int posX, int posY) {
        // 直前のセルを保存
        previousPoint.x = this.posX;
        previousPoint.y = this.posY;

        this.posX = posX;
        this.posY = posY;
        if (this.posX < 1) {
            this.posX = 1;
        }
        if (this.posY < 1) {
            this.posY = 1;
        }

        if (Range.active) {
            Range.setRangeSecondCorner(act, this.posX, this.posY);
        } else {
            Range.setSingleCell(act, this.posX, this.posY);
        }

        act.view.cellTableView.updateCellTableView();
        act.view.entryBar.setEditViewText();
    }

    void redrawCell() {
        TextView cellView = getCurrentView();
        if (cellView == null) {
            return;
        }

        // Hiding and then reshowing a visible view makes it lay out and draw again; a cell that is
        // already hidden is left alone.
        if (cellView.getVisibility() == View.VISIBLE) {
            cellView.setVisibility(View.GONE);
            cellView.setVisibility(View.VISIBLE);
        }

        act.view.cellTableView.adjustHeadingsAndCentering();
    }

    void setSsfSetViewCurrentCellValue(String str) {
        act.view.cellTableView.setSsfSetCellViewValueEdit(posX, posY, str);
    }

    String getSsfSetViewCurrentCellValueEdit() {
        return act.view.cellTableView.getSsfSetCellViewValueEdit(posX, posY);
    }

    String getSsfSetViewCurrentCellValueEval() {
        return act.view.cellTableView.getSsfSetCellViewValueEval(posX, posY);
    }

    Point getCurrentCellPoint() {
        return new Point(posX, posY);
    }

    // TextViewを返す (Cell破棄からの復帰時に、まだレイアウトが整っていない場合もあるためnullがありうる)
    TextView getCurrentView() {
        return act.view.cellTableView.getCellView(posX, posY);
    }

    // Media:画像ファイル名と実データの表示
    void setMediaCellValue(String fileName, BitmapDrawable bitmapDrawable) {
        setSsfSetViewCurrentCellValue("Media:"+fileName);
        // The image is drawn at the left of the cell's text; when the view is null, only the
        // "Media:" value is stored.
        TextView cellView = getCurrentView();
        if (cellView == null) {
            return;
        }
        cellView.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
    }
    
    void appendCurrentCellValue(String actionStr) {
        if (actionStr != null && !actionStr.equals("")) {
            // Only one leading quote or equals sign is dropped, so appending "=+B1" to a cell
            // holding "=A1" stores "=A1+B1".
            if (actionStr.startsWith("'")) {
                actionStr = actionStr.substring(1);
            } else if (actionStr.startsWith("=")) {
                actionStr = actionStr.substring(1);
            }
            String data = act.model.getSsfCellValueEdit(posX, posY);
            act.model.setSsfCellValue(posX, posY, data + actionStr);
            getSsfSetViewCurrentCellValueEdit();
        }
    }
    
    void saveCurrentCellViewValueToSsf() {
        TextView cellView = getCurrentView();
        if (cellView == null) {
            return;
        }
        setSsfSetViewCurrentCellValue(cellView.getText().toString());
    }
    
}
