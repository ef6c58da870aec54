package me.galnelia.users.watanaby.qess;

import android.util.Log;

import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Copies an XSSF workbook into an HSSF workbook sheet by sheet; the reverse of XlsToXlsx. Styles
 * and fonts are converted once and shared through styleMap and fontMap. What the .xls format
 * cannot hold is dropped: rows past 65536, columns past 256 and styles past the HSSF limit.
 */
class XlsxToXls {
	private static final String logTag = "QESS-XlsxToXls";

	private static final int LAST_ROW = SpreadsheetVersion.EXCEL97.getLastRowIndex();
	private static final int LAST_COLUMN = SpreadsheetVersion.EXCEL97.getLastColumnIndex();
	private static final int MAX_COLUMN_WIDTH = 255 * 256;
	private static final int MAX_CELL_STYLES = 4000;

	// Converted styles and fonts, keyed by the index of the source style or font
	private final HashMap<Integer, HSSFCellStyle> styleMap = new HashMap<>();
	private final HashMap<Integer, HSSFFont> fontMap = new HashMap<>();

	void transformXSSF(XSSFWorkbook inBook, HSSFWorkbook outBook) {
		outBook.setMissingCellPolicy(inBook.getMissingCellPolicy());
		// The workbook's default font becomes HSSF font 0, so default text looks the same.
		if (inBook.getNumberOfFonts() > 0) {
			XSSFFont defaultFont = inBook.getFontAt(0);
			fontMap.put(defaultFont.getIndexAsInt(), transform(outBook, defaultFont, outBook.getFontAt(0)));
		}
		// All sheets exist before any cell is copied, so a formula may refer to a later sheet.
		for (int num = 0; num < inBook.getNumberOfSheets(); num++) {
			outBook.createSheet(inBook.getSheetName(num));
		}
		for (int num = 0; num < inBook.getNumberOfSheets(); num++) {
			transform(inBook, outBook, inBook.getSheetAt(num), outBook.getSheetAt(num));
		}
	}

	private void transform(
			final XSSFWorkbook inBook, final HSSFWorkbook outBook, final XSSFSheet inSheet, final HSSFSheet outSheet) {
		outSheet.setDisplayFormulas(inSheet.isDisplayFormulas());
		outSheet.setDisplayGridlines(inSheet.isDisplayGridlines());
		outSheet.setDisplayGuts(inSheet.getDisplayGuts());
		outSheet.setDisplayRowColHeadings(inSheet.isDisplayRowColHeadings());
		outSheet.setDisplayZeros(inSheet.isDisplayZeros());
		outSheet.setFitToPage(inSheet.getFitToPage());
		outSheet.setHorizontallyCenter(inSheet.getHorizontallyCenter());

		outSheet.setMargin(Sheet.BottomMargin, inSheet.getMargin(Sheet.BottomMargin));
		outSheet.setMargin(Sheet.TopMargin, inSheet.getMargin(Sheet.TopMargin));
		outSheet.setMargin(Sheet.LeftMargin, inSheet.getMargin(Sheet.LeftMargin));
		outSheet.setMargin(Sheet.RightMargin, inSheet.getMargin(Sheet.RightMargin));
		outSheet.setMargin(Sheet.HeaderMargin, inSheet.getMargin(Sheet.HeaderMargin));
		outSheet.setMargin(Sheet.FooterMargin, inSheet.getMargin(Sheet.FooterMargin));
		outSheet.setPrintGridlines(inSheet.isPrintGridlines());
		outSheet.setRightToLeft(inSheet.isRightToLeft());
		outSheet.setRowSumsBelow(inSheet.getRowSumsBelow());
		outSheet.setRowSumsRight(inSheet.getRowSumsRight());
		outSheet.setVerticallyCenter(inSheet.getVerticallyCenter());

		// Defaults first: rows and columns that only use them need no record of their own.
		outSheet.setDefaultColumnWidth(inSheet.getDefaultColumnWidth());
		outSheet.setDefaultRowHeight(inSheet.getDefaultRowHeight());

		for (Row rowObj : inSheet) {
			if (rowObj.getRowNum() > LAST_ROW) {
				Log.w(logTag, "row beyond the xls limit dropped: " + (rowObj.getRowNum() + 1));
				continue;
			}
			transform(inBook, outBook, inSheet, (XSSFRow) rowObj, outSheet.createRow(rowObj.getRowNum()));
		}

		// Every column the format has is checked, because a column may have a width or style
		// without holding any cell. Only what differs from the default is written.
		for (int column = 0; column <= LAST_COLUMN; column++) {
			int width = Math.min(inSheet.getColumnWidth(column), MAX_COLUMN_WIDTH);
			if (width != outSheet.getColumnWidth(column)) {
				outSheet.setColumnWidth(column, width);
			}
			if (inSheet.isColumnHidden(column)) {
				outSheet.setColumnHidden(column, true);
			}
			// XSSF answers style 0 for a column without a style of its own.
			XSSFCellStyle style = (XSSFCellStyle) inSheet.getColumnStyle(column);
			if (style != null && style.getIndex() != 0) {
				outSheet.setDefaultColumnStyle(column, transform(outBook, style));
			}
		}

		for (int numMerged = 0; numMerged < inSheet.getNumMergedRegions(); numMerged++) {
			CellRangeAddress region = inSheet.getMergedRegion(numMerged);
			if (region.getLastRow() <= LAST_ROW && region.getLastColumn() <= LAST_COLUMN) {
				outSheet.addMergedRegion(region);
			}
		}
	}

	private void transform(final XSSFWorkbook inBook, final HSSFWorkbook outBook, final XSSFSheet inSheet,
			final XSSFRow inRow, final HSSFRow outRow) {
		// XSSF reports the sheet default for a row without a height, so that one is not copied.
		if (inRow.getHeight() != inSheet.getDefaultRowHeight()) {
			outRow.setHeight(inRow.getHeight());
		}
		outRow.setZeroHeight(inRow.getZeroHeight());
		XSSFCellStyle style = inRow.getRowStyle();
		if (style != null) {
			outRow.setRowStyle(transform(outBook, style));
		}
		for (Cell cellObj : inRow) {
			if (cellObj.getColumnIndex() > LAST_COLUMN) {
				continue;
			}
			transform(outBook, (XSSFCell) cellObj, outRow.createCell(cellObj.getColumnIndex()));
		}
	}

	private void transform(final HSSFWorkbook outBook, final XSSFCell inCell, final HSSFCell outCell) {
		XSSFCellStyle style = inCell.getCellStyle();
		if (style != null) {
			outCell.setCellStyle(transform(outBook, style));
		}
		CellType type = inCell.getCellType();
		if (type == CellType.FORMULA) {
			// A formula HSSF cannot parse (a function or reference the old format lacks, or an
			// unknown name) is kept as its last computed value.
			try {
				outCell.setCellFormula(inCell.getCellFormula());
			} catch (RuntimeException e) {
				Log.w(logTag, "formula kept as value: " + inCell.getReference() + " " + e);
			}
			// On a formula cell the value below becomes the cached result.
			type = inCell.getCachedFormulaResultType();
		}
		switch (type) {
			case BOOLEAN:
				outCell.setCellValue(inCell.getBooleanCellValue());
				break;
			case ERROR:
				try {
					outCell.setCellErrorValue(FormulaError.forInt(inCell.getErrorCellValue()));
				} catch (IllegalArgumentException ignore) {
				}
				break;
			case NUMERIC:
				outCell.setCellValue(inCell.getNumericCellValue());
				break;
			case STRING:
				outCell.setCellValue(inCell.getStringCellValue());
				break;
			default:
				break;
		}
	}

	/**
	 * Gives the HSSF style for inStyle, converting it on first use. Past the HSSF style limit the
	 * default style is used instead of failing the save.
	 */
	private HSSFCellStyle transform(final HSSFWorkbook outBook, final XSSFCellStyle inStyle) {
		Integer key = (int) inStyle.getIndex();
		HSSFCellStyle outStyle = styleMap.get(key);
		if (outStyle != null) {
			return outStyle;
		}
		if (outBook.getNumCellStyles() >= MAX_CELL_STYLES) {
			return outBook.getCellStyleAt(0);
		}
		outStyle = outBook.createCellStyle();
		outStyle.setAlignment(inStyle.getAlignmentEnum());
		outStyle.setBorderBottom(inStyle.getBorderBottomEnum());
		outStyle.setBorderLeft(inStyle.getBorderLeftEnum());
		outStyle.setBorderRight(inStyle.getBorderRightEnum());
		outStyle.setBorderTop(inStyle.getBorderTopEnum());
		// Format indexes differ between the formats, so the format string is looked up or added.
		String format = inStyle.getDataFormatString();
		if (format != null) {
			outStyle.setDataFormat(outBook.createDataFormat().getFormat(format));
		}
		outStyle.setFillBackgroundColor(transform(outBook, inStyle.getFillBackgroundXSSFColor(), inStyle.getFillBackgroundColor()));
		outStyle.setFillForegroundColor(transform(outBook, inStyle.getFillForegroundXSSFColor(), inStyle.getFillForegroundColor()));
		outStyle.setFillPattern(inStyle.getFillPatternEnum());
		XSSFFont inFont = inStyle.getFont();
		if (inFont != null) {
			HSSFFont outFont = fontMap.get(inFont.getIndexAsInt());
			if (outFont == null) {
				outFont = transform(outBook, inFont, outBook.createFont());
				fontMap.put(inFont.getIndexAsInt(), outFont);
			}
			outStyle.setFont(outFont);
		}
		outStyle.setHidden(inStyle.getHidden());
		outStyle.setIndention(inStyle.getIndention());
		outStyle.setLocked(inStyle.getLocked());
		outStyle.setVerticalAlignment(inStyle.getVerticalAlignmentEnum());
		outStyle.setWrapText(inStyle.getWrapText());
		outStyle.setRotation(inStyle.getRotation());
		outStyle.setShrinkToFit(inStyle.getShrinkToFit());
		outStyle.setTopBorderColor(transform(outBook, inStyle.getTopBorderXSSFColor(), inStyle.getTopBorderColor()));
		outStyle.setBottomBorderColor(transform(outBook, inStyle.getBottomBorderXSSFColor(), inStyle.getBottomBorderColor()));
		outStyle.setLeftBorderColor(transform(outBook, inStyle.getLeftBorderXSSFColor(), inStyle.getLeftBorderColor()));
		outStyle.setRightBorderColor(transform(outBook, inStyle.getRightBorderXSSFColor(), inStyle.getRightBorderColor()));
		styleMap.put(key, outStyle);
		return outStyle;
	}

	/**
	 * Fills outFont (a new font, or HSSF's default font 0) from xssfFont.
	 */
	private HSSFFont transform(HSSFWorkbook outBook, XSSFFont xssfFont, HSSFFont outFont) {
		outFont.setBold(xssfFont.getBold());
		outFont.setCharSet(xssfFont.getCharSet());
		outFont.setColor(transform(outBook, xssfFont.getXSSFColor(), xssfFont.getColor()));
		if (xssfFont.getFontName() != null) {
			outFont.setFontName(xssfFont.getFontName());
		}
		outFont.setFontHeight(xssfFont.getFontHeight());
		outFont.setItalic(xssfFont.getItalic());
		outFont.setStrikeout(xssfFont.getStrikeout());
		outFont.setTypeOffset(xssfFont.getTypeOffset());
		outFont.setUnderline(xssfFont.getUnderline());
		return outFont;
	}

	/**
	 * HSSF holds colors only as palette indexes. An indexed XSSF color keeps its index (so the
	 * app's own colors stay exact); an RGB or theme color gets the nearest palette color; with no
	 * color the index XSSF reports is used.
	 */
	private short transform(HSSFWorkbook outBook, XSSFColor color, short index) {
		if (color == null) {
			return index;
		}
		if (color.isIndexed()) {
			return color.getIndex();
		}
		byte[] rgb = color.getRGBWithTint();
		if (rgb == null || rgb.length < 3) {
			return index;
		}
		// An ARGB array has the alpha first; the last three bytes are red, green, blue.
		int o = rgb.length - 3;
		HSSFColor similar = outBook.getCustomPalette().findSimilarColor(rgb[o], rgb[o + 1], rgb[o + 2]);
		return similar != null ? similar.getIndex() : index;
	}
}
