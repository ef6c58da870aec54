// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;

import java.util.List;

/** Candle entries with the colours and paint styles of shadows and bodies. */
public class CandleDataSet extends DataSet<CandleEntry> implements ICandleDataSet {
    private int shadowColor = Color.DKGRAY;
    private float shadowWidth = 1f;
    private int decreasingColor = Color.BLACK;
    private Paint.Style decreasingStyle = Paint.Style.FILL;
    private int increasingColor = Color.BLACK;
    private Paint.Style increasingStyle = Paint.Style.STROKE;
    private int neutralColor = Color.BLACK;

    public CandleDataSet(List<CandleEntry> entries, String label) {
        super(entries, label);
    }

    public void setShadowColor(int color) {
        shadowColor = color;
    }

    /** @param width line width in dp */
    public void setShadowWidth(float width) {
        shadowWidth = width;
    }

    public void setDecreasingColor(int color) {
        decreasingColor = color;
    }

    public void setDecreasingPaintStyle(Paint.Style style) {
        decreasingStyle = style;
    }

    public void setIncreasingColor(int color) {
        increasingColor = color;
    }

    public void setIncreasingPaintStyle(Paint.Style style) {
        increasingStyle = style;
    }

    public void setNeutralColor(int color) {
        neutralColor = color;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public float getShadowWidth() {
        return shadowWidth;
    }

    public int getDecreasingColor() {
        return decreasingColor;
    }

    public Paint.Style getDecreasingPaintStyle() {
        return decreasingStyle;
    }

    public int getIncreasingColor() {
        return increasingColor;
    }

    public Paint.Style getIncreasingPaintStyle() {
        return increasingStyle;
    }

    public int getNeutralColor() {
        return neutralColor;
    }
}
