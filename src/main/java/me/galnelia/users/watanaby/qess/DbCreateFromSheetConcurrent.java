/*
 * Imports sheet rows into a database table through DbModel.createDbTableFromSheet on a background
 * thread. It reports "Success", "Error: " with the exception, or "Fail" when no rows were set, to
 * a callback on the main thread. setParameters and setOnCallBack must be called before
 * executeByConcurrentExecutor.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbCreateFromSheetConcurrent {

    private static final String logTag = "QESS-DbCreateSheet";

    DbModel dbModel;
    String tableName;
    /**
     * Comma-separated column names, used both to create the table and as the insert column list;
     * each row of dataList must supply one value per name.
     */
    String columnSeq;
    ArrayList<ArrayList<String>> dataList;

    private MyCallBack myCallBack;

    public static class MyCallBack {
        public void CallBack(String value) {}
    }

    void executeByConcurrentExecutor() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // A fresh executor is created per run; shutdown lets the submitted task complete before
        // the thread ends.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // 非同期で実行する重い処理
            String result;
            if (dataList != null) {
                try {
                    dbModel.createDbTableFromSheet(tableName, columnSeq, dataList);
                    result = "Success";
                }
                catch (Exception e) {
                    result = "Error: " + e;
                }
            } else {
                result = "Fail";
            }

            // 重い処理の後のUI処理
            final String sendData = result;
            handler.post(() -> {
                // UIスレッドで結果を通知する
                myCallBack.CallBack(sendData);
            });
        });
        executor.shutdown();
    }

    void setOnCallBack(MyCallBack _cb){
        myCallBack = _cb;
    }

    void setParameters(DbModel db,
                      String tableName,
                      String colNames,
                      ArrayList<ArrayList<String>> dataList) {
        this.dbModel = db;
        this.tableName = tableName;
        this.columnSeq = colNames;
        this.dataList = dataList;
    }
}
