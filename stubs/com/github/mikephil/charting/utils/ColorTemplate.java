// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the library itself:
// only the members the app calls, written from their call sites; charts are drawn plainly.
package com.github.mikephil.charting.utils;

import java.util.ArrayList;
import java.util.List;

/** Colour palettes (opaque ARGB ints; the values are this stand-in's own choice). */
public final class ColorTemplate {
    private ColorTemplate() { }

    public static final int[] COLORFUL_COLORS = {
            0xFFD32F2F, 0xFF1976D2, 0xFF388E3C, 0xFFFBC02D, 0xFF7B1FA2 };
    public static final int[] JOYFUL_COLORS = {
            0xFFFF7043, 0xFF26C6DA, 0xFFD4E157, 0xFFEC407A, 0xFF5C6BC0 };
    public static final int[] VORDIPLOM_COLORS = {
            0xFFB0D98C, 0xFFF2C48D, 0xFF8CC4F2, 0xFFE59CC4, 0xFFE8E07A };
    public static final int[] PASTEL_COLORS = {
            0xFF7986CB, 0xFF4DB6AC, 0xFFA1887F, 0xFF90A4AE, 0xFFBA68C8 };
    public static final int[] LIBERTY_COLORS = {
            0xFF2E4057, 0xFF66A182, 0xFFCAFFB9, 0xFFAEF78E, 0xFF8E6C88 };

    /** Returns the given colours as a list. */
    public static List<Integer> createColors(int[] colors) {
        List<Integer> list = new ArrayList<>();
        for (int c : colors) {
            list.add(c);
        }
        return list;
    }
}
