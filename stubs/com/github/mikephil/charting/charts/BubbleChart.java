// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Draws each entry as a see-through circle. Normalized sizes are scaled so that the largest
 * bubble of the set gets a fixed radius; otherwise the size is the diameter in x units.
 */
public class BubbleChart extends Chart<BubbleData> {
    public BubbleChart(Context context) {
        super(context);
    }

    @Override
    protected void drawEntry(Canvas canvas, IDataSet set, int index, Entry entry) {
        float size = entry instanceof BubbleEntry ? Math.abs(((BubbleEntry) entry).getSize()) : 0f;
        float radius;
        if (set instanceof BubbleDataSet && !((BubbleDataSet) set).isNormalizeSizeEnabled()) {
            radius = size * pixelsPerX() / 2f;
        } else {
            float max = set instanceof BubbleDataSet ? ((BubbleDataSet) set).getMaxSize() : size;
            radius = max > 0f ? (float) Math.sqrt(size / max) * 24f * density : 0f;
        }
        if (!Float.isFinite(radius)) {
            return;
        }
        radius = Math.max(radius, 1.5f * density);
        paint.setAlpha(Math.min(paint.getAlpha(), 170));
        canvas.drawCircle(px(entry.getX()), py(entry.getY()), radius, paint);
    }
}
