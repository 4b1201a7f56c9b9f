/*
 * Maps one row of the TransInventoryLine SQLite table onto public fields and moves it between the
 * database and React Native bridge maps. An instance is bound to one database handle. get and
 * parseFromCursor fill the fields from a row; insert, modify and delete write them back keyed by
 * transactionNo and lineNo; filter builds one instance per matching row. createTable and
 * parseFromCursor share column positions, so the CREATE TABLE order and the cursor indices must
 * change together. insert assigns lineNo itself, so callers set transactionNo first and read
 * lineNo afterwards.
 */
package com.talnetec;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.List;

public class TransInventoryLineTable {
    public static final String TABLE_NAME = "TransInventoryLine";

    /**
     * Column names of the composite key; every key lookup pairs them by position with a value
     * array built as { transactionNo, lineNo as text }.
     */
    private static final String[] primaryKeys = new String[] { "transactionNo", "lineNo" };

    /**
     * Deletes the row whose key matches this instance's current transactionNo and lineNo; the
     * other fields play no part.
     */
    public boolean delete() {
        String[] primaryKeyValues = new String[] { this.transactionNo, String.valueOf(this.lineNo) };
        return this.db.delete(TABLE_NAME, Misc.getFieldSelectArgs(primaryKeys), primaryKeyValues) != -1;
    }

    /**
     * Creates the table only when it is absent, so an existing table keeps its old columns. Adding
     * a column here also needs a matching index in parseFromCursor and an entry in
     * setFieldsToValues.
     */
    public void createTable() {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(";
        // This order defines the column indices 0 to 21 that parseFromCursor reads, because the
        // queries pass a null column list and so receive every column in declared order.
        sql += "transactionNo TEXT,lineNo INTEGER,receiptNo TEXT,storeNo TEXT,posTerminalNo TEXT,staffId TEXT,date INTEGER,itemNo TEXT,variantCode TEXT,barcodeNo TEXT,itemDescription TEXT,itemDescription2 TEXT,quantity REAL,unitOfMeasure TEXT,unitOfMeasureQty REAL,area TEXT,serialNo TEXT,lotNo TEXT,expirationDate INTEGER,itemNumberScanned INTEGER,keyboardItemEntry INTEGER,replicationCounter INTEGER";
        sql += ",PRIMARY KEY (transactionNo, lineNo))";

        db.execSQL(sql);
    }


    /**
     * The handle is kept for every later query; the record fields start as empty strings and
     * zeros.
     */
    public TransInventoryLineTable(SQLiteDatabase db) {
        this.db = db;
    }

    public String transactionNo = "";
    public int lineNo = 0;
    public String receiptNo = "";
    public String storeNo = "";
    public String posTerminalNo = "";
    public String staffId = "";
    public long date = 0;
    public String itemNo = "";
    public String variantCode = "";
    public String barcodeNo = "";
    public String itemDescription = "";
    public String itemDescription2 = "";
    public double quantity = 0;
    public String unitOfMeasure = "";
    public double unitOfMeasureQty = 0;
    public String area = "";
    public String serialNo = "";
    public String lotNo = "";
    public long expirationDate = 0;
    public int itemNumberScanned = 0;
    public int keyboardItemEntry = 0;
    public int replicationCounter = 0;


    private SQLiteDatabase db = null;

    /**
     * Loads the row with the given key into this instance and returns true. When no row matches,
     * it returns false and leaves the fields as they were. The arguments need not equal the
     * current field values.
     */
    public boolean get(String transactionNo, int lineNo) {
        String[] primaryKeyValues = new String[] { transactionNo, String.valueOf(lineNo) };
        // The limit "1" stops after the first match; with the composite primary key at most one
        // row can match anyway.
        Cursor data = this.db.query(TABLE_NAME, null, Misc.getFieldSelectArgs(primaryKeys), primaryKeyValues, null, null, null, "1");
        if (data.moveToNext()) {
            parseFromCursor(data);
            // The cursor is closed on both branches before returning.
            data.close();
            return true;
        } else {
            data.close();
            return false;
        }
    }

    /**
     * Inserts the current fields as a new row. Any lineNo set by the caller is replaced, so the
     * new line goes after the transaction's highest line, and the assigned number stays in lineNo
     * for a later modify or delete. Returns false when SQLiteDatabase.insert reports -1, for
     * example on a key conflict.
     */
    public boolean insert() {
        this.lineNo = getNextLineNo();

        return this.db.insert(TABLE_NAME, null, setFieldsToValues(true)) != -1;
    }

    /**
     * Rewrites every non-key column of the row named by the current transactionNo and lineNo.
     * Returns true only when at least one row was updated, so a missing row gives false.
     */
    public boolean modify() {
        String[] primaryKeyValues = new String[] { this.transactionNo, String.valueOf(this.lineNo) };
        // setFieldsToValues(false) leaves the key columns out of the update, so the key cannot
        // change here.
        return this.db.update(TABLE_NAME, setFieldsToValues(false), Misc.getFieldSelectArgs(primaryKeys), primaryKeyValues) > 0;
    }

    // Next line number is the highest existing one in the transaction plus 10000.
    public int getNextLineNo() {
        String[] transactionNoField = new String[] { "transactionNo" };
        String[] transactionNoValue = new String[] { this.transactionNo };
        Cursor data = this.db.query(TABLE_NAME, null, Misc.getFieldSelectArgs(transactionNoField), transactionNoValue, null, null, "lineNo DESC", "1");
        if (data.moveToNext()) {
            int retValue = data.getInt(1) + 10000;
            data.close();
            return retValue;
        } else {
            data.close();
            return 10000;
        }
    }

    /**
     * Returns one new instance per row whose columns equal the given values, with values bound in
     * order to the selection that Misc.getFieldSelectArgs builds from fields. Each instance shares
     * db, so it can be modified or deleted directly. No match gives an empty list.
     */
    public static List<TransInventoryLineTable> filter(SQLiteDatabase db, String[] fields, String[] values) {
        // No ordering or limit is given, so rows arrive in whatever order SQLite returns them.
        Cursor data = db.query(TABLE_NAME, null, Misc.getFieldSelectArgs(fields), values, null, null, null);

        List<TransInventoryLineTable> transInventoryLines = new ArrayList<TransInventoryLineTable>();

        TransInventoryLineTable transInventoryLineTable;
        while(data.moveToNext()) {
            transInventoryLineTable = new TransInventoryLineTable(db);
            transInventoryLineTable.parseFromCursor(data);

            transInventoryLines.add(transInventoryLineTable);
        }

        data.close();

        return transInventoryLines;
    }

    /**
     * Copies the cursor's current row into the fields by fixed index. The cursor must already sit
     * on a row and expose every column in createTable order, as a query with a null column list
     * does. The cursor is neither moved nor closed here, and a NULL text column becomes null in
     * its field.
     */
    public void parseFromCursor(Cursor data) {
            this.transactionNo = data.getString(0);
            this.lineNo = data.getInt(1);
            this.receiptNo = data.getString(2);
            this.storeNo = data.getString(3);
            this.posTerminalNo = data.getString(4);
            this.staffId = data.getString(5);
            this.date = data.getLong(6);
            this.itemNo = data.getString(7);
            this.variantCode = data.getString(8);
            this.barcodeNo = data.getString(9);
            this.itemDescription = data.getString(10);
            this.itemDescription2 = data.getString(11);
            this.quantity = data.getDouble(12);
            this.unitOfMeasure = data.getString(13);
            this.unitOfMeasureQty = data.getDouble(14);
            this.area = data.getString(15);
            this.serialNo = data.getString(16);
            this.lotNo = data.getString(17);
            this.expirationDate = data.getLong(18);
            this.itemNumberScanned = data.getInt(19);
            this.keyboardItemEntry = data.getInt(20);
            this.replicationCounter = data.getInt(21);
    }

    /**
     * Builds a bridge map with one entry per column, using the column names as keys, which
     * fromReadableMap reads back.
     */
    public WritableMap toWritableMap() {
        WritableMap map = new WritableNativeMap();

        map.putString("transactionNo", this.transactionNo);
        map.putInt("lineNo", this.lineNo);
        map.putString("receiptNo", this.receiptNo);
        map.putString("storeNo", this.storeNo);
        map.putString("posTerminalNo", this.posTerminalNo);
        map.putString("staffId", this.staffId);
        // The bridge map has no long type, so date is sent as a double; whole values up to 2^53
        // stay exact.
        map.putDouble("date", this.date);
        map.putString("itemNo", this.itemNo);
        map.putString("variantCode", this.variantCode);
        map.putString("barcodeNo", this.barcodeNo);
        map.putString("itemDescription", this.itemDescription);
        map.putString("itemDescription2", this.itemDescription2);
        map.putDouble("quantity", this.quantity);
        map.putString("unitOfMeasure", this.unitOfMeasure);
        map.putDouble("unitOfMeasureQty", this.unitOfMeasureQty);
        map.putString("area", this.area);
        map.putString("serialNo", this.serialNo);
        map.putString("lotNo", this.lotNo);
        map.putDouble("expirationDate", this.expirationDate);
        map.putInt("itemNumberScanned", this.itemNumberScanned);
        map.putInt("keyboardItemEntry", this.keyboardItemEntry);
        map.putInt("replicationCounter", this.replicationCounter);

        return map;
    }

    /**
     * Overwrites only the fields whose key is present in the map; absent keys keep their current
     * values, so a partial map updates part of the record.
     */
    public void fromReadableMap(ReadableMap map) {
        if (map.hasKey("transactionNo")) {
            this.transactionNo = map.getString("transactionNo");
        }
        if (map.hasKey("lineNo")) {
            this.lineNo = map.getInt("lineNo");
        }
        if (map.hasKey("receiptNo")) {
            this.receiptNo = map.getString("receiptNo");
        }
        if (map.hasKey("storeNo")) {
            this.storeNo = map.getString("storeNo");
        }
        if (map.hasKey("posTerminalNo")) {
            this.posTerminalNo = map.getString("posTerminalNo");
        }
        if (map.hasKey("staffId")) {
            this.staffId = map.getString("staffId");
        }
        if (map.hasKey("date")) {
            // date arrives as a double, and the cast truncates toward zero, so 1.9 becomes 1.
            this.date = (long) map.getDouble("date");
        }
        if (map.hasKey("itemNo")) {
            this.itemNo = map.getString("itemNo");
        }
        if (map.hasKey("variantCode")) {
            this.variantCode = map.getString("variantCode");
        }
        if (map.hasKey("barcodeNo")) {
            this.barcodeNo = map.getString("barcodeNo");
        }
        if (map.hasKey("itemDescription")) {
            this.itemDescription = map.getString("itemDescription");
        }
        if (map.hasKey("itemDescription2")) {
            this.itemDescription2 = map.getString("itemDescription2");
        }
        if (map.hasKey("quantity")) {
            this.quantity = map.getDouble("quantity");
        }
        if (map.hasKey("unitOfMeasure")) {
            this.unitOfMeasure = map.getString("unitOfMeasure");
        }
        if (map.hasKey("unitOfMeasureQty")) {
            this.unitOfMeasureQty = map.getDouble("unitOfMeasureQty");
        }
        if (map.hasKey("area")) {
            this.area = map.getString("area");
        }
        if (map.hasKey("serialNo")) {
            this.serialNo = map.getString("serialNo");
        }
        if (map.hasKey("lotNo")) {
            this.lotNo = map.getString("lotNo");
        }
        if (map.hasKey("expirationDate")) {
            // Same double-to-long truncation as date.
            this.expirationDate = (long) map.getDouble("expirationDate");
        }
        if (map.hasKey("itemNumberScanned")) {
            this.itemNumberScanned = map.getInt("itemNumberScanned");
        }
        if (map.hasKey("keyboardItemEntry")) {
            this.keyboardItemEntry = map.getInt("keyboardItemEntry");
        }
        if (map.hasKey("replicationCounter")) {
            this.replicationCounter = map.getInt("replicationCounter");
        }
    }

    /**
     * Builds column values for insert (keys included) and update (keys left out, so the row's key
     * stays fixed). The names must match the columns declared in createTable.
     */
    private ContentValues setFieldsToValues(boolean includePrimaryKeys) {
        ContentValues values = new ContentValues();
        if (includePrimaryKeys) {
            values.put("transactionNo", this.transactionNo);
            values.put("lineNo", this.lineNo);
        }
        values.put("receiptNo", this.receiptNo);
        values.put("storeNo", this.storeNo);
        values.put("posTerminalNo", this.posTerminalNo);
        values.put("staffId", this.staffId);
        values.put("date", this.date);
        values.put("itemNo", this.itemNo);
        values.put("variantCode", this.variantCode);
        values.put("barcodeNo", this.barcodeNo);
        values.put("itemDescription", this.itemDescription);
        values.put("itemDescription2", this.itemDescription2);
        values.put("quantity", this.quantity);
        values.put("unitOfMeasure", this.unitOfMeasure);
        values.put("unitOfMeasureQty", this.unitOfMeasureQty);
        values.put("area", this.area);
        values.put("serialNo", this.serialNo);
        values.put("lotNo", this.lotNo);
        values.put("expirationDate", this.expirationDate);
        values.put("itemNumberScanned", this.itemNumberScanned);
        values.put("keyboardItemEntry", this.keyboardItemEntry);
        values.put("replicationCounter", this.replicationCounter);

        return values;
    }
}
