/*
 * Provides one process-wide SQLiteOpenHelper for the qessDb.db database at version 1, through
 * which DbModel opens its connection.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {
    private static final String logTag = "QESS-DbOpenHelper";
    // database 名
    private static final String DB_NAME = "qessDb.db";
    // database version
    private static final int DB_VERSION = 1;
    private static DbOpenHelper dbOpenHelper = null;

    // シングルトン化
    public static DbOpenHelper getInstance(Context context) {
        // Built on the application context so it does not keep an Activity alive; later calls
        // return the same instance, whatever context they pass.
        if (dbOpenHelper == null) {
            // applicationContextを保持する
            dbOpenHelper = new DbOpenHelper(context.getApplicationContext());
        }
        return dbOpenHelper;
    }

    private DbOpenHelper(Context context) {
        // オブジェクト構築
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Left empty: DbModel creates and drops its tables on demand.
     */
    @Override
    // oncreate/onupgradeは必ずoverrideしないとエラー
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
