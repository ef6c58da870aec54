/*
 * Runs act.tools.setBorders on a fresh background thread with parameters stored beforehand, then
 * posts the callback to the main thread once it returns. setBorderParameters and setOnCallBack
 * must be called before executeByConcurrentExecutor, because the worker reads act and the posted
 * task reads myCallBack without null checks.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.ss.usermodel.IndexedColors;

public class BorderSettingConcurrent {

    private static final String logTag = "QESS-BorderSetting";

    private MyCallBack myCallBack;
    MainActivity act;
    int borderPositionIndex;
    int borderLineTypeIndex;
    IndexedColors indexedColor;


    void executeByConcurrentExecutor(){
        final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

        // A new single-thread executor is created on each call and shut down once its task ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(()->{
            act.tools.setBorders(borderPositionIndex, borderLineTypeIndex, indexedColor);

            // return data
            uiThreadHandler.post(()->{
                // The callback always receives an empty string; all it signals is that setBorders
                // has returned.
                myCallBack.CallBack("");
            });
        });
        executor.shutdown();
    }

    /**
     * The base implementation does nothing; callers subclass it and override CallBack.
     */
    public static class MyCallBack{
        public void CallBack(String value){}
    }

    void setOnCallBack(MyCallBack cb){
        myCallBack = cb;
    }

    void setBorderParameters(MainActivity activity, int pos, int type, IndexedColors color) {
        act = activity;
        borderPositionIndex = pos;
        borderLineTypeIndex = type;
        indexedColor = color;
    }
}
