// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** Draws each entry as a bar from 0; a stacked entry as its parts on top of each other. */
public class BarChart extends Chart<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarData getBarData() {
        return getData();
    }

    /**
     * Places the bars of all data sets side by side: group g (the g-th entry of each set) starts
     * at fromX + g * groupWidth, where groupWidth = groupSpace + sets * (barWidth + barSpace).
     * Call after setData.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        BarData data = getData();
        if (data == null) {
            return;
        }
        List<IBarDataSet> sets = data.getDataSets();
        float barWidth = data.getBarWidth();
        float groupWidth = groupSpace + sets.size() * (barWidth + barSpace);
        for (int s = 0; s < sets.size(); s++) {
            List<? extends Entry> entries = sets.get(s).getEntries();
            for (int g = 0; g < entries.size(); g++) {
                entries.get(g).setX(fromX + g * groupWidth + groupSpace / 2f
                        + s * (barWidth + barSpace) + barSpace / 2f + barWidth / 2f);
            }
        }
        tickOffset = groupWidth / 2f;
        invalidate();
    }

    @Override
    protected boolean includeZero() {
        return true;
    }

    @Override
    protected float xPadding() {
        BarData data = getData();
        return (data == null ? 0.85f : data.getBarWidth()) / 2f + 0.1f;
    }

    @Override
    protected float[] yExtent(Entry entry) {
        float[] stack = entry instanceof BarEntry ? ((BarEntry) entry).getYVals() : null;
        if (stack == null) {
            return new float[]{Math.min(0f, entry.getY()), Math.max(0f, entry.getY())};
        }
        float neg = 0f;
        float pos = 0f;
        for (float v : stack) {
            if (v < 0f) {
                neg += v;
            } else {
                pos += v;
            }
        }
        return new float[]{neg, pos};
    }

    @Override
    protected void drawEntry(Canvas canvas, IDataSet set, int index, Entry entry) {
        float width = getData().getBarWidth();
        float[] stack = entry instanceof BarEntry ? ((BarEntry) entry).getYVals() : null;
        if (stack == null) {
            drawBar(canvas, entry.getX(), 0f, entry.getY(), width);
            return;
        }
        // positive parts stack upwards from 0, negative parts downwards; part i takes colour i
        float neg = 0f;
        float pos = 0f;
        for (int i = 0; i < stack.length; i++) {
            float v = stack[i];
            paint.setColor(set.getColor(i));
            if (v < 0f) {
                drawBar(canvas, entry.getX(), neg, neg + v, width);
                neg += v;
            } else if (v > 0f) {
                drawBar(canvas, entry.getX(), pos, pos + v, width);
                pos += v;
            }
        }
    }

    /** Named sets, then the named stack parts (each name once). */
    @Override
    protected void addLegendItems(List<String> labels, List<Integer> colors) {
        super.addLegendItems(labels, colors);
        for (IBarDataSet set : getData().getDataSets()) {
            if (!(set instanceof BarDataSet)) {
                continue;
            }
            String[] stackLabels = ((BarDataSet) set).getStackLabels();
            for (int i = 0; i < stackLabels.length; i++) {
                String label = stackLabels[i];
                if (label != null && !label.isEmpty() && !labels.contains(label)) {
                    labels.add(label);
                    colors.add(set.getColor(i));
                }
            }
        }
    }
}
