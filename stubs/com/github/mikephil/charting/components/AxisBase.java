// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** Settings shared by both axes; the getters are read by the chart's plain drawing. */
public abstract class AxisBase {
    private Float axisMinimum;
    private Float axisMaximum;
    private float granularity;
    private ValueFormatter valueFormatter;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** @return the fixed minimum, or null when the range follows the data */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    /** @return the fixed maximum, or null when the range follows the data */
    public Float getAxisMaximum() {
        return axisMaximum;
    }

    public float getGranularity() {
        return granularity;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
