/*
 * Owns the app's SQLite database and creates the whole schema the first time the database is
 * opened. onCreate builds every table through its table class and seeds one row each into the
 * current-connection-profile and current-login tables when they are empty. While onCreate runs,
 * both database getters return the database being created, so code reached from onCreate can still
 * ask the helper for it. getdb is what callers use to hand a database to the table classes.
 */
package com.talnetec;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelperClass extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    private static final String NAME = "db_helper";
    private static final String COL1 = "No.";

    /**
     * Both fields are set only for the duration of onCreate and cleared at its end, and the getter
     * overrides require both to be set.
     */
    private boolean isCreating = false;
    private SQLiteDatabase currentDB = null;

    public DatabaseHelperClass(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        isCreating = true;
        currentDB = db;

        ItemTable itemTable = new ItemTable(db);
        itemTable.createTable();

        ItemVariantTable itemVariantTable = new ItemVariantTable(db);
        itemVariantTable.createTable();

        BarcodeTable barcodeTable = new BarcodeTable(db);
        barcodeTable.createTable();

        SerialTable serialTable = new SerialTable(db);
        serialTable.createTable();

        WorksheetTable worksheetTable = new WorksheetTable(db);
        worksheetTable.createTable();

        TransInventoryHeaderTable transInventoryHeaderTable = new TransInventoryHeaderTable(db);
        transInventoryHeaderTable.createTable();

        TransInventoryLineTable transInventoryLineTable = new TransInventoryLineTable(db);
        transInventoryLineTable.createTable();

        CycleCountItemTable cycleCountItemTable = new CycleCountItemTable(db);
        cycleCountItemTable.createTable();

        POSTransInventoryHeaderTable posTransInventoryHeaderTable = new POSTransInventoryHeaderTable(db);
        posTransInventoryHeaderTable.createTable();

        POSTransInventoryLineTable posTransInventoryLineTable = new POSTransInventoryLineTable(db);
        posTransInventoryLineTable.createTable();

        ConnectionProfileTable connectionProfileTable = new ConnectionProfileTable(db);
        connectionProfileTable.createTable();

        CurrentConnectionProfileTable currentConnectionProfileTable = new
                CurrentConnectionProfileTable(db);
        currentConnectionProfileTable.createTable();
        // Seeds a single row only when none exists, which getCurrentProfilesProfile relies on to
        // find its record.
        if (!currentConnectionProfileTable.get()) {
            currentConnectionProfileTable.insert();
        }

        CurrentLogInTable currentLogInTable = new CurrentLogInTable(db);
        currentLogInTable.createTable();
        if (!currentLogInTable.get()) {
            currentLogInTable.insert();
        }

        isCreating = false;
        currentDB = null;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Calling the superclass getter from inside onCreate would re-enter the open that is still
        // in progress, and SQLiteOpenHelper rejects a recursive open; returning the in-progress
        // database avoids that.
        if (isCreating && currentDB != null) {
            return currentDB;
        }
        return super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        if (isCreating && currentDB != null) {
            return currentDB;
        }
        return super.getReadableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Resolves the current connection profile in two steps: it reads the current-profile record,
     * then loads the ConnectionProfileTable row whose id that record holds. Each missing link
     * throws IllegalArgumentException: no record, an id of 0 meaning unset, or no profile row.
     * Example: a record holding id 5 with no profile 5 throws a message containing 5.
     */
    public ConnectionProfileTable getCurrentProfilesProfile () {
      CurrentConnectionProfileTable currProfile = new CurrentConnectionProfileTable((this.getdb()));

      if (!currProfile.get()) {
          throw new IllegalArgumentException("Current Profile Record does not exist");
      }

      if (currProfile.connectionProfileId == 0) {
          throw new IllegalArgumentException("Current Profile\'s Profile has not been set");
      }

      ConnectionProfileTable connectionProfile = new ConnectionProfileTable(this.getdb());

      connectionProfile.id = currProfile.connectionProfileId;

      if (!connectionProfile.get()) {
          throw new IllegalArgumentException("Connection Profile " + connectionProfile.id + "does not exist");
      }

      return connectionProfile;
    }

    /**
     * Always hands out the writable database, so readers and writers use the same handle; during
     * onCreate this is the database being created.
     */
    public SQLiteDatabase getdb() {
        return this.getWritableDatabase();
    }

    /**
     * The caller owns the returned cursor and has to close it. tableName must be an actual table
     * name, since it goes straight into the query text.
     */
    public Cursor getAllFromTable(String tableName){
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + tableName;
        Cursor data = db.rawQuery(query, null);
        return data;
    }
}
