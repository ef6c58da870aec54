/*
 * Runs a CSV or XLS import into a database table on a background thread and reports the outcome on
 * the main thread. A caller first stores the inputs with setCsvParameters or setXlsParameters and
 * a callback with setOnCallBack, then calls executeByConcurrentExecutor. The callback receives
 * "Success", "Error: " followed by the exception, or "Fail" when no file was set.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbCreateFromFileConcurrent {

    private static final String logTag = "QESS-DbCreateFile";

    DbModel dbModel;
    String tableName;
    File file;
    String charsetName = "";
    char separator = ' ';
    boolean folding = false;
    boolean isXlsType;

    private MyCallBack myCallBack;

    /**
     * Callers subclass this and override CallBack; the base version does nothing.
     */
    public static class MyCallBack {
        public void CallBack(String value) {}
    }

    void executeByConcurrentExecutor() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each run gets its own single-thread executor; calling shutdown right after execute still
        // lets the queued import finish, then ends the thread.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result;
            if (file != null) {
                try {
                    if (isXlsType) {
                        dbModel.createDbTableFromXlsFile(tableName, file);
                    } else {
                        dbModel.createDbTableFromCsvFile(tableName, file, charsetName, separator, folding);
                    }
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
            // Posting through a main-looper Handler delivers the result on the UI thread;
            // myCallBack is read only at that point, so it must be set by then.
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

    void setCsvParameters(DbModel db,
                          String tableName,
                          File file,
                          String charSet,
                          char separator,
                          boolean folding) {
        this.isXlsType = false;
        this.dbModel = db;
        this.tableName = tableName;
        this.file = file;
        this.charsetName = charSet;
        this.separator = separator;
        this.folding = folding;
    }

    void setXlsParameters(DbModel db,
                          String tableName,
                          File file) {
        this.isXlsType = true;
        this.dbModel = db;
        this.tableName = tableName;
        this.file = file;
    }
}
