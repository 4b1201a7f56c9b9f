/*
 * Downloads the inventory lines for every locally stored POS transaction header and merges them
 * into the POSTransInventoryLine table. For each header, writeDocument builds a SOAP request for
 * that transaction number, sendRequest posts it and keeps the response as a pull parser, and
 * readResponse walks that XML, inserting one line object per POS_Trans._Inv._Lines element. After
 * all headers are read, the live table is reconciled against POSTransInventoryLineTEMP by
 * deletion, insertion and modification SQL. The per-header fields carry state from one call to the
 * next, so the steps must run in this order.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetDocuments extends AsyncTask<Void, Void, Boolean> {
    private DatabaseHelperClass helperClass = null;
    private ConnectionProfileTable profile = null;
    private SQLiteDatabase db = null;
    /**
     * Per-header state: writeDocument reads documentNo, sendRequest reads document, and
     * readResponse reads parser; each is overwritten for the next header.
     */
    private String documentNo = "";
    private String errorString = "";
    private String document = "";
    private XmlPullParser parser = null;
    /**
     * Non-null only between the start and end tags of one line element, and it decides whether a
     * start tag opens a line or sets one of its fields.
     */
    private POSTransInventoryLineTable tempLine = null;
    private String tempResponse = "";
    private int noOfDocuments = 0;

    private String TABLE_NAME = "POSTransInventoryLine",
            TEMP_TABLE_NAME = "POSTransInventoryLineTEMP";
    private HashMap<Integer, Misc.TableField> fields = POSTransInventoryLineTable.getAllFields();

    /**
     * If the profile lookup throws, profile stays null and errorString already holds the message;
     * writeDocument and sendRequest then return false without overwriting it.
     */
    public GetDocuments(DatabaseHelperClass helperClass) {
        db = helperClass.getdb();

        try {
            profile = helperClass.getCurrentProfilesProfile();
        } catch (Exception e) {
            errorString = "Connection Profile has not been set";
        }

        this.helperClass = helperClass;
    }

    /**
     * Same pass as doInBackground but on the caller's thread, without the header-table
     * construction and the trailing line listing. It returns false at the first failing step, and
     * the database is closed only when every step succeeds.
     */
    public boolean run()
    {
        new POSTransInventoryLineTable(db, true);

        for (POSTransInventoryHeaderTable doc : POSTransInventoryHeaderTable.filter(db, null)) {
            documentNo = doc.transactionNo;

            if (!writeDocument())
                return false;

            if (!sendRequest())
                return false;

            if (!readResponse())
                return false;
        }

        if (!processDeletion())
            return false;

        if (!insertFromTempTable()) {
            Log.i("insertFailed", "Insert Failed");
            return false;
        }

        if (!modifyFromTempTable())
            return false;

        db.close();

        return true;
    }

    public String getErrorString(){
        return errorString;
    }

    private boolean writeDocument(){
        if(profile == null)
            return false;

        SoapXMLWriter sXMLWriter = new SoapXMLWriter();

        if(sXMLWriter.writeGetDocument(profile, documentNo)) {
            document = sXMLWriter.getDocument();
            return true;
        }
        else {
            errorString = sXMLWriter.getErrorString();
            return false;
        }
    }

    private boolean processDeletion(){
        // Each row the Misc-built query returns is parsed into a line object and deleted through
        // it; the first failed delete puts its transaction and line number in errorString, closes
        // the cursor and stops.
        String sql = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, fields);

        Cursor data = db.rawQuery(sql, null);

        while(data.moveToNext()){
            POSTransInventoryLineTable posTransInventoryLineTable = new POSTransInventoryLineTable(db);

            posTransInventoryLineTable.parseFromCursor(data);

            if(!posTransInventoryLineTable.delete()) {
                errorString = "Failed to delete POS Trans. Inventory Line " +
                        posTransInventoryLineTable.transactionNo + ", " + posTransInventoryLineTable.lineNo;

                Log.i("failedToDelete", errorString);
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
            Log.i("insertFailed", e.toString());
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
     * A failed send and an unreadable response both copy the request's error text; parser is
     * replaced with the response body only when both checks pass.
     */
    private boolean sendRequest(){
        if(profile == null)
            return false;

        SoapRequest sRequest = new SoapRequest(profile, helperClass);

        if(sRequest.sendGetDocument(document)) {
            if (sRequest.canGetResponse()) {
                parser = sRequest.getResponseBodyXml();
                return true;
            }
            else {
                errorString = sRequest.getErrorString();
                return false;
            }
        }
        else{
            errorString = sRequest.getErrorString();
            return false;
        }
    }

    private boolean readResponse () {
        try {
            int eventType = parser.getEventType();

            return readXml(eventType);
        }
        catch (XmlPullParserException e){
            errorString = e.toString();
            return false;
        }
    }

    /**
     * Drives the pull parser from its current event to END_DOCUMENT, handing each event to
     * handleEvent and advancing with next(). A false result or a parser exception stops the walk
     * at once, so the rest of that response is not stored.
     */
    private boolean readXml(int eventType){
        while (eventType != XmlPullParser.END_DOCUMENT){
            if(handleEvent(eventType)) {
                try {
                    eventType = parser.next();
                }
                catch (Exception e){
                    errorString = e.toString();
                    return false;
                }
            }
            else
                return false;
        }

        return true;
    }

    private boolean handleEvent(int eventType){
        // getName returns null for text and document events; those events fall to default and
        // never reach the string switches, which would throw on null.
        String tagName = parser.getName();

        switch(eventType){
            case XmlPullParser.START_TAG:
                return handleStartOfElement(tagName);
            case XmlPullParser.END_TAG:
                return handleEndOfElement(tagName);
            default:
                return true;
        }
    }

    private boolean handleStartOfElement(String tagName){
        try {
            // Inside a line every start tag is treated as a possible field; outside a line, only
            // the line element opens a new line object and raises the count.
            if(tempLine != null){
                return setPOSTransInventoryLineFieldFromElement(tagName);
            }
            else {
                switch(tagName){
                    case "POS_Trans._Inv._Lines": {
                        tempLine = new POSTransInventoryLineTable(db, true);
                        noOfDocuments++;
                        break;
                    }
                    default: break;
                }
            }

            return true;
        }
        catch(Exception e){
            errorString = e.toString();
            return false;
        }
    }

    /**
     * nextText returns the element's text and leaves the parser on that element's end tag, so
     * field end tags never reach handleEndOfElement. For example, <Quantity>2.5</Quantity> sets
     * quantity to 2.5. Non-numeric text in Line_No. or in a quantity tag throws, and the whole
     * pass fails. Unlisted tags are skipped.
     */
    private boolean setPOSTransInventoryLineFieldFromElement(String tagName){
        try{
            switch (tagName){
                case "Transaction_No.": { tempLine.transactionNo = parser.nextText(); break; }
                case "Line_No.": { tempLine.lineNo = Integer.parseInt(parser.nextText()); break; }
                case "Store_No.": { tempLine.storeNo = parser.nextText(); break; }
                case "Item_No.": { tempLine.itemNo = parser.nextText(); break; }
                case "Variant_Code": { tempLine.variantCode = parser.nextText(); break; }
                case "Item_Description": { tempLine.itemDescription = parser.nextText(); break; }
                case "Item_Description_2": { tempLine.itemDescription2 = parser.nextText(); break; }
                case "Quantity": { tempLine.quantity = Double.parseDouble(parser.nextText()); break; }
                case "Outstanding_Qty.": { tempLine.outstandingQty = Double.parseDouble(parser.nextText()); break; }
                case "Unit_of_Measure": { tempLine.unitOfMeasure = parser.nextText(); break; }
                case "UOM_Qty.": { tempLine.uomQty = Double.parseDouble(parser.nextText()); break; }
                case "Quantity__Base_": { tempLine.quantityBase = Double.parseDouble(parser.nextText()); break; }
                case "Outstanding_Qty.__Base_": { tempLine.outstandingQtyBase = Double.parseDouble(parser.nextText()); break; }
                case "Vendor_No.": { tempLine.vendorNo = parser.nextText(); break; }
                case "Vendor_Item_No.": { tempLine.vendorItemNo = parser.nextText(); break; }
                // Only the exact text true gives 1; anything else, including TRUE or an empty
                // string, gives 0.
                case "Receive_-_Confirm_Scan": { tempLine.receiveConfirmScan = "true".equals(parser.nextText()) ? 1 : 0; break; }
                case "Serial_No.": { tempLine.serialNo = parser.nextText(); break; }
                default: break;
            }

            return true;
        }
        catch(Exception e){
            errorString = e.toString();
            return false;
        }
    }

    private boolean handleEndOfElement(String tagName){
        try{
            switch (tagName){
                // The finished line is inserted only when get() returns false, so a line that
                // get() already finds is not inserted twice. Clearing tempLine lets the next line
                // element start fresh. An end tag with no open line throws on the null object and
                // is reported as failure.
                case "POS_Trans._Inv._Lines": {
                    if(!tempLine.get())
                        tempLine.insert();

                    tempLine = null;
                    break;
                }
                default: break;
            }

            return true;
        }
        catch(Exception e){
            errorString = e.toString();
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        new POSTransInventoryHeaderTable(db, true);
        new POSTransInventoryLineTable(db, true);

        for (POSTransInventoryHeaderTable doc : POSTransInventoryHeaderTable.filter(db, null)) {
            documentNo = doc.transactionNo;

            if (!writeDocument())
                return false;

            if (!sendRequest())
                return false;

            if (!readResponse())
                return false;
        }

        if (!processDeletion())
            return false;

        if (!insertFromTempTable()) {
            return false;
        }

        if (!modifyFromTempTable())
            return false;

        // The lines are listed once more after reconciliation, and the result is not kept.
        POSTransInventoryLineTable.filter(db, null);

        db.close();

        return true;
    }
}
