/*
 * Loads the configured layout or data file into a new SheetModel on the loader's background
 * thread, returning "canceled" or "completed". Once that result is delivered, control passes back
 * to the activity.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

// AsyncTaskLoaderは旧式API
public class DataLoaderAsync extends AsyncTaskLoader<String> {
    private static final String logTag = "QESS-DataLoaderAsync";
    /**
     * False until the first forced load; after that, a start reloads only when a content change
     * has been signalled.
     */
    private boolean mIsStarted = false;
    MainActivity act;

    public DataLoaderAsync(Context context, Bundle bundle) {
        super(context);
        // The context must be a MainActivity, otherwise the cast throws ClassCastException.
        this.act = (MainActivity)context;
    }

    @Override
    public String loadInBackground() {
        if (act.conf.isLayoutEditMode()) {
            act.model = new SheetModel(act, SheetModel.SheetType.LAYOUT);
        } else {
            act.model = new SheetModel(act, SheetModel.SheetType.DATA);
        }
        // The model is assigned to the activity before it is filled, and cancellation is checked
        // only after fileToSsf returns.
        act.model.fileToSsf();
        if (isLoadInBackgroundCanceled()) {
            return "canceled";
        } else {
            return "completed";
        }
    }

    @Override
    protected void onStartLoading() {
        if (!mIsStarted) {
            forceLoad();
        } else if (takeContentChanged()) {
            // 2回目以降はContentChangedを待つ
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        mIsStarted = true;
    }

    @Override
    public void deliverResult(String data) {
        super.deliverResult(data);
        act.runAfterDataLoader();
    }
}
