/*
 * Splits one sheet of an .xlsx file into numbered .xlsx files by row count, optionally cut to a
 * rectangular cell range, and reads the input with SAX so the sheet is never loaded whole. process
 * first parses the workbook part with WorkbookHandler to fill sheetNameList. It then streams the
 * chosen sheet through SheetHandler, which builds one output workbook at a time and writes each
 * one when its rows are used up or the sheet ends. The name list must be filled before the sheet
 * parse starts, because every output workbook takes its sheet name from it. The handler reports
 * write failures back through writeFailed.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class XlsxFileSplitter {
	private static final String logTag = "QESS-XlsxFileSplitter";

	/**
	 * Sheet names in workbook order; entry sheetNumber - 1 names every output sheet.
	 */
	private final ArrayList<String> sheetNameList = new ArrayList<>();
	// Set when an output file could not be written, so process reports a failure.
	private boolean writeFailed = false;

	/**
	 * Needs absPath, inFileName and a 1-based sheetNumber; a missing sheetNumber reads as 0 and is
	 * rejected. The package is reverted rather than closed, so nothing is saved back into the
	 * input file.
	 */
	boolean process(Bundle args) {
		OPCPackage opcPackage = null;
		try {
			String absPath = args.getString("absPath");
			String inFileName = args.getString("inFileName");
			int sheetNumber = args.getInt("sheetNumber");
			if (absPath == null || inFileName == null || sheetNumber < 1) {
				Log.d(logTag, "Arguments are illegal");
				return false;
			}

			File inFile = new File(absPath, inFileName);
			opcPackage = OPCPackage.open(new FileInputStream(inFile));
			XSSFReader reader = new XSSFReader(opcPackage);
			SharedStringsTable sst = reader.getSharedStringsTable();
			// Both fetch methods return null on failure, and parse on null then throws; the catch
			// reports that as false.
			XMLReader parser = fetchWorkbookParser();
			InputStream workbookData = reader.getWorkbookData();
			InputSource inputSource = new InputSource(workbookData);
			parser.parse(inputSource);
			workbookData.close();

			parser = fetchSheetParser(args, sst);
			Iterator<InputStream> sheets = reader.getSheetsData();
			InputStream sheetStream = null;

			boolean success = true;
			// Advances the iterator sheetNumber times, so sheetNumber 3 leaves the third stream in
			// sheetStream. With only two sheets the loop stops early, the sheet is never parsed,
			// and no output file is written.
			for (int i = 0; i < sheetNumber; i++) {
				if (sheets.hasNext()) {
					sheetStream = sheets.next();
				} else {
					success = false;
					break;
				}
			}
			if (success) {
				inputSource = new InputSource(sheetStream);
				parser.parse(inputSource);
			}
			if (sheetStream != null) {
				sheetStream.close();
			}
			return success && !writeFailed;
		} catch (Exception e) {
			Log.d(logTag, "Error in process: " + e);
			return false;
		} finally {
			if (opcPackage != null) opcPackage.revert();
		}
	}

	/**
	 * Returns null if the reader cannot be created or configured.
	 */
	private XMLReader fetchSheetParser(Bundle args, SharedStringsTable sst) {
		XMLReader parser = null;
		try {
			parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			ContentHandler handler = new SheetHandler(args, sst);
			parser.setContentHandler(handler);
			// Do not resolve external entities from the input file
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			Log.d(logTag, "Error in fetchSheetParser: " + e);
		}
		return parser;
	}

	private XMLReader fetchWorkbookParser() {
		XMLReader parser = null;
		try {
			parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			ContentHandler handler = new WorkbookHandler();
			parser.setContentHandler(handler);
			// Do not resolve external entities from the input file
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			Log.d(logTag, "Error in fetchWorkbookParser: " + e);
		}
		return parser;
	}

	/**
	 * startDocument opens the first output workbook and endDocument writes the last one, so file
	 * _1 is written even when no cell falls inside the range.
	 */
	private class SheetHandler extends DefaultHandler {
		int outfileCounter = 1;
		Cell currentCell = null;
		XSSFWorkbook workBook = null;
		Sheet sheet = null;
		private final SharedStringsTable sst;
		/**
		 * Emptied after a shared-string lookup, so the closing c element does not resolve the
		 * index a second time.
		 */
		private String nextCellType = "";
		private String lastContents;
		int rangeLastCol;
		int rangeLastRow;
		private final int maxRows;
		/**
		 * colShiftSize stays fixed. rowShiftSize starts at rangeFirstRow and grows by whole blocks
		 * of maxRows as files change.
		 */
		private final int colShiftSize;
		int rangeFirstCol;
		private final String absPath;
		private final String inFileName;
		private final int sheetNumber;
		private int rowShiftSize;
		int rangeFirstRow;

		SheetHandler(Bundle args, SharedStringsTable sst) {
			absPath = args.getString("absPath", "");
			inFileName = args.getString("inFileName", "");
			sheetNumber = args.getInt("sheetNumber", 1);
			maxRows = args.getInt("maxRows", 0);
			rangeFirstCol = args.getInt("rangeFirstCol", 0);
			// Range bounds are inclusive 0-based indexes; the defaults take every cell.
			rangeLastCol = args.getInt("rangeLastCol", Integer.MAX_VALUE);
			rangeFirstRow = args.getInt("rangeFirstRow", 0);
			rangeLastRow = args.getInt("rangeLastRow", Integer.MAX_VALUE);
			this.sst = sst;
			colShiftSize = rangeFirstCol;
			rowShiftSize = rangeFirstRow;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) {
			// A cell outside the range sets currentCell to null, so its value is still read but
			// dropped.
			if (name.equals("c")) {
				final String cellCoordinates = attributes.getValue("r");
				CellReference ref = new CellReference(cellCoordinates);
				short inColNum = ref.getCol();
				int inRowNum = ref.getRow();
				if (rangeFirstCol <= inColNum
						&& inColNum <= rangeLastCol
						&& rangeFirstRow <= inRowNum
						&& inRowNum <= rangeLastRow) {
					currentCell = makeCell(inColNum, inRowNum);
					nextCellType = attributes.getValue("t");
					if (nextCellType == null) {
						nextCellType = "n";
					}
				} else {
					currentCell = null;
				}
			}
			lastContents = "";
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			// Shared string cells hold an index into the shared strings table
			if (nextCellType.equals("s")) {
				// For a shared-string cell the text of v is an index. It is replaced by the table
				// entry and the type is cleared, so the branch below stores it as text.
				int idx = Integer.parseInt(lastContents);
				RichTextString rtStr = new XSSFRichTextString(sst.getEntryAt(idx));
				lastContents = rtStr.toString();
				nextCellType = "";
			}
			// An inline string cell holds its text in <is><t> instead of <v>.
			if (name.equals("v") || name.equals("is")) {
				if (currentCell != null) {
					// n parses as a double and b is true only for "1". Every other type, including
					// str, inlineStr and e, is stored as text.
					if (nextCellType.equals("n")) {
						double d = Double.parseDouble(lastContents);
						currentCell.setCellValue(d);
					} else if (nextCellType.equals("b")) {
						currentCell.setCellValue(lastContents.equals("1"));
					} else {
						currentCell.setCellValue(lastContents);
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver one text node in several chunks, so the chunks are appended.
			lastContents += new String(ch, start, length);
		}

		@Override
		public void startDocument() {
			openOutputStructure();
		}

		@Override
		public void endDocument() {
			closeOutputStructure();
		}

		private Cell makeCell(int inColNum, int inRowNum) {
			// Shifted rows at or past maxRows start a new file; with maxRows 0 every cell does.
			// For example, maxRows 100 and range start 0 put row 100 into file _2 as row 0. A gap of
			// more than maxRows empty rows skips their whole blocks: row 350 then lands at row 50 of
			// file _2.
			if ((inRowNum - rowShiftSize) >= maxRows) {
				changeOutputFile();
				if (maxRows > 0) rowShiftSize += (inRowNum - rowShiftSize) / maxRows * maxRows;
			}
			// Output column 0 is input column rangeFirstCol; with rangeFirstCol 2, source column C
			// moves to column A.
			int outColNum = inColNum - colShiftSize;
			int outRowNum = inRowNum - rowShiftSize;
			// An existing row is looked up first because createRow on a used row number would
			// replace that row and drop its cells.
			Row outRow = sheet.getRow(outRowNum);
			if (outRow == null) {
				outRow = sheet.createRow(outRowNum);
			}
			Cell outCell = outRow.getCell(outColNum);
			if (outCell == null) {
				outCell = outRow.createCell(outColNum);
			}
			return outCell;
		}

		/**
		 * The finished file is written under the current counter before the counter is
		 * incremented. rowShiftSize moves by one block here, and makeCell adds any further whole
		 * blocks.
		 */
		private void changeOutputFile() {
			closeOutputStructure();
			rowShiftSize += maxRows;
			outfileCounter++;
			openOutputStructure();
		}

		/**
		 * Writes to inFileName with suffix _N in absPath, overwriting any file of that name. The
		 * stream is closed even if the write fails, and a failure only sets writeFailed, so
		 * parsing continues.
		 */
		private void closeOutputStructure() {
			try {
				String outFileName = FileUtilMisc.addSuffixToFilename(inFileName, "_" + outfileCounter);
				File outputFile = new File(absPath, outFileName);
				FileOutputStream outFileOS = new FileOutputStream(outputFile);
				try {
					workBook.write(outFileOS);
				} finally {
					outFileOS.close();
				}
				workBook.close();
			} catch (Exception e) {
				Log.d(logTag, "Error in closeOutputStructure: " + e);
				writeFailed = true;
			}
		}

		/**
		 * Needs sheetNameList filled first; an index past its end throws out of the parse, and
		 * process reports that as false.
		 */
		private void openOutputStructure() {
			workBook = new XSSFWorkbook();
			sheet = workBook.createSheet();
			workBook.setSheetName(0, sheetNameList.get(sheetNumber - 1));
		}
	}

	/**
	 * Collects the name attribute of each sheet element of the workbook part, in document order.
	 */
	private class WorkbookHandler extends DefaultHandler {
		public void startElement(String uri, String localName, String name, Attributes attributes) {
			if (name.equals("sheet")) {
				sheetNameList.add(attributes.getValue("name"));
			}
		}

		public void endElement(String uri, String localName, String name) {
		}
	}
}
