// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** Drawn without slices: entry i is a block at x = i as high as its value, in colour i. */
public class PieChart extends IndexedChart<PieData> {
    public PieChart(Context context) {
        super(context);
    }

    @Override
    protected void drawEntry(Canvas canvas, IDataSet set, int index, Entry entry) {
        drawBar(canvas, index, 0f, entry.getY(), 0.8f);
    }

    /** One legend row per entry, named by its label, in the entry's colour. */
    @Override
    protected void addLegendItems(List<String> labels, List<Integer> colors) {
        for (IDataSet set : getData().getDataSets()) {
            List<? extends Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                String label = e instanceof PieEntry ? ((PieEntry) e).getLabel() : null;
                labels.add(label == null || label.isEmpty() ? String.valueOf(e.getY()) : label);
                colors.add(set.getColor(i));
            }
        }
    }
}
