package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Reads a legacy .xls workbook as a stream of records and hands every record to XlsEventListener,
 * which receives the same args bundle.
 */
class XlsFileSplitter {
	private static final String logTag = "QESS-XlsFileSplitter";

	/**
	 * Returns false on any exception, including a missing file, and when an output file could not
	 * be written; missing bundle keys fall back to empty strings.
	 */
	Boolean process(Bundle args) {
		XlsEventListener listener = new XlsEventListener(args);
		try {
			String absPath = args.getString("absPath", "");
			String inFileName = args.getString("inFileName", "");

			File inFile = new File(absPath, inFileName);
			FileInputStream inFileIS = new FileInputStream(inFile);
			// The "Workbook" stream inside the POIFS container holds the BIFF records; a file
			// without that entry throws here and process returns false.
			InputStream inIS = new POIFSFileSystem(inFileIS).createDocumentInputStream("Workbook");

			HSSFRequest request = new HSSFRequest();
			request.addListenerForAllRecords(listener);
			new HSSFEventFactory().processEvents(request, inIS);

			inFileIS.close();
			inIS.close();
		} catch (Exception e) {
			Log.d(logTag, "Error in process: " + e);
			return false;
		}
		return !listener.writeFailed;
	}
}
