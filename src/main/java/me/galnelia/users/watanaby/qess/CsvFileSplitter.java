/*
 * Splits a CSV, TSV or text file into numbered output files of up to maxRows rows each, keeping
 * only a given block of rows and columns. process takes its settings from a Bundle and opens the
 * input and the first output. It then reads line by line, joins lines until double quotes balance,
 * cuts each joined row to the column range with trimRow and writes it. The reader, writer and
 * counters are instance fields shared by process and its helpers, and changeOutputFile swaps the
 * writer whenever the current file is full.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

class CsvFileSplitter {
    private static final String logTag = "QESS-CsvFileSplitter";

    private String absPath;
    private String inFileName;
    private int maxRows;
    private BufferedReader bufferedReader = null;
    private BufferedWriter bufferedWriter = null;
    private int outFileCounter = 1;
    private int rowCounter = 0;
    /**
     * Row index at which the current output file began; the file is full once rowCounter minus
     * this value reaches maxRows.
     */
    private int rowShiftSize = 0;
    private char txtSeparator = ' ';
    private Boolean txtFolding = false;

    /**
     * Returns false if the input or any output file can't be opened, or on a read or write error;
     * files written before a failure remain. Missing keys default to the whole file and to maxRows
     * 0.
     */
    Boolean process(Bundle inBundle) {
        absPath     = inBundle.getString ("absPath",      "");
        inFileName  = inBundle.getString ("inFileName",   "");
        maxRows     = inBundle.getInt    ("maxRows",       0);
        int firstCol  = inBundle.getInt    ("rangeFirstCol", 0);
        int lastCol   = inBundle.getInt    ("rangeLastCol",  Integer.MAX_VALUE);
        int firstRow  = inBundle.getInt    ("rangeFirstRow", 0);
        int lastRow   = inBundle.getInt    ("rangeLastRow",  Integer.MAX_VALUE);
        txtSeparator= inBundle.getChar   ("txtSeparator",  ' ');
        txtFolding  = inBundle.getBoolean("txtFolding",   false);

        // Counting starts at firstRow, so skipped leading lines do not fill the first file; e.g.
        // firstRow 10 and maxRows 100 put rows 10 to 109 in the first file and rows 110 to 209 in
        // the second.
        rowShiftSize = firstRow;

        // 読み込みファイルと書き込みファイルをオープン
        if (!openInputFile()) return false;
        if (!openOutputFile()) {
            closeInputFile();
            return false;
        }
        boolean successful = true;

        String rowStr = null;
        StringBuffer sb = new StringBuffer();
        // When the current file is full, changeOutputFile opens the next one; if that open fails
        // the loop stops with no writer, and the split fails.
        while (rowCounter - rowShiftSize < maxRows || changeOutputFile()) {
            try {
                rowStr = bufferedReader.readLine();
            } catch(IOException e) {
                Log.d(logTag, "Read error in process: " +e);
                successful = false;
                break;
            }
            if (rowStr==null) {
                break; // no more line (file end)
            }

            // 先頭1行に限り、文字列先頭のbyte-order-mark(BOM)を削除
            if (rowCounter == 0) {
                int length = rowStr.length();
                if (length > 0 && rowStr.charAt(0)=='\uFEFF') {
                    if (length > 1) {
                        rowStr = rowStr.substring(1);
                    } else {
                        rowStr = "";
                    }
                }
            }

            // Within the range, a line with unbalanced quotes continues before rowCounter is
            // incremented, so a row spanning several lines counts once toward maxRows and lastRow;
            // lines before firstRow each count separately.
            if (firstRow <= rowCounter && rowCounter <= lastRow) {
                // get this line for processing
                sb.append(rowStr);
                if (!isQuoteClosed(sb)) { // are quotes closed?
                    // 改行を補って次の行と連結する
                    sb.append("\n");
                    continue;
                }

                // 最終出力
                String str = trimRow(sb, firstCol, lastCol);
                sb = new StringBuffer();
                try {
                    bufferedWriter.write(str);
                    bufferedWriter.newLine();
                } catch(IOException e) {
                    Log.d(logTag, "Write error in process: " +e);
                    successful = false;
                }
            }

            // lastRow is inclusive; with the default value the loop ends only at the end of input
            // or on a failure.
            if (++rowCounter > lastRow) {
                break;
            }
        }

        // A null writer means changeOutputFile could not open the next file.
        if (bufferedWriter == null) {
            closeInputFile();
            return false;
        }
        // 保留している分を最終出力してクローズ
        if (sb.length() > 0) {
            try {
                bufferedWriter.write(sb.toString()); // まだ閉じてないダブルクォートが途中にあるかもしれない
            } catch(IOException e) {
                Log.d(logTag, "Write error in process: " +e);
                successful = false;
            }
        }
        closeOutputFile();
        closeInputFile();

        return successful;
    }

    /**
     * Counts every double quote, and an even count, zero included, means closed. An escaped pair
     * adds two, so a,"x""y with 3 quotes stays open.
     */
    private Boolean isQuoteClosed(StringBuffer sb) {
        int quoteCount = 0;
        for (int i=0; i<sb.length(); i++) {
            i = sb.indexOf("\"", i);
            if (i == -1) {
                break;
            }
            quoteCount ++;
        }
        return (quoteCount % 2 == 0) ? true : false;
    }

    private Boolean openInputFile() {

        boolean successful = true;
        try {
            File inFile = new File(absPath, inFileName);
            bufferedReader = new BufferedReader(new FileReader(inFile));
        } catch(FileNotFoundException e) {
            Log.d(logTag, "Error in openInputFile: " + e);
            successful = false;
        }
        return successful;
    }

    private Boolean openOutputFile() {

        boolean successful = true;
        try {
            // FileWriter replaces any existing file with the generated name.
            String outFileName = FileUtilMisc.addSuffixToFilename(
                    inFileName, "_" +outFileCounter);
            File outFile = new File(absPath, outFileName);
            bufferedWriter = new BufferedWriter(new FileWriter(outFile));
        } catch(IOException e) {
            Log.d(logTag, "Error in openOutputFile: " + e);
            successful = false;
        }
        return successful;
    }

    private void closeInputFile() {
        try {
            bufferedReader.close();
            bufferedReader = null;
        } catch(IOException e) {
            Log.d(logTag, "Error in closeInputFile: " + e);
        }
    }

    private void closeOutputFile() {
        try {
            bufferedWriter.flush();
            bufferedWriter.close();
            bufferedWriter = null;
        } catch(IOException e) {
            Log.d(logTag, "Error in closeOutputFile: " + e);
        }
    }

    /**
     * Its result feeds the loop condition in process, so a false return ends reading.
     */
    private Boolean changeOutputFile() {
        closeOutputFile();
        rowShiftSize += maxRows;
        outFileCounter ++;
        return openOutputFile();
    }

    /**
     * The separator comes from the input name's extension, and only the first row parsed from the
     * buffer is used; any other extension returns the row unchanged, with no column cut.
     */
    private String trimRow(StringBuffer sb, int firstCol, int lastCol) {
        StringBuilder sb2 = new StringBuilder();
        char separatorChar;
        Boolean foldabletab = false;
        if (inFileName.endsWith(".csv")) {
            separatorChar = ',';
        } else if (inFileName.endsWith(".tsv")) {
            separatorChar = '\t';
        } else if (inFileName.endsWith(".txt")) {
            separatorChar = txtSeparator; // テキストファイルの可変セパレータ（デフォルトはスペース）
            foldabletab = txtFolding;
        } else {
            return sb.toString();
        }
        ArrayList<String> row = Tools.parseCsv(sb.toString(), separatorChar, foldabletab).get(0);
        // If firstCol is past the last field the loop does not run and an empty line results; e.g.
        // 3 fields with firstCol 1 and lastCol 5 give max 2, so fields 1 and 2 are kept.
        int max = row.size() -1;
        if (lastCol < max) {
            max = lastCol;
        }
        // 切り出すのは firstCol から max まで
        for (int i=firstCol; i<=max; i++) {
            String s = row.get(i);
            boolean needToQuote = false;
            // Fields are re-quoted in CSV style: inner quotes are doubled, and the field is
            // wrapped in quotes if it held a quote, the separator, CR or LF.
            if (s.indexOf('"') != -1) {
                s = s.replace("\"", "\"\"");
                needToQuote = true;
            }
            if (s.indexOf(separatorChar) != -1) {
                needToQuote = true;
            }
            if (s.indexOf('\r') != -1) {
                needToQuote = true;
            }
            if (s.indexOf('\n') != -1) {
                needToQuote = true;
            }
            if (needToQuote) {
                s = "\"" +s +"\"";
            }
            sb2.append(s);
            if (i != max) {
                sb2.append(separatorChar);
            }
        }
        return sb2.toString();
    }
}
