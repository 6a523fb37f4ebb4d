/*
 * Stores RFID tag records in a local SQLite database with two tables: a master list keyed by entry
 * number, and a work list whose rows point to master entries through workEntryNumber.
 * SQLiteOpenHelper creates both tables the first time the database is opened. On a version change
 * it drops and recreates them, losing their rows. Insert methods write one row per call. Read
 * methods turn cursor rows into DataItem lists, and the full work-list read fills in the master
 * RFID when a work row has none. Lookups by entry number or RFID, and a status update by work
 * entry number, each open the database through the helper themselves, so callers never open it
 * first.
 */
package com.example.kawanishi_rfid;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * With DATABASE_VERSION at 1, raising the version makes the next open run onUpgrade, which
     * drops both tables and their data.
     */
    private static final String DATABASE_NAME = "tagDatabase";
    private static final int DATABASE_VERSION = 1;

    //このクラスで使う可能性のあるテーブル*2
    public static final String ALL_TAG_LIST = "AllTagList";
    public static final String WORK_TAG_LIST = "WorkTagList";

    // テーブルのカラム名
    public static final String COLUMN_ENTRY_NUMBER = "entryNumber";
    /**
     * These names feed CREATE TABLE, ContentValues keys and cursor lookups alike. Several queries
     * below spell the same names as literals ("rfid", "entryNumber", "statusflg",
     * "workEntryNumber" and the joined SELECT), so a rename must change those strings as well as
     * bump the version.
     */
    public static final String COLUMN_RFID = "rfid";
    public static final String COLUMN_QRCORD = "qrcord";
    public static final String COLUMN_ITEM_NAME = "itemName";
    public static final String COLUMN_DATA_REGISTERED_DATE = "registerdate";
    public static final String COLUMN_UPDATED_DATE = "updatedate";
    public static final String COLUMN_STATUS_FLAG = "statusflg";

    public static final String COLUMN_ITEM7 = "item7";
    public static final String COLUMN_POWER_LEVEL = "powerlevel";

    public static final String COLUMN_APPLY_DETAIL = "applyDetail";
    public static final String COLUMN_TRANSPORT_NAME = "transprtname";
    public static final String COLUMN_QUANTITY = "quant";
    public static final String COLUMN_INVENTORY_UNIT = "unit";
    public static final String COLUMN_WORK_ENTRY_NUMBER = "workEntryNumber";

    /**
     * SQLiteOpenHelper opens lazily: nothing is created or upgraded until the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Runs only when the database file does not yet exist. entryNumber is a TEXT primary key, so
     * AllTagList holds at most one row per entry number. WorkTagList has no key, so identical rows
     * may repeat.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // CREATE TABLE SQL文
        //AllTagListテーブル
        String CREATE_ALL_TAG_LIST_TABLE = "CREATE TABLE " + ALL_TAG_LIST + " (" +
                COLUMN_ENTRY_NUMBER + " TEXT PRIMARY KEY, " +
                COLUMN_RFID + " TEXT, " +
                COLUMN_QRCORD + " TEXT, " +
                COLUMN_ITEM_NAME + " TEXT, " +
                COLUMN_DATA_REGISTERED_DATE + " TEXT, " +
                COLUMN_UPDATED_DATE + " TEXT, " +
                COLUMN_STATUS_FLAG + " TEXT)";
        db.execSQL(CREATE_ALL_TAG_LIST_TABLE);

        //WorkTagListテーブル
        String CREATE_WORK_TAG_LIST_TABLE = "CREATE TABLE " + WORK_TAG_LIST + " (" +
                COLUMN_ITEM_NAME + " TEXT, " +
                COLUMN_APPLY_DETAIL + " TEXT, " +
                COLUMN_WORK_ENTRY_NUMBER + " TEXT, " +
                COLUMN_TRANSPORT_NAME + " TEXT, " +
                COLUMN_INVENTORY_UNIT + " TEXT, " +
                COLUMN_QUANTITY + " TEXT, " +
                COLUMN_RFID + " TEXT, " +
                COLUMN_DATA_REGISTERED_DATE + " TEXT, " +
                COLUMN_UPDATED_DATE + " TEXT, " +
                COLUMN_STATUS_FLAG + " TEXT, " +
                COLUMN_POWER_LEVEL + " TEXT, " +
                "FOREIGN KEY (" + COLUMN_WORK_ENTRY_NUMBER + ") REFERENCES " + ALL_TAG_LIST + "(" + COLUMN_ENTRY_NUMBER + ")" +
                ")";
        // SQLite checks a declared foreign key only when enforcement is switched on for the
        // connection, and nothing here switches it on. Work rows may therefore name entry numbers
        // absent from AllTagList, and the LEFT JOIN in getWorkTagListFullData keeps such rows.
        db.execSQL(CREATE_WORK_TAG_LIST_TABLE);

    }

    /**
     * Any version change rebuilds an empty schema; no rows are migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // テーブルを削除して再作成する
        db.execSQL("DROP TABLE IF EXISTS " + ALL_TAG_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + WORK_TAG_LIST);
        onCreate(db);
    }

    /**
     * A DELETE without WHERE removes every work row but keeps the table, so inserts can follow at
     * once.
     */
    void clearWorkTagListTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + WORK_TAG_LIST);
        Log.d("Database", "WORK_TAG_LISTテーブルのデータを削除しました。");
    }

    /**
     * Work rows that pointed at the removed entries stay, and later joins give them a null master
     * rfid.
     */
    void clearAllTagListTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + ALL_TAG_LIST);
        Log.d("Database", "ALL_TAG_LISTテーブルのデータを削除しました。");
    }

    /**
     * WorkTagList rows that refer to this entry are left in place.
     */
    public void deleteAllTagListData(String entryNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The entry number is bound as a selection argument, so it is matched as an exact value.
        // If no row matches, nothing is deleted and no error is raised.
        db.delete(ALL_TAG_LIST, "entryNumber = ?", new String[]{entryNumber});
        db.close();
    }

    /**
     * db.insert returns -1 instead of throwing when a row cannot be stored, for example when
     * entryNumber already exists under the primary key. That result is not passed on, so the
     * caller cannot tell whether the row was saved.
     */
    public void insertAllTagListData(String entryNumber, String RFID, String QRCORD, String itemName, String dataRegisteredDate, String updateDate, String statusFlag){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ENTRY_NUMBER, entryNumber);
        values.put(COLUMN_RFID, RFID);
        values.put(COLUMN_QRCORD, QRCORD);
        values.put(COLUMN_ITEM_NAME, itemName);
        values.put(COLUMN_DATA_REGISTERED_DATE, dataRegisteredDate);
        values.put(COLUMN_UPDATED_DATE, updateDate);
        values.put(COLUMN_STATUS_FLAG, statusFlag);
        db.insert(DatabaseHelper.ALL_TAG_LIST, null, values);
    }

    /**
     * Every value, quantity and power level included, is stored as text. Because WorkTagList has
     * no key, two calls with the same values add two rows. A failed insert is silent, as in
     * insertAllTagListData.
     */
    public void insertWorkTagListData(String itemName, String applyDetail, String workEntryNumber,
                                      String transport, String unit, String quant, String rfid, String dataRegisteredDate,
                                      String updateDate, String statusFlag, String powerLevel){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ITEM_NAME, itemName);
        values.put(COLUMN_APPLY_DETAIL, applyDetail);
        values.put(COLUMN_WORK_ENTRY_NUMBER, workEntryNumber);
        values.put(COLUMN_TRANSPORT_NAME, transport);
        values.put(COLUMN_INVENTORY_UNIT, unit);
        values.put(COLUMN_QUANTITY, quant);
        values.put(COLUMN_RFID, rfid);
        values.put(COLUMN_DATA_REGISTERED_DATE, dataRegisteredDate);
        values.put(COLUMN_UPDATED_DATE, updateDate);
        values.put(COLUMN_STATUS_FLAG, statusFlag);
        values.put(COLUMN_POWER_LEVEL, powerLevel);
        db.insert(DatabaseHelper.WORK_TAG_LIST, null, values);
    }

    /**
     * Reads only entryNumber and rfid from every AllTagList row and wraps each pair in a
     * two-argument DataItem. Without ORDER BY the row order is whatever SQLite returns. An empty
     * table yields an empty list, not null.
     */
    public List<DataItem> getAllTagListData() {
        List<DataItem> dataList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // テーブル AllTagList から entryNumber と rfid のカラムを取得
        String[] columns = {COLUMN_ENTRY_NUMBER, COLUMN_RFID};

        Cursor cursor = db.query(ALL_TAG_LIST, columns, null, null, null, null, null);

        // moveToFirst is false on an empty result, which skips the do-while. Without this check,
        // getString would run on a cursor with no current row.
        if (cursor.moveToFirst()) {
            do {
                // getColumnIndexOrThrow throws IllegalArgumentException for a column that is not
                // in the projection, so every column read here must also appear in the columns
                // array.
                @SuppressLint("Range") String entryNumber = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ENTRY_NUMBER));
                @SuppressLint("Range") String rfid = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RFID));
                // DataItem オブジェクトを作成してリストに追加
                DataItem item = new DataItem(entryNumber, rfid);
                dataList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dataList;
    }

    /**
     * Same pattern as getAllTagListData: five WorkTagList columns for every row, in no defined
     * order, go into the five-argument DataItem constructor.
     */
    public List<DataItem> getWorkTagListData() {
        List<DataItem> dataList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // テーブル WorkTagList から必要なカラムのみを取得
        String[] columns = {COLUMN_ITEM_NAME, COLUMN_APPLY_DETAIL, COLUMN_WORK_ENTRY_NUMBER, COLUMN_RFID, COLUMN_STATUS_FLAG};

        Cursor cursor = db.query(WORK_TAG_LIST, columns, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                @SuppressLint("Range") String itemName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ITEM_NAME));
                @SuppressLint("Range") String applyDetail = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPLY_DETAIL));
                @SuppressLint("Range") String workEntryNumber = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WORK_ENTRY_NUMBER));
                @SuppressLint("Range") String rfid = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RFID));
                @SuppressLint("Range") String statusFlag = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_FLAG));

                // DataItem オブジェクトを作成してリストに追加
                DataItem item = new DataItem(itemName, applyDetail, workEntryNumber, rfid, statusFlag);
                dataList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dataList;
    }

    // テーブル結合を使用
    public List<DataItem> getWorkTagListFullData() {
        // Each WorkTagList row comes back once, LEFT JOINed to its AllTagList entry on
        // workEntryNumber, so work rows without a master entry are kept. Nine columns feed the
        // nine-argument DataItem.
        List<DataItem> dataList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // The CASE picks the rfid. A work row with rfid NULL or '' and workEntryNumber 'E1', whose
        // master row has rfid 'R1', yields 'R1'. With no master row, a.rfid is NULL and the result
        // is null. Sorting puts statusflg 9 first (key 2), then flags 0 to 8 (key 1), then any
        // other flag: there the CASE gives NULL, which SQLite sorts lowest, so last under DESC.
        // Within a group, rows sort by powerlevel ascending. The column is TEXT, so the order is
        // by string, e.g. '10' before '9'.
        String query = "SELECT w.itemName, w.applyDetail, w.workEntryNumber, " +
                "CASE " +
                "  WHEN w.rfid IS NULL OR w.rfid = '' THEN a.rfid " +
                "  ELSE w.rfid " +
                "END AS rfid, " +
                "w.transprtname, w.unit, w.quant, w.powerlevel, w.statusflg " +
                "FROM " + WORK_TAG_LIST + " w " +
                "LEFT JOIN " + ALL_TAG_LIST + " a ON w.workEntryNumber = a.entryNumber " +
                "ORDER BY CASE " +
                "  WHEN w.statusflg = 9 THEN 2 " +
                "  WHEN w.statusflg BETWEEN 0 AND 8 THEN 1 " +
                "END DESC, w.powerlevel ASC";

        Cursor cursor = db.rawQuery(query,null);

        if (cursor.moveToFirst()) {
            do {
                @SuppressLint("Range") String itemName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ITEM_NAME));
                @SuppressLint("Range") String applyDetail = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPLY_DETAIL));
                @SuppressLint("Range") String workEntryNumber = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WORK_ENTRY_NUMBER));
                // The lookup by "rfid" works only because the CASE is aliased AS rfid. The other
                // w.-qualified columns come back under their bare names, which match the
                // constants.
                @SuppressLint("Range") String rfid = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RFID));
                @SuppressLint("Range") String transportname = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TRANSPORT_NAME));
                @SuppressLint("Range") String unit = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INVENTORY_UNIT));
                @SuppressLint("Range") String quant = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_QUANTITY));
                @SuppressLint("Range") String power = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POWER_LEVEL));
                @SuppressLint("Range") String status = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_FLAG));

                // DataItemオブジェクトを作成してリストに追加
                DataItem item = new DataItem(itemName, applyDetail, workEntryNumber, rfid, transportname, unit, quant, power, status);
                dataList.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return dataList;
    }

    //@SuppressLintではRESOURCE_TYPEの警告を無視
    @SuppressLint("ResourceType")
    public String getRfidByEntryNumber(String entryNumber) {
        // Returns the rfid of the AllTagList row whose entryNumber equals the argument. It returns
        // null when no row matches, and also when the matching row's rfid is NULL. entryNumber is
        // the primary key, so at most one row can match.
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "AllTagList",
                new String[]{"rfid"}, // rfid カラムのみを取得
                "entryNumber = ?",   // 条件
                new String[]{entryNumber}, // 条件の引数
                null,
                null,
                null
        );

        // データが見つかった場合
        if (cursor != null && cursor.moveToFirst()) {
            String rfid = cursor.getString(cursor.getColumnIndex("rfid"));
            cursor.close();
            return rfid;
        }
        // cursor が null でない場合のみ、カーソルを閉じる
        if (cursor != null) {
            cursor.close();
        }
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(cursor.getColumnIndexOrThrow("COLUMN_RFID"));
        }
        // データが見つからなかった場合
        return null;
    }

    /**
     * True when qrCode equals some entryNumber in AllTagList. Otherwise it is true when rfidTag
     * equals some stored rfid, and that second query runs only after the first finds nothing.
     * Example: qrCode 'E1' absent and rfidTag 'R1' present gives true. An exception in either
     * query is printed and the result stays false.
     */
    public boolean checkMatchingEntries(String qrCode, String rfidTag) {
        boolean matchingEntryFoundInQrCode = false;
        // データベースを開く
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor qrCodeCursor = null;
        try {
            // QRコードデータの一致を確認
            qrCodeCursor = db.query(ALL_TAG_LIST, new String[]{COLUMN_ENTRY_NUMBER}, COLUMN_ENTRY_NUMBER + " = ?", new String[]{qrCode}, null, null, null);
            if (qrCodeCursor != null && qrCodeCursor.moveToFirst()) {
                matchingEntryFoundInQrCode = true;
            }
            if (qrCodeCursor != null) {
                qrCodeCursor.close();
            }
            if (!matchingEntryFoundInQrCode) {
                // RFIDデータの一致を確認
                qrCodeCursor = db.query(ALL_TAG_LIST, new String[]{COLUMN_RFID}, COLUMN_RFID + " = ?", new String[]{rfidTag}, null, null, null);
                if (qrCodeCursor != null && qrCodeCursor.moveToFirst()) {
                    matchingEntryFoundInQrCode = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (qrCodeCursor != null) {
                qrCodeCursor.close();
            }
            // The helper reopens a closed database on the next getReadableDatabase or
            // getWritableDatabase call, so later methods still work.
            db.close();
        }
        return matchingEntryFoundInQrCode;
    }

    /**
     * All columns are selected but only the row count is used. With entryNumber as the primary
     * key, the count is 0 or 1.
     */
    public boolean existsInAllTagList(String entryNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = "entryNumber = ?";
        String[] selectionArgs = {entryNumber};
        Cursor cursor = db.query("AllTagList", null, selection, selectionArgs, null, null, null);

        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Sets statusflg on every WorkTagList row with this workEntryNumber, since that column is not
     * unique. With zero matches nothing changes and no error is raised. The updated-row count from
     * update is not passed on.
     */
    public void updateStatusFlag(String workEntryNumber, String newStatusFlag) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("statusflg", newStatusFlag);

        String whereClause = "workEntryNumber = ?";
        String[] whereArgs = {workEntryNumber};

        db.update(WORK_TAG_LIST, values, whereClause, whereArgs);
        db.close();
    }
}
