/*
 * Downloads barcode records on a background thread and merges them into the local "Barcode" table.
 * doInBackground runs the steps in a fixed order. sendRequest fetches a JSON array through
 * Request, and readResponse stores each element through readBarcodeObject. processDeletion,
 * insertFromTempTable and modifyFromTempTable then run SQL that Misc builds from the "Barcode" and
 * "BarcodeTEMP" names and the BarcodeTable field map. Each step signals failure by returning false
 * and setting errorString, which callers read through getErrorString, and the first false ends the
 * chain.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBarcodes extends AsyncTask<Void, Void, Boolean> {

    private String errorString = "";
    private ConnectionProfileTable profile = null;
    private SQLiteDatabase db = null;
    private DatabaseHelperClass helperClass = null;
    private Request request = null;
    private String TABLE_NAME = "Barcode";
    private String TEMP_TABLE_NAME = "BarcodeTEMP";
    /**
     * The deletion, insert and modify SQL builders all share this one field map, so the three
     * statements work on the same columns.
     */
    private HashMap<Integer,Misc.TableField> fields = BarcodeTable.getAllFields();

    public GetBarcodes(DatabaseHelperClass helperClass){
        
        this.helperClass = helperClass;
        db = helperClass.getdb();
        // If loading the profile or building the Request throws, the exception is caught here and
        // profile or request stays null. sendRequest checks profile and readResponse checks
        // request, so the failure shows up there as a false result.
        try {
            profile = helperClass.getCurrentProfilesProfile();
			request = new Request(profile);

        } catch (Exception e) {
            errorString = "Connection Profile has not been set";
        }
    }
    
    public String getErrorString(){
        return errorString;
    }
    
    private boolean processDeletion(){
        String cmdText = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, fields);
        // Each row this query returns is loaded into a fresh BarcodeTable and deleted one at a
        // time. The first delete that fails closes the cursor and returns false, and rows deleted
        // before it stay deleted.
        Cursor data = db.rawQuery(cmdText, null);
        BarcodeTable table = null;
        while(data.moveToNext()){
            table = new BarcodeTable(db);
            table.parseFromCursor(data);
            if (!table.delete()){
                errorString = "Failed to delete Barcode " + table.barcodeNo;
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
        // With no profile this returns false without setting errorString, so the caller sees the
        // constructor's message if one was set, otherwise an empty string.
        if (profile == null){
            return false;
        }
        if (request.getBarcodes()){
			return true;
		} else {
			errorString = request.errorString;
			return false;
		}
    }
    
    public boolean readResponse(){

        if (request == null) {
            errorString = "Request has not been Instantiated";
            return false;
        }

        // Elements are stored as they are read. A failure at index i stops the loop, and elements
        // 0 to i-1 have already been written.
        for (int i = 0; i < request.valueArray.length(); i++) {
            try {
                if (!readBarcodeObject(request.valueArray.getJSONObject(i))) {
                    return false;
                }
            } catch (JSONException e) {
                errorString = e.toString();
                return false;
            }
        }

        return true;
    }
    
    public boolean readBarcodeObject(JSONObject ob){

        try {
            BarcodeTable barcode = new BarcodeTable(db,true);
            barcode.barcodeNo = ob.getString("barcodeNo");
            barcode.description = ob.getString("description");
            barcode.unitOfMeasure = ob.getString("uom");
            // The JSON boolean is stored as an int flag, where true becomes 1 and false becomes 0.
            barcode.showForItem = ob.getBoolean("showForItem")?1:0;
            try {
                // The date is read as yyyy-MM-dd at midnight in the device's default time zone. A
                // string that does not parse is ignored, and lastDateModified is then not set by
                // this line.
                barcode.lastDateModified = new SimpleDateFormat("yyyy-MM-dd").parse(ob.getString("lastDateModified")).getTime();
            } catch (ParseException e) {
            }
            barcode.itemNo = ob.getString("itemNo");
            barcode.variantCode = ob.getString("variantCode");
            // qtyPerUom is the only optional key and defaults to 1. Any other missing key makes
            // getString or getBoolean throw JSONException, which fails the element and the whole
            // read.
            if (ob.has("qtyPerUom")){
                barcode.qtyPerUom = ob.getDouble("qtyPerUom");
            } else {
                barcode.qtyPerUom = 1;
            }

            // insert runs only when get() returns false, so a record that get() finds is not
            // inserted again.
            if (!barcode.get()) {
                barcode.insert();
            }

            return true;
        } catch (JSONException e) {
            errorString = e.toString();
            return false;
        }
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        
        if (!sendRequest()){
            return false;
        }
        
        // An empty array closes the database and reports success without running the deletion,
        // insert and modify passes.
        if (request.valueArray.length() == 0 ){
            db.close();
            return true;
        }

        if (!readResponse()){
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
    }   
    
}
