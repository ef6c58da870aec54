/*
 * Finds or creates a workbook cell style equal to a base style with some properties overridden.
 * makeCellStyle reads the base into a map keyed by the string constants and lays the caller's map
 * over it. It then compares the result with the map of each existing style, trying the one it
 * returned last before a scan in index order. A match is reused; otherwise copyCellStyle copies
 * the base into a new style and setFormatProperties writes the merged map onto it. The remembered
 * index is a static field that carries over between calls and workbooks, but it is only a
 * shortcut, because its style must still match.
 */
package me.galnelia.users.watanaby.qess;

import android.util.Log;

import java.util.HashMap;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class CellStyleUtil {

    public static final String logTag = "CellStyleUtil";

    // Keys of the HashMap of cell format properties
    public final static String ALIGNMENT            = "alignment";
    public final static String BORDER_BOTTOM        = "borderBottom";
    public final static String BORDER_LEFT          = "borderLeft";
    public final static String BORDER_RIGHT         = "borderRight";
    public final static String BORDER_TOP           = "borderTop";
    public final static String BOTTOM_BORDER_COLOR  = "bottomBorderColor";
    public final static String DATA_FORMAT          = "dataFormat";
    public final static String FILL_BACKGROUND_COLOR= "fillBackgroundColor";
    public final static String FILL_FOREGROUND_COLOR= "fillForegroundColor";
    public final static String FILL_PATTERN         = "fillPattern";
    public final static String FONT                 = "font";
    public final static String HIDDEN               = "hidden";
    public final static String INDENTION            = "indention";
    public final static String LEFT_BORDER_COLOR    = "leftBorderColor";
    public final static String LOCKED               = "locked";
    public final static String RIGHT_BORDER_COLOR   = "rightBorderColor";
    public final static String ROTATION             = "rotation";
    public final static String SHRINK_TO_FIT        = "shrinkToFit";
    public final static String TOP_BORDER_COLOR     = "topBorderColor";
    public final static String VERTICAL_ALIGNMENT   = "verticalAlignment";
    public final static String WRAP_TEXT            = "wrapText";

    // これで作った(または見つけた)スタイルの index を保持し、次回はこの index のスタイルを先に照合する
    private static int styleIndexMadeLast = 0;

    /**
     * A null options map returns the base as given, even when it is null; otherwise a null base
     * means style 0. E.g. a left-aligned base with options {ALIGNMENT: CENTER} yields a style
     * equal to the base but centered, and an existing style of the workbook is reused if one
     * matches.
     */
    static CellStyle makeCellStyle(Workbook wb, CellStyle styleBase, HashMap<String,Object> styleOptions) {
        if (styleOptions == null) {
            return styleBase;
        }

        if (styleBase==null) {
            styleBase = wb.getCellStyleAt( 0 );
        }
        HashMap<String,Object> props = getFormatProperties(wb, styleBase);
        // Overrides win over base values; keys must be the constants above and values must have
        // the types setFormatProperties casts to, or its exception reaches the caller.
        props.putAll(styleOptions);

        boolean found = false;
        CellStyle foundStyle = null;

        // Index 0 is never used as the shortcut, so on the first call, or after style 0 was
        // returned, only the full scan runs.
        if (styleIndexMadeLast != 0) {
            CellStyle cs = wb.getCellStyleAt(styleIndexMadeLast);
            if (cs!=null) {
                HashMap<String, Object> props2 = getFormatProperties(wb, cs);
                // HashMap.equals compares every key's value by equals, so the font part matches
                // only as far as the Font implementation's equals allows.
                if (props.equals(props2)) {
                    found = true;
                    foundStyle = cs;
                }
            }
        }

        if (!found) {
            // The first equal style wins, so among duplicates the lowest index is returned.
            for (int i = 0, max = wb.getNumCellStyles(); i < max; i++) {
                // A remembered index other than 0 was already checked above.
                if (i == styleIndexMadeLast && i != 0) continue;
                var cs = wb.getCellStyleAt(i);
                if (cs==null) continue;
                HashMap<String, Object> props2 = getFormatProperties(wb, cs);
                if (props.equals(props2)) {
                    found = true;
                    foundStyle = cs;
                    break;
                }
            }
        }

        // Only a miss adds a style, so repeated calls with the same options do not grow the
        // workbook's style table.
        if (!found) {
            foundStyle = wb.createCellStyle();
            // Copying first keeps whatever the map does not hold; for two XSSF styles this is a
            // full clone of the base.
            copyCellStyle(wb, styleBase, foundStyle);
            setFormatProperties(foundStyle, props);
        }
        // Set for a hit and for a new style alike, so the next call checks this index first.
        styleIndexMadeLast = foundStyle.getIndex();
        return foundStyle;
    }

    /**
     * Holds 21 properties. The font is stored as the Font object looked up by index rather than as
     * the index, and every other value is the boxed result of the style's getter.
     */
    private static HashMap<String,Object> getFormatProperties(Workbook wb, CellStyle s) {
        HashMap<String,Object> props = new HashMap<>();
        props.put(ALIGNMENT           , s.getAlignmentEnum());
        props.put(BORDER_BOTTOM       , s.getBorderBottomEnum());
        props.put(BORDER_LEFT         , s.getBorderLeftEnum());
        props.put(BORDER_RIGHT        , s.getBorderRightEnum());
        props.put(BORDER_TOP          , s.getBorderTopEnum());
        props.put(BOTTOM_BORDER_COLOR , s.getBottomBorderColor());
        props.put(DATA_FORMAT         , s.getDataFormat());
        props.put(FILL_BACKGROUND_COLOR,s.getFillBackgroundColor());
        props.put(FILL_FOREGROUND_COLOR,s.getFillForegroundColor());
        props.put(FILL_PATTERN        , s.getFillPatternEnum());
        props.put(FONT                , wb.getFontAt(s.getFontIndex()));
        props.put(HIDDEN              , s.getHidden());
        props.put(INDENTION           , s.getIndention());
        props.put(LEFT_BORDER_COLOR   , s.getLeftBorderColor());
        props.put(LOCKED              , s.getLocked());
        props.put(RIGHT_BORDER_COLOR  , s.getRightBorderColor());
        props.put(ROTATION            , s.getRotation());
        props.put(SHRINK_TO_FIT       , s.getShrinkToFit());
        props.put(TOP_BORDER_COLOR    , s.getTopBorderColor());
        props.put(VERTICAL_ALIGNMENT  , s.getVerticalAlignmentEnum());
        props.put(WRAP_TEXT           , s.getWrapText());
        return props;
    }

    /**
     * Values are cast to the setter types without checks. A wrong type, or a missing key whose
     * null is unboxed to short or boolean, throws; the error is logged and rethrown to
     * makeCellStyle's caller, and the properties set before it stay on the new style.
     */
    private static void setFormatProperties(CellStyle s, HashMap<String,Object> props) {
        try {
            s.setAlignment((HorizontalAlignment) props.get(ALIGNMENT));
            s.setBorderBottom((BorderStyle) props.get(BORDER_BOTTOM));
            s.setBorderLeft((BorderStyle) props.get(BORDER_LEFT));
            s.setBorderRight((BorderStyle) props.get(BORDER_RIGHT));
            s.setBorderTop((BorderStyle) props.get(BORDER_TOP));
            s.setBottomBorderColor((Short) props.get(BOTTOM_BORDER_COLOR));
            s.setDataFormat((Short) props.get(DATA_FORMAT));

            short col = (Short) props.get(FILL_BACKGROUND_COLOR);
            // A fill color index equal to the one copied from the base is not set again, so a color
            // given only as RGB or theme (read as index 0) is kept.
            if (col != s.getFillBackgroundColor()) s.setFillBackgroundColor(col);

            col = (Short) props.get(FILL_FOREGROUND_COLOR);
            // Same rule for the foreground fill color.
            if (col != s.getFillForegroundColor()) s.setFillForegroundColor(col);

            s.setFillPattern((FillPatternType) props.get(FILL_PATTERN));
            s.setFont((Font) props.get(FONT));
            s.setHidden((Boolean) props.get(HIDDEN));
            s.setIndention((Short) props.get(INDENTION));
            s.setLeftBorderColor((Short) props.get(LEFT_BORDER_COLOR));
            s.setLocked((Boolean) props.get(LOCKED));
            s.setRightBorderColor((Short) props.get(RIGHT_BORDER_COLOR));
            s.setRotation((Short) props.get(ROTATION));
            s.setShrinkToFit((Boolean) props.get(SHRINK_TO_FIT));
            s.setTopBorderColor((Short) props.get(TOP_BORDER_COLOR));
            s.setVerticalAlignment((VerticalAlignment) props.get(VERTICAL_ALIGNMENT));
            s.setWrapText((Boolean) props.get(WRAP_TEXT));

        } catch (Exception e) {
            Log.d(logTag, "===Error in setFormatProperties: " + e);
            throw e;
        }
    }
    /**
     * A null base leaves dest unchanged. When both are XSSF styles, cloneStyleFrom copies the
     * whole style. Otherwise the same 21 properties as the map are copied one by one, and the
     * base's font index is looked up in wb, so that index must be valid there.
     */
    static void copyCellStyle(Workbook wb, CellStyle styleBase, CellStyle dest) {
        if (styleBase == null) return;
        if (styleBase instanceof XSSFCellStyle
        && dest     instanceof XSSFCellStyle) {
            dest.cloneStyleFrom(styleBase);
        } else {
            dest.setAlignment         (styleBase.getAlignmentEnum());
            dest.setBorderBottom      (styleBase.getBorderBottomEnum());
            dest.setBorderLeft        (styleBase.getBorderLeftEnum());
            dest.setBorderRight       (styleBase.getBorderRightEnum());
            dest.setBorderTop         (styleBase.getBorderTopEnum());
            dest.setBottomBorderColor (styleBase.getBottomBorderColor());
            dest.setDataFormat        (styleBase.getDataFormat());
            dest.setFillBackgroundColor(styleBase.getFillBackgroundColor());
            dest.setFillForegroundColor(styleBase.getFillForegroundColor());
            dest.setFillPattern       (styleBase.getFillPatternEnum());
            dest.setFont              (wb.getFontAt(styleBase.getFontIndex()));
            dest.setHidden            (styleBase.getHidden());
            dest.setIndention         (styleBase.getIndention());
            dest.setLeftBorderColor   (styleBase.getLeftBorderColor());
            dest.setLocked            (styleBase.getLocked());
            dest.setRightBorderColor  (styleBase.getRightBorderColor());
            dest.setRotation          (styleBase.getRotation());
            dest.setShrinkToFit       (styleBase.getShrinkToFit());
            dest.setTopBorderColor    (styleBase.getTopBorderColor());
            dest.setVerticalAlignment (styleBase.getVerticalAlignmentEnum());
            dest.setWrapText          (styleBase.getWrapText());
        }
    }
}
