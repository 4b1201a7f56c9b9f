/*
 * Maps one row of the TransInventoryHeader table to public fields and moves it between SQLite and
 * React Native maps. createTable must run before the other database calls. get loads a row by
 * transactionNo, insert and modify write the fields back, and delete also removes rows with the
 * same transactionNo from TransInventoryLine. parseFromCursor reads by column position, so the
 * CREATE TABLE column order and the cursor indexes must stay in step. toWritableMap and
 * fromReadableMap carry the same field names across the bridge, with longs passed as doubles.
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

public class TransInventoryHeaderTable {
    public static final String TABLE_NAME = "TransInventoryHeader";
    /**
     * Supplies the column names for every WHERE clause built here; the only key column is
     * transactionNo.
     */
    private static final String[] primaryKeys = {"transactionNo"};

    /**
     * Fields default to empty strings and zeros, so a fresh object inserted unchanged stores those
     * values rather than NULL.
     */
    public String transactionNo = "";
    public String receiptNo = "";
    public int transactionType = 0;
    public String storeNo = "";
    public String posTerminalNo = "";
    public String staffId = "";
    public long date = 0;
    public String shiftNo = "";
    public long shiftDate = 0;
    public int entryStatus = 0;
    public long startProcess = 0;
    public long endProcess = 0;
    public int maskNo = 0;
    public String maskDescription = "";
    public int maskType = 0;
    public String documentMember = "";
    public int documentType = 0;
    public String documentNo = "";
    public int documentFunction = 0;
    public int replicated = 0;
    public int replicationCounter = 0;

    private SQLiteDatabase db = null;
    private String errorString = "";

    public TransInventoryHeaderTable(SQLiteDatabase db){
        this.db = db;
    }

    public String getErrorString(){
        return errorString;
    }

    public void createTable(){
        // IF NOT EXISTS makes repeat calls do nothing once the table exists, so editing a column
        // here does not change an existing table.
        String createTable = "CREATE TABLE IF NOT EXISTS " + this.TABLE_NAME + "("
                +"transactionNo TEXT,"
                +"receiptNo TEXT,"
                +"transactionType INTEGER,"
                +"storeNo TEXT,"
                +"posTerminalNo TEXT,"
                +"staffId TEXT,"
                +"date INTEGER,"
                +"shiftNo TEXT,"
                +"shiftDate INTEGER,"
                +"entryStatus INTEGER,"
                +"startProcess INTEGER,"
                +"endProcess INTEGER,"
                +"maskNo INTEGER,"
                +"maskDescription TEXT,"
                +"maskType INTEGER,"
                +"documentMember TEXT,"
                +"documentType INTEGER,"
                +"documentNo TEXT,"
                +"documentFunction INTEGER,"
                +"replicated INTEGER,"
                +"replicationCounter INTEGER,"
                +"PRIMARY KEY (transactionNo)"
                +")";
        this.db.execSQL(createTable);
    }

    public boolean get(String transactionNo){
        String[] selectArgs = {transactionNo};
        // Only the one key value is bound, and the limit "1" returns at most one row.
        Cursor data = this.db.query(this.TABLE_NAME, null, Misc.getFieldSelectArgs(primaryKeys), selectArgs, null, null, null, "1");
        // With no match the fields keep their previous values and false is returned; the cursor is
        // closed on both paths.
        if(data.moveToNext()){
            this.parseFromCursor(data);
            data.close();
            return true;
        }
        data.close();
        return false;
    }

    public boolean insert(){
        // Insert includes transactionNo as the key of the new row; a duplicate key makes
        // SQLiteDatabase.insert return -1, so this returns false.
        return this.db.insert(this.TABLE_NAME, null, this.setFieldsToValues(true)) != -1;
    }

    public boolean modify(){
        // The key appears only in the WHERE clause: setFieldsToValues(false) leaves transactionNo
        // out, so modify cannot change a row's key.
        String[] whereArgs = {String.valueOf(this.transactionNo)};
        return this.db.update(this.TABLE_NAME, this.setFieldsToValues(false), Misc.getFieldSelectArgs(this.primaryKeys), whereArgs) > 0;
    }

    public static List<TransInventoryHeaderTable> filter(SQLiteDatabase db, String[] fields, String[] values){
        // fields and values pair up by position, e.g. {"storeNo"} with {"S1"} selects that store's
        // headers; every match is returned, with no limit.
        Cursor data = db.query(TransInventoryHeaderTable.TABLE_NAME, null, Misc.getFieldSelectArgs(fields), values, null, null, null);
        List<TransInventoryHeaderTable> transInventoryHeaders = new ArrayList<TransInventoryHeaderTable>();
        while(data.moveToNext()){
            TransInventoryHeaderTable transInventoryHeader = new TransInventoryHeaderTable(db);
            transInventoryHeader.parseFromCursor(data);
            transInventoryHeaders.add(transInventoryHeader);
        }
        data.close();
        return transInventoryHeaders;
    }

    private ContentValues setFieldsToValues(boolean includePK){
        ContentValues riValues = new ContentValues();
        // includePK is true only for insert, which needs the key column; modify keeps it out of
        // the SET part.
        if(includePK)
            riValues.put("transactionNo", this.transactionNo);
        riValues.put("receiptNo", this.receiptNo);
        riValues.put("transactionType", this.transactionType);
        riValues.put("storeNo", this.storeNo);
        riValues.put("posTerminalNo", this.posTerminalNo);
        riValues.put("staffId", this.staffId);
        riValues.put("date", this.date);
        riValues.put("shiftNo", this.shiftNo);
        riValues.put("shiftDate", this.shiftDate);
        riValues.put("entryStatus", this.entryStatus);
        riValues.put("startProcess", this.startProcess);
        riValues.put("endProcess", this.endProcess);
        riValues.put("maskNo", this.maskNo);
        riValues.put("maskDescription", this.maskDescription);
        riValues.put("maskType", this.maskType);
        riValues.put("documentMember", this.documentMember);
        riValues.put("documentType", this.documentType);
        riValues.put("documentNo", this.documentNo);
        riValues.put("documentFunction", this.documentFunction);
        riValues.put("replicated", this.replicated);
        riValues.put("replicationCounter", this.replicationCounter);
        return riValues;
    }

    private void parseFromCursor(Cursor data){
        // Indexes 0 to 20 follow the column order in createTable, because the query asks for every
        // column with a null projection.
        this.transactionNo = data.getString(0);
        this.receiptNo = data.getString(1);
        this.transactionType = data.getInt(2);
        this.storeNo = data.getString(3);
        this.posTerminalNo = data.getString(4);
        this.staffId = data.getString(5);
        this.date = data.getLong(6);
        this.shiftNo = data.getString(7);
        this.shiftDate = data.getLong(8);
        this.entryStatus = data.getInt(9);
        this.startProcess = data.getLong(10);
        this.endProcess = data.getLong(11);
        this.maskNo = data.getInt(12);
        this.maskDescription = data.getString(13);
        this.maskType = data.getInt(14);
        this.documentMember = data.getString(15);
        this.documentType = data.getInt(16);
        this.documentNo = data.getString(17);
        this.documentFunction = data.getInt(18);
        this.replicated = data.getInt(19);
        this.replicationCounter = data.getInt(20);
    }

    public boolean delete(){
        String[] values = {this.transactionNo};
        // Only -1 counts as failure here; a delete that matched no header still goes on to the
        // line cleanup.
        if(this.db.delete(this.TABLE_NAME, Misc.getFieldSelectArgs(primaryKeys), values) == -1)
            return false;
        else {
            // also remove the lines belonging to this transaction
            String[] fields = {"transactionNo"};
            // Lines are looked up first, so a transaction without lines returns true without a
            // second delete.
            List<TransInventoryLineTable> transInventoryLines = TransInventoryLineTable.filter(db, fields, values);
            if(transInventoryLines.size() == 0)
                return true;
            // The same transactionNo WHERE clause and value are reused against the line table.
            return this.db.delete("TransInventoryLine", Misc.getFieldSelectArgs(primaryKeys), values) == -1 ? false : true;
        }
    }

    /**
     * Uses the column names as keys, the same keys that fromReadableMap reads back.
     */
    public WritableMap toWritableMap(){
        WritableMap map = new WritableNativeMap();
        map.putString("transactionNo", transactionNo);
        map.putString("receiptNo", receiptNo);
        map.putInt("transactionType", transactionType);
        map.putString("storeNo", storeNo);
        map.putString("posTerminalNo", posTerminalNo);
        map.putString("staffId", staffId);
        // WritableMap has no long type, so long fields travel as doubles, which hold integers
        // exactly only up to 2^53.
        map.putDouble("date", date);
        map.putString("shiftNo", shiftNo);
        map.putDouble("shiftDate", shiftDate);
        map.putInt("entryStatus", entryStatus);
        map.putDouble("startProcess", startProcess);
        map.putDouble("endProcess", endProcess);
        map.putInt("maskNo", maskNo);
        map.putString("maskDescription", maskDescription);
        map.putInt("maskType", maskType);
        map.putString("documentMember", documentMember);
        map.putInt("documentType", documentType);
        map.putString("documentNo", documentNo);
        map.putInt("documentFunction", documentFunction);
        map.putInt("replicated", replicated);
        map.putInt("replicationCounter", replicationCounter);
        return map;
    }

    public void fromReadableMap(ReadableMap map){
        // Only keys present in the map are copied, so a partial map updates just those fields and
        // leaves the rest unchanged.
        if (map.hasKey("transactionNo")) { transactionNo = map.getString("transactionNo"); }
        if (map.hasKey("receiptNo")) { receiptNo = map.getString("receiptNo"); }
        if (map.hasKey("transactionType")) { transactionType = map.getInt("transactionType"); }
        if (map.hasKey("storeNo")) { storeNo = map.getString("storeNo"); }
        if (map.hasKey("posTerminalNo")) { posTerminalNo = map.getString("posTerminalNo"); }
        if (map.hasKey("staffId")) { staffId = map.getString("staffId"); }
        // The cast back to long drops any fractional part, e.g. 1.9 becomes 1.
        if (map.hasKey("date")) { date = (long) map.getDouble("date"); }
        if (map.hasKey("shiftNo")) { shiftNo = map.getString("shiftNo"); }
        if (map.hasKey("shiftDate")) { shiftDate = (long) map.getDouble("shiftDate"); }
        if (map.hasKey("entryStatus")) { entryStatus = map.getInt("entryStatus"); }
        if (map.hasKey("startProcess")) { startProcess = (long) map.getDouble("startProcess"); }
        if (map.hasKey("endProcess")) { endProcess = (long) map.getDouble("endProcess"); }
        if (map.hasKey("maskNo")) { maskNo = map.getInt("maskNo"); }
        if (map.hasKey("maskDescription")) { maskDescription = map.getString("maskDescription"); }
        if (map.hasKey("maskType")) { maskType = map.getInt("maskType"); }
        if (map.hasKey("documentMember")) { documentMember = map.getString("documentMember"); }
        if (map.hasKey("documentType")) { documentType = map.getInt("documentType"); }
        if (map.hasKey("documentNo")) { documentNo = map.getString("documentNo"); }
        if (map.hasKey("documentFunction")) { documentFunction = map.getInt("documentFunction"); }
        if (map.hasKey("replicated")) { replicated = map.getInt("replicated"); }
        if (map.hasKey("replicationCounter")) { replicationCounter = map.getInt("replicationCounter"); }
    }
}
