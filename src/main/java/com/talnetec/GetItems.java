/*
 * Downloads the item master for the current connection profile as a JSON array and reconciles it
 * into the Item table. sendRequest fills request.valueArray, and readItemObject stores each
 * element through an ItemTable object. Deletion, insertion and modification SQL built by Misc then
 * compare Item with ItemTemp. The pass runs either as an AsyncTask or synchronously through run.
 * Any failure stops it with the reason in errorString, and the public success flag records a
 * complete pass.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetItems extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set to true only at the end of a full pass with data; it stays false on failure and when the
     * response is empty.
     */
    public boolean success = false;
    private String errorString = "";
    private ConnectionProfileTable profile = null;
    private SQLiteDatabase db = null;
    private DatabaseHelperClass helperClass = null;

    private Request request = null;

    private String TABLE_NAME = "Item",
                    TEMP_TABLE_NAME = "ItemTemp";
    private HashMap<Integer, Misc.TableField> fields = ItemTable.getAllFields();


    public GetItems(DatabaseHelperClass helperClass) {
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
     * Calls doInBackground directly, so the whole network and database pass runs on the caller's
     * thread.
     */
    public boolean run(){
        return doInBackground();
    }

    public String getErrorString(){
        return errorString;
    }

    /**
     * Each row the Misc-built query returns is parsed into an item and deleted; the first failed
     * delete names the item in errorString, closes the cursor and stops.
     */
    private boolean processDeletion(){
        String sql = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, fields);

        Cursor data = db.rawQuery(sql, null);

        while(data.moveToNext()){
            ItemTable item = new ItemTable(db);

            item.parseFromCursor(data);

            if(!item.delete()) {
                errorString = "Failed to delete Item " + item.itemNo;
                data.close();

                return false;
            }
        }

        data.close();

        return true;
    }

    private boolean insertFromTempTable(){
        try {
            String sql = Misc.insertFromTempTableSql(TABLE_NAME, TEMP_TABLE_NAME, fields);
            db.execSQL(sql);
            return true;
        }
        catch (Exception e){
            errorString = e.toString();
            return false;
        }
    }

    private boolean modifyFromTempTable(){
        try {
            String sql = Misc.modifyFromTempTableSql(TABLE_NAME, TEMP_TABLE_NAME, fields);
            db.execSQL(sql);
            return true;
        }
        catch (Exception e){
            errorString = e.toString();
            return false;
        }
    }

    public boolean sendRequest(){
        if(profile != null) {
            if (request.getItems())
                return true;

            errorString = request.errorString;
            return false;
        }

        return false;
    }

    public boolean readResponse() {
        if(request != null){
            for(int i = 0; i < request.valueArray.length(); i++){
                try{
                    if(!readItemObject(request.valueArray.getJSONObject(i)))
                        return false;
                }
                catch(JSONException e){
                    errorString = e.toString();
                    return false;
                }
            }
        }
        else{
            errorString = "Request has not been Instantiated";
            return false;
        }

        return true;
    }

    /**
     * Every key is required: getString and getBoolean throw on a missing key, and getBoolean also
     * throws on anything other than a boolean or the text true/false. The four serial flags are
     * stored as 1 or 0; for example, requiresSerialInSales true gives 1. The record is inserted
     * only when get() returns false.
     */
    public boolean readItemObject(JSONObject itemObject){
        try{

            ItemTable tempItem = new ItemTable(db, true);

            tempItem.itemNo = itemObject.getString("no");
            tempItem.description = itemObject.getString("description");
            tempItem.description2 = itemObject.getString("description2");
            tempItem.vendorItemNo = itemObject.getString("vendorItemNo");
            tempItem.baseUnitOfMeasure = itemObject.getString("baseUnitOfMeasure");
            tempItem.requiresSerialInSales = itemObject.getBoolean("requiresSerialInSales")?1:0;
            tempItem.requiresSerialInAdjustment = itemObject.getBoolean("requiresSerialInAdjustment")?1:0;
            tempItem.requiresSerialInPurchase = itemObject.getBoolean("requiresSerialInPurchase")?1:0;
            tempItem.requiresSerialInTransfer = itemObject.getBoolean("requiresSerialInTransfer")?1:0;
            tempItem.shelfNo = itemObject.getString("shelfNo");

            if(!tempItem.get())
                tempItem.insert();

            return true;
        }
        catch(JSONException e){
            errorString = e.toString();
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(!sendRequest())
            return false;

        // An empty array returns true after closing the database. This skips reconciliation and
        // leaves success false.
        if(request.valueArray.length() != 0){
            if (!readResponse())
                return false;
        }
        else {
            db.close();
            return true;
        }

        if(!processDeletion())
            return false;

        if(!insertFromTempTable())
            return false;

        if(!modifyFromTempTable())
            return false;

        db.close();

        success = true;

        return true;
    }
}
