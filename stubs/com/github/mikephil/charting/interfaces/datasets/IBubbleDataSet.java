// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.interfaces.datasets;

/** Data set drawn by the BubbleChart. */
public interface IBubbleDataSet extends IDataSet {
}
