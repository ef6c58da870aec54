/*
 * Runs a file split on the loader's background thread and reports the result as the string
 * "success", "failed" or "canceled". The input file name in the args bundle selects the splitter
 * by extension, ignoring case: .xls, .xlsx, or CSV for any other name; each splitter receives the
 * whole bundle. isStarted makes onStartLoading load only once unless content changed, and it is
 * cleared on stop so that the next start loads again.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

class SplitFileAsync extends AsyncTaskLoader<String> {
    private static final String logTag = "QESS-SplitFileAsync";

    private final Bundle args;
    private boolean isStarted = false;

    SplitFileAsync(@NonNull Context context, Bundle args) {
        super(context);
        this.args = args;
    }

    @Override
    public String loadInBackground() {
        return splitFile();
    }

    @Override
    protected void onStartLoading() {
        if (!isStarted || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        cancelLoad();

        isStarted = false;
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        isStarted = true;
    }

    @Override
    public void deliverResult(String data) {
        super.deliverResult(data);
    }

    private String splitFile() {
        // A missing key gives an empty name, which falls through to the CSV splitter.
        String fileName = args.getString("inFileName", "");
        String result;
        if (fileName.toUpperCase().endsWith(".XLS")) {
            result = splitFileXls();
        } else if (fileName.toUpperCase().endsWith(".XLSX")) {
            result = splitFileXlsx();
        } else {
            result = splitFileCsv();
        }

        // Canceling does not interrupt the splitter; it only replaces the result once the splitter
        // returns.
        if (isLoadInBackgroundCanceled()) {
            result = "canceled";
        }

        return result;
    }

    private String splitFileXlsx() {
        XlsxFileSplitter splitter = new XlsxFileSplitter();
        if (splitter.process(args)) {
            return "success";
        } else {
            return "failed";
        }
    }

    private String splitFileXls() {
        XlsFileSplitter splitter = new XlsFileSplitter();
        if (splitter.process(args)) {
            return "success";
        } else {
            return "failed";
        }
    }

    private String splitFileCsv() {
        CsvFileSplitter splitter = new CsvFileSplitter();
        if (splitter.process(args)) {
            return "success";
        } else {
            return "failed";
        }
    }

}
