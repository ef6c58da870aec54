/*
 * Renders one spreadsheet sheet as a grid of TextViews held in several linked RecyclerViews, where
 * row 0 is the column header, column 0 is the row-number header, and the corner at (0,0) shows the
 * sheet number. makeCellView takes its value, fill, frame, font, size, alignment and hidden state
 * from act.model and the static Range selection, painting frames with BorderAndFillDrawable. The
 * table's row and column counts only grow: they are padded beyond the sheet data and beyond the
 * cursor so the user can walk past the last cell. Edits such as insert/delete, type change and
 * freezing first change the model or conf, then ask for a rebind and call
 * adjustHeadingsAndCentering. That method waits for the next pre-draw before it scrolls the cursor
 * to the middle of the screen and lines up the header row heights. One key listener is shared by
 * three of the RecyclerViews and moves currentCell.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;

/**
 * セルテーブルビューのクラス。
 * SSFのセルテーブルRecyclerViewの操作。
 */

// --------------------------------------------------------------------------------------------------------------------

class CellTableView {

    // ----------------------------------------------------------------------------------------------------------------

    private static final String logTag = "QESS-CellTableView";

    /**
     * getTableRowCount keeps at least posY + 12 rows, so with the cursor on row 30 the table has
     * at least 42 positions and the cursor can keep moving down into empty rows.
     */
    final int ROW_INC_AT_BOTTOM_END = 12;      // 下端に到達したら行を追加
    /**
     * getTableColumnCount keeps at least posX + 2 positions, so with the cursor in column 5 there
     * are at least 7 positions: header 0 plus columns 1 to 6.
     */
    final int COLUMN_INC_AT_RIGHT_END = 2;     // 右端に到達したら列を追加

    /**
     * Owning activity, used to reach the model, conf, media, the other views and resources.
     */
    private final MainActivity act;

    /**
     * The saved column and row counts are raised by getTableColumnCount and getTableRowCount and
     * are never lowered in this class, so the table never shrinks when data or the cursor moves
     * back.
     */
    int tableColumnCountSaved = 0;
    int tableRowCountSaved = 0;
    /**
     * Multiplier applied to model row heights, column widths and font sizes. It starts from the
     * configured zoom factor and changes only through scalingView.
     */
    float absoluteScale;
    /**
     * The cursor cell: its posX/posY choose which header and cell get the "current" frame, and
     * they set the minimum table size.
     */
    CurrentCell currentCell;
    TableRecyclerView tableRecyclerView;

    // ----------------------------------------------------------------------------------------------------------------

    CellTableView(MainActivity mainActivity) {
        act = mainActivity;
        // The onKeyListener field initializer has already run before this constructor body, so the
        // listener attached below is never null.
        tableRecyclerView = new TableRecyclerView(mainActivity);
        currentCell = new CurrentCell(mainActivity);

        // RecyclerViewにキーリスナーを付ける
        tableRecyclerView.cellTableRecyclerView.setOnKeyListener(onKeyListener);
        // The same listener on the cell table and both header lists makes arrow keys behave the
        // same whichever of them has focus.
        tableRecyclerView.rowHeaderRecyclerView.setOnKeyListener(onKeyListener);
        tableRecyclerView.columnHeaderRecyclerView.setOnKeyListener(onKeyListener);

        // Starting scale. Sizes built later by makeCellView are multiplied by it.
        absoluteScale = mainActivity.conf.getInitialZoomFactor();     // 表示サイズ調整
    }

    // ----------------------------------------------------------------------------------------------------------------
    // ファクトリーアッセンブリ
    // ----------------------------------------------------------------------------------------------------------------

    TextView makeCellView(int posX, int posY) {
        // The view already on screen for this position, or null. In that case the overload below
        // creates a new TextView.
        TextView cellView = getCellView(posX, posY);
        return makeCellView(cellView, posX, posY);
    }

    /**
     * Fills a view for table position (posX column, posY row). The four zero/non-zero tests on
     * posX and posY are exclusive, so exactly one branch styles each view, and then font, size,
     * alignment, padding and visibility are applied.
     */
    TextView makeCellView(TextView cellView, int posX, int posY) {
        if (cellView == null) {
            cellView = new TextView(act);
        }

        // With no workbook or sheet loaded, the view comes back untouched: a reused view keeps its
        // old text, and a new one is blank.
        if (act.model.currentWorkBook == null || act.model.currentSheet == null) {
            return cellView;
        }

        // Fetched once and passed to the background, font and alignment helpers, so the model is
        // not asked again for each.
        final CellStyle cellStyle = act.model.getFinalCellStyle(posX, posY);   // SSFモデルのセルスタイル

        // 画面左上は[シート番号]を表示
        if (posX == 0 && posY == 0){
            // For sheet number 2 the corner shows "[2]".
            cellView.setText("[" + act.model.currentSheetNumber + "]");
            setCellViewBackground(cellView, posX, posY, Conf.CellFrameType.HEADER);
            cellView.setTypeface(Typeface.MONOSPACE);
            // The width in ems comes from Tools.getDigits of the table row count, the same value
            // the row-header branch uses, so the corner and the row-number column get the same
            // width.
            cellView.setEms(Tools.getDigits(getTableRowCount()));
        }

        // 列ヘッダ
        if ((posX != 0) && (posY == 0)){
            // Column header label from the model for this column index.
            cellView.setText(act.model.getColumnString(posX));
            // The header of the cursor's column gets the highlighted header frame.
            if (posX == currentCell.posX) {
                // 現在列か
                setCellViewBackground(cellView, posX, posY, Conf.CellFrameType.HEADER_CURRENT);
            } else {
                setCellViewBackground(cellView, posX, posY, Conf.CellFrameType.HEADER);
            }
        }

        // 行ヘッダ
        if ((posX == 0) && (posY != 0)){
            // Row headers are not focusable.
            cellView.setFocusable(false);   // 左側の行番号列はフォーカス不可
            // Row 0 is the column header, so a table position equals the sheet's 1-based row
            // number and is shown directly.
            cellView.setText(String.valueOf(posY));
            // The header of the cursor's row gets the highlighted header frame.
            if (posY == currentCell.posY){
                // 現在行か
                setCellViewBackground(cellView, posX, posY, Conf.CellFrameType.HEADER_CURRENT);
            } else {
                setCellViewBackground(cellView, posX, posY, Conf.CellFrameType.HEADER);
            }
            // Monospace font plus the shared ems width keep row numbers aligned across rows.
            cellView.setTypeface(Typeface.MONOSPACE);
            cellView.setEms(Tools.getDigits(getTableRowCount()));
        }

        // ノーマルセル
        if ((posX != 0) && (posY != 0)){

            // 現在セルか、範囲セルか
            if ((posX == currentCell.posX) && (posY == currentCell.posY)){
                // The cursor cell shows the model's edit form of the value, while every other cell
                // shows the evaluated form.
                cellView.setText(act.model.getSsfCellValueEdit(posX, posY));
                setBitmapToCell(cellView);
                // Being inside either the alternate range or the main range gives the same
                // CURRENT_IN_RANGE frame, so for the cursor cell the two are not told apart.
                if (isCellInAltRange(posX, posY)){
                    setCellViewBackground(cellStyle, cellView, posX, posY, Conf.CellFrameType.CURRENT_IN_RANGE);
                } else if (isCellInRange(posX, posY)){
                    setCellViewBackground(cellStyle, cellView, posX, posY, Conf.CellFrameType.CURRENT_IN_RANGE);
                } else {
                    setCellViewBackground(cellStyle, cellView, posX, posY, Conf.CellFrameType.CURRENT);
                }
            }else{
                cellView.setText(act.model.getSsfCellValueEval(posX, posY));
                setBitmapToCell(cellView);
                // The alternate-range test is done once and combined with the main-range test,
                // giving four frame types for non-cursor cells.
                boolean useAltRange = isCellInAltRange(posX, posY);
                // 選択範囲と選択代替範囲
                if (isCellInRange(posX, posY)) {
                    if (useAltRange) {
                        setCellViewBackground(cellStyle, cellView, posX, posY, Conf.CellFrameType.NORMAL_IN_RANGE_AND_ALT);
                    } else {
                        setCellViewBackground(cellStyle, cellView, posX, posY, Conf.CellFrameType.NORMAL_IN_RANGE);
                    }
                } else if (useAltRange) {
                    setCellViewBackground(cellStyle, cellView, posX, posY, Conf.CellFrameType.NORMAL_IN_ALT);
                } else {
                    setCellViewBackground(cellStyle, cellView, posX, posY, Conf.CellFrameType.NORMAL);
                }
            }
        }

        // 表示要素の反映
        reflectFontPropertiesFromSsfToView(cellStyle, cellView, posX, posY);  // フォント設定の反映
        // Font first, then size and alignment. The size step reads the model row height and column
        // width scaled by absoluteScale.
        reflectCellSizeFromSsfToView(cellView, posX, posY);                   // セルサイズの設定の反映
        reflectTextAlignmentFromSsfToView(cellStyle, cellView, posX, posY);   // テキスト配置の設定の反映

        // Fixed 8 px padding on every side. It is not scaled by absoluteScale.
        cellView.setPadding(8, 8, 8, 8);

        // 行・列の非表示設定の反映
        if (act.model.getSsfRowHidden(posY) || act.model.getSsfColumnHidden(posX)) {
            // GONE removes the view from layout, so a hidden row or column takes no space. VISIBLE
            // is set explicitly because a view passed in may have been GONE for an earlier
            // position.
            cellView.setVisibility(View.GONE);
        } else {
            cellView.setVisibility(View.VISIBLE);
        }

        return cellView;
    }

    /**
     * 指定されたセルのSSFサイズをセルTextViewに適用
     * @param cellView
     * @param posX
     * @param posY
     */
    void reflectCellSizeFromSsfToView(TextView cellView, int posX, int posY){

        // Zero means "no size from the model". Header positions (index 0) keep 0, so that
        // dimension is left as it is.
        int ssfHeight = 0;
        int ssfWidth =0;
        if (posY >= 1) {
            // The model height is cut to int before scaling, then cut again: 20.7 becomes 20, and
            // at scale 1.5 that gives 30.
            ssfHeight = (int) act.model.getSsfRowHeight(posY);
            ssfHeight = (int)(ssfHeight * absoluteScale);
        }
        if (posX >= 1) {
            ssfWidth = (int) act.model.getSsfColumnWidth(posX);
            ssfWidth = (int)(ssfWidth * absoluteScale);
        }

        // The model is still queried when cellView is null; only the view updates are skipped.
        if(cellView == null){ return; }

        if (ssfHeight > 0) {
            // In auto-height mode the model height is only a floor and conf caps the growth, so
            // wrapped text can make the row taller. In fixed mode the height is exact and
            // horizontal scrolling keeps the text on one line.
            if (act.conf.isCellAutoHeight()) {
                // セルの高さを自動で調整するとき
                cellView.setMinHeight(ssfHeight);
                cellView.setMaxHeight(act.conf.getCellMaxHeight());
            } else {
                cellView.setHeight(ssfHeight);
                // セルの折り返しをオフ
                cellView.setHorizontallyScrolling(true);
            }
        }
        // Width is set only for real columns with a positive model width.
        if (ssfWidth > 0) {
            cellView.setWidth(ssfWidth);
        }
    }

    /**
     * フォントの設定の反映、フォントサイズ、フォントカラー、太字、イタリック、下線、打ち消し線
     * @param cellStyle
     * @param cellView
     * @param posX
     * @param posY
     */
    void reflectFontPropertiesFromSsfToView(final CellStyle cellStyle, final TextView cellView, final int posX, final int posY){

        // 列ヘッダと行ヘッダ
        if(posX == 0 || posY == 0){
            // Headers use a fixed base size of 11 times the scale, for example 22 at scale 2, and
            // keep the default styling.
            cellView.setTextSize(11 * absoluteScale);
            return;
        }

        // Font size, colour and on/off flags that the model resolves for this cell from its style.
        Conf.FontProperties textProperty = act.model.getSsfFinalFontProperties(cellStyle, posX, posY);

        // The model font size times the current scale, for example 11 at 1.5 gives 16.5.
        cellView.setTextSize(textProperty.size * absoluteScale);
        cellView.setTextColor(textProperty.colorArgb);
        // The bold and italic flags map onto the four default typefaces.
        if (textProperty.bold == Conf.OnOff.ON) {
            if (textProperty.italic == Conf.OnOff.ON) {
                cellView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            } else {
                cellView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        } else {
            if (textProperty.italic == Conf.OnOff.ON) {
                cellView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            } else {
                cellView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }

        //セルビューの表示用のペイント（paint）を取得し、下線・取り消し線(strike-through)を設定する
        cellView.setPaintFlags(0);
        // The paint flags were just cleared, so underline and strike-through are added onto a
        // clean value and a view reused from another cell carries neither over.
        if (textProperty.underline == Conf.OnOff.ON) {
            cellView.setPaintFlags(cellView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if (textProperty.strikeOut == Conf.OnOff.ON) {
            cellView.setPaintFlags(cellView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * SSFの配置を反映する
     *
     * 自動配置：文字列は左になる 数値は右になる
     *
     * @param cellStyle セルのスタイル
     * @param cellView セルのテキストビュー
     * @param posX セルの列
     * @param posY セルの行
     */
    void reflectTextAlignmentFromSsfToView(final CellStyle cellStyle, final TextView cellView, final int posX, final int posY){

        // Header cells are always centred, whatever the sheet says.
        if(posX == 0 || posY == 0) {
            cellView.setGravity(Gravity.CENTER);
            return;
        }

        // x holds the horizontal gravity and y the vertical one. x == -1 means "automatic".
        Point alignment = act.model.getSsfFinalAlignment(cellStyle, posX, posY);

        // 自動配置のときはセルの型で配置を決める
        if (alignment.x == -1) {
            // Automatic alignment: a STRING cell goes to START, and every other type goes to END.
            if (act.model.getCellDataTypeAndFormat(posX, posY).type == CellType.STRING) {
                alignment.x = Gravity.START;
            } else {
                alignment.x = Gravity.END;
            }
        }

        // 横と縦の配置をビットORで組み合わせる
        cellView.setGravity(alignment.x | alignment.y);
    }

    /**
     * セルが選択範囲に含まれるか判定する
     * @param posX
     * @param posY
     * @return trueのとき選択範囲なので背景の枠線を引く
     */
    private boolean isCellInRange(int posX, int posY){

        // Range holds static selection state shared with other code. Without an active selection
        // nothing is in range.
        if (! Range.active) {
            // 範囲選択が行われてなければリターン
            return false;
        }

        // 別シートなら範囲外
        if (act.model.currentSheetNumber != Range.sheetNo) { return false; }
        // The bounds are inclusive. For a CELL range of columns 2–4 and rows 3–5, (3,4) is inside
        // and (5,4) is not. COLUMN tests only x, ROW only y, and SHEET matches every cell of the
        // selected sheet.
        switch (Range.type) {
            case CELL:
                return ((Range.leftColumn <= posX) && (posX <= Range.rightColumn) &&
                (Range.topRow <= posY) && (posY <= Range.bottomRow));
            case COLUMN:
                return ((Range.leftColumn <= posX) && (posX <= Range.rightColumn));
            case ROW:
                return ((Range.topRow <= posY) && (posY <= Range.bottomRow));
            case SHEET:
                return true;
            default:
                return false;
        }
    }

    /**
     * セルが選択代替範囲に含まれるか判定する
     * @param posX
     * @param posY
     * @return trueのとき範囲選択なので背景の枠線を引く
     */
    private boolean isCellInAltRange(int posX, int posY){

        // Same tests as isCellInRange, but on the alternate selection's fields.
        if (! Range.activeAlt) {
            // 範囲選択が行われてなければリターン
            return false;
        }

        // 別シートなら範囲外
        if (act.model.currentSheetNumber != Range.sheetNoAlt) { return false; }
        // The range type decides which axes are checked, exactly as for the main range.
        switch (Range.typeAlt) {
            case CELL:
                return ((Range.leftColumnAlt <= posX) && (posX <= Range.rightColumnAlt) &&
                        (Range.topRowAlt <= posY) && (posY <= Range.bottomRowAlt));
            case COLUMN:
                return ((Range.leftColumnAlt <= posX) && (posX <= Range.rightColumnAlt));
            case ROW:
                return ((Range.topRowAlt <= posY) && (posY <= Range.bottomRowAlt));
            case SHEET:
                return true;
            default:
                return false;
        }
    }

    /**
     * 現在セルの行、列の見出しを変更して、セルの上下左右をセンタリング
     */
    void adjustHeadingsAndCentering(){
        // セルテーブルのRecyclerViewのレイアウトが終わった後にスクロール実施

        tableRecyclerView.cellTableRecyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    // One-shot pre-draw listener: it runs after the next layout, so getLeft and
                    // the widths are valid. It removes itself first, so each call scrolls once.
                    @Override
                    public boolean onPreDraw() {
                        tableRecyclerView.cellTableRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        try {
                            // 横スクロール
                            TextView cellView = getCellView(currentCell.posX, 0);  // 横の座標だけ現在の列、縦は何でも良い
                            // Uses the column header cell (row 0) of the cursor's column to find
                            // its left edge. If that view is not laid out, 0 is used.
                            int currentCellLeft = 0;
                            if (cellView != null) {
                                currentCellLeft = cellView.getLeft();
                            }
                            // The corner list's width is used as the width of the row-number
                            // column.
                            int rowHeaderWidth = tableRecyclerView.tableHeaderRecyclerView.getWidth();
                            // Sync is turned off so the two horizontal scroll views, which are
                            // both set explicitly here, do not drive each other.
                            tableRecyclerView.isHorizontalScrollSync = false;
                            // Example: column left 900, scroll view width 600, header width 80.
                            // max(300, 80) = 300, so x = 600 and the column starts at mid-screen.
                            int x = currentCellLeft - Math.max(tableRecyclerView.cellTableHorizontalScrollView.getWidth() / 2, rowHeaderWidth);
                            tableRecyclerView.cellTableHorizontalScrollView.scrollTo(x, 0);
                            tableRecyclerView.columnHeaderHorizontalScrollView.scrollTo(x, 0);
                            // A scrollTo that changes nothing reports no scroll, so sync is turned
                            // back on here rather than left to the callback count.
                            tableRecyclerView.isHorizontalScrollSync = true;
                            // Resets the scroll-callback counter that the sync logic uses.
                            tableRecyclerView.horizontalScrolledCount = 0;

                            // 縦スクロール
                            int columnHeaderHeight = tableRecyclerView.tableHeaderRecyclerView.getHeight();
                            // Both lists are positioned explicitly below, so vertical sync would
                            // only repeat the scroll.
                            tableRecyclerView.isVerticalScrollSync = false;  // セルテーブルと行ヘッダの縦同期させない
                            LinearLayoutManager cellLayoutManager = (LinearLayoutManager) tableRecyclerView.cellTableRecyclerView.getLayoutManager();
                            LinearLayoutManager rowLayoutManager = (LinearLayoutManager) tableRecyclerView.rowHeaderRecyclerView.getLayoutManager();
                            // Without both linear layout managers the vertical scroll is skipped,
                            // but the horizontal scroll has already happened.
                            if (cellLayoutManager != null && rowLayoutManager != null) {
                                int y = act.view.cellTableView.currentCell.posY;
                                // Row 0 and below become row 1.
                                if (y <= 1) { y = 1; }   // 1行目より上にはスクロールしない
                                // The offset is half the scroll area's height or the header
                                // height, whichever is larger (height 1000 and header 50 give
                                // 500). The same offset on both lists keeps row headers beside
                                // their cells.
                                int offset = Math.max(tableRecyclerView.cellTableHorizontalScrollView.getHeight() / 2, columnHeaderHeight);
                                cellLayoutManager.scrollToPositionWithOffset(y, offset);
                                rowLayoutManager.scrollToPositionWithOffset(y, offset);
                            }
                        }catch (Exception e){
                            // Any failure is only logged, and the height match and seek-bar reset
                            // below still run.
                            Log.d(logTag, "======error in moveToCenter=" + e);
                        }
                        // Header row heights are matched to the cell rows once the scroll has been
                        // applied.
                        resizeRowHeight();
                        act.view.cellSizeSeekBarControl.setProgressInitValue();
                        // Returning false cancels this frame's draw, so the next frame draws with
                        // the new scroll positions.
                        return false;
                    }
                });
    }

    /**
     * セルテーブルのレイアウトの行の高さに、行ヘッダ・列ヘッダ・表見出しのレイアウトの行の高さを合わせる
     */
    void resizeRowHeight(){
        // Goes through every table position. Positions for which getRowLayout returns null in the
        // cell table are skipped.
        int rowCount = getTableRowCount();
        for (int posY = 0; posY < rowCount; posY++){
            LinearLayoutCompat cellRowLayout = tableRecyclerView.getRowLayout(act.findViewById(R.id.cell_table_recycler_view), posY);
            LinearLayoutCompat rowHeaderLayout = tableRecyclerView.getRowLayout(act.findViewById(R.id.row_header_recycler_view), posY);
            LinearLayoutCompat columnHeaderLayout = tableRecyclerView.getRowLayout(act.findViewById(R.id.column_header_recycler_view), posY);
            LinearLayoutCompat topLeftLayout = tableRecyclerView.getRowLayout(act.findViewById(R.id.table_header_recycler_view), posY);
            if (cellRowLayout != null) {
                // The cell row's measured height becomes the minimum height of the matching row in
                // the three header lists. A minimum only stops them from being shorter.
                int height =cellRowLayout.getHeight();
                if (rowHeaderLayout != null) { rowHeaderLayout.setMinimumHeight(height); }
                if (columnHeaderLayout != null) { columnHeaderLayout.setMinimumHeight(height); }
                if (topLeftLayout != null) { topLeftLayout.setMinimumHeight(height); }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // XY座標でビューを取得する
    // ----------------------------------------------------------------------------------------------------------------

    TextView getCellView(int posX, int posY){
        // Delegates to tableRecyclerView. It may return null when the position is not on screen.
        return tableRecyclerView.getCellView(posX, posY);
    }

    /**
     * TextViewの親のLinearLayoutに入っている自分のインデックスと RecyclerViewのインデックスを取得する
     * @param cellView 自分のTextView
     * @return 行と列の座標
     */
    Point getCoordinate(TextView cellView){

        // A view with no parent is reported as (0,0), the corner position.
        Point coordinate = new Point(0,0);

        try {
            // A parent that is not a LinearLayoutCompat, or a grandparent that is not a
            // RecyclerView, throws ClassCastException, and the catch turns that into null.
            LinearLayoutCompat linearLayout = (LinearLayoutCompat) cellView.getParent();
            if (linearLayout == null) {
                return coordinate;
            }

            // posXはLinearLayoutの指数、posYはRecyclerViewの指数
            RecyclerView recyclerView = (RecyclerView) linearLayout.getParent();
            // x is the view's index within its row layout (the column), and y is the row layout's
            // layout position in the list (the row).
            coordinate.x = linearLayout.indexOfChild(cellView);
            coordinate.y = recyclerView.getChildLayoutPosition(linearLayout);  //　インデックスは0が始まりで負のときなしを示す
            // A negative index means "not found" and is clamped to 0, so it cannot be told apart
            // from a header position.
            if (coordinate.x < 0) {
                coordinate.x = 0;  // なしは0にする
            }
            if (coordinate.y < 0) {
                coordinate.y = 0;  // なしは0にする
            }
        }catch (Exception e){
            // Callers get null only for an unexpected view structure, and (0,0) for a detached
            // view.
            coordinate = null;
        }

        return coordinate;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // シートの行数と列数の取得と表示行、表示列の変更
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * テーブルの行数を、最小と開いたシートとカレントセルから判定する
     *
     * @return テーブルの行数を返す
     */
    int getTableRowCount() {
        // Example: saved 0, initial rows 50, sheet rows 80, cursor row 75. The count goes 51, then
        // 81, then 87, and 87 is saved. A later cursor move to row 10 still returns 87. The +1 is
        // for header row 0.
        int rowCount = tableRowCountSaved;

        // 最低のテーブルの行数
        if (rowCount < act.conf.getInitialRowCount() + 1) {
            rowCount = act.conf.getInitialRowCount() + 1;
        }

        // 開いたシートの表示行数
        if (rowCount < act.model.getSsfRowCount() + 1) {
            rowCount = act.model.getSsfRowCount() + 1;
        }

        // カーソルが下端の先まで拡張して歩けるようにする
        if (rowCount < currentCell.posY + ROW_INC_AT_BOTTOM_END) {
            rowCount = currentCell.posY + ROW_INC_AT_BOTTOM_END;
        }

        // 増える一方で減らない
        if (tableRowCountSaved < rowCount) {
            tableRowCountSaved = rowCount;
        }

        return tableRowCountSaved;
    }

    /**
     * テーブルの列数を、最小と開いたシートとカレントセルから判定する
     *
     * @return テーブルの列数を返す
     */
    int getTableColumnCount() {
        // Example: initial columns 10, sheet maximum 5, cursor column 12. The count goes 11, stays
        // 11, then becomes 14. The +1 is for header column 0.
        int colCount = tableColumnCountSaved;

        // 最低のテーブルの列数
        if (colCount < act.conf.getInitialColumnCount() + 1) {
            colCount = act.conf.getInitialColumnCount() + 1;
        }

        // 開いたシートの表示列数
        if (colCount < act.model.getSsfColumnMaxCount() + 1) {
            colCount = act.model.getSsfColumnMaxCount() + 1;
        }

        // カーソルが右端の先まで拡張して歩けるようにする
        if (colCount < currentCell.posX + COLUMN_INC_AT_RIGHT_END) {
            colCount = currentCell.posX + COLUMN_INC_AT_RIGHT_END;
        }

        // 増える一方で減らない
        if (tableColumnCountSaved < colCount) {
            tableColumnCountSaved = colCount;
        }

        return tableColumnCountSaved;
    }

    /**
     * 行・列の挿入・削除。SSFモデルの対応部分を操作してセルテーブルを更新
     */
    void deleteRows(int firstRow, int lastRow){
        // Deleting from the last row upward means each removal leaves the rows still to delete
        // where they were: deleting 3–5 removes 5, then 4, then 3.
        for(int y = lastRow; y >= firstRow; y--) {
            act.model.removeSsfRow(y);
        }
        updateCellTableView();
    }
    void insertRows(int firstRow, int lastRow){
        // Inserts lastRow − firstRow + 1 rows, each at firstRow, pushing the earlier ones down.
        // For 3–5 that is three rows at 3.
        for (int y = firstRow; y <= lastRow; y++) {
            act.model.insertSsfRow(firstRow);
        }
        updateCellTableView();
    }
    void deleteColumns(int firstColumn, int lastColumn){
        // Each removal shifts the next column left into firstColumn, so removing at firstColumn
        // three times deletes columns 2–4.
        for (int x = firstColumn; x <= lastColumn; x++) {
            act.model.removeSsfColumn(firstColumn);
        }
        updateCellTableView();
    }
    void insertColumns(int firstColumn, int lastColumn){
        // Inserts lastColumn − firstColumn + 1 columns, each at firstColumn.
        for (int x = firstColumn; x <= lastColumn; x++) {
            act.model.insertSsfColumn(firstColumn);
        }
        updateCellTableView();
    }

    /**
     * セルの型と書式を取得する
     *
     * @param posX セルの列
     * @param posY セルの行
     */
    Conf.CellTypeAndFormat getCellTypeAndForm(int posX, int posY){
        // Delegates to the model, which gives the cell's data type and format.
        return act.model.getCellDataTypeAndFormat(posX, posY);
    }

    /**
     * 範囲のセルの型と書式を変更する
     *
     * @param typeAndForm 変更する型と書式
     * @param rangeType 変更する範囲の種類
     */
    void changeCellTypeAndFormat(Conf.CellTypeAndFormat typeAndForm, Range.Type rangeType){
        // The bounds come from the static Range, not from a parameter. CELL changes the selected
        // rectangle, COLUMN changes rows 1 to the model row count, ROW changes columns 1 to each
        // row's own column count, and SHEET changes both. Any other type changes nothing, but the
        // range is still reset.
        if (rangeType == Range.Type.CELL) {
            for (int x = Range.leftColumn; x <= Range.rightColumn; x++) {
                for (int y = Range.topRow; y <= Range.bottomRow; y++) {
                    act.model.changeSsfCellTypeAndFormat(x, y, typeAndForm);
                }
            }
        } else if (rangeType == Range.Type.COLUMN) {
            for (int x = Range.leftColumn; x <= Range.rightColumn; x++) {
                for (int y = 1; y <= act.model.getSsfRowCount(); y++) {
                    act.model.changeSsfCellTypeAndFormat(x, y, typeAndForm);
                }
            }
        } else if (rangeType == Range.Type.ROW) {
            for (int y = Range.topRow; y <= Range.bottomRow; y++) {
                for (int x = 1; x <= act.model.getSsfColumnCount(y); x++) {
                    act.model.changeSsfCellTypeAndFormat(x, y, typeAndForm);
                }
            }
        } else if (rangeType == Range.Type.SHEET) {
            for (int y = 1; y <= act.model.getSsfRowCount(); y++) {
                for (int x = 1; x <= act.model.getSsfColumnCount(y); x++) {
                    act.model.changeSsfCellTypeAndFormat(x, y, typeAndForm);
                }
            }
        }

        // The selection is cleared before the refresh, so no range frame is drawn afterwards.
        Range.resetRangeAndAlt(act);   // 範囲の初期化
        updateCellTableView();
    }

    /**
     * RecyclerViewのデータセットの変更、範囲の選択の表示、表見出しのシート番号の変更、センタリングを行う
     */
    void updateCellTableView(){
        // Rebinds every row, redraws both selection frames, relabels the corner, then defers
        // centering to the next pre-draw.
        tableRecyclerView.notifyDataSetChanged();
        Range.drawRange(act);
        Range.drawRangeAlt(act);
        TextView cellView = getCellView(0, 0);
        if (cellView != null) {
            // Same "[n]" label as makeCellView, with digits formatted in the default locale.
            cellView.setText(String.format(Locale.getDefault(),"[%d]", act.model.currentSheetNumber));
            setCellViewBackground(cellView, 0, 0, Conf.CellFrameType.HEADER);
        }
        adjustHeadingsAndCentering();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // セルの値
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * セルビューにメディアのとき、サムネイルを表示する
     *
     * @param cellView セルビュー
     */
    void setBitmapToCell(TextView cellView){
        // The cell text is handed to the media helper. A drawable it returns is placed before the
        // text, and a null result leaves any old thumbnail in place.
        String str = cellView.getText().toString();
        BitmapDrawable drawable =  act.media.checkMediaAndGetDrawable(str);
        if (drawable != null) {
            cellView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * セルテーブルのセルビューの値をセットする。
     * 計算式セルがある場合、画面表示値も変更となる
     */
    String getSsfSetCellViewValueEval(int posX, int posY){
        // Returns the evaluated value even when the cell is off screen. Only the on-screen view is
        // updated.
        String value = act.model.getSsfCellValueEval(posX, posY);
        TextView cellView = getCellView(posX, posY);
        if (cellView != null) {
            cellView.setText(value);
            setBitmapToCell(cellView);
        }
        return value;
    }

    void setSsfSetCellViewValueEdit(int posX, int posY, String value){
        // The model is written first and then read back, so the view shows the model's edit form
        // rather than the raw string passed in.
        act.model.setSsfCellValue(posX, posY, value);   // 値の入力
        String cellVal = act.model.getSsfCellValueEdit(posX, posY);
        TextView cellView = getCellView(posX, posY);
        if (cellView != null) {
            cellView.setText(cellVal);
            setBitmapToCell(cellView);
        }
    }

    String getSsfSetCellViewValueEdit(int posX, int posY){
        // Same pattern as the evaluated variant, but using the edit form.
        String value = act.model.getSsfCellValueEdit(posX, posY);
        TextView cellView = getCellView(posX, posY);
        if (cellView != null) {
            cellView.setText(value);
            setBitmapToCell(cellView);
        }
        return value;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Cellコントロール
    // ----------------------------------------------------------------------------------------------------------------

    void jumpToUnHiddenCell() {

        // Counts include header 0, so the last usable index is count − 1, and the cursor is
        // clamped to it.
        int lastRow = getTableRowCount();
        int lastColumn = getTableColumnCount();
        int updatePosX = currentCell.posX;
        int updatePosY = currentCell.posY;

        if (updatePosX >= lastColumn) {
            updatePosX = lastColumn - 1;
        }
        if (updatePosY >= lastRow) {
            updatePosY = lastRow - 1;
        }

        // 非表示の行を避ける 正位置優先
        boolean downHit = false;
        // Searches down from the current row first. If rows 5 and 6 are hidden and the cursor is
        // on 5, it moves to 7. Only if every row from there down is hidden does it search upward,
        // stopping at row 1.
        for (int y = updatePosY; y < lastRow; y++) {
            if (!act.model.getSsfRowHidden(y)) {
                updatePosY = y;
                downHit = true;
                break;
            }
        }
        if (!downHit) {
            for (int y = updatePosY; y >= 1; y--) {   // 0行目は列見出し
                if (!act.model.getSsfRowHidden(y)) {
                    updatePosY = y;
                    downHit = true;
                    break;
                }
            }
        }

        // 非表示の列を避ける 正位置優先
        boolean nextHit = false;
        // Columns are searched only when a visible row was found, again right first, then left
        // down to column 1.
        if (downHit) {
            for (int x = updatePosX; x < lastColumn; x++) {
                if (!act.model.getSsfColumnHidden(x)) {
                    updatePosX = x;
                    nextHit = true;
                    break;
                }
            }
            if (!nextHit) {
                for (int x = updatePosX; x >= 1; x--) {   // 0列目は行番号
                    if (!act.model.getSsfColumnHidden(x)) {
                        updatePosX = x;
                        nextHit = true;
                        break;
                    }
                }
            }
        }
        // If either search fails, the cursor goes to (1,1) without checking whether that cell is
        // hidden.
        if (!downHit || !nextHit) {
            // 見つからなければ左上のセルへ
            updatePosX = 1;
            updatePosY = 1;
        }

        // カーソルは新しい場所に移動
        currentCell.jumpAbsolute(updatePosX, updatePosY);
    }

    /**
     * scale is a step factor multiplied into absoluteScale. A step is refused only when the scale
     * is already past a limit and moving further out, so one step can overshoot: 2.8 × 1.2 = 3.36
     * is allowed, and the next zoom-in is then refused.
     */
    void scalingView(double scale) {
        // セルの幅・高さ・フォントを拡縮する
        if ((absoluteScale > 3.00 && scale > 1.00) || (absoluteScale < 0.3333333333333333 && scale < 1.00)) {
            return;  // 倍率 3倍制限、最小は1/3倍
        }
        absoluteScale *= scale;

        // All table positions are visited. getCellViewList may return several views for one
        // position, and null entries are skipped.
        final int rowCount = getTableRowCount();
        final int colCount = getTableColumnCount();

        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < colCount; x++) {

                List<TextView> cellViewList = tableRecyclerView.getCellViewList(x, y);
                for(TextView cellView : cellViewList) {
                    if (cellView != null) {
                        // Current pixel sizes are multiplied and rounded up, so 15 px × 1.1 = 16.5
                        // becomes 17. The text size is set in PX because getTextSize returns
                        // pixels.
                        cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.ceil(cellView.getTextSize() * scale));
                        cellView.setWidth((int) Math.ceil(cellView.getWidth() * scale));
                        cellView.setHeight((int) Math.ceil(cellView.getHeight() * scale));
                        cellView.setMaxHeight((int) Math.ceil(cellView.getMaxHeight() * scale));
                    }
                }
            }
        }
        // The rebind then rebuilds the views from the model sizes using the new absoluteScale.
        tableRecyclerView.notifyDataSetChanged();
        adjustHeadingsAndCentering();
    }

    /**
     * Scans each row from its right end and stops at the first cell with raw text. It keeps the
     * largest such column and the largest such row separately, so the result bounds all values:
     * row 3's last value in column 5 and row 7's in column 2 give (5,7). An empty sheet gives
     * (0,0).
     */
    Point getLastUnEmptyCell() {
        Point cell = new Point(0, 0);

        final int rowCount = getTableRowCount();
        final int colCount = getTableColumnCount();

        // 各行の右端から値のあるセルを探す
        for (int y = rowCount - 1; y > 0; y--) {
            for (int x = colCount - 1; x > 0; x--) {
                if (act.model.getSsfCellValueRaw(x, y).length() > 0) {
                    if (cell.x < x) {
                        cell.x = x;
                    }
                    if (cell.y < y) {
                        cell.y = y;
                    }
                    break;
                }
            }
        }
        return cell;
    }

    /**
     * セルの背景を変更する
     * @param cellView セルのテキストビュー
     * @param posX セルの座標列
     * @param posY セルの座標行
     * @param frameType　セルの背景色と枠色
     */
    void setCellViewBackground(TextView cellView, int posX, int posY, Conf.CellFrameType frameType) {
        // No style is passed, so the overload looks up the model's final style for the position.
        setCellViewBackground(null, cellView, posX, posY, frameType);
    }
    void setCellViewBackground(CellStyle cellStyle, TextView cellView, int posX, int posY, Conf.CellFrameType frameType) {

        if (cellView == null) {
            return;
        }

        // Theme colours are resolved from resources on each call.
        int colorLightGray = ContextCompat.getColor(act, R.color.colorLightGray);
        int colorGray = ContextCompat.getColor(act, R.color.colorGray);
        int colorAccent = ContextCompat.getColor(act, R.color.colorAccent);
        int colorPrimary = ContextCompat.getColor(act, R.color.colorPrimary) ;

        if (cellStyle == null) { cellStyle = act.model.getFinalCellStyle(posX, posY); }

        // The model's per-cell colour used as the fill in NORMAL, CURRENT, NORMAL_IN_ALT and the
        // default case.
        int ssfForeColor = act.model.getSsfFinalForeColor(cellStyle, posX, posY);
        BorderAndFillDrawable fillDrawable = new BorderAndFillDrawable();
        // Border widths: headers 1, current header 2, cursor 5, alternate range 8 with a {4,4}
        // dash pattern. Only NORMAL also draws the sheet's own cell borders, and main-range cells
        // replace the sheet fill with light grey.
        switch (frameType) {
            // -------------------------------------------------------------------------------
            // 基本ケース
            // -------------------------------------------------------------------------------
            case HEADER:
                fillDrawable.setDefaultBorder(1, colorPrimary, null);
                fillDrawable.setFillColor(colorLightGray);
                break;
            case HEADER_CURRENT:
                fillDrawable.setDefaultBorder(2, colorAccent, null);
                fillDrawable.setFillColor(colorGray);
                break;
            case NORMAL:
                fillDrawable.setDefaultBorder(1, colorPrimary, null);
                fillDrawable.setFillColor(ssfForeColor);
                fillDrawable.drawBordersFromCellStyle(cellStyle);    // セルの罫線
                break;
            case CURRENT:
                fillDrawable.setDefaultBorder(5, colorAccent, null);
                fillDrawable.setFillColor(ssfForeColor);
                break;
            case NORMAL_IN_RANGE:
                fillDrawable.setDefaultBorder(1, colorPrimary, null);
                fillDrawable.setFillColor(colorLightGray);
                break;
            case CURRENT_IN_RANGE:
                fillDrawable.setDefaultBorder(5, colorAccent, null);
                fillDrawable.setFillColor(colorLightGray);
                break;
            case NORMAL_IN_ALT:
                fillDrawable.setDefaultBorder(8, colorPrimary, new float[]{4, 4});
                fillDrawable.setFillColor(ssfForeColor);
                break;
            case NORMAL_IN_RANGE_AND_ALT:
                fillDrawable.setDefaultBorder(8, colorPrimary, new float[]{4, 4});
                fillDrawable.setFillColor(colorLightGray);
                break;

            // -------------------------------------------------------------------------------
            default:
                fillDrawable.setDefaultBorder(1, colorPrimary, null);
                fillDrawable.setFillColor(ssfForeColor);
                break;
        }

        cellView.setBackground(fillDrawable);
    }

    /**
     * setBitmapToCell never removes a thumbnail, so this clears all four compound drawables
     * explicitly.
     */
    void clearThumbnail(int posX, int posY){
        TextView cellView = getCellView(posX, posY);
        if (cellView != null) {
            cellView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * セルTextViewからそのセル位置を求める
     *
     * @return TextViewと列位置とアダプタ位置を含むオブジェクト
     */
    static Conf.ViewAndPos findClickedPos(TextView clickedCell) {
        // Returns null for a detached view. posY is the adapter position, unlike the layout
        // position used in getCoordinate, and may be RecyclerView.NO_POSITION.
        LinearLayoutCompat linearLayout = (LinearLayoutCompat) clickedCell.getParent();
        if (linearLayout == null) return null;
        int posX = linearLayout.indexOfChild(clickedCell);
        RecyclerView recyclerView = (RecyclerView) clickedCell.getParent().getParent();
        int posY = recyclerView.getChildAdapterPosition(linearLayout);
        return new Conf.ViewAndPos(clickedCell, posX, posY);
    }

    /**
     * タッチ位置からセルとセル座標を求める
     *
     * @return セルとセルと座標のオブジェクト
     */
    static Conf.ViewAndPos findTouchedPos(RecyclerView recyclerView, MotionEvent event) {
        // The row is found from the touch point with findChildViewUnder, and the column from each
        // child's half-open span [x, x + width). Touching x = 100 with children at 0 (width 100)
        // and 100 (width 80) picks the second. Zero-width children never match.
        float touchX = event.getX();
        float touchY = event.getY();
        // タッチしたY位置のLinearLayout
        LinearLayoutCompat linearLayout = (LinearLayoutCompat) recyclerView.findChildViewUnder(touchX, touchY);
        if (linearLayout == null) { return null; }

        // タッチしたX位置のTextView
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            TextView cellView = (TextView) linearLayout.getChildAt(i);
            if(cellView.getX() <= touchX && touchX < cellView.getX() + cellView.getWidth()) {
                int posX = linearLayout.indexOfChild(cellView);
                int posY = recyclerView.getChildAdapterPosition(linearLayout);
                return new Conf.ViewAndPos(cellView, posX, posY);
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------------------------------

    View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        // Only ACTION_DOWN is handled, and other actions return false. Shift+arrow jumps to an
        // edge, where up and left stop at 1, not the header 0. Tab moves right, and Enter moves
        // focus to the entry bar. Unhandled keys return false so default handling continues.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Read on every key event. Reading the counts can raise the saved table size when the
            // cursor is near the end.
            int lastRow = (getTableRowCount() - 1);    // 最終行 この行にジャンプ
            int lastColumn = (getTableColumnCount() - 1);  // 最終列 この列にジャンプ
            int currentColumn = currentCell.posX;  // 現在列
            int currentRow = currentCell.posY;           // 現在行

            boolean done = true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) { // 決定は入力バーセルへ移動
                    act.view.entryBar.cellEditView.requestFocus();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { // 下
                    if (event.isShiftPressed()) {
                        currentCell.jumpAbsolute(currentColumn, lastRow);
                    } else {
                        currentCell.jumpRelative(0, 1);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { // 上
                    if (event.isShiftPressed()) {
                        currentCell.jumpAbsolute(currentColumn, 1);
                    } else {
                        currentCell.jumpRelative(0, -1);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { // 右
                    if (event.isShiftPressed()) {
                        currentCell.jumpAbsolute(lastColumn, currentRow);
                    } else {
                        currentCell.jumpRelative(1, 0);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { // 左
                    if (event.isShiftPressed()) {
                        currentCell.jumpAbsolute(1, currentRow);
                    } else {
                        currentCell.jumpRelative(-1, 0);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_TAB) { // タブキー
                    currentCell.jumpRelative(1, 0);
                } else {
                    done = false;
                }
            } else {
                done = false;
            }
            if(done) {
                // Redraws the cell for each handled key, Enter included.
                act.view.cellTableView.currentCell.redrawCell();
            }
            return done;
        }
    };

    // ----------------------------------------------------------------------------------------------------------------

    void freezeLeftSideOfCurrent(){
        // Freezes the columns left of the cursor: with the cursor in column 3, two columns (1 and
        // 2) are frozen. Every row is then rebound and the view recentred.
        act.conf.setFrozenColumnCount(currentCell.posX - 1);
        tableRecyclerView.notifyRowRangeChanged(0, getTableRowCount() -1);
        adjustHeadingsAndCentering();
    }
    void freezeUpSideOfCurrent(){
        // Freezes the rows above the cursor: with the cursor on row 4, three rows are frozen.
        act.conf.setFrozenRowCount(currentCell.posY - 1);
        tableRecyclerView.notifyRowRangeChanged(0, getTableRowCount() -1);
        adjustHeadingsAndCentering();
    }
    void freezeUpAndLeftSideOfCurrent(){
        // Sets both counts from the cursor before one rebind, so rows and columns update together.
        act.conf.setFrozenColumnCount(currentCell.posX - 1);
        act.conf.setFrozenRowCount(currentCell.posY - 1);
        tableRecyclerView.notifyRowRangeChanged(0, getTableRowCount() -1);
        adjustHeadingsAndCentering();
    }
    void unFreezeUpAndLeftSideOfCurrent(){
        // Zero frozen rows and columns removes freezing, followed by the same rebind and
        // recentring.
        act.conf.setFrozenColumnCount(0);
        act.conf.setFrozenRowCount(0);
        tableRecyclerView.notifyRowRangeChanged(0, getTableRowCount() -1);
        adjustHeadingsAndCentering();
    }
}
