/*
 * Sorts a list of POI rows by one column on a background thread and hands the sorted list to a
 * callback on the main thread. The column and order set by setSortKeyAndOrder, and the callback
 * set by setOnCallBack, are read when the worker runs. The list is sorted in place, and the same
 * object is passed to the callback.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class SortRowsConcurrent
{
    private SortCallBack sortCallBack;
    /**
     * Defaults: column 0 in ascending order.
     */
    private int sortKeyColumn = 0;
    private Conf.SortOrder sortOrder = Conf.SortOrder.ASCENDING;

    /**
     * Ascending order puts missing cells first, then numeric cells by value, then all other cells
     * by toString(), compared case-sensitively. For example, cells null, 5, and "abc" sort as
     * null, 5, "abc".
     */
    private final Comparator<Row> comparator = (row1, row2) -> {
        Cell c1,c2;

        c1 = row1.getCell(sortKeyColumn);
        c2 = row2.getCell(sortKeyColumn);
        if (c1 == null) {
            return c2 == null ? 0 : -1;
        }
        if (c2 == null) {
            return 1;
        }

        CellType t1 = c1.getCellTypeEnum();
        CellType t2 = c2.getCellTypeEnum();

        if (t1 == CellType.NUMERIC) {
            if (t2 == CellType.NUMERIC) {
                return ((Double) c1.getNumericCellValue()).compareTo(c2.getNumericCellValue());
            } else {
                return -1;
            }
        } else if (t2 == CellType.NUMERIC) {
            return 1;
        } else {
            return c1.toString().compareTo(c2.toString());
        }
    };



    /**
     * The list is changed on the worker thread, so other code should leave it alone until the
     * callback runs.
     */
    void executeByConcurrentExecutor(List<Row> list)
    {
        Handler handler = new Handler(Looper.getMainLooper()); //メインのHandlerを取得
        // A new single-thread executor is made on each call and shut down once its task ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (sortOrder == Conf.SortOrder.ASCENDING) {
                Collections.sort(list, comparator);
            } else {
                // Comparator.reversed() needs API 24; below it, Collections.reverseOrder is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Reversing flips the whole comparator, so rows with a missing key cell come
                    // last in descending order.
                    Collections.sort(list, comparator.reversed());
                } else {
                    Collections.sort(list, Collections.reverseOrder(comparator));
                }
            }
            handler.post(() -> {
                sortCallBack.CallBack(list);
            });
        });
        // shutdown lets the queued sort finish but accepts no further tasks.
        executor.shutdown();
    }

    void setOnCallBack(SortCallBack sortCallBack)
    {
        this.sortCallBack = sortCallBack;
    }

    /**
     * sortKeyColumn is a zero-based POI column index.
     */
    void setSortKeyAndOrder(Conf.SortOrder sortOrder, int sortKeyColumn)
    {
        this.sortKeyColumn = sortKeyColumn;
        this.sortOrder = sortOrder;
    }



    /**
     * A class with a no-op method, so callers subclass it and override CallBack.
     */
    public static class SortCallBack
    {
        public void CallBack(List<Row> list)
        {}
    }
}
