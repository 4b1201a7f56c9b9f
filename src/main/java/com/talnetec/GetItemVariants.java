/*
 * Downloads item variants for the current connection profile as a JSON array and reconciles them
 * into the ItemVariant table. sendRequest fills request.valueArray, and each element is stored
 * through an ItemVariantTable object. Deletion, insertion and modification SQL built by Misc then
 * compare ItemVariant with ItemVariantTEMP. An empty array ends the pass early with success and
 * leaves the table unchanged. run and doInBackground perform the same steps, run on the caller's
 * thread; any failure stops the pass with the reason in errorString.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetItemVariants extends AsyncTask<Void, Void, Boolean> {
    private String errorString = "";
    private ConnectionProfileTable profile = null;
    private SQLiteDatabase db = null;
    private DatabaseHelperClass helperClass = null;

    private Request request = null;

    private String TABLE_NAME = "ItemVariant",
                    TEMP_TABLE_NAME = "ItemVariantTEMP";
    private HashMap<Integer, Misc.TableField> fields = ItemVariantTable.getAllFields();


    /**
     * When the profile lookup or the Request construction throws, errorString gets the profile
     * message, and sendRequest later returns false without replacing it.
     */
    public GetItemVariants(DatabaseHelperClass helperClass) {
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

        // When zero variants come back, the database is closed and true is returned before
        // reconciliation, so no existing rows are deleted.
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

        if(!insertFromTempTable()) {
            return false;
        }

        if(!modifyFromTempTable())
            return false;

        db.close();

        return true;
    }

    public String getErrorString(){
        return errorString;
    }

    /**
     * Every row the Misc-built query yields is parsed into a variant object and deleted; the first
     * failed delete records its item number, closes the cursor and stops.
     */
    private boolean processDeletion(){
        String sql = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, fields);

        Cursor data = db.rawQuery(sql, null);

        while(data.moveToNext()){
            ItemVariantTable itemVariantTable = new ItemVariantTable(db);

            itemVariantTable.parseFromCursor(data);

            if(!itemVariantTable.delete()) {
                errorString = "Failed to delete Item " + itemVariantTable.itemNo;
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
            if (request.getItemVariants())
                return true;

            errorString = request.errorString;
            return false;
        }

        return false;
    }

    public boolean readResponse() {
        if(request != null){
            // Objects are stored in array order. A malformed element or a missing key stops the
            // loop at that index, and elements stored before it are not undone here.
            for(int i = 0; i < request.valueArray.length(); i++){
                try{
                    if(!readItemVariantObject(request.valueArray.getJSONObject(i)))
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
     * All four keys are required, since getString throws on a missing key. The record is inserted
     * only when get() returns false, so a variant that get() already finds is not added twice.
     */
    public boolean readItemVariantObject(JSONObject itemVariantObject){
        try{

            ItemVariantTable tempItemVariant = new ItemVariantTable(db, true);

            tempItemVariant.itemNo = itemVariantObject.getString("itemNo");
            tempItemVariant.code = itemVariantObject.getString("code");
            tempItemVariant.description = itemVariantObject.getString("description");
            tempItemVariant.description2 = itemVariantObject.getString("description2");

            if(!tempItemVariant.get())
                tempItemVariant.insert();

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

        if(!insertFromTempTable()) {
            return false;
        }

        if(!modifyFromTempTable())
            return false;

        db.close();

        return true;
    }
}
