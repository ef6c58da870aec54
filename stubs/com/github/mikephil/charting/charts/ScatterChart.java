// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** Draws each entry as a small square. */
public class ScatterChart extends Chart<ScatterData> {
    public ScatterChart(Context context) {
        super(context);
    }

    @Override
    protected void drawEntry(Canvas canvas, IDataSet set, int index, Entry entry) {
        float x = px(entry.getX());
        float y = py(entry.getY());
        float half = 3.5f * density;
        canvas.drawRect(x - half, y - half, x + half, y + half, paint);
    }
}
