/*
 * Extracts one worksheet from an .xls file while Apache POI feeds its records in stream order.
 * Number, formula-result and shared-string values inside the set row and column range are copied
 * into new HSSF workbooks of at most maxRows rows each. BoundSheetRecords collect the sheet names
 * and the SSTRecord supplies the shared strings; both must arrive before the sheet's cells. The
 * worksheet BOF whose count equals sheetNumber opens the first output workbook, and that sheet's
 * EOF writes the last one. Cells are shifted so the range's first row and column land at index 0.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class XlsEventListener implements HSSFListener {

	private static final String logTag = "QESS-XlsEventListener";
	private final String inFileName;
	private final String absPath;
	private final int maxRows;
	private SSTRecord sstRecord;
	/**
	 * sheetNumber is 1-based, matching parsingSheetNumber after the first worksheet BOF.
	 */
	private final int colShiftSize, sheetNumber;
	private final int rangeFirstCol, rangeLastCol;
	private final int rangeFirstRow, rangeLastRow;
	private final ArrayList<String> sheetNameList;
	/**
	 * rowShiftSize grows by maxRows with each new output file, or by whole blocks of maxRows across
	 * a gap of empty rows, so row indexes start again at 0 in every file.
	 */
	private int rowShiftSize, parsingSheetNumber = 0;
	private Boolean objectiveSheet = false;
	// Substreams, such as embedded charts, opened inside the chosen sheet and not yet ended.
	private int nestedSubstreams = 0;
	// Set when an output file could not be written, so the split reports a failure.
	boolean writeFailed = false;
	private int outfileCounter = 1;
	private HSSFWorkbook workBook = null;
	private Sheet sheet = null;

	XlsEventListener(Bundle bundle) {
		this.absPath = bundle.getString("absPath", "");
		this.inFileName = bundle.getString("inFileName", "");
		this.sheetNumber = bundle.getInt("sheetNumber", 1);
		this.maxRows = bundle.getInt("maxRows", 0);
		this.rangeFirstCol = bundle.getInt("rangeFirstCol", 0);
		this.rangeLastCol = bundle.getInt("rangeLastCol", Integer.MAX_VALUE);
		this.rangeFirstRow = bundle.getInt("rangeFirstRow", 0);
		this.rangeLastRow = bundle.getInt("rangeLastRow", Integer.MAX_VALUE);
		this.sheetNameList = new ArrayList<>();
		this.colShiftSize = rangeFirstCol;
		this.rowShiftSize = rangeFirstRow;
	}

	@Override
	public void processRecord(Record record) {
		switch (record.getSid()) {
			case BOFRecord.sid:
				BOFRecord bof = (BOFRecord) record;
				// Only worksheet BOFs are counted; other BOF types leave the counter and the flag
				// as they are.
				if (objectiveSheet) nestedSubstreams++;
				if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
					parsingSheetNumber++;
					if (sheetNumber == parsingSheetNumber) {
						openOutputStructure();
						objectiveSheet = true;
					} else {
						objectiveSheet = false;
					}
				}
				break;
			case FormulaRecord.sid:
				if (objectiveSheet) {
					FormulaRecord fr = (FormulaRecord) record;

					int row = fr.getRow();
					short col = fr.getColumn();
					double val = fr.getValue();
					// A formula cell is stored as its cached numeric result, not as the formula.
					if (rangeFirstCol <= col && col <= rangeLastCol &&
							rangeFirstRow <= row && row <= rangeLastRow) {
						Cell cell = makeCell(col, row);
						cell.setCellValue(val);
					}
				}
				break;
			case SSTRecord.sid:
				sstRecord = (SSTRecord) record;
				break;
			case LabelSSTRecord.sid:
				if (objectiveSheet) {
					LabelSSTRecord lsrec = (LabelSSTRecord) record;

					int row = lsrec.getRow();
					short col = lsrec.getColumn();
					// The index is looked up in the shared-string table saved earlier from the
					// SSTRecord.
					String val = sstRecord.getString(lsrec.getSSTIndex()).toString();
					if (rangeFirstCol <= col && col <= rangeLastCol &&
							rangeFirstRow <= row && row <= rangeLastRow) {
						Cell cell = makeCell(col, row);
						cell.setCellValue(val);
					}
				}
				break;
			case NumberRecord.sid:
				if (objectiveSheet) {
					NumberRecord numrec = (NumberRecord) record;

					int row = numrec.getRow();
					short col = numrec.getColumn();
					double val = numrec.getValue();
					if (rangeFirstCol <= col && col <= rangeLastCol &&
							rangeFirstRow <= row && row <= rangeLastRow) {
						Cell cell = makeCell(col, row);
						cell.setCellValue(val);
					}
				}
				break;
			case BoundSheetRecord.sid:
				BoundSheetRecord bsRec = (BoundSheetRecord) record;
				// Names are added in workbook order, so index sheetNumber - 1 names the chosen
				// sheet.
				sheetNameList.add(bsRec.getSheetname());
				break;
			case EOFRecord.sid:
				// An EOF inside the chosen sheet first ends its nested substreams; the sheet's own
				// EOF writes the last file and ends the sheet.
				if (objectiveSheet && nestedSubstreams > 0) {
					nestedSubstreams--;
				} else if (objectiveSheet) {
					closeOutputStructure();
					objectiveSheet = false;
				}
				break;
		}
	}

	private Cell makeCell(int c, int r) {
		// Example: with rangeFirstRow 10 and maxRows 100, row 109 maps to row 99 of file _1. For
		// row 110, 100 >= 100, so file _1 is written, the shift becomes 110, and the cell lands at
		// row 0 of file _2. A gap of more than maxRows empty rows skips their whole blocks, so row
		// 350 then lands at row 40 of file _2. Rows are assumed to arrive in ascending order.
		if (r - rowShiftSize >= maxRows) {
			changeOutputFile();
			if (maxRows > 0) rowShiftSize += (r - rowShiftSize) / maxRows * maxRows;
		}
		int column = c - colShiftSize;
		int row = r - rowShiftSize;
		Row outRow = sheet.getRow(row);
		// An existing row or cell is reused, so a later record for the same position overwrites
		// its value.
		if (outRow == null) outRow = sheet.createRow(row);
		Cell cell = outRow.getCell(column);
		if (cell == null) cell = outRow.createCell(column);
		return cell;
	}

	private void changeOutputFile() {
		closeOutputStructure();
		rowShiftSize = rowShiftSize + maxRows;
		outfileCounter++;
		openOutputStructure();
	}

	private void closeOutputStructure() {
		try {
			// outfileCounter still holds the number of the file being closed, so the suffix
			// matches its contents.
			String outputFileName = FileUtilMisc.addSuffixToFilename(inFileName, "_" + outfileCounter);
			File oFile = new File(absPath, outputFileName);
			FileOutputStream fOut = new FileOutputStream(oFile);
			try {
				workBook.write(fOut);
			} finally {
				fOut.close();
			}
			workBook.close();
		} catch (Exception e) {
			// Processing goes on with the next record, and the split reports the failure.
			Log.d(logTag, "Error in closeOutputStructure: " + e);
			writeFailed = true;
		}
	}

	private void openOutputStructure() {
		workBook = new HSSFWorkbook();
		sheet = workBook.createSheet();
		// The output sheet takes the name of the source sheet.
		workBook.setSheetName(0, sheetNameList.get(sheetNumber - 1));
	}
}
