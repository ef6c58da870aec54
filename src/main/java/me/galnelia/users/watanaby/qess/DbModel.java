/*
 * Imports and queries tables in the app's one SQLite database. Each import drops any table of the
 * same name and recreates it with an autoincrement id plus data columns named like spreadsheet
 * columns (A, B, ... Z, AA). Every value is inserted as a quoted SQL string with single quotes
 * doubled. The sources are in-memory sheet rows, a delimited text file read record by record, or
 * the first sheet of a workbook read with Apache POI. selectData returns query results as string
 * rows headed by the column names, and the other methods check, drop, rename and list user tables.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

public class DbModel {
    private static final String logTag = "QESS-DbModel";

    DbOpenHelper dbOpenHelper;
    /**
     * One writable connection, opened in the constructor and used by every method until close.
     */
    SQLiteDatabase db;
    DbModel(Context context) {
        dbOpenHelper = DbOpenHelper.getInstance(context); // 1つのHelperから、Read/Writeでやったほうがいいみたい
        db = dbOpenHelper.getWritableDatabase(); // 別々のDatabaseインスタンスからdb生成するとロックエラーになる
    }

    void close() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * The drop, the create and all inserts share one transaction, so any failure rolls the table
     * back to its earlier state and the error is rethrown wrapped in Exception.
     */
    void createDbTableFromSheet(String tableName, String colNames, ArrayList<ArrayList<String>> dataList) throws Exception {
        db.beginTransaction();
        try {
            db.execSQL("drop table if exists " + tableName);
            db.execSQL("create table " + tableName + " (id integer primary key autoincrement," + colNames + ")");
            for (ArrayList<String> row: dataList) {
                // SQL文字エスケープ (カンマ、改行は対策済み)
                StringBuilder sb = new StringBuilder();
                for(String item: row){
                    // Example: the row [it's, 5] becomes 'it''s','5' once the trailing comma is
                    // removed, which requires the row to hold at least one item.
                    String dat = item.replaceAll("'","''");
                    sb.append("'").append(dat).append("',");
                }
                sb.deleteCharAt(sb.length() - 1);
                db.execSQL("INSERT INTO " + tableName + "(" + colNames + ") VALUES(" + sb + ")");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            db.endTransaction();
        }
    }

    void createDbTableFromCsvFile(String tableName, File file, String charsetName,
                                     char separator, boolean folding) throws Exception {
        FileInputStream inputStream = new FileInputStream(file);
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(inputStream, charsetName));
        
        // Each call yields one record; an empty result ends the import loop below.
        StringBuilder sb = Tools.readOneRow(reader);
        if (sb.length() > 1) {
            // A leading byte-order mark is removed only from the first record, and only when that
            // record holds more than one character.
            if (sb.charAt(0) == '\uFEFF') {
                // BOM excludes
                sb = new StringBuilder(sb.substring(1));
            }
        }

        StringBuilder colNames = new StringBuilder();
        String colName = CellReference.convertNumToColString(0);
        colNames.append(colName);
        
        // The table starts with column A only, and wider records add columns as they arrive; the
        // drop and create run outside any transaction.
        db.execSQL("drop table if exists " + tableName);
        db.execSQL("create table " + tableName + " (id integer primary key autoincrement," + colNames + ")");
        int maxColLenPrevious = 1;

        while (sb.length() > 0) {
            // Each record commits in its own transaction, so a failure on a later record keeps the
            // rows already imported.
            db.beginTransaction();
            try {
                String line = sb.toString();
                ArrayList<ArrayList<String>> parsedRows = Tools.parseCsv(line, separator, folding);
                // Only the first parsed row of each record is stored.
                ArrayList<String> dat = parsedRows.get(0);

                // SQL文字エスケープ (カンマ、改行は対策済み)
                StringBuilder sb2 = new StringBuilder();
                for(String item: dat){
                    String dat2 = item.replaceAll("'","''");
                    sb2.append("'").append(dat2).append("',");
                }
                sb2.deleteCharAt(sb2.length() - 1);

                int maxColLen = dat.size();
                if (maxColLen > maxColLenPrevious) {
                    // Worked example: maxColLenPrevious starts at 1. A 3-field record runs i from
                    // 2 to 3, adds B and C, and sets it to 3. A following 5-field record then adds
                    // D and E.
                    for (int i = ++maxColLenPrevious; i <= maxColLen; i++) {
                        // 列名はA、B、...Z、AA, AB の形式
                        String thisColName = CellReference.convertNumToColString(i - 1);
                        db.execSQL("alter table " + tableName + " add column " + thisColName);
                        colNames.append(",").append(thisColName);
                    }
                    maxColLenPrevious = maxColLen;
                }
                // A row shorter than the table names only its own columns.
                StringBuilder rowCols = new StringBuilder(colName);
                for (int i = 1; i < dat.size(); i++) rowCols.append(",").append(CellReference.convertNumToColString(i));
                // Example: a 2-field record in a 5-column table inserts into (A,B), leaving C to E
                // null.
                db.execSQL("INSERT INTO " + tableName + "(" + rowCols + ") VALUES(" + sb2 + ")");
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                // The finally block ends this record's transaction without success, rolling back
                // only its insert and any columns it added; the reader is closed and the cause is
                // rethrown wrapped.
                reader.close();
                throw new Exception(e);
            }
            finally {
                db.endTransaction();
            }

            sb = Tools.readOneRow(reader);
        }
        reader.close();
        inputStream.close();
    }

    void createDbTableFromXlsFile(String tableName, File file) throws Exception {
        InputStream inputStream = new FileInputStream(file);
        Workbook book;
        try {
            // If the workbook cannot be opened, the stream is closed and the original exception is
            // rethrown unwrapped.
            book = WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            inputStream.close();
            throw e;
        }
        // Only the first sheet is imported.
        Sheet sheet = book.getSheetAt(0);

        StringBuilder colNames = new StringBuilder();
        String colName = CellReference.convertNumToColString(0);
        colNames.append(colName);
        
        db.execSQL("drop table if exists " + tableName);
        db.execSQL("create table " + tableName + " (id integer primary key autoincrement," + colNames + ")");
        int maxColLenPrevious = 1;
        for (Row row : sheet) {
            // Rowの間は存在しない可能性があるので調整
            short maxColLen = row.getLastCellNum();
            // A row with no cells holds no data, as a missing row does.
            if (row.getPhysicalNumberOfCells() == 0) continue;

            try {
                db.beginTransaction();
                StringBuilder sb2 = new StringBuilder();
                StringBuilder newCols = new StringBuilder();
                // Same widening as for text files: starting from 1 column, a row reaching D adds
                // B, C and D.
                if (maxColLen > maxColLenPrevious) {
                    for (int i = ++maxColLenPrevious; i <= maxColLen; i++) {
                        String thisColName = CellReference.convertNumToColString(i - 1);
                        db.execSQL("alter table " + tableName + " add column " + thisColName);
                    }
                    maxColLenPrevious = maxColLen;
                }
                // Cellの間は存在する可能性があるので調整
                for (Cell cell : row) {
                    // Only existing cells are iterated, so each cell's column name comes from its
                    // own index: cells in A and C insert into (A,C).
                    switch (cell.getCellTypeEnum()) {
                        case STRING:
                            sb2.append("'").append(cell.getStringCellValue().replaceAll("'", "''")).append("'");
                            break;
                        case FORMULA:
                            // Formulas are stored as their text with a leading "=", not as their
                            // computed result.
                            sb2.append("'").append("=").append(cell.getCellFormula().replaceAll("'", "''")).append("'");
                            break;
                        case BOOLEAN:
                            sb2.append("'").append(cell.getBooleanCellValue()).append("'");
                            break;
                        case NUMERIC:
                            // Numbers are appended as Java double text, so 5 is stored as '5.0'.
                            sb2.append("'").append(cell.getNumericCellValue()).append("'");
                            break;
                        default:
                            sb2.append("'").append(cell.toString().replaceAll("'", "''")).append("'");
                    }
                    sb2.append(",");
                    newCols.append(CellReference.convertNumToColString(cell.getColumnIndex())).append(",");
                }
                // Dropping the trailing commas requires at least one cell, which the empty-row
                // check above guarantees.
                sb2.deleteCharAt(sb2.length() - 1);
                newCols.deleteCharAt(newCols.length() - 1);
                db.execSQL("INSERT INTO " + tableName + "(" + newCols + ") VALUES(" + sb2 + ")");
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                // Closes the stream and the workbook before rethrowing; only the failing row's
                // transaction is rolled back.
                inputStream.close();
                book.close();
                throw new Exception(e);
            }
            finally {
                db.endTransaction();
            }
        }
        inputStream.close();
        book.close();
    }

    /**
     * Returns null when any table named in tableName is missing or the query yields no rows.
     * Otherwise the first list holds the column names and each following list holds one result
     * row.
     */
    ArrayList<ArrayList<String>> selectData(String tableName,
                                            String view,
                                            String where,
                                            String limit) throws SQLiteException {
        if (!isTableGroupFound(tableName)) {
            return null;
        }

        // limitを使う場合はLIMIT行も使うフォーマットになる。それ以外の場合はwhereにlimitを含む形式ですでに指定済み
        Cursor cursor;
        // viewのデフォルトは*
        if (view.length() == 0) {
            view = "*";
        }
        // where is placed verbatim after the table name, so it must carry its own WHERE keyword or
        // be empty, and a non-empty limit adds a LIMIT clause. Example: where "WHERE A='x'" with
        // limit "10" gives SELECT * FROM t WHERE A='x' LIMIT 10.
        if (limit.length() > 0) {
            String sql = "SELECT " + view + " FROM " + tableName + " " + where + " LIMIT " + limit;
            cursor = db.rawQuery(sql, null);
        } else {
            String sql = "SELECT " + view + " FROM " + tableName + " " + where;
            cursor = db.rawQuery(sql, null);
        }

        // rawQueryの段階でSQLエラーはSQLiteExceptionを返す

        int maxColCnt = cursor.getColumnCount();
        int maxRowCnt = cursor.getCount();

        if (!cursor.moveToFirst()) {
            return null;
        }

        ArrayList<ArrayList<String>> resultList = new ArrayList<>();

        {
            ArrayList<String> row = new ArrayList<>();
            for (int i = 0; i < maxColCnt; i++) {
                String colName = cursor.getColumnName(i);
                row.add(colName);
            }
            // title rowDataの保存
            resultList.add(row);
        }

        for (int i = 0; i < maxRowCnt; i++) {
            ArrayList<String> row = new ArrayList<>();
            for (int j = 0; j < maxColCnt; j++) {
                // nullの場合は空文字にする
                if (cursor.getString(j) == null) {
                    row.add("");
                } else {
                    row.add(cursor.getString(j));
                }
            }
            // 行データの保存
            resultList.add(row);
            cursor.moveToNext();
        }
        cursor.close();
        return resultList;
    }

    /**
     * tableNameGroup may list several tables separated by commas; each name is trimmed, and the
     * result is false at the first missing table, so "t1, t2" needs both t1 and t2.
     */
    boolean isTableGroupFound(String tableNameGroup) {
        boolean result = true;
        String[] tableNameArr = tableNameGroup.split(",", 0);
        for (String tableName : tableNameArr) {
            if (!isTableFound(tableName.trim())) {
                result = false;
                break;
            }
        }
        return result;
    }

    boolean isTableFound(String tableName) {
        boolean result = false;
        // The type and name are bound as parameters, so the name is matched exactly as given.
        String[] params = {"table",tableName};
        // sqlite_masterテーブルでテーブルの存在を確認する。テーブルがないなら0
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", params);
        if (!cursor.moveToFirst()) {
            result = false;
        } else {
            int rowCnt = cursor.getInt(0);
            if (rowCnt > 0) {
                result = true;
            }
        }
        cursor.close();
        return result;
    }

    void dropDbTable(String tableName) {
        if (tableName == null || tableName.length() == 0) {
            return;
        }

        // There is no IF EXISTS, so dropping a missing table raises an SQL error; null or empty
        // names are ignored.
        String sql = "DROP TABLE " + tableName;
        db.execSQL(sql);
    }

    void renameDbTable(String oldTableName, String newTableName) {
        if (oldTableName == null || oldTableName.length() == 0) {
            return;
        }

        if (newTableName == null || newTableName.length() == 0) {
            return;
        }

        if (oldTableName.equals(newTableName)) {
            return;
        }

        // Any table already named newTableName is dropped first, so the rename replaces it.
        db.execSQL("drop table if exists " + newTableName);
        db.execSQL("alter table " + oldTableName + " rename to " + newTableName);
    }

    void dropAllDbTables() {
        // Skips SQLite's internal tables and Android's metadata table, leaving only user tables.
        String sql = "SELECT name FROM sqlite_master WHERE type IS 'table' AND name NOT IN ('sqlite_master', 'sqlite_sequence','android_metadata')";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                int col = cursor.getColumnIndex("name");
                // getColumnIndex returns -1 when the column is absent, and this check skips that
                // case.
                if (col >= 0) {
                    db.execSQL("DROP TABLE " + cursor.getString(col));
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
    }

    ArrayList<String> getDbTableList() {
        ArrayList<String> rtn = new ArrayList<>();
        String sql = "SELECT name FROM sqlite_master WHERE type IS 'table' AND name NOT IN ('sqlite_master', 'sqlite_sequence','android_metadata')";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                int col = cursor.getColumnIndex("name");
                if (col >= 0) {
                    rtn.add(cursor.getString(col));
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        return rtn;
    }
}
