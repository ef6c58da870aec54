/*
 * Copies an old-format HSSF workbook into a new XSSF workbook. For each sheet it copies the view
 * and print settings, then the rows and cells, then column widths and styles, then merged regions.
 * The overloaded transform methods call down from sheet to row to cell to style, and then to data
 * format and font. styleMap caches converted styles so that one source style shared by many cells,
 * rows or columns yields one output style. lastColumn grows as rows are converted and bounds the
 * column pass that follows.
 */
package me.galnelia.users.watanaby.qess;

import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

class XlsToXlsx {
	/**
	 * One past the highest cell index of any converted row; it keeps its value across sheets
	 * within one converter instance.
	 */
	private int lastColumn = 0;

	// Converted styles, keyed by the hash code of the source style
	private final HashMap<Integer, XSSFCellStyle> styleMap = new HashMap<>();

	/**
	 * Entry point: outBook gets one new sheet per source sheet, appended in source order under the
	 * same name, so a name already in outBook makes createSheet throw.
	 */
	void transformHSSF(HSSFWorkbook inBook, XSSFWorkbook outBook) {
		outBook.setMissingCellPolicy(inBook.getMissingCellPolicy());
		for (int num = 0; num < inBook.getNumberOfSheets(); num++) {
			HSSFSheet inSheet = inBook.getSheetAt(num);
			XSSFSheet outSheet = outBook.createSheet(inSheet.getSheetName());
			transform(inBook, outBook, inSheet, outSheet);
		}
	}

	private void transform(
			final HSSFWorkbook inBook, final XSSFWorkbook outBook, final HSSFSheet inSheet, final XSSFSheet outSheet) {
		System.out.println("transform Sheet");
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
		// The sheet iterator yields only rows that exist, so gaps stay gaps, and each new row
		// keeps its source row number.
		for (Row rowObj : inSheet) {
			Row newRow = outSheet.createRow(rowObj.getRowNum());
			if (newRow != null) {
				transform(inBook, outBook, (HSSFRow) rowObj, (XSSFRow) newRow);
			}
		}

		// This runs after the row loop so that lastColumn covers every converted cell. A column
		// style already in the cache is reused; otherwise the freshly created style is filled in
		// and cached first.
		for (int column = 0; column < lastColumn; column++) {
			outSheet.setColumnWidth(column, inSheet.getColumnWidth(column));
			outSheet.setColumnHidden(column, inSheet.isColumnHidden(column));
			HSSFCellStyle style = inSheet.getColumnStyle(column);
			XSSFCellStyle newCellStyle = outBook.createCellStyle();
			if (style != null) {
				Integer styleHashCode = style.hashCode();
				if (!styleMap.containsKey(styleHashCode)) {
					transform(inBook, outBook, styleHashCode, style, newCellStyle);
				}
				newCellStyle = styleMap.get(styleHashCode);
				if (newCellStyle != null) {
					outSheet.setDefaultColumnStyle(column, newCellStyle);
				}
			}
		}

		// Regions are copied as the same cell ranges, which fits because rows and cells keep their
		// source positions.
		for (int numMerged = 0; numMerged < inSheet.getNumMergedRegions(); numMerged++) {
			outSheet.addMergedRegion(inSheet.getMergedRegion(numMerged));
		}
	}

	private void transform(
			final HSSFWorkbook inBook, final XSSFWorkbook outBook, final HSSFRow inRow, final XSSFRow outRow) {
		// A row style is looked up or converted the same way as a column style.
		outRow.setHeight(inRow.getHeight());
		HSSFCellStyle style = inRow.getRowStyle();
		XSSFCellStyle newStyle = outBook.createCellStyle();
		if (style != null) {
			Integer styleHashCode = style.hashCode();
			if (!styleMap.containsKey(styleHashCode)) {
				transform(inBook, outBook, styleHashCode, style, newStyle);
			}
			newStyle = styleMap.get(styleHashCode);
			if (newStyle != null) {
				outRow.setRowStyle(newStyle);
			}
		}
		for (Cell cellObj : inRow) {
			Cell newCell = outRow.createCell(cellObj.getColumnIndex(), cellObj.getCellTypeEnum());
			if (newCell != null) {
				transform(inBook, outBook, (HSSFCell) cellObj, (XSSFCell) newCell);
			}
		}
		// getLastCellNum is one past the last cell index, so cells in columns 0 to 4 give 5, the
		// exclusive bound the column loop uses; an empty row gives -1, which max ignores.
		lastColumn = Math.max(lastColumn, inRow.getLastCellNum());
	}

	private void transform(
			final HSSFWorkbook inBook, final XSSFWorkbook outBook, final HSSFCell inCell, final XSSFCell outCell) {
		// Every cell has a style, so each converted cell gets an output style from the cache,
		// converting the source style on its first appearance.
		outCell.setCellComment(inCell.getCellComment());
		Integer hashCode = inCell.getCellStyle().hashCode();
		if (styleMap != null) {
			if (!styleMap.containsKey(hashCode)) {
				XSSFCellStyle style = outBook.createCellStyle();
				transform(inBook, outBook, hashCode, inCell.getCellStyle(), style);
			}
			outCell.setCellStyle(styleMap.get(hashCode));
		}
		// A formula is copied as its text, not its cached result; blank cells reach the default
		// branch and get no value.
		CellType type = inCell.getCellTypeEnum();
		switch (type) {
			case BOOLEAN:
				outCell.setCellValue(inCell.getBooleanCellValue());
				break;
			case ERROR:
				outCell.setCellErrorValue(inCell.getErrorCellValue());
				break;
			case FORMULA:
				outCell.setCellFormula(inCell.getCellFormula());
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
	 * Converts one style and caches it under the given hash code. All three callers check the
	 * cache first, so each source style is converted once.
	 */
	private void transform(
			final HSSFWorkbook inBook, final XSSFWorkbook outBook, final Integer styleHashCode,
			final HSSFCellStyle inStyle, final XSSFCellStyle outStyle) {
		outStyle.setAlignment(inStyle.getAlignmentEnum());
		outStyle.setBorderBottom(inStyle.getBorderBottomEnum());
		outStyle.setBorderLeft(inStyle.getBorderLeftEnum());
		outStyle.setBorderRight(inStyle.getBorderRightEnum());
		outStyle.setBorderTop(inStyle.getBorderTopEnum());
		// Data format indexes differ between the books, so the index is translated through its
		// format string.
		outStyle.setDataFormat(transform(inBook, outBook, inStyle.getDataFormat()));
		outStyle.setFillBackgroundColor(inStyle.getFillBackgroundColor());
		outStyle.setFillForegroundColor(inStyle.getFillForegroundColor());
		outStyle.setFillPattern(inStyle.getFillPatternEnum());
		// A new font is made for each converted style, so two styles sharing one source font get
		// separate output fonts.
		outStyle.setFont(transform(outBook, inStyle.getFont(inBook)));
		outStyle.setHidden(inStyle.getHidden());
		outStyle.setIndention(inStyle.getIndention());
		outStyle.setLocked(inStyle.getLocked());
		outStyle.setVerticalAlignment(inStyle.getVerticalAlignmentEnum());
		outStyle.setWrapText(inStyle.getWrapText());
		outStyle.setRotation(inStyle.getRotation());
		outStyle.setShrinkToFit(inStyle.getShrinkToFit());
		outStyle.setTopBorderColor(inStyle.getTopBorderColor());
		outStyle.setBottomBorderColor(inStyle.getBottomBorderColor());
		outStyle.setLeftBorderColor(inStyle.getLeftBorderColor());
		outStyle.setRightBorderColor(inStyle.getRightBorderColor());
		styleMap.put(styleHashCode, outStyle);
	}

	/**
	 * Resolves the source index to its format string, such as "0.00". It then asks the output book
	 * for that string's index; getFormat(String) adds the format to the output book if it is
	 * missing.
	 */
	private short transform(HSSFWorkbook inBook, XSSFWorkbook outBook, short hssfDataFormatIndex) {
		DataFormat inFormat = inBook.createDataFormat();
		DataFormat outFormat = outBook.createDataFormat();
		return outFormat.getFormat(inFormat.getFormat(hssfDataFormatIndex));
	}

	private XSSFFont transform(XSSFWorkbook outBook, HSSFFont hssfFont) {
		XSSFFont xssfFont = outBook.createFont();
		xssfFont.setBold(hssfFont.getBold());
		xssfFont.setCharSet(hssfFont.getCharSet());
		xssfFont.setColor(hssfFont.getColor());
		xssfFont.setFontName(hssfFont.getFontName());
		xssfFont.setFontHeight(hssfFont.getFontHeight());
		xssfFont.setItalic(hssfFont.getItalic());
		xssfFont.setStrikeout(hssfFont.getStrikeout());
		xssfFont.setTypeOffset(hssfFont.getTypeOffset());
		xssfFont.setUnderline(hssfFont.getUnderline());
		return xssfFont;
	}
}
