/*
 * Paints a spreadsheet cell's background. It first fills the drawable's bounds with one color,
 * then draws four edge lines. Each edge uses its own width, color and dash pattern, or the shared
 * default settings when its own width is not positive. The setters only store values, and nothing
 * changes on screen until the host calls draw. drawBordersFromCellStyle turns an Apache POI
 * CellStyle into those per-edge settings: it resolves colors from an XSSF style or from the
 * current HSSF workbook's palette, and it maps each BorderStyle to a pixel width and dash
 * intervals through getBorderWidth and getBorderIntervals.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * Class for Drawing cell's border and background fill color
 */
public class BorderAndFillDrawable extends Drawable {

    private static final String logTag = "QESS-ViewBackDrawable";

    /**
     * Per-edge triple: a width of 0 hands the edge to the default settings in draw. Null intervals
     * mean a solid line; otherwise they are the on/off lengths given to DashPathEffect.
     */
    private int leftBorderWidth = 0;
    private int leftBorderColor = 0;
    private float[] leftBorderIntervals = null;

    private int rightBorderWidth = 0;
    private int rightBorderColor = 0;
    private float[] rightBorderIntervals = null;

    private int topBorderWidth = 0;
    private int topBorderColor = 0;
    private float[] topBorderIntervals = null;

    private int bottomBorderWidth = 0;
    private int bottomBorderColor = 0;
    private float[] bottomBorderIntervals = null;


    /**
     * Fallback for every edge whose own width is not positive. Left at 0, it still draws a
     * hairline, since stroke width 0 means one pixel, but in color 0, which is fully transparent.
     */
    private int defaultBorderWidth = 0;
    private int defaultBorderColor = 0;
    private float[] defaultBorderIntervals = null;

    /**
     * ARGB fill for the whole bounds; the initial 0 leaves the background transparent.
     */
    private int fillColor = 0;

    /**
     * Fetched once when the drawable is constructed. getBorderWidth returns 0 while it is null,
     * and the HSSF path of drawBordersFromCellStyle reads the workbook through it.
     */
    MainActivity act = MainActivity.getInstanceActivity();

    /**
     * One Paint serves every draw call and every edge, so each step sets again the style, width,
     * color and path effect it depends on.
     */
    private Paint paint = new Paint();
    private Rect rect = new Rect();

    @Override
    public void draw(Canvas canvas) {
        // copyBounds returns a new Rect, so later use of rect never touches the drawable's own
        // bounds object.
        rect = copyBounds();
        setBounds(rect);


        // Clears the dash effect left by the previous draw's last edge so that the fill is solid.
        paint.setPathEffect(null);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // The fill goes down first so that the edge lines land on top of it.
        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);

        // Strokes are centered on each line, so half of every border's width lies outside the
        // bounds. Edges are drawn top, bottom, left, right, so at the corners a later edge covers
        // an earlier one.
        paint.setStyle(Paint.Style.STROKE);


        // Top line
        if (topBorderWidth > 0) {
            // Own settings win only for a positive width; zero or negative falls back to the
            // default triple.
            paint.setColor(topBorderColor);
            paint.setStrokeWidth(topBorderWidth);
            if (topBorderIntervals == null){
                paint.setPathEffect(null);
            } else {
                // A new DashPathEffect with phase 0 is built on every draw, so the pattern starts
                // at rect.left for horizontal edges and at rect.top for vertical ones.
                paint.setPathEffect(new DashPathEffect(topBorderIntervals, 0));
            }
        } else {
            paint.setColor(defaultBorderColor);
            paint.setStrokeWidth(defaultBorderWidth);
            if ( defaultBorderIntervals == null) {
                paint.setPathEffect(null);
            } else {
                paint.setPathEffect(new DashPathEffect(defaultBorderIntervals, 0));
            }
        }
        canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);


        // Bottom line
        if (bottomBorderWidth > 0) {
            paint.setColor(bottomBorderColor);
            paint.setStrokeWidth(bottomBorderWidth);
            if (bottomBorderIntervals == null){
                paint.setPathEffect(null);
            } else {
                paint.setPathEffect(new DashPathEffect(bottomBorderIntervals, 0));
            }
        } else {
            paint.setColor(defaultBorderColor);
            paint.setStrokeWidth(defaultBorderWidth);
            if ( defaultBorderIntervals == null) {
                paint.setPathEffect(null);
            } else {
                paint.setPathEffect(new DashPathEffect(defaultBorderIntervals, 0));
            }
        }
        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);


        // Left line
        if (leftBorderWidth > 0) {
            paint.setColor(leftBorderColor);
            paint.setStrokeWidth(leftBorderWidth);
            if (leftBorderIntervals == null){
                paint.setPathEffect(null);
            } else {
                paint.setPathEffect(new DashPathEffect(leftBorderIntervals, 0));
            }
        } else {
            paint.setColor(defaultBorderColor);
            paint.setStrokeWidth(defaultBorderWidth);
            if ( defaultBorderIntervals == null) {
                paint.setPathEffect(null);
            } else {
                paint.setPathEffect(new DashPathEffect(defaultBorderIntervals, 0));
            }
        }
        canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);


        // Right line
        if (rightBorderWidth > 0) {
            paint.setColor(rightBorderColor);
            paint.setStrokeWidth(rightBorderWidth);
            if (rightBorderIntervals == null){
                paint.setPathEffect(null);
            } else {
                paint.setPathEffect(new DashPathEffect(rightBorderIntervals, 0));
            }
        } else {
            paint.setColor(defaultBorderColor);
            paint.setStrokeWidth(defaultBorderWidth);
            if ( defaultBorderIntervals == null) {
                paint.setPathEffect(null);
            } else {
                paint.setPathEffect(new DashPathEffect(defaultBorderIntervals, 0));
            }
        }
        canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);

    }


    /**
     * Alpha is ignored; colors are drawn with exactly the alpha they were set with.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    /**
     * Color filters are ignored as well.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reports UNKNOWN instead of deriving opacity from fillColor.
        return PixelFormat.UNKNOWN;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    /**
     * The arrays are kept by reference, and this triple serves every edge without a positive width
     * of its own.
     */
    public void setDefaultBorder(int width, int color, float[] intervals) {
        defaultBorderWidth = width;
        defaultBorderColor = color;
        defaultBorderIntervals = intervals;
    }

    /**
     * Passing a width of 0 hands this edge back to the default border.
     */
    public void setLeftBorder(int width, int color, float[] intervals) {
        leftBorderWidth = width;
        leftBorderColor = color;
        leftBorderIntervals = intervals;
    }

    public void setTopBorder(int width, int color, float[] intervals) {
        topBorderWidth = width;
        topBorderColor = color;
        topBorderIntervals = intervals;
    }

    public void setRightBorder(int width, int color, float[] intervals) {
        rightBorderWidth = width;
        rightBorderColor = color;
        rightBorderIntervals = intervals;
    }

    public void setBottomBorder(int width, int color, float[] intervals) {
        bottomBorderWidth = width;
        bottomBorderColor = color;
        bottomBorderIntervals = intervals;
    }

    /**
     * Only sides whose style is not NONE are written. A NONE side keeps whatever settings it
     * already had, initially width 0, which means the default border. The fill color is not
     * touched here.
     */
    public void drawBordersFromCellStyle(CellStyle cellStyle) {
        if (cellStyle == null) {
            return;
        }


            // The HSSF palette is fetched at most once per call and reused by the remaining sides.
            HSSFPalette paletteHSSF = null;
            Color poiColor;
            BorderStyle poiBorderStyle;
            int poiColorArgb;

            // Top border
            poiBorderStyle = cellStyle.getBorderTopEnum();
            if (poiBorderStyle != BorderStyle.NONE) {
                poiColor = null;
                // XSSF styles carry their own colors. Any other style is treated as HSSF, which
                // needs the current workbook to be an HSSFWorkbook for the cast.
                if (cellStyle instanceof XSSFCellStyle) {
                    // An AUTOMATIC color index leaves poiColor null, which falls through to black
                    // below.
                    if (cellStyle.getTopBorderColor() == IndexedColors.AUTOMATIC.getIndex()) {
                        // Use cell's defalut style
                        // ToDo: TBD user's default style
                    } else {
                        poiColor = ((XSSFCellStyle) cellStyle).getTopBorderXSSFColor();
                    }
                } else { // HSSF
                    paletteHSSF = ((HSSFWorkbook) act.model.currentWorkBook).getCustomPalette();
                    // The palette lookup by index can also yield null, which likewise becomes
                    // black.
                    poiColor = paletteHSSF.getColor(cellStyle.getTopBorderColor());
                }

                if (poiColor == null) { // Auto color
                    poiColorArgb = SheetModel.getArgb(255, 0, 0, 0); // Black
                } else {
                    poiColorArgb = SheetModel.getArgb(255, poiColor);
                }

                // Example: a DASHED top border with an explicit XSSF color becomes (2dp in pixels,
                // that color, Conf.dashedIntervals).
                setTopBorder(getBorderWidth(poiBorderStyle), poiColorArgb, getBorderIntervals(poiBorderStyle));
            }


            // Bottom border
            poiBorderStyle = cellStyle.getBorderBottomEnum();
            if (poiBorderStyle != BorderStyle.NONE) {
                poiColor = null;
                if (cellStyle instanceof XSSFCellStyle) {
                    if (cellStyle.getBottomBorderColor() == IndexedColors.AUTOMATIC.getIndex()) {
                        // Use cell's defalut style
                        // ToDo: TBD user's default style
                    } else {
                        poiColor = ((XSSFCellStyle) cellStyle).getBottomBorderXSSFColor();
                    }
                } else { // HSSF
                    // Reuses the palette if an earlier side already fetched it.
                    if (paletteHSSF == null) {
                        paletteHSSF = ((HSSFWorkbook) act.model.currentWorkBook).getCustomPalette();
                    }
                    poiColor = paletteHSSF.getColor(cellStyle.getBottomBorderColor());
                }

                if (poiColor == null) { // Auto color
                    poiColorArgb = SheetModel.getArgb(255, 0, 0, 0); // Black
                } else {
                    poiColorArgb = SheetModel.getArgb(255, poiColor);
                }

                setBottomBorder(getBorderWidth(poiBorderStyle), poiColorArgb, getBorderIntervals(poiBorderStyle));
            }


            // Left border
            poiBorderStyle = cellStyle.getBorderLeftEnum();
            if (poiBorderStyle != BorderStyle.NONE) {
                poiColor = null;
                if (cellStyle instanceof XSSFCellStyle) {
                    if (cellStyle.getLeftBorderColor() == IndexedColors.AUTOMATIC.getIndex()) {
                        // Use cell's defalut style
                        // ToDo: TBD user's default style
                    } else {
                        poiColor = ((XSSFCellStyle) cellStyle).getLeftBorderXSSFColor();
                    }
                } else { // HSSF
                    if (paletteHSSF == null) {
                        paletteHSSF = ((HSSFWorkbook) act.model.currentWorkBook).getCustomPalette();
                    }
                    poiColor = paletteHSSF.getColor(cellStyle.getLeftBorderColor());
                }

                if (poiColor == null) { // Auto color
                    poiColorArgb = SheetModel.getArgb(255, 0, 0, 0); // Black
                } else {
                    poiColorArgb = SheetModel.getArgb(255, poiColor);
                }

                setLeftBorder(getBorderWidth(poiBorderStyle), poiColorArgb, getBorderIntervals(poiBorderStyle));
            }


            // Right border
            poiBorderStyle = cellStyle.getBorderRightEnum();
            if (poiBorderStyle != BorderStyle.NONE) {
                poiColor = null;
                if (cellStyle instanceof XSSFCellStyle) {
                    if (cellStyle.getRightBorderColor() == IndexedColors.AUTOMATIC.getIndex()) {
                        // Use cell's defalut style
                        // ToDo: TBD user's default style
                    } else {
                        poiColor = ((XSSFCellStyle) cellStyle).getRightBorderXSSFColor();
                    }
                } else { // HSSF
                    if (paletteHSSF == null) {
                        paletteHSSF = ((HSSFWorkbook) act.model.currentWorkBook).getCustomPalette();
                    }
                    poiColor = paletteHSSF.getColor(cellStyle.getRightBorderColor());
                }

                if (poiColor == null) { // Auto color
                    poiColorArgb = SheetModel.getArgb(255, 0, 0, 0); // Black
                } else {
                    poiColorArgb = SheetModel.getArgb(255, poiColor);
                }

                setRightBorder(getBorderWidth(poiBorderStyle), poiColorArgb, getBorderIntervals(poiBorderStyle));
            }

    }

    /**
     * Widths are multiples of 2dp, converted to pixels and truncated to int. At density 3.0 the
     * base is 6, so THIN gives 6, MEDIUM 12, THICK 18, and every dotted or dashed style, the
     * MEDIUM_ variants included, gives 6.
     */
    private int getBorderWidth(BorderStyle borderStyle) {
        // Without the activity there are no display metrics, and the returned 0 makes draw use the
        // default border for that side.
        if (act == null) {
            return 0;
        }

        int width = 0;
        int baseWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, act.getResources().getDisplayMetrics());

        if (borderStyle == BorderStyle.NONE) {
            width = 0;
        } else if (borderStyle == BorderStyle.THIN) {
            width = baseWidth;
        } else if (borderStyle == BorderStyle.MEDIUM) {
            width = baseWidth * 2;
        } else if (borderStyle == BorderStyle.THICK) {
            width = baseWidth * 3;
        } else {
            // Dotted and dashed styles use the base width
            width = baseWidth;
        }

        return  width;

    }

    /**
     * NONE and the three solid styles yield null, a solid line. Each MEDIUM_ dash variant reuses
     * its thin counterpart's pattern, and any style not listed, such as DOUBLE or HAIR, is drawn
     * with the dashed pattern.
     */
    private float[] getBorderIntervals(BorderStyle borderStyle) {
        float[] intervals = null;

        if (borderStyle == BorderStyle.NONE) {
            intervals = null;
        } else if ((borderStyle == BorderStyle.THIN)
                || (borderStyle == BorderStyle.MEDIUM)
                || (borderStyle == BorderStyle.THICK)) {
            intervals = null;
        } else if (borderStyle == BorderStyle.DOTTED) {
            // The Conf arrays are handed out by reference, so every drawable using a pattern holds
            // the same array.
            intervals = Conf.dottedIntervals;
        } else if (borderStyle == BorderStyle.DASHED) {
            intervals = Conf.dashedIntervals;
        } else if (borderStyle == BorderStyle.MEDIUM_DASHED) {
            intervals = Conf.dashedIntervals;
        } else if (borderStyle == BorderStyle.DASH_DOT) {
            intervals = Conf.dashDotIntervals;
        } else if (borderStyle == BorderStyle.MEDIUM_DASH_DOT) {
            intervals = Conf.dashDotIntervals;
        } else if (borderStyle == BorderStyle.DASH_DOT_DOT) {
            intervals = Conf.dashDotDotIntervals;
        } else if (borderStyle == BorderStyle.MEDIUM_DASH_DOT_DOT) {
            intervals = Conf.dashDotDotIntervals;
        } else {
            intervals = Conf.dashedIntervals;
        }

        return intervals;

    }
}
