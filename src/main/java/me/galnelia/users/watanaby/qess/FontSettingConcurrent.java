/*
 * Runs act.tools.setFont with the stored font properties on a single-thread executor, then posts
 * the registered callback to the main looper with an empty string. setFontParameters and
 * setOnCallBack must be called before executeByConcurrentExecutor, since the background task reads
 * those fields. shutdown lets the queued task finish and then releases the thread.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * フォントの変更処理を処理するクラス。
 *   バックグラウンドでフォントを設定し、完了後にメインスレッドでコールバックを呼ぶ
 */
public class FontSettingConcurrent {
    private static final String logTag = "QESS-FontSetting";

    MainActivity act;
    Conf.FontProperties fontProperties;
    private MyCallBack myCallBack;

    void executeByConcurrentExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // doInBackground
            act.tools.setFont(fontProperties);
            handler.post(() -> {
                // onPostExecute:
                myCallBack.CallBack("");
            });
        });
        executorService.shutdown();
    }

    void setOnCallBack(MyCallBack myCallBack){
        this.myCallBack = myCallBack;
    }
    public static class MyCallBack{
        public void CallBack(String value){
        }
    }

    void setFontParameters(MainActivity act, Conf.FontProperties fontProperties) {
        this.act = act;
        this.fontProperties = fontProperties;
    }
}
