// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;

import java.util.List;

/** Bubble entries; sizes are either relative to the largest one (normalized) or in x units. */
public class BubbleDataSet extends DataSet<BubbleEntry> implements IBubbleDataSet {
    private boolean normalizeSize = true;

    public BubbleDataSet(List<BubbleEntry> entries, String label) {
        super(entries, label);
    }

    public void setNormalizeSizeEnabled(boolean enabled) {
        normalizeSize = enabled;
    }

    public boolean isNormalizeSizeEnabled() {
        return normalizeSize;
    }

    /** @return the largest absolute size in the set (0 when empty) */
    public float getMaxSize() {
        float max = 0f;
        for (BubbleEntry e : getEntries()) {
            if (Float.isFinite(e.getSize())) {
                max = Math.max(max, Math.abs(e.getSize()));
            }
        }
        return max;
    }
}
