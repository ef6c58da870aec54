// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** Not in the library: the common part of the charts drawn unrolled, entry i at x = i, y from 0. */
abstract class IndexedChart<T extends ChartData<? extends IDataSet>> extends Chart<T> {
    IndexedChart(Context context) {
        super(context);
    }

    @Override
    protected float xOf(int index, Entry entry) {
        return index;
    }

    @Override
    protected boolean includeZero() {
        return true;
    }

    @Override
    protected float xPadding() {
        return 0.5f;
    }
}
