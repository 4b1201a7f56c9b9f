/*
 * Downloads the serial numbers for the profile's location as a JSON array and reconciles them into
 * the Serial table. sendRequest fills request.valueArray, and readSerialObject stores each element
 * through a SerialTable object. Deletion, insertion and modification SQL built by Misc then
 * compare Serial with SerialTEMP. An empty array ends the pass early with success and leaves the
 * table unchanged. run and doInBackground do the same steps, run on the caller's thread; failures
 * stop the pass with the reason in errorString.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSerials extends AsyncTask<Void, Void, Boolean> {
    private String errorString = "";
    private ConnectionProfileTable profile = null;
    private SQLiteDatabase db = null;
    private DatabaseHelperClass helperClass = null;

    private Request request = null;

    private String TABLE_NAME = "Serial",
            TEMP_TABLE_NAME = "SerialTEMP";

    private HashMap<Integer, Misc.TableField> fields = SerialTable.getAllFields();


    /**
     * If the profile lookup or the Request construction throws, errorString holds the profile
     * message and the pass fails at sendRequest.
     */
    public GetSerials(DatabaseHelperClass helperClass) {
        this.helperClass = helperClass;

        db = helperClass.getdb();

        try {
            profile = helperClass.getCurrentProfilesProfile();

            request = new Request(profile);
        } catch (Exception e) {
            errorString = "Connection Profile has not been set";
        }
    }

    public boolean run()
    {
        if(!sendRequest())
            return false;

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

        return true;
    }

    public String getErrorString(){
        return errorString;
    }

    /**
     * Each row the Misc-built query returns is parsed into a serial and deleted; the first failed
     * delete reports that row's item number, closes the cursor and stops.
     */
    private boolean processDeletion(){
        String sql = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, fields);

        Cursor data = db.rawQuery(sql, null);

        while(data.moveToNext()){
            SerialTable serialTable = new SerialTable(db);

            serialTable.parseFromCursor(data);

            if(!serialTable.delete()) {
                errorString = "Failed to delete Item " + serialTable.itemNo;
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

    /**
     * The request is limited to the profile's locationCode. With no profile, it returns false and
     * errorString keeps the constructor's message.
     */
    public boolean sendRequest(){
        if(profile != null) {
            if (request.getSerials(profile.locationCode))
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
                    if(!readSerialObject(request.valueArray.getJSONObject(i)))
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
     * All four keys are required, and getInt throws unless entryNo is a number or numeric text.
     * The record is inserted only when get() returns false.
     */
    public boolean readSerialObject(JSONObject serialObject){
        try{
            SerialTable tempSerial = new SerialTable(db, true);

            tempSerial.serialNo = serialObject.getString("serialNo");
            tempSerial.entryNo = serialObject.getInt("entryNo");
            tempSerial.itemNo = serialObject.getString("itemNo");
            tempSerial.variantCode = serialObject.getString("variantCode");

            if(!tempSerial.get())
                tempSerial.insert();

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

        // An empty result closes the database and returns true, so reconciliation, and with it any
        // deletion, is skipped.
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

        return true;
    }
}
