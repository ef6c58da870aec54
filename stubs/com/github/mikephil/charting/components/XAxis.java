// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.components;

/** Horizontal axis; its labels are always drawn below the plot here. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    /** Labels are drawn below the plot whatever the position. */
    public void setPosition(XAxisPosition position) {
    }
}
