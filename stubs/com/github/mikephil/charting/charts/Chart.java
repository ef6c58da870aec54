// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of all chart views: keeps the data it is given and draws it plainly, every entry as a
 * simple mark in its data set's colour, scaled into the view, with x labels, a one-line legend
 * of the series names and the description text. Subclasses choose the mark.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet>> extends View {
    private static final int FALLBACK_WIDTH = 800;
    private static final int FALLBACK_HEIGHT = 600;

    private T data;
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    /** Paint for the marks; set to the entry's colour and FILL before each drawEntry call. */
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;
    /** Added to each x tick before it is placed and labelled (centres labels under bar groups). */
    protected float tickOffset = 0f;

    // data range and plot rectangle of the current drawing
    private float minX, maxX, minY, maxY;
    private float left, top, right, bottom;

    public Chart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12f * density);
        axisPaint.setColor(Color.LTGRAY);
        axisPaint.setStrokeWidth(Math.max(1f, density));
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    protected T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** @return a bitmap of what the view draws, at its size (or a fixed size before layout) */
    public Bitmap getChartBitmap() {
        int w = getWidth() > 0 ? getWidth() : FALLBACK_WIDTH;
        int h = getHeight() > 0 ? getHeight() : FALLBACK_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Drawable background = getBackground();
        if (background != null) {
            background.setBounds(0, 0, w, h);
            background.draw(canvas);
        }
        drawChart(canvas, w, h);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas, getWidth(), getHeight());
    }

    // ---- hooks for the chart types ----

    /** @return the x at which the entry is drawn */
    protected float xOf(int index, Entry entry) {
        return entry.getX();
    }

    /** @return lowest and highest y the entry's mark covers */
    protected float[] yExtent(Entry entry) {
        return new float[]{entry.getY(), entry.getY()};
    }

    /** @return true when the y range must reach 0 (marks grow from 0) */
    protected boolean includeZero() {
        return false;
    }

    /** @return room in x units left of the first and right of the last entry */
    protected float xPadding() {
        return 0f;
    }

    /** @return a fixed lower end of the y range, or null */
    protected Float fixedMinY() {
        return null;
    }

    /** Draws one entry; the default mark is a dot. */
    protected void drawEntry(Canvas canvas, IDataSet set, int index, Entry entry) {
        canvas.drawCircle(px(xOf(index, entry)), py(entry.getY()), 3.5f * density, paint);
    }

    /** Adds the legend rows: by default each named data set with its first colour. */
    protected void addLegendItems(List<String> labels, List<Integer> colors) {
        for (IDataSet set : data.getDataSets()) {
            String label = set.getLabel();
            if (label != null && !label.isEmpty()) {
                labels.add(label);
                colors.add(set.getColor(0));
            }
        }
    }

    // ---- helpers for the chart types ----

    /** @return the view x of a data x */
    protected final float px(float x) {
        return left + (x - minX) / (maxX - minX) * (right - left);
    }

    /** @return the view y of a data y */
    protected final float py(float y) {
        return bottom - (y - minY) / (maxY - minY) * (bottom - top);
    }

    /** @return view pixels per x unit */
    protected final float pixelsPerX() {
        return (right - left) / (maxX - minX);
    }

    /** Draws a line from the set's previous entry to this one, when both can be drawn. */
    protected final void joinToPrevious(Canvas canvas, IDataSet set, int index, Entry entry) {
        if (index > 0) {
            Entry prev = set.getEntries().get(index - 1);
            if (isDrawable(index - 1, prev)) {
                canvas.drawLine(px(xOf(index - 1, prev)), py(prev.getY()),
                        px(xOf(index, entry)), py(entry.getY()), paint);
            }
        }
    }

    /** Draws a bar of the given width (x units) centred at x, between two y values. */
    protected final void drawBar(Canvas canvas, float x, float y1, float y2, float width) {
        float l = px(x - width / 2f);
        float r = Math.max(px(x + width / 2f), l + 1f);
        canvas.drawRect(l, py(Math.max(y1, y2)), r, py(Math.min(y1, y2)), paint);
    }

    // ---- drawing ----

    private void drawChart(Canvas canvas, int width, int height) {
        float text = textPaint.getTextSize();
        left = text;
        right = width - text;
        top = text * 2.5f;
        bottom = height - text * 3.5f;
        if (data != null && right > left && bottom > top && computeRange()) {
            drawAxes(canvas);
            for (IDataSet set : data.getDataSets()) {
                List<? extends Entry> entries = set.getEntries();
                for (int i = 0; i < entries.size(); i++) {
                    Entry entry = entries.get(i);
                    if (!isDrawable(i, entry)) {
                        continue;
                    }
                    paint.setColor(set.getColor(i));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(2f * density);
                    drawEntry(canvas, set, i, entry);
                }
            }
            drawXLabels(canvas);
            drawLegend(canvas);
        }
        String desc = description.getText();
        if (!desc.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(desc, width - text * 0.5f, height - text * 0.5f, textPaint);
        }
    }

    /** @return true when the entry's position and extent are finite numbers */
    protected final boolean isDrawable(int index, Entry entry) {
        float[] ext = yExtent(entry);
        return Float.isFinite(xOf(index, entry)) && Float.isFinite(ext[0]) && Float.isFinite(ext[1]);
    }

    private boolean computeRange() {
        float x0 = Float.POSITIVE_INFINITY, x1 = Float.NEGATIVE_INFINITY;
        float y0 = Float.POSITIVE_INFINITY, y1 = Float.NEGATIVE_INFINITY;
        for (IDataSet set : data.getDataSets()) {
            List<? extends Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                if (!isDrawable(i, entry)) {
                    continue;
                }
                float x = xOf(i, entry);
                float[] ext = yExtent(entry);
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, Math.min(ext[0], ext[1]));
                y1 = Math.max(y1, Math.max(ext[0], ext[1]));
            }
        }
        if (x0 > x1) {
            return false;
        }
        x0 -= xPadding();
        x1 += xPadding();
        x0 = fixedOr(xAxis.getAxisMinimum(), x0);
        x1 = fixedOr(xAxis.getAxisMaximum(), x1);
        if (!(x1 > x0)) {
            x1 = x0 + 1f;
            x0 -= 1f;
        }
        if (includeZero()) {
            y0 = Math.min(y0, 0f);
            y1 = Math.max(y1, 0f);
        }
        float margin = (y1 - y0) * 0.05f;
        if (y0 != 0f) {
            y0 -= margin;
        }
        if (y1 != 0f) {
            y1 += margin;
        }
        y0 = fixedOr(fixedMinY(), y0);
        if (!(y1 > y0)) {
            y1 = y0 + 1f;
            y0 -= 1f;
        }
        minX = x0;
        maxX = x1;
        minY = y0;
        maxY = y1;
        return Float.isFinite(x1 - x0) && Float.isFinite(y1 - y0);
    }

    /** @return the fixed end of a range when it is a finite number, otherwise the one from the data */
    private static float fixedOr(Float fixed, float fromData) {
        return fixed != null && Float.isFinite(fixed) ? fixed : fromData;
    }

    private void drawAxes(Canvas canvas) {
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        canvas.drawLine(left, top, left, bottom, axisPaint);
        if (minY < 0f && maxY > 0f) {
            canvas.drawLine(left, py(0f), right, py(0f), axisPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        float text = textPaint.getTextSize();
        canvas.drawText(format(maxY), left + text * 0.3f, top + text, textPaint);
        canvas.drawText(format(minY), left + text * 0.3f, bottom - text * 0.3f, textPaint);
    }

    private void drawXLabels(Canvas canvas) {
        float text = textPaint.getTextSize();
        float y = bottom + text * 1.3f;
        ValueFormatter formatter = xAxis.getValueFormatter();
        if (formatter == null) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(format(minX), left, y, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(format(maxX), right, y, textPaint);
            return;
        }
        float step = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
        double first = Math.ceil((minX - tickOffset) / step) * step;
        long count = (long) Math.floor((maxX - tickOffset - first) / step) + 1;
        if (count <= 0 || count > 1000) {
            return;
        }
        List<String> labels = new ArrayList<>();
        float widest = 0f;
        for (long k = 0; k < count; k++) {
            String s = formatter.getFormattedValue((float) (first + k * step + tickOffset));
            labels.add(s == null ? "" : s);
            widest = Math.max(widest, textPaint.measureText(labels.get(labels.size() - 1)));
        }
        // every n-th label only, so that neighbouring labels do not overlap
        float spacing = step * pixelsPerX();
        int stride = Math.max(1, (int) Math.ceil((widest + text) / Math.max(spacing, 1f)));
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; k < labels.size(); k += stride) {
            float x = px((float) (first + k * step + tickOffset));
            canvas.drawText(labels.get(k), x, y, textPaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        addLegendItems(labels, colors);
        float text = textPaint.getTextSize();
        float x = left;
        float y = text * 1.5f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < labels.size() && x < right; i++) {
            paint.setColor(colors.get(i));
            canvas.drawRect(x, y - text * 0.8f, x + text * 0.8f, y, paint);
            x += text * 1.1f;
            canvas.drawText(labels.get(i), x, y, textPaint);
            x += textPaint.measureText(labels.get(i)) + text;
        }
    }

    private static String format(float value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e9f) {
            return Long.toString((long) value);
        }
        return new BigDecimal(value).round(new MathContext(4)).stripTrailingZeros().toString();
    }
}
