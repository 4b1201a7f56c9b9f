/*
 * Fetches inventory header documents over SOAP and merges them into the local
 * "POSTransInventoryHeader" table. It queries six combinations of transaction type (Pick, Receive)
 * and value type (Vendor, Customer, Location). For each combination, getDocumentListByType writes
 * a request with SoapXMLWriter, sends it with SoapRequest, and walks the XML reply with a pull
 * parser. Each header is filled field by field in tempHeader between its start and end tags and is
 * stored when the end tag arrives. After all six, the deletion, insert and modify SQL from Misc
 * runs. The fields document, parser, tempHeader and noOfDocuments carry state between these steps,
 * so an instance supports one sequential run.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetDocumentList extends AsyncTask<Void, Void, Boolean>{

    private DatabaseHelperClass helperClass = null;
    private ConnectionProfileTable profile = null;
    private SQLiteDatabase db = null;
    private String errorString = "";
    /**
     * writeDocument writes the request body here and sendRequest reads it, and each of the six
     * combinations overwrites it.
     */
    private String document = "";
    private final String TYPE_PICK = "Pick";
    private final String TYPE_RECEIVE = "Receive";
    private final String VALUE_TYPE_VENDOR = "Vendor";
    private final String VALUE_TYPE_CUSTOMER = "Customer";
    /**
     * Every sendRequest call replaces the parser, so readResponse always walks the latest reply.
     */
    private XmlPullParser parser = null;
    /**
     * Counts header start tags across all six replies without being reset between them. run()
     * skips the merge when it is still zero.
     */
    private int noOfDocuments = 0;
    /**
     * Non-null only between a header's start and end tags. While it is set, every start tag is
     * treated as a field of this header.
     */
    private POSTransInventoryHeaderTable tempHeader = null;
    private String tempResponse = "";

    private String TABLE_NAME = "POSTransInventoryHeader";
    private String TEMP_TABLE_NAME = "POSTransInventoryHeaderTEMP";
    private HashMap<Integer,Misc.TableField> fields = POSTransInventoryHeaderTable.getAllFields();

    public GetDocumentList(DatabaseHelperClass helperClass){

        db = helperClass.getdb();

        try {
            profile = helperClass.getCurrentProfilesProfile();
        } catch (Exception e) {
            errorString = "Connection Profile has not been set";
        }

        this.helperClass = helperClass;
    }

    public String getErrorString(){
        return errorString;
    }

    /**
     * The profile is rechecked because the constructor may have left it null. A writer failure
     * copies the writer's error text so the caller sees why.
     */
    private boolean writeDocument(String transactionType, String valueType){

        if (profile == null) {
            return false;
        }

        SoapXMLWriter writer = new SoapXMLWriter();
        if (writer.writeGetDocumentList(profile, transactionType, valueType)) {
            document = writer.getDocument();
            return true;
        } else {
            errorString = writer.getErrorString();
            return false;
        }

    }

    private boolean processDeletion(){
        String cmdText = Misc.tempDeletionSql(TABLE_NAME, TEMP_TABLE_NAME, fields);
        Cursor data = db.rawQuery(cmdText, null);
        POSTransInventoryHeaderTable table = null;
        while(data.moveToNext()){
            table = new POSTransInventoryHeaderTable(db);
            table.parseFromCursor(data);
            if (!table.delete()){
                errorString = "Failed to delete POS Trans. Inventory Header " + table.transactionNo;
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

    private boolean sendRequest() {

        if (profile == null) {
            return false;
        }

        // Both the send and the response check must succeed. Either failure copies the request's
        // own error text into errorString.
        SoapRequest request = new SoapRequest(profile, helperClass);

        if (request.sendGetDocumentList(document)) {
            if (request.canGetResponse()) {
                Log.i("getDocumentListResponse", request.xmlResponseAsText);
                parser = request.getResponseBodyXml();
                return true;
            } else {
                errorString = request.getErrorString();
                return false;
            }
        } else {
            errorString = request.getErrorString();
            return false;
        }
    }

    public boolean run() {

        // The six combinations run in this order, and the first failure aborts. Headers stored by
        // earlier combinations remain in the database.
        if (!getDocumentListByType(TYPE_PICK, VALUE_TYPE_VENDOR)) {
            return false;
        }

        if (!getDocumentListByType(TYPE_PICK, VALUE_TYPE_CUSTOMER)) {
            return false;
        }

        if (!getDocumentListByType(TYPE_PICK, "Location")) {
            return false;
        }

        if (!getDocumentListByType(TYPE_RECEIVE, VALUE_TYPE_VENDOR)) {
            return false;
        }

        if (!getDocumentListByType(TYPE_RECEIVE, VALUE_TYPE_CUSTOMER)) {
            return false;
        }

        if (!getDocumentListByType(TYPE_RECEIVE, "Location")) {
            return false;
        }

        // With no headers at all, this returns true before the merge steps and before db.close().
        if (noOfDocuments == 0) {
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
    }

    /**
     * Each of the three steps depends on the field the previous one set: writeDocument sets
     * document for sendRequest, and sendRequest sets parser for readResponse.
     */
    public boolean getDocumentListByType(String transactionType, String valueType) {

        if (!writeDocument(transactionType, valueType)) {
            return false;
        }

        if (!sendRequest()) {
            return false;
        }

        if (!readResponse()) {
            return false;
        }

        return true;
    }

    private boolean readResponse() {
        try {
            // The walk begins at whatever event the parser is positioned on when the response is
            // handed over.
            int eventType = parser.getEventType();
            return readXml(eventType);
        } catch (XmlPullParserException e) {
            errorString = e.toString();
            return false;
        }
    }

    private boolean readXml(int eventType) {

        // Every event up to END_DOCUMENT passes through handleEvent. A false from a handler, or an
        // exception from next(), stops the walk with errorString set.
        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (!handleEvent(eventType)) {
                return false;
            }

            try {
                eventType = parser.next();
            } catch (Exception e) {
                errorString = e.toString();
                return false;
            }
        }

        return true;
    }

    private boolean handleEvent(int eventType){

        // getName() only names tag events, and the String switches below are reached only for
        // START_TAG and END_TAG. A null name from text or other events never reaches them, where a
        // switch on null would throw.
        String elementName = parser.getName();

        switch (eventType){

            case XmlPullParser.START_TAG:
                return (handleStartOfElement(elementName));
            case XmlPullParser.END_TAG:
                return handleEndOfElement(elementName);
            default:
                return true;
        }
    }

    private boolean handleStartOfElement(String elementName){

        try {
            // Inside a header, every start tag goes to the field setter, which ignores names it
            // does not list. A nested header tag therefore does not start a second header.
            if (tempHeader != null) {
                return (setPOSTransInventoryHeaderFieldFromElement(elementName));
            }

            switch (elementName) {

                case "POS_Trans._Inv._Header":
                    // Each header start tag creates a new record and adds one to the count that
                    // run() checks.
                    tempHeader = new POSTransInventoryHeaderTable(db, true);
                    noOfDocuments++;
                    break;

            }

            return true;
        } catch (Exception e){
            errorString = e.toString();
            return false;
        }
    }

    private boolean setPOSTransInventoryHeaderFieldFromElement(String elementName) {

        try {
            // Each case reads the element's text with nextText(), which leaves the parser on that
            // element's end tag. readXml's next() then steps past it, so field end tags never
            // reach handleEndOfElement. A field element that contains child elements makes
            // nextText throw.
            switch (elementName) {

                case "Transaction_No.":
                    tempHeader.transactionNo = parser.nextText();
                    break;

                case "Transaction_Type":
                    // Numeric fields go through Integer.parseInt or Double.parseDouble. An empty
                    // or malformed value throws NumberFormatException, which the catch below
                    // records, and that aborts the whole run.
                    tempHeader.transactionType = Integer.parseInt(parser.nextText());
                    break;

                case "Document_Member":
                    tempHeader.documentMember = parser.nextText();
                    break;

                case "Document_Member_Name":
                    tempHeader.documentMemberName = parser.nextText();
                    break;

                case "Document_Type":
                    String type = parser.nextText();
                    tempHeader.documentType = Integer.parseInt(type);
                    break;

                case "Document_No.":
                    tempHeader.documentNo = parser.nextText();
                    break;

                case "P_R_Counting_Header_No":
                    tempHeader.prCountingHeader = parser.nextText();
                    break;

                case "Expected_Date":
                    try {
                        // The date is parsed as yyyy-MM-dd at midnight in the default time zone.
                        // Unlike a bad number, an unparseable date does not fail and is stored as
                        // 0.
                        tempHeader.expectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(parser.nextText()).getTime();
                    } catch (ParseException e) {
                        tempHeader.expectedDate = 0L;
                    }
                    break;

                case "No._of_Items":
                    tempHeader.noOfItems = Integer.parseInt(parser.nextText());
                    break;

                case "Total_Qty":
                    tempHeader.totalQty = Double.parseDouble(parser.nextText());
                    break;

                case "Qty_Left":
                    tempHeader.qtyLeft = Double.parseDouble(parser.nextText());
                    break;
            }

            return true;

        }
        catch(Exception e){
            errorString = e.toString();
            return false;
        }

    }

    private boolean handleEndOfElement(String elementName){
        try {
            switch (elementName){

                case "POS_Trans._Inv._Header":
                    // The header is inserted only when get() returns false. Clearing tempHeader
                    // afterwards makes the next start tag be checked for a new header again.
                    if (!tempHeader.get()) {
                        tempHeader.insert();
                    }
                    tempHeader = null;
                    break;
            }

            return true;

        } catch (Exception e) {
            errorString = e.toString();
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The instance is discarded, so only the constructor's own effect on db matters before the
        // requests run.
        new POSTransInventoryHeaderTable(db, true);
        if (!getDocumentListByType(TYPE_PICK, VALUE_TYPE_VENDOR)) {
            return false;
        }

        if (!getDocumentListByType(TYPE_PICK, VALUE_TYPE_CUSTOMER)) {
            return false;
        }

        if (!getDocumentListByType(TYPE_PICK, "Location")) {
            return false;
        }

        if (!getDocumentListByType(TYPE_RECEIVE, VALUE_TYPE_VENDOR)) {
            return false;
        }

        if (!getDocumentListByType(TYPE_RECEIVE, VALUE_TYPE_CUSTOMER)) {
            return false;
        }

        if (!getDocumentListByType(TYPE_RECEIVE, "Location")) {
            return false;
        }

        // Unlike run(), there is no noOfDocuments check here, so the deletion, insert and modify
        // steps run even when all six replies held no headers.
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
    }
}
