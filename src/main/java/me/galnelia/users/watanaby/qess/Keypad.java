/*
 * Builds the on-screen keypad as a grid of buttons whose count, text, colors, spans and row height
 * come from the activity's configuration. The column width comes from the device's screen width,
 * and the row height is converted from dip to pixels. drawButtons rebuilds the whole grid on each
 * call, and the activity receives every button's touch and long-click events. setVisible shows or
 * collapses the grid.
 */
package me.galnelia.users.watanaby.qess;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * Software keypad class.
 */
public class Keypad {

    private final static String logTag = "QESS-" + Keypad.class.getSimpleName();

    MainActivity act;

    GridLayout keypad_layout;
    /**
     * drawButtons fills indexes below buttonTotalCount, so that count must stay at or below 128.
     */
    Button[] button = new Button[128];
    AlphaAnimation alphaAnimation;
    int buttonTotalCount;
    /**
     * Mirrors the last value passed to setVisible.
     */
    Boolean visible = true;

    Keypad(MainActivity a) {
        act = a;

        keypad_layout = act.findViewById(R.id.keypad_layout);

        alphaAnimation = new AlphaAnimation(1, 0.5f);
        alphaAnimation.setDuration(100);
    }

    int getDisplayWidth() {
        // Reads the whole screen's width from system resources, not the width of keypad_layout.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    // Convert dip(dp:device independent pixel) to pix(device dependent pixel)
    int dipToPix(int dip) {
        Resources r = act.getResources();
        // Example: 8 dip at a density of 2.75 gives 22.0, which rounds to 22 pixels.
        float fPix = dip * r.getDisplayMetrics().density;
        return Math.round(fPix);
    }

    void drawButtons() {
        // Clear all buttons to draw
        keypad_layout.removeAllViews();

        // Calculate the total cell count
        buttonTotalCount = act.conf.getButtonTotalCount();

        // Return in case of no buttons to draw
        if (buttonTotalCount == 0) return;
        // In layout edit mode, or when the system keyboard is always used, the grid stays empty
        // after the views are cleared above.
        if (act.conf.isLayoutEditMode()) return;
        if (act.conf.isSystemKeyboardUsedAlways()) return;

        int spaceWidth = getDisplayWidth();

        int cellCountX = act.conf.getButtonColumnCount();
        int cellCountY = act.conf.getButtonRowCount();

        // Set the cell counts to the keypad layout
        keypad_layout.setColumnCount(cellCountX);
        keypad_layout.setRowCount(cellCountY);

        // Cell length in pixels
        int cellInPix = spaceWidth / keypad_layout.getColumnCount();
        int rowHeight = act.conf.getButtonRowHeight();
        int rowInPix = dipToPix(rowHeight);

        // Draw each button
        for (int i = 0; i < buttonTotalCount; i++) {
            button[i] = new Button(act.getApplicationContext());

            button[i].setTransformationMethod(null);
            button[i].setText(act.conf.getButtonText(i));
            button[i].setTextSize(act.conf.getButtonTextSize(i));
            // Conf replaces a bad text color with black, so Color.parseColor does not throw here;
            // a bad background color falls back to transparent.
            button[i].setTextColor(Color.parseColor(act.conf.getButtonTextColor(i)));
            button[i].setBackground(getRoundColorBackground(8, act.conf.getButtonBackColor(i)));

            button[i].setOnTouchListener(act);
            button[i].setOnLongClickListener(act);

            int columnSpan = act.conf.getButtonColumnSpan(i);
            int rowSpan = act.conf.getButtonRowSpan(i);
            // UNDEFINED start indexes let GridLayout place buttons in order, row by row, each
            // taking its spans.
            GridLayout.Spec wSpan = GridLayout.spec(GridLayout.UNDEFINED, columnSpan);
            GridLayout.Spec hSpan = GridLayout.spec(GridLayout.UNDEFINED, rowSpan);
            // The constructor takes the row spec first and the column spec second.
            GridLayout.LayoutParams glp = new GridLayout.LayoutParams(hSpan, wSpan);
            // Example: a span of 2 columns at 216 pixels per cell gives 432 pixels.
            glp.width = cellInPix * columnSpan;
            glp.height = rowInPix * rowSpan;
            button[i].setLayoutParams(glp);
            keypad_layout.addView(button[i], glp);
        }
    }

    void setVisible(boolean v) {
        visible = v;
        if (v) {
            keypad_layout.setVisibility(View.VISIBLE);
        } else {
            // GONE also frees the space the grid takes, unlike INVISIBLE.
            keypad_layout.setVisibility(View.GONE);
        }
    }

    GradientDrawable getRoundColorBackground(int cornerRadiusInDip, String colorString) {
        int bgColor;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dipToPix(cornerRadiusInDip));

        try {
            bgColor = Color.parseColor(colorString);
        } catch (Exception e) {
            bgColor = Color.TRANSPARENT;
        }
        drawable.setColor(bgColor);
        // The stroke width is 1 raw pixel, not scaled by density the way the corner radius is.
        drawable.setStroke(1, Color.BLACK);
        return drawable;
    }

}
