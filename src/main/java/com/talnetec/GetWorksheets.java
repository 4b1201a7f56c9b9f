package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWorksheets extends AsyncTask<Void, Void, Boolean> {
    private String errorString = "";
    private ConnectionProfileTable profile = null;
    private SQLiteDatabase db = null;
    private DatabaseHelperClass helperClass = null;
    private Request request = null;
    private String TABLE_NAME = "Worksheet";
    private String TEMP_TABLE_NAME = "WorksheetTEMP";
    private HashMap<Integer, Misc.TableField> fields = WorksheetTable.getAllFields();


    public GetWorksheets(DatabaseHelperClass helperClass) {
        this.helperClass = helperClass;
        this.db = helperClass.getdb();
        try {
            this.profile = helperClass.getCurrentProfilesProfile();
            this.request = new Request(profile);
        }
        catch(Exception E) {
            this.errorString = "Connection Profile has not been set";
        }
    }

    public boolean run() {
        if (!this.sendRequest()) { return false; }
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
        String deletionSql = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, this.fields);

        // Select the items to delete

        Cursor c = this.db.rawQuery(deletionSql, null);

        //Loop through selected items

        while (c.moveToNext()) {

            // Create each item as WorksheetTable object
            WorksheetTable item = new WorksheetTable(this.db);
            item.parseFromCursor(c);

            // Delete item
            if (!item.delete()) {
                this.errorString = "Failed to delete Worksheet " + Integer.toString(item.worksheetSeqNo);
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
                if (!this.readItemObject(this.request.valueArray.getJSONObject(i))) { return false; }
            } catch (JSONException e) {
                this.errorString = e.toString();
                return false;
            }
        }

        return true;
    }

    // Reads through one server object and parses it
    public boolean readItemObject(JSONObject itemObject) {
        try {
            // Create temporary Worksheet record
            WorksheetTable tempItem = new WorksheetTable(db, true);

            tempItem.worksheetSeqNo = itemObject.getInt("worksheetSeqNo");
            tempItem.description = itemObject.getString("description");
            tempItem.storeNo = itemObject.getString("storeNo");
            tempItem.reasonCode = itemObject.getString("reasonCode");
            tempItem.defaultUom = itemObject.getInt("defaultUom");
            tempItem.locationCode = itemObject.getString("locationCode");
            tempItem.useArea = itemObject.getBoolean("useArea")?1:0;
            tempItem.typeOfEntering = itemObject.getString("typeOfEntering");
            tempItem.countingPeriod = itemObject.getString("countingPeriod");
            tempItem.nextCount = Misc.getDateLongFromString(itemObject.getString("nextCount"));
            tempItem.type = itemObject.getInt("type");
            tempItem.useBarcodeUomInMobile = itemObject.getBoolean("useBarcodeUomInMobile")?1:0;
            tempItem.labelType = itemObject.getInt("labelType");
            tempItem.labelFunctionCode = itemObject.getString("labelFunctionCode");

            // Insert Temp Table record
            if (!tempItem.get()) { tempItem.insert(); }
        } catch (JSONException e) {
            this.errorString = e.toString();
            return false;
        }

        return true;
    }
}
