/*
 * Downloads cycle count items and merges them into the local "CycleCountItem" table through the
 * same pipeline as barcodes. It fetches a JSON array through Request, stores each element, then
 * runs the deletion, insert and modify SQL that Misc builds from "CycleCountItem",
 * "CycleCountItemTEMP" and the CycleCountItemTable field map. run() executes the chain on the
 * caller's thread, and doInBackground executes it as an AsyncTask. Both first construct a
 * CycleCountItemTable with the flag true. Both catch any unexpected exception into errorString and
 * close the database only after every step has succeeded.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCycleCountItems extends AsyncTask<Void,Void, Boolean> {
	
	private String errorString = "";
	private ConnectionProfileTable profile = null;
	private SQLiteDatabase db = null;
	private DatabaseHelperClass helperClass = null;
    private Request request = null;
    private String TABLE_NAME = "CycleCountItem";
    private String TEMP_TABLE_NAME = "CycleCountItemTEMP";
    private HashMap<Integer,Misc.TableField> fields = CycleCountItemTable.getAllFields();
		
	public GetCycleCountItems(DatabaseHelperClass helperClass) {
		
		this.helperClass = helperClass;
		db = helperClass.getdb();

		try {
			profile = helperClass.getCurrentProfilesProfile();
			request = new Request(profile);
		} catch (Exception e) {
			errorString = "Connection Profile has not been set";
		}

	}
	
	/**
	 * Unlike doInBackground, run() has no empty-response check, so an empty array still goes
	 * through the deletion, insert and modify steps.
	 */
	public boolean run(){

        try {
            // The new instance is discarded, so only the constructor's own effect on db matters
            // here.
            new CycleCountItemTable(db, true);

            if (!sendRequest()) {
                return false;
            }

            if (!readResponse()) {
                return false;
            }

            if (!processDeletion()){
                return false;
            }

            if (!insertFromTempTable()){
                return false;
            }

            if (!modifyFromTempTable()){
                return false;
            }
            db.close();
            return true;
        } catch (Exception e){
            errorString = e.toString();
            return false;
        }
		
	}
	
	public String getErrorString(){
		return (errorString);
	}

    private boolean processDeletion(){
        String cmdText = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, fields);
        Cursor data = db.rawQuery(cmdText, null);
        CycleCountItemTable table = null;
        // Each row the deletion query yields is parsed into its own CycleCountItemTable and
        // deleted. The first failed delete closes the cursor and stops the pass, and rows removed
        // before it stay removed.
        while(data.moveToNext()){
            table = new CycleCountItemTable(db);
            table.parseFromCursor(data);
            if (!table.delete()){
                errorString = "Failed to delete Item " + table.itemNo;
                data.close();
                return false;
            }
        }
        data.close();
        return true;
    }

    private boolean insertFromTempTable(){
        try {
            String cmdText = Misc.insertFromTempTableSql(TABLE_NAME, TEMP_TABLE_NAME, fields);
            db.execSQL(cmdText);
            return true;

        } catch (Exception e) {
            errorString = e.toString();
            return false;
        }
    }

    private boolean modifyFromTempTable(){
        try {
            String cmdText = Misc.modifyFromTempTableSql(TABLE_NAME, TEMP_TABLE_NAME, fields);
            db.execSQL(cmdText);
            return true;

        } catch (Exception e) {
            errorString = e.toString();
            return false;
        }
    }

    public boolean sendRequest(){

        // A null profile returns false without writing errorString, so the caller sees the
        // constructor's message if the profile lookup threw.
        if (profile == null){
            return false;
        }

        if (request.getCycleCountItems()){
            return true;
        } else {
            errorString = request.errorString;
            return false;
        }

    }

    public boolean readResponse() {

        if (request == null) {
            errorString = "Request has not been Instantiated";
            return false;
        }

        // Items are written one by one as they are read. If element i fails, elements 0 to i-1 are
        // already stored when false is returned.
        for (int i = 0; i < request.valueArray.length(); i++) {
            try {
                if (!readItemObject(request.valueArray.getJSONObject(i))) {
                    return false;
                }
            } catch (JSONException e) {
                errorString = e.toString();
                return false;
            }
        }

        return true;
    }

    public boolean readItemObject(JSONObject itemObject) {

        try {
            CycleCountItemTable tempItem = new CycleCountItemTable(db,true);
            tempItem.worksheetSeqNo = itemObject.getInt("worksheetSeqNo");
            // Misc turns the date string into a long, so the accepted format is whatever that
            // helper parses.
            tempItem.date = Misc.getDateLongFromString(itemObject.getString("date"));
            tempItem.itemNo = itemObject.getString("itemNo");
            tempItem.itemDescription = itemObject.getString("itemDescription");
            // The counted flag is stored as 1 for true and 0 for false.
            tempItem.counted = itemObject.getBoolean("counted")?1:0;

            // An item is inserted only when get() returns false, which keeps a record that get()
            // finds from being added twice.
            if (!tempItem.get()) {
                tempItem.insert();
            }

            return true;
        } catch (JSONException e) {
            errorString = e.toString();
            return false;
        }
    }

	@Override
	protected Boolean doInBackground(Void... params) {
        try {
            new CycleCountItemTable(db, true);

            if (!sendRequest()) {
                return false;
            }

            if (!readResponse()) {
                return false;
            }

            // This empty check comes after readResponse, which does nothing for a zero-length
            // array. An empty response then closes the database and succeeds without touching the
            // main table.
            if (request.valueArray.length() == 0) {
                db.close();
                return true;
            }

            if (!processDeletion()) {
                return false;
            }

            if (!insertFromTempTable()) {
                return false;
            }

            if (!modifyFromTempTable()) {
                return false;
            }

            db.close();
            return true;
        } catch (Exception e){
            errorString = e.toString();
            return false;
        }
	}
    
    
}
