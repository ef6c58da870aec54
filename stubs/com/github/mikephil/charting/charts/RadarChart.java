// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** Drawn unrolled: entry i of each series at x = i, dots joined by lines, y measured from 0. */
public class RadarChart extends IndexedChart<RadarData> {
    private final YAxis yAxis = new YAxis();

    public RadarChart(Context context) {
        super(context);
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    @Override
    protected Float fixedMinY() {
        return yAxis.getAxisMinimum();
    }

    @Override
    protected void drawEntry(Canvas canvas, IDataSet set, int index, Entry entry) {
        joinToPrevious(canvas, set, index, entry);
        super.drawEntry(canvas, set, index, entry);
    }
}
