// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** What the plain drawing reads from any data set. */
public interface IDataSet {
    List<? extends Entry> getEntries();

    String getLabel();

    /** @return the colour for the entry (or stack part) at this index, cycling the set's colours */
    int getColor(int index);
}
