package me.galnelia.users.watanaby.qess;

/**
 * Conversions between POI's size units and pixels (at 96 dpi, before the screen density is
 * applied by the caller).
 * <ul>
 * <li>Column width: POI counts 1/256 of a character, and one character is taken as 7 pixels, so
 * 256 units = 7 px (the default width of 8 characters, 2048 units, gives 56 px).</li>
 * <li>Row height: POI counts twips (1/20 point), and 1 px = 3/4 point = 15 twips (the usual
 * 15 pt row, 300 twips, gives 20 px).</li>
 * </ul>
 * Each pixel-to-unit method is exactly undone by its unit-to-pixel partner for every pixel count
 * 0 and above, so a size the app writes reads back as the same pixels. Units that did not come
 * from pixels (from a file) are rounded to the nearest pixel.
 */
class PixelUtil {
	private static final int WIDTH_UNITS_PER_CHARACTER = 256;
	private static final int PIXELS_PER_CHARACTER = 7;
	private static final int TWIPS_PER_PIXEL = 15;

	/**
	 * Column width in 1/256 characters to pixels. POI widths go up to 255 characters (65280),
	 * more than a short holds, so the value is read as unsigned: a width cast to a negative short
	 * still converts correctly.
	 */
	static int widthUnits2Pixel(short widthUnits) {
		int units = widthUnits & 0xFFFF;
		return (int) Math.round((double) units * PIXELS_PER_CHARACTER / WIDTH_UNITS_PER_CHARACTER);
	}

	/**
	 * Pixels to column width in 1/256 characters, rounded to the nearest unit. The error is at
	 * most half a unit, 7/512 px, so widthUnits2Pixel gives the same pixels back. Negative
	 * pixels give 0.
	 */
	static int pixel2WidthUnits(int pixels) {
		if (pixels <= 0) {
			return 0;
		}
		return (int) Math.round((double) pixels * WIDTH_UNITS_PER_CHARACTER / PIXELS_PER_CHARACTER);
	}

	/**
	 * Row height in twips to pixels, rounded to the nearest pixel. A negative height (not a
	 * valid row height) gives 0.
	 */
	static int heightUnits2Pixel(short heightUnits) {
		if (heightUnits <= 0) {
			return 0;
		}
		return (int) Math.round((double) heightUnits / TWIPS_PER_PIXEL);
	}

	/**
	 * Pixels to row height in twips; exact, so heightUnits2Pixel gives the same pixels back.
	 * Negative pixels give 0.
	 */
	static int pixel2HeightUnits(int pixels) {
		if (pixels <= 0) {
			return 0;
		}
		return pixels * TWIPS_PER_PIXEL;
	}
}
