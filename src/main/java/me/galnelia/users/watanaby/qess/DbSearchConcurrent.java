/*
 * Runs one select on the given DbModel on a background thread and delivers the rows to a callback
 * on the main thread. Callers set the callback and parameters before executeByConcurrentExecutor.
 * An SQLiteException becomes a one-row, one-cell result holding "SQL Error: " and the exception
 * text, so callers receive errors as ordinary rows.
 */
package me.galnelia.users.watanaby.qess;

import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbSearchConcurrent {
    private static final String logTag = "QESS-DbSearchConcurrent";
    String tables;
    String columns;
    String conditions;
    String limits;
    DbModel dbModel;
    private MyCallBack myCallBack;

    void executeByConcurrentExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call creates its own single-thread executor, so separate searches can run at the
        // same time. The executor is shut down once its search has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            ArrayList<ArrayList<String>> result = null;
            try {
                result = dbModel.selectData(tables, columns, conditions, limits);
            } catch (SQLiteException e) {
                String errMsg = "SQL Error: " + e;
                ArrayList<String> errorRow = new ArrayList<>();
                errorRow.add(errMsg);
                result = new ArrayList<>();
                result.add(errorRow);
            }
            ArrayList<ArrayList<String>> finalResult = result;
            // Posted to the main looper so the callback may update views. myCallBack is not
            // null-checked, so setOnCallBack must run before this method.
            handler.post(() -> myCallBack.CallBack(finalResult));
        });
        executor.shutdown();
    }

    void setOnCallBack(MyCallBack _callback) {
        this.myCallBack = _callback;
    }

    void setParameters(DbModel dbModel, String tables, String columns, String conditions, String limits) {
        this.dbModel = dbModel;
        this.tables = tables;
        this.columns = columns;
        this.conditions = conditions;
        this.limits = limits;
    }

    /**
     * The default does nothing. Callers pass a subclass that overrides CallBack.
     */
    public static class MyCallBack {
        public void CallBack(ArrayList<ArrayList<String>> array) {}
    }
}
