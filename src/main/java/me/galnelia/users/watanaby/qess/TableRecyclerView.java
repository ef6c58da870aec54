/*
 * Builds the four RecyclerViews that draw a table with frozen panes and keeps them in step: a
 * fixed corner table header, a row header, a column header in a horizontal scroll view, and the
 * cell table in another. Each list item is one row, a LinearLayoutCompat of TextViews, so a cell
 * is reached by the row's layout position and the column's child index. The constructor sets up
 * the lists, then wires a shared touch listener, horizontal scroll mirroring and a vertical
 * realignment of the row header. The notify methods pass row changes to all four adapters and edit
 * column views in place.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TableRecyclerView {
    private static final String logTag = "tableRecyclerView";

    /**
     * Supplies the configuration, the cell table view with its current cell, and the touch-down
     * position, and it receives the forwarded touch events.
     */
    MainActivity mainAct;

    /**
     コンテンツテーブルを表示するリサイクラービュー notifyXxx で表示データを更新する。
     水平方向のスクロールはスクロールビューで。垂直方向はリサイクラービュー同士で同期する。
     */
    RecyclerView cellTableRecyclerView;
    TableRecyclerViewAdapter cellTableRecyclerViewAdapter;
    ObservableHorizontalScrollView cellTableHorizontalScrollView;

    /**
     行ヘッダを表示するリサイクラービュー。
     リサイクラービュー同士と垂直方向にスクロールさせる。
     */
    RecyclerView rowHeaderRecyclerView;
    TableRecyclerViewAdapter rowHeaderRecyclerViewAdapter;

    /**
     列ヘッダを表示するリサイクラービュー。
     セルテーブルと水平方向にスクロールさせる。
     */
    RecyclerView columnHeaderRecyclerView;
    TableRecyclerViewAdapter columnHeaderRecyclerViewAdapter;
    ObservableHorizontalScrollView columnHeaderHorizontalScrollView;

    /**
     縦横にスクロールさせない行と列を表示するリサイクラービュー。
     */
    RecyclerView tableHeaderRecyclerView;
    TableRecyclerViewAdapter tableHeaderRecyclerViewAdapter;


    /**
     * Each list gets its own LinearLayoutManager and an adapter with stable ids. The listener
     * setup runs last because it reads the four lists and the two scroll views assigned above.
     */
    TableRecyclerView(MainActivity mainActivity) {
        mainAct = mainActivity;
        cellTableHorizontalScrollView = mainActivity.findViewById(R.id.cell_table_horizontal_scroll_view);
        columnHeaderHorizontalScrollView = mainActivity.findViewById(R.id.column_header_horizontal_scroll_view);
        {
            cellTableRecyclerView = mainActivity.findViewById(R.id.cell_table_recycler_view);
            cellTableRecyclerView.clearOnScrollListeners(); // 残っているリスナーを取り除く。
            LinearLayoutManager lm = new LinearLayoutManager(mainActivity);
            cellTableRecyclerView.setLayoutManager(lm);
            cellTableRecyclerViewAdapter = new TableRecyclerViewAdapter(mainActivity, cellTableRecyclerView);
            cellTableRecyclerViewAdapter.setHasStableIds(true);
            cellTableRecyclerView.setAdapter(cellTableRecyclerViewAdapter);
        }
        {
            rowHeaderRecyclerView = mainActivity.findViewById(R.id.row_header_recycler_view);
            rowHeaderRecyclerView.clearOnScrollListeners(); // 残っているリスナーを取り除く。
            LinearLayoutManager lm = new LinearLayoutManager(mainActivity);
            rowHeaderRecyclerView.setLayoutManager(lm);
            rowHeaderRecyclerViewAdapter = new TableRecyclerViewAdapter(mainActivity, rowHeaderRecyclerView);
            rowHeaderRecyclerViewAdapter.setHasStableIds(true);
            rowHeaderRecyclerView.setAdapter(rowHeaderRecyclerViewAdapter);
        }
        {
            columnHeaderRecyclerView = mainActivity.findViewById(R.id.column_header_recycler_view);
            columnHeaderRecyclerView.clearOnScrollListeners(); // 残っているリスナーを取り除く。
            LinearLayoutManager lm = new LinearLayoutManager(mainActivity);
            columnHeaderRecyclerView.setLayoutManager(lm);
            columnHeaderRecyclerViewAdapter = new TableRecyclerViewAdapter(mainActivity, columnHeaderRecyclerView);
            columnHeaderRecyclerViewAdapter.setHasStableIds(true);
            columnHeaderRecyclerView.setAdapter(columnHeaderRecyclerViewAdapter);
        }
        {
            tableHeaderRecyclerView = mainActivity.findViewById(R.id.table_header_recycler_view);
            tableHeaderRecyclerView.clearOnScrollListeners(); // 残っているリスナーを取り除く。
            LinearLayoutManager lm = new LinearLayoutManager(mainActivity);
            tableHeaderRecyclerView.setLayoutManager(lm);
            tableHeaderRecyclerViewAdapter = new TableRecyclerViewAdapter(mainActivity, tableHeaderRecyclerView);
            tableHeaderRecyclerViewAdapter.setHasStableIds(true);
            tableHeaderRecyclerView.setAdapter(tableHeaderRecyclerViewAdapter);
        }
        /// スクロールの同期データを引き渡す
        {
            setRecyclerViewTouchControl();
            setHorizontalSyncScroll();
            setVerticalSyncScroll();
        }
    }

    /**
     * Carries state between the events of one gesture. It is set on ACTION_DOWN when the touch
     * starts on the current cell or one of its headers, cleared on ACTION_UP, and read on
     * ACTION_MOVE.
     */
    boolean prepareInterceptTouch = false;
    /**
     * Installs one touch listener on all four lists, so the lock state and the last touched list
     * are shared by the whole table.
     */
    void setRecyclerViewTouchControl() {

        RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                boolean isScrollLock = false;

                Conf.ViewAndPos vp = CellTableView.findTouchedPos(rv, event);
                // A touch outside any cell is left alone and changes no state.
                if (vp == null) {
                    return false;
                }
                Point currentCell = mainAct.view.cellTableView.currentCell.getCurrentCellPoint();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        prepareInterceptTouch = false;
                        break;

                    case MotionEvent.ACTION_DOWN:
                        mainAct.vpTouchDown = vp;
                        // With the current cell at (3, 5), a press on (3, 5), (0, 5), (3, 0) or
                        // (0, 0) prepares the lock, while a press on (4, 5) does not.
                        if ((vp.posX == currentCell.x && vp.posY == currentCell.y) || (vp.posX == 0 && vp.posY == currentCell.y) || (vp.posX == currentCell.x && vp.posY == 0) || (vp.posX == 0 && vp.posY == 0)) {
                            prepareInterceptTouch = true;
                        } else {
                            prepareInterceptTouch = false;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (!prepareInterceptTouch) {
                            break;
                        }
                        // Moving while still on the current cell keeps the lock prepared without
                        // intercepting. Leaving it, for example from (0, 5) to (1, 5), sets the
                        // lock and returns true.
                        if ((vp.posX == currentCell.x) && (vp.posY == currentCell.y)) {
                            break;
                        }
                        isScrollLock = true;
                }

                // Horizontal scrolling is turned off in both scroll views for the whole prepared
                // gesture, not only once the move is intercepted, so the table stays still while
                // the user drags from the current cell.
                if (isScrollLock || prepareInterceptTouch) {
                    cellTableHorizontalScrollView.setScrollable(false);
                    columnHeaderHorizontalScrollView.setScrollable(false);
                } else {
                    cellTableHorizontalScrollView.setScrollable(true);
                    columnHeaderHorizontalScrollView.setScrollable(true);
                }

                // When a different list is touched, the one touched before is stopped so that a
                // fling in it does not keep moving.
                if (touchedRecyclerView != null) {
                    if (touchedRecyclerView != rv) {
                        touchedRecyclerView.stopScroll();
                    }
                }
                touchedRecyclerView = rv;
                // Returning true makes the RecyclerView pass the rest of the gesture to
                // onTouchEvent below instead of scrolling.
                return isScrollLock;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, MotionEvent e) {
                // Each event of an intercepted gesture is passed on to MainActivity, which
                // implements OnTouchInRecyclerViewListener.
                onTouchInRecyclerViewListener = mainAct;
                onTouchInRecyclerViewListener.onTouchInRecyclerView(rv, e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                Log.d(logTag, "====OnTouchDisable:");
            }
        };
        cellTableRecyclerView.addOnItemTouchListener(onItemTouchListener);
        rowHeaderRecyclerView.addOnItemTouchListener(onItemTouchListener);
        columnHeaderRecyclerView.addOnItemTouchListener(onItemTouchListener);
        tableHeaderRecyclerView.addOnItemTouchListener(onItemTouchListener);
    }

    OnTouchInRecyclerViewListener onTouchInRecyclerViewListener;

    public interface OnTouchInRecyclerViewListener {
        void onTouchInRecyclerView(RecyclerView rv, MotionEvent e);
    }

    boolean isVerticalScrollSync = true;
    /**
     * While this is false, scroll callbacks are not mirrored; setHorizontalSyncScroll turns it
     * back on by itself.
     */
    boolean isHorizontalScrollSync = true;
    /**
     * Counts the scroll callbacks left unmirrored while horizontal sync is off.
     */
    int horizontalScrolledCount = 0;
    RecyclerView touchedRecyclerView=null;

    /**
     * One listener serves both horizontal scroll views and copies the position of whichever one
     * scrolled to the other. While sync is off, the first callback is skipped. The second is
     * skipped too, but it turns sync back on and resets the count, so mirroring resumes from the
     * third.
     */
    void setHorizontalSyncScroll() {
        ObservableHorizontalScrollView.ScrollViewListener svl = (scrollView, x, y, oldX, oldY) -> {
            if (isHorizontalScrollSync) {
                if (scrollView == cellTableHorizontalScrollView) {
                    columnHeaderHorizontalScrollView.scrollTo(x, y);
                } else if (scrollView == columnHeaderHorizontalScrollView) {
                    cellTableHorizontalScrollView.scrollTo(x, y);
                }
            } else {
                horizontalScrolledCount++;
                if (horizontalScrolledCount>1) {
                    isHorizontalScrollSync = true;
                    horizontalScrolledCount = 0;
                }
            }
        };
        cellTableHorizontalScrollView.setScrollViewListener(svl);
        columnHeaderHorizontalScrollView.setScrollViewListener(svl);
    }

    /**
     * Vertical alignment is kept by hiding the row header while either the cell table or the row
     * header scrolls, then realigning both once scrolling settles. The listener is added only to
     * those two lists.
     */
    void setVerticalSyncScroll() {
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    rowHeaderRecyclerView.setVisibility(View.VISIBLE);
                    // row header のスクロールが中断するときに、完全に行単位できっちりとスクロールが止まるとは限らない。
                    // 1行の上部が見切れている場合にこのことが起きる。
                    // そこで停止後にスクロール先を仕切り直すことにする。
                    adjustRowHeaderPosition();
                } else {
                    rowHeaderRecyclerView.setVisibility(View.GONE);
                }
            }
        };
        cellTableRecyclerView.addOnScrollListener(onScrollListener);
        rowHeaderRecyclerView.addOnScrollListener(onScrollListener);
    }

    void adjustRowHeaderPosition() {
        // Snaps both lists to the cell table's first visible row at offset 0, so a partly hidden
        // top row is shown whole and the row header lines up row for row.
        LinearLayoutManager lmc = (LinearLayoutManager) cellTableRecyclerView.getLayoutManager();
        LinearLayoutManager lmr = (LinearLayoutManager) rowHeaderRecyclerView.getLayoutManager();
        if ((lmc!=null) && (lmr!=null)) {
            int topPos = lmc.findFirstVisibleItemPosition();
            lmc.scrollToPositionWithOffset(topPos, 0);
            lmr.scrollToPositionWithOffset(topPos, 0);
        }

        // 次の描画の前に行の高さを調整し直す。
        ViewTreeObserver vto = cellTableRecyclerView.getViewTreeObserver();
        vto.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // 使い捨て
                        cellTableRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        mainAct.view.cellTableView.resizeRowHeight();
                        // Returning false cancels this drawing pass, so the frame with the old row
                        // heights is not shown.
                        return false;
                    }
                }
        );
    }

    /**
     指定位置の TextView を得る。
     */
    public TextView getCellView(int posX, int posY) {
    /*
     まず、位置がフリーズエリアに収まっているかどうか判定して、対応するリサイクラービューからビューを取り出す。
     取り出したビューから該当する TextView を取り出す。
     */
        RecyclerView.ViewHolder vh;
        // The +1 counts the header row or column at index 0 as frozen too: with 2 frozen columns,
        // x from 0 to 2 falls in the table header or the row header. The list is picked by region
        // and the row by posY, but the child index is posX in every region, so row layouts are
        // indexed by absolute column.
        int frozenColumnCount=mainAct.conf.getFrozenColumnCount() + 1;
        int frozenRowCount = mainAct.conf.getFrozenRowCount() + 1;
        if (posX < frozenColumnCount) {
            if (posY < frozenRowCount) {
                /// TABLE HEADER
                vh = tableHeaderRecyclerView.findViewHolderForLayoutPosition(posY);
            } else {
                /// ROW HEADER
                vh = rowHeaderRecyclerView.findViewHolderForLayoutPosition(posY);
            }
        } else if (posY < frozenRowCount) {
            /// COLUMN HEADER
            vh = columnHeaderRecyclerView.findViewHolderForLayoutPosition(posY);
        }
        else {
            /// CELL TABLE
            vh = cellTableRecyclerView.findViewHolderForLayoutPosition(posY);
        }
        // This is null when the row is not laid out, for example when it has scrolled out of view.
        // getChildAt also gives null for a column past the row's last child.
        if (vh==null) {
            return null;
        }
        LinearLayoutCompat vg = (LinearLayoutCompat) vh.itemView;
        return (TextView) vg.getChildAt(posX);
    }

    /**
     指定した位置のTextViewを複数取り出す。
     位置が４分割線をまたいでいる場合は２か４つの対応するTextViewが取り出される。
     */
    public ArrayList<TextView> getCellViewList(int posX, int posY) {
        TextView tv;
        ArrayList<TextView> tvl = new ArrayList<>();
        // Unlike getCellView, each region whose range covers the position contributes a view, and
        // the cell table always does. With counts of 3 columns and 2 rows after the +1, (1, 1) can
        // give four views, (1, 5) two and (5, 5) one. Rows or columns with no view are skipped, so
        // the list can be empty.
        int frozenColumnCount=mainAct.conf.getFrozenColumnCount() + 1;
        int frozenRowCount = mainAct.conf.getFrozenRowCount() + 1;

        /// TABLE HEADER
        if ((posX < frozenColumnCount) && (posY < frozenRowCount)) {
            tv = getCellView(tableHeaderRecyclerView, posX, posY);
            if (tv != null) {
                tvl.add(tv);
            }
        }
        /// ROW HEADER
        if (posX < frozenColumnCount) {
            tv = getCellView(rowHeaderRecyclerView, posX, posY);
            if (tv != null) {
                tvl.add(tv);
            }
        }
        /// COLUMN HEADER
        if (posY < frozenRowCount) {
            tv = getCellView(columnHeaderRecyclerView, posX, posY);
            if (tv != null) {
                tvl.add(tv);
            }
        }
        /// CELL TABLE
        tv = getCellView(cellTableRecyclerView, posX, posY);
        if (tv != null) {
            tvl.add(tv);
        }
        return tvl;
    }

    /**
     * Looks the cell up in the given list without checking frozen areas. It returns null if the
     * row has no view holder or the column has no child.
     */
    public TextView getCellView(RecyclerView recyclerView, int posX, int posY) {
        RecyclerView.ViewHolder vh;
        vh = recyclerView.findViewHolderForLayoutPosition(posY);
        if (vh == null) {
            return null;
        }
        LinearLayoutCompat vg = (LinearLayoutCompat) vh.itemView;
        return (TextView) vg.getChildAt(posX);
    }

    /**
     指定した位置にある1行分のレイアウトを返す。
     */
    public LinearLayoutCompat getRowLayout(int posX, int posY) {
    /*
     まず、位置がフリーズエリアに収まっているかどうか判定して、対応するリサイクラービューからビューを取り出す。
     */
        RecyclerView.ViewHolder vh;
        // Chooses the list by the same frozen-area rules as getCellView and returns the whole row
        // layout, or null when that row is not laid out.
        int frozenColumnCount=mainAct.conf.getFrozenColumnCount() + 1;
        int frozenRowCount = mainAct.conf.getFrozenRowCount() + 1;
        if (posX < frozenColumnCount) {
            if (posY < frozenRowCount) {
                /// TABLE HEADER
                vh = tableHeaderRecyclerView.findViewHolderForLayoutPosition(posY);
            } else {
                /// ROW HEADER
                vh = rowHeaderRecyclerView.findViewHolderForLayoutPosition(posY);
            }
        } else if (posY < frozenRowCount) {
            /// COLUMN HEADER
            vh = columnHeaderRecyclerView.findViewHolderForLayoutPosition(posY);
        }
        else {
            /// CELL TABLE
            vh = cellTableRecyclerView.findViewHolderForLayoutPosition(posY);
        }
        if (vh==null) {
            return null;
        }
        return (LinearLayoutCompat) vh.itemView;
    }

    /**
     * Returns the row layout of the given list at posY, with no frozen-area check, or null if the
     * row has no view holder.
     */
    public LinearLayoutCompat getRowLayout(RecyclerView rv, int posY) {
        RecyclerView.ViewHolder vh;
        vh = rv.findViewHolderForLayoutPosition(posY);
        if (vh==null) {
            return null;
        }
        return (LinearLayoutCompat) vh.itemView;
    }

    public void notifyDataSetChanged() {
        // Row updates go to all four adapters with the same index, because every region lists the
        // same rows at the same positions and each must rebind its part of the row.
        cellTableRecyclerViewAdapter.notifyDataSetChanged();
        rowHeaderRecyclerViewAdapter.notifyDataSetChanged();
        columnHeaderRecyclerViewAdapter.notifyDataSetChanged();
        tableHeaderRecyclerViewAdapter.notifyDataSetChanged();
    }

    public void notifyRowChanged(int rowIndex) {
        cellTableRecyclerViewAdapter.notifyItemChanged(rowIndex);
        rowHeaderRecyclerViewAdapter.notifyItemChanged(rowIndex);
        columnHeaderRecyclerViewAdapter.notifyItemChanged(rowIndex);
        tableHeaderRecyclerViewAdapter.notifyItemChanged(rowIndex);
    }

    public void notifyRowRangeChanged(int rowIndex, int count) {
        cellTableRecyclerViewAdapter.notifyItemRangeChanged(rowIndex, count);
        rowHeaderRecyclerViewAdapter.notifyItemRangeChanged(rowIndex, count);
        columnHeaderRecyclerViewAdapter.notifyItemRangeChanged(rowIndex, count);
        tableHeaderRecyclerViewAdapter.notifyItemRangeChanged(rowIndex, count);
    }

    public void notifyRowRangeInserted(int rowIndex, int count) {
        cellTableRecyclerViewAdapter.notifyItemRangeInserted(rowIndex, count);
        rowHeaderRecyclerViewAdapter.notifyItemRangeInserted(rowIndex, count);
        columnHeaderRecyclerViewAdapter.notifyItemRangeInserted(rowIndex, count);
        tableHeaderRecyclerViewAdapter.notifyItemRangeInserted(rowIndex, count);
    }

    public void notifyRowRangeRemoved(int rowIndex, int count) {
        cellTableRecyclerViewAdapter.notifyItemRangeRemoved(rowIndex, count);
        rowHeaderRecyclerViewAdapter.notifyItemRangeRemoved(rowIndex, count);
        columnHeaderRecyclerViewAdapter.notifyItemRangeRemoved(rowIndex, count);
        tableHeaderRecyclerViewAdapter.notifyItemRangeRemoved(rowIndex, count);
    }

    public void notifyColumnRangeInserted(int posX, int count) {
        // Only the cell table and the column header get new views; the lists holding frozen
        // columns are left as they are. Within each list only rows with an attached view holder
        // are edited.
        notifyColumnRangeInserted(cellTableRecyclerView, posX, count);
        notifyColumnRangeInserted(columnHeaderRecyclerView, posX, count);
    }

    private void notifyColumnRangeInserted(RecyclerView rv, int posX, int count) {
        // Every row position is tried; only the rows with an attached view are updated.
        int rowCount = rv.getAdapter().getItemCount();
        for (int row=0; row<rowCount; row++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForLayoutPosition(row);
            if (vh == null) {
                continue;
            }
            LinearLayoutCompat lay = (LinearLayoutCompat) vh.itemView;
            int colCount = lay.getChildCount();
            // A start past the row's end is clamped to its child count, so the new views are
            // appended.
            if (posX >= colCount) {
                posX = colCount;
            }
            // count is used as an upper index here, not as a number of columns: views are inserted
            // for i from posX up to count inclusive, each a new view, since the row already holds
            // the view at i.
            for (int i=posX; i<=count; i++) {
                // With posX 2 and count 3 on a row of 10 children, cells for columns 2 and 3 are
                // built by makeCellView for their column and row and inserted, giving 12 children.
                TextView tv = mainAct.view.cellTableView.makeCellView(null, i, row);
                lay.addView(tv, i);
            }
        }
    }


    public void notifyColumnRangeRemoved(int posX, int count) {
        notifyColumnRangeRemoved(cellTableRecyclerView, posX, count);
        notifyColumnRangeRemoved(columnHeaderRecyclerView, posX, count);
    }

    /**
     * As with insertion, count is the last index to remove rather than a number of columns, and it
     * is clamped to the row's last child.
     */
    private void notifyColumnRangeRemoved(RecyclerView rv, int posX, int count) {
        int rowCount = rv.getAdapter().getItemCount();
        for (int row=0; row<rowCount; row++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForLayoutPosition(row);
            if (vh == null) {
                continue;
            }
            LinearLayoutCompat lay = (LinearLayoutCompat) vh.itemView;
            int colCount = lay.getChildCount();
            if (posX < colCount) {
                if (count >= colCount) {
                    count = colCount - 1;
                }
                // Removal runs from the highest index down so that the lower indexes stay valid as
                // views go. With posX 2 and count 4 on 10 children, indexes 4, 3 and 2 are
                // removed; if count is below posX, nothing is removed.
                for (int i=count; i>=posX; i--) {
                    lay.removeViewAt(i);
                }
            }
        }
    }

    public void notifyColumnRangeChanged(int posX, int count) {
        notifyColumnRangeChanged(cellTableRecyclerView, posX, count);
        notifyColumnRangeChanged(columnHeaderRecyclerView, posX, count);
    }

    /**
     * Redraws columns posX to count of each attached row, with count clamped to the last child as
     * in removal.
     */
    private void notifyColumnRangeChanged(RecyclerView rv, int posX, int count) {
        int rowCount = rv.getAdapter().getItemCount();
        for (int row=0; row<rowCount; row++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForLayoutPosition(row);
            if (vh == null) {
                continue;
            }
            LinearLayoutCompat lay = (LinearLayoutCompat) vh.itemView;
            int colNum = lay.getChildCount();
            if ((posX < colNum)) {
                if (count >= colNum) {
                    count = colNum - 1;
                }
                for (int i = count; i >= posX; i--) {
                    TextView tv = (TextView) lay.getChildAt(i);
                    // invalidate only schedules a redraw of the view; it does not rebind the
                    // cell's text.
                    tv.invalidate();
                }
            }
        }
    }
}
