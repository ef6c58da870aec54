// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * Draws each entry as a line from low to high (shadow colour) and a body from open to close:
 * increasing colour and style when close is above open, decreasing below, a neutral line if equal.
 */
public class CandleStickChart extends Chart<CandleData> {
    private static final float BODY_WIDTH = 0.7f;

    public CandleStickChart(Context context) {
        super(context);
    }

    @Override
    protected float xPadding() {
        return 0.5f;
    }

    @Override
    protected float[] yExtent(Entry entry) {
        if (entry instanceof CandleEntry) {
            CandleEntry c = (CandleEntry) entry;
            float lo = Math.min(Math.min(c.getLow(), c.getHigh()), Math.min(c.getOpen(), c.getClose()));
            float hi = Math.max(Math.max(c.getLow(), c.getHigh()), Math.max(c.getOpen(), c.getClose()));
            return new float[]{lo, hi};
        }
        return super.yExtent(entry);
    }

    @Override
    protected void drawEntry(Canvas canvas, IDataSet set, int index, Entry entry) {
        if (!(entry instanceof CandleEntry) || !(set instanceof CandleDataSet)) {
            super.drawEntry(canvas, set, index, entry);
            return;
        }
        CandleEntry c = (CandleEntry) entry;
        CandleDataSet ds = (CandleDataSet) set;
        float x = c.getX();
        paint.setColor(ds.getShadowColor());
        paint.setStrokeWidth(Math.max(1f, ds.getShadowWidth() * density));
        canvas.drawLine(px(x), py(c.getHigh()), px(x), py(c.getLow()), paint);

        float open = c.getOpen();
        float close = c.getClose();
        if (open == close) {
            paint.setColor(ds.getNeutralColor());
            float half = BODY_WIDTH / 2f;
            canvas.drawLine(px(x - half), py(open), px(x + half), py(open), paint);
            return;
        }
        boolean increasing = close > open;
        Paint.Style style = increasing ? ds.getIncreasingPaintStyle() : ds.getDecreasingPaintStyle();
        if (style == Paint.Style.STROKE) {
            // clear the shadow inside a hollow body first
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            drawBar(canvas, x, open, close, BODY_WIDTH);
        }
        paint.setColor(increasing ? ds.getIncreasingColor() : ds.getDecreasingColor());
        paint.setStyle(style == null ? Paint.Style.FILL : style);
        drawBar(canvas, x, open, close, BODY_WIDTH);
    }

    /** Named sets, shown in the colour their candles are drawn in. */
    @Override
    protected void addLegendItems(List<String> labels, List<Integer> colors) {
        for (IDataSet set : getData().getDataSets()) {
            String label = set.getLabel();
            if (label != null && !label.isEmpty()) {
                labels.add(label);
                colors.add(set instanceof CandleDataSet
                        ? ((CandleDataSet) set).getIncreasingColor() : set.getColor(0));
            }
        }
    }
}
