/*
 * Turns a Conf.FontProperties into a workbook Font by taking every attribute of a base font,
 * overriding the ones the properties set, then reusing a matching font in the workbook or creating
 * one. makeFont collects overrides into a map keyed by the string constants, getFontProperties
 * snapshots the base font under the same keys, and the merged map feeds both findFont and the
 * setters. On a failure inside that step the base font is returned instead.
 */
package me.galnelia.users.watanaby.qess;

import android.util.Log;

import java.util.HashMap;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class FontStyleUtil {
    public static final String logTag = "FontStyleUtil";

    /**
     * These keys link getFontProperties to makeFont; each value is stored with the type makeFont
     * casts it back to.
     */
    public static final String BOLD = "bold";
    public static final String COLOR = "color";
    public static final String FONT_HEIGHT = "fontHeight";
    public static final String ITALIC = "italic";
    public static final String NAME = "name";
    public static final String STRIKE_OUT = "strikeOut";
    public static final String TYPE_OFFSET = "typeOffset";
    public static final String UNDERLINE = "underline";


    static Font makeFont(Workbook wb, Font baseFont, Conf.FontProperties prop){
        if(prop == null){
            // No properties means no change, so the base font, possibly null, is returned as is.
            return baseFont;
        }
        if(baseFont == null){
            // A null base falls back to the workbook's font at index 0, so unset attributes take
            // that font's values.
            baseFont = wb.getFontAt((short)0);
        }
        HashMap<String,Object> setProps = new HashMap<>();
        // Negative colour or size values mean "not set" and keep the base font's value; zero
        // counts as set.
        if(prop.colorIndex >= 0 ){
            setProps.put(COLOR,prop.colorIndex);
        }
        if(prop.size >= 0 ){
            setProps.put(FONT_HEIGHT,prop.size);
        }
        // An OnOff value other than ON or OFF adds no key, so the base attribute survives the
        // merge.
        if(prop.bold == Conf.OnOff.ON){
            setProps.put(BOLD,true);
        }
        if(prop.bold == Conf.OnOff.OFF){
            setProps.put(BOLD,false);
        }
        if(prop.italic == Conf.OnOff.ON){
            setProps.put(ITALIC,true);
        }
        if(prop.italic == Conf.OnOff.OFF){
            setProps.put(ITALIC,false);
        }

        if(prop.underline == Conf.OnOff.ON){
            // Underline is stored as a byte code, matching the byte cast used when reading it
            // back.
            setProps.put(UNDERLINE, Font.U_SINGLE);
        }
        if(prop.underline == Conf.OnOff.OFF){
            setProps.put(UNDERLINE, Font.U_NONE);
        }

        if(prop.strikeOut == Conf.OnOff.ON){
            setProps.put(STRIKE_OUT,true);
        }
        if(prop.strikeOut == Conf.OnOff.OFF){
            setProps.put(STRIKE_OUT,false);
        }

        HashMap<String, Object> fontProps = FontStyleUtil.getFontProperties(baseFont);
        // Overrides are applied last so they win; every key is present afterwards because the
        // snapshot fills all eight.
        fontProps.putAll(setProps);

        try {
            // Looking up an existing font first avoids adding a duplicate font to the workbook
            // each time the same style is applied. findFont takes the height in twips (1/20 point).
            Font font = wb.findFont(
                    (boolean) fontProps.get(FontStyleUtil.BOLD),
                    (short) fontProps.get(FontStyleUtil.COLOR),
                    (short) ((short) fontProps.get(FontStyleUtil.FONT_HEIGHT) * 20),
                    (String) fontProps.get(FontStyleUtil.NAME),
                    (boolean) fontProps.get(FontStyleUtil.ITALIC),
                    (boolean) fontProps.get(FontStyleUtil.STRIKE_OUT),
                    (short) fontProps.get(FontStyleUtil.TYPE_OFFSET),
                    (byte) fontProps.get(FontStyleUtil.UNDERLINE));
            if (font == null) {
                // The new font receives every merged attribute, not just the overrides, so it
                // matches what findFont searched for; its height is set in points, hence no
                // multiplication here.
                font = wb.createFont();
                font.setBold((boolean) fontProps.get(FontStyleUtil.BOLD));
                font.setColor((short) fontProps.get(FontStyleUtil.COLOR));
                font.setFontHeightInPoints((short) fontProps.get(FontStyleUtil.FONT_HEIGHT));
                font.setFontName((String) fontProps.get(FontStyleUtil.NAME));
                font.setItalic((boolean) fontProps.get(FontStyleUtil.ITALIC));
                font.setStrikeout((boolean) fontProps.get(FontStyleUtil.STRIKE_OUT));
                font.setTypeOffset((short) fontProps.get(FontStyleUtil.TYPE_OFFSET));
                font.setUnderline((byte) fontProps.get(FontStyleUtil.UNDERLINE));
            }
            return font;
        } catch(Exception e){
            // A failed cast or workbook call is only logged; the caller then styles with the
            // unchanged base font.
            Log.d(logTag, "===Error in makeFont: " + e);
            return baseFont;
        }

    }

    /**
     * Copies all eight attributes so makeFont can cast each key without a null check.
     */
    private static HashMap<String, Object> getFontProperties(Font font){
        HashMap<String,Object> fontProps = new HashMap<>();
        fontProps.put(BOLD, font.getBold());
        fontProps.put(COLOR, font.getColor());
        fontProps.put(FONT_HEIGHT, font.getFontHeightInPoints());
        fontProps.put(NAME, font.getFontName());
        fontProps.put(ITALIC, font.getItalic());
        fontProps.put(STRIKE_OUT, font.getStrikeout());
        fontProps.put(TYPE_OFFSET, font.getTypeOffset());
        fontProps.put(UNDERLINE, font.getUnderline());

        return fontProps;
    }
}
