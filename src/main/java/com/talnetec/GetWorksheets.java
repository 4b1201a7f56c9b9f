/*
 * Synchronises the local Worksheet table with the list the server returns, either synchronously
 * through run() or as an AsyncTask. sendRequest fetches the list into request.valueArray,
 * readResponse writes each JSON object as a record in the temporary worksheet table, and then
 * three steps reconcile the main table against it: delete rows chosen by Misc.tempDeletionSql,
 * insert new rows, and update existing ones. Each step returns false on failure and leaves a
 * message in errorString. The database is closed at the end of a successful pass.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWorksheets extends AsyncTask<Void, Void, Boolean> {
    /**
     * Holds the message from the most recent failure; getErrorString returns it, and it stays
     * empty while every step succeeds.
     */
    private String errorString = "";
    private ConnectionProfileTable profile = null;
    private SQLiteDatabase db = null;
    private DatabaseHelperClass helperClass = null;
    private Request request = null;
    private String TABLE_NAME = "Worksheet";
    private String TEMP_TABLE_NAME = "WorksheetTEMP";
    /**
     * Column definitions from WorksheetTable, passed to Misc to build the deletion, insert and
     * modify SQL for Worksheet and WorksheetTEMP.
     */
    private HashMap<Integer, Misc.TableField> fields = WorksheetTable.getAllFields();


    public GetWorksheets(DatabaseHelperClass helperClass) {
        this.helperClass = helperClass;
        this.db = helperClass.getdb();
        // If no current profile can be read, profile and request both stay null and this message
        // is kept, so sendRequest later fails at its first check.
        try {
            this.profile = helperClass.getCurrentProfilesProfile();
            this.request = new Request(profile);
        }
        catch(Exception E) {
            this.errorString = "Connection Profile has not been set";
        }
    }

    /**
     * Performs the same steps as doInBackground, on the calling thread, and returns false at the
     * first step that fails.
     */
    public boolean run() {
        if (!this.sendRequest()) { return false; }
        // An empty list returns success before any table is touched, so no local worksheets are
        // deleted when the server sends none.
        if (this.request.valueArray.length() == 0) { db.close(); return true; }
        if (!this.readResponse()) { return false; }

        if (!this.processDeletion()) { return false; }
        if (!this.insertFromTempTable()) { return false; }
        if (!this.modifyFromTempTable()) { return false; }

        this.db.close();
        return true;
    }

    public String getErrorString() {
        return this.errorString;
    }

    // Deletes any Worksheets that weren't returned in the downloaded Worksheet list (aka server side delete)
    private boolean processDeletion()
    {
        // Which rows are selected is decided by the SQL that Misc builds; each one is then deleted
        // through WorksheetTable rather than by a bulk statement.
        String deletionSql = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, this.fields);

        // Select the Worksheets to delete

        Cursor c = this.db.rawQuery(deletionSql, null);

        //Loop through selected Worksheets

        while (c.moveToNext()) {

            // Create each Worksheet as WorksheetTable object
            WorksheetTable worksheet = new WorksheetTable(this.db);
            worksheet.parseFromCursor(c);

            // Delete Worksheet
            if (!worksheet.delete()) {
                // Stops at the first failed delete; rows deleted before it stay deleted.
                this.errorString = "Failed to delete Worksheet " + Integer.toString(worksheet.worksheetSeqNo);
                c.close();
                return false;
            }
        }

        c.close();

        return true;
    }

    // Inserts any Worksheets that are completely new records
    private boolean insertFromTempTable() {
        try {
            String query = Misc.insertFromTempTableSql(TABLE_NAME, TEMP_TABLE_NAME, this.fields);
            // execSQL throws on an SQL error, and the exception text becomes errorString.
            this.db.execSQL(query);
        } catch (Exception se) {
            this.errorString = se.toString();
            return false;
        }

        return true;
    }

    // Finds and updates existing Worksheets in the table
    private boolean modifyFromTempTable() {
        try {
            String query = Misc.modifyFromTempTableSql(TABLE_NAME, TEMP_TABLE_NAME, this.fields);
            this.db.execSQL(query);
        } catch (Exception se) {
            this.errorString = se.toString();
            return false;
        }

        return true;
    }

    /**
     * Runs on the AsyncTask background thread; the Boolean it returns is passed to onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        if (!this.sendRequest()) { return false; }
        if (this.request.valueArray.length() == 0) { db.close(); return true; }
        if (!this.readResponse()) { return false; }

        if (!this.processDeletion()) { return false; }
        if (!this.insertFromTempTable()) { return false; }
        if (!this.modifyFromTempTable()) { return false; }

        this.db.close();
        return true;
    }

    // Sends the request to the server and makes sure that it connected
    public boolean sendRequest() {
        if (this.profile == null) { return false; }
        // On success, getWorksheets leaves the downloaded list in request.valueArray, which
        // readResponse and run read.
        if (this.request.getWorksheets()) { return true; }
        else { this.errorString = this.request.errorString; return false; }
    }

    // Reads the response and puts the data in a local database table
    public boolean readResponse() {
        // Check that request exists
        if (this.request == null) {
            this.errorString = "Request has not been Instantiated";
            return false;
        }

        // Loop through response
        for (int i = 0; i < this.request.valueArray.length(); i++) {
            // Read response into Worksheet object and save to the temporary Worksheet table
            try {
                // Stops at the first object that fails; objects already written remain in the
                // temporary table.
                if (!this.readWorksheetObject(this.request.valueArray.getJSONObject(i))) { return false; }
            } catch (JSONException e) {
                this.errorString = e.toString();
                return false;
            }
        }

        return true;
    }

    // Reads through one server object and parses it
    public boolean readWorksheetObject(JSONObject worksheetObject) {
        try {
            // Create temporary Worksheet record
            WorksheetTable tempWorksheet = new WorksheetTable(db, true);

            // A missing key or a value of the wrong type makes the JSON getter throw, so the whole
            // object is rejected.
            tempWorksheet.worksheetSeqNo = worksheetObject.getInt("worksheetSeqNo");
            tempWorksheet.description = worksheetObject.getString("description");
            tempWorksheet.storeNo = worksheetObject.getString("storeNo");
            tempWorksheet.reasonCode = worksheetObject.getString("reasonCode");
            tempWorksheet.defaultUom = worksheetObject.getInt("defaultUom");
            tempWorksheet.locationCode = worksheetObject.getString("locationCode");
            // JSON booleans are stored as 1 or 0 in int fields.
            tempWorksheet.useArea = worksheetObject.getBoolean("useArea")?1:0;
            tempWorksheet.typeOfEntering = worksheetObject.getString("typeOfEntering");
            tempWorksheet.countingPeriod = worksheetObject.getString("countingPeriod");
            tempWorksheet.nextCount = Misc.getDateLongFromString(worksheetObject.getString("nextCount"));
            tempWorksheet.type = worksheetObject.getInt("type");
            tempWorksheet.useBarcodeUomInMobile = worksheetObject.getBoolean("useBarcodeUomInMobile")?1:0;
            tempWorksheet.labelType = worksheetObject.getInt("labelType");
            tempWorksheet.labelFunctionCode = worksheetObject.getString("labelFunctionCode");

            // Insert Temp Table record
            if (!tempWorksheet.get()) { tempWorksheet.insert(); }
        } catch (JSONException e) {
            this.errorString = e.toString();
            return false;
        }

        return true;
    }
}
