/*
 * Exposes a local SQLite store of inventory data and a back-office connection to a React Native
 * app as a native module. Nearly every bridged method settles a Promise from JS, resolving with
 * maps, arrays or booleans built by the *Table classes, or rejecting with a code and message. The
 * "Get*" helpers refresh a table, and the method then reads it back through the matching filter.
 * sendDocument and sendInventoryTransaction run on a new thread: they build a SOAP document, send
 * it, and on a "0000" response code delete the local header. Login, logout and profile switching
 * update single-record tables and emit "loggedIn"/"loggedOut" device events.
 */
package com.talnetec;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends ReactContextBaseJavaModule {

    /**
     * Provides a database handle through getdb() and the active ConnectionProfileTable through
     * getCurrentProfilesProfile(). The second throws when no profile is set, which is why callers
     * wrap it in try blocks.
     */
    DatabaseHelperClass helperClass;
    /**
     * Created and configured once in the constructor; useRawScan later flips its useRaw flag.
     */
    DataWedge dataWedge;
    /**
     * Kept so later calls can build Intents, schedule jobs, start services and reach the JS event
     * emitter.
     */
    private ReactContext reactContext;

    /**
     * Setup order matters: helperClass must exist before the count query opens the database, and
     * the DataWedge profile is created before its filters are added. The two jobs are scheduled
     * last, once the database has already been opened and read.
     */
    public DatabaseHelper(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        helperClass = new DatabaseHelperClass(reactContext);
        this.reactContext = reactContext;


        dataWedge = new DataWedge(reactContext);
        dataWedge.createProfile();
        dataWedge.addFilters();

        // An aggregate COUNT(*) without GROUP BY always yields exactly one row, so moveToFirst
        // succeeds and column 0 holds the count even when the table is empty.
        String sql = "SELECT COUNT(*) FROM CycleCountItem";
        SQLiteDatabase db = helperClass.getdb();
        Cursor data = db.rawQuery(sql, null);
        data.moveToFirst();

        // The count is only logged, under the tag "SelectCycleCountItems"; nothing else in the
        // constructor uses it.
        Log.i("SelectCycleCountItems", String.valueOf(data.getInt(0)));
        // The cursor is closed before the database so the cursor is not left open on a closed
        // handle.
        data.close();
        db.close();

        // Both job types are scheduled here with no SDK check; setCurrentProfile later reschedules
        // only REC_UPDATE.
        Misc.scheduleJob(this.reactContext, "REC_UPDATE", true);
        Misc.scheduleJob(this.reactContext, "DOC_UPDATE", true);


    }

    /**
     * Stores the flag on the shared DataWedge instance and resolves with null straight away, so
     * the change applies to every later use of that object.
     */
    @ReactMethod
    public void useRawScan(boolean useRaw, Promise promise) {
        dataWedge.useRaw = useRaw;
        promise.resolve(null);
    }

    /**
     * Enqueues the pull with job id 2 (startRecordPull uses 1). The promise resolves as soon as
     * the work is queued, not when the pull finishes, so JS gets no result or error from the pull
     * itself.
     */
    @ReactMethod
    public void startDocumentPull(Promise promise) {
        Intent intent = new Intent(reactContext, DocumentPullIntentService.class);
        DocumentPullIntentService.enqueueWork(reactContext, intent, 2);
        promise.resolve(null);
    }

    /**
     * Same pattern as startDocumentPull, with RecordPullIntentService and job id 1; resolves once
     * queued.
     */
    @ReactMethod
    public void startRecordPull(Promise promise) {
        Intent intent = new Intent(reactContext, RecordPullIntentService.class);
        RecordPullIntentService.enqueueWork(reactContext, intent, 1);
        promise.resolve(null);
    }



    /**
     * Reads the log-in record without a key. A missing record rejects with "err"; otherwise the
     * stored record is resolved as a map whether or not isLoggedIn would report a live session.
     */
    @ReactMethod
    public void getCurrentLogIn(Promise promise) {
        CurrentLogInTable currentLogIn = new CurrentLogInTable(this.helperClass.getdb());
        if(!currentLogIn.get()) {
            promise.reject("err", "Current Log In Record does not exist");
            return;
        }
        promise.resolve(currentLogIn.toWritableMap());
    }

    /**
     * Refresh-then-read: GetCycleCountItems.run() must succeed first, or the promise rejects with
     * its error string. The whole CycleCountItem table is then returned through filter with a null
     * condition, so rows left from earlier runs are included too.
     */
    @ReactMethod
    public void getCycleCountItems(Promise promise) {
        GetCycleCountItems getCycleCountItems = new GetCycleCountItems(this.helperClass);
        if(!getCycleCountItems.run()) {
            promise.reject("err", getCycleCountItems.getErrorString());
            return;
        }

        // Each row becomes one map in the array; an empty table resolves with an empty array
        // rather than rejecting.
        WritableArray arr = new WritableNativeArray();
        for(CycleCountItemTable cycleCountItem :
                CycleCountItemTable.filter(this.helperClass.getdb(), null)) {
            arr.pushMap(cycleCountItem.toWritableMap());
        }
        Log.i("getCycleCountItems", arr.toString());
        promise.resolve(arr);
    }

    /**
     * Same refresh-then-read pattern as getCycleCountItems, for the ItemVariant table.
     */
    @ReactMethod
    public void getItemVariants(Promise promise) {
        GetItemVariants getItemVariants = new GetItemVariants(this.helperClass);
        if(!getItemVariants.run()) {
            promise.reject("err", getItemVariants.getErrorString());
            return;
        }

        WritableArray arr = new WritableNativeArray();
        for(ItemVariantTable itemVariant :
                ItemVariantTable.filter(this.helperClass.getdb(), null)) {
            arr.pushMap(itemVariant.toWritableMap());
        }
        promise.resolve(arr);
    }

    /**
     * Same refresh-then-read pattern, for the Worksheet table. getAllWorksheets reads the same
     * rows without the refresh step.
     */
    @ReactMethod
    public void getWorksheets(Promise promise) {
        GetWorksheets getWorksheets = new GetWorksheets(this.helperClass);
        if(!getWorksheets.run()) {
            promise.reject("err", getWorksheets.getErrorString());
            return;
        }
        WritableArray arr = new WritableNativeArray();
        for(WorksheetTable worksheet :
                WorksheetTable.filter(this.helperClass.getdb(), null)) {
            arr.pushMap(worksheet.toWritableMap());
        }
        promise.resolve(arr);
    }



    /**
     * Same refresh-then-read pattern, for the Serial table.
     */
    @ReactMethod
    public void getSerials(Promise promise) {
        GetSerials getSerials = new GetSerials(this.helperClass);
        if(!getSerials.run()) {
            promise.reject("err", getSerials.getErrorString());
            return;
        }
        WritableArray arr = new WritableNativeArray();
        for(SerialTable serial :
                SerialTable.filter(this.helperClass.getdb(), null)) {
            arr.pushMap(serial.toWritableMap());
        }
        promise.resolve(arr);
    }

    /**
     * Looks up one serial by its serialNo key and rejects with "serialNotFound" when get() finds
     * no row.
     */
    @ReactMethod
    public void getSerial(String serialNo, Promise promise) {
        SerialTable serialTable = new SerialTable(this.helperClass.getdb());
        serialTable.serialNo = serialNo;
        if(serialTable.get()) {
            promise.resolve(serialTable.toWritableMap());
        }
        else {
            promise.reject("serialNotFound", "Serial No: " + serialNo + " does not exist");
        }
    }

    /**
     * The refresh goes through GetDocuments, but the array is built from POSTransInventoryLine
     * rows, one map per line rather than per header.
     */
    @ReactMethod
    public void getDocuments(Promise promise) {
        GetDocuments getDocument = new GetDocuments(this.helperClass);
        if(!getDocument.run()) {
            promise.reject("err", getDocument.getErrorString());
            return;
        }

        WritableArray arr = new WritableNativeArray();
        for(POSTransInventoryLineTable lines :
                POSTransInventoryLineTable.filter(this.helperClass.getdb(), null)) {
            arr.pushMap(lines.toWritableMap());
        }
        promise.resolve(arr);
    }

    /**
     * Same refresh-then-read pattern as the other Get* methods, written with the success branch
     * first; the array is allocated before run() and is discarded if run() fails.
     */
    @ReactMethod
    public void getItems(Promise promise) {
        GetItems getItems = new GetItems(this.helperClass);
        WritableArray arr = new WritableNativeArray();
        if(getItems.run()) {
            for(ItemTable item :
                    ItemTable.filter(this.helperClass.getdb(), null)) {
                arr.pushMap(item.toWritableMap());
            }
            promise.resolve(arr);
        }
        else {
            promise.reject("err", getItems.getErrorString());
        }
    }

    /**
     * Returns how much has been counted for one POS document line. The line is loaded by
     * (transactionNo, lineNo), and quantities are then summed over TransInventoryLine rows that
     * share its transactionNo, itemNo and variantCode, plus serialNo when the line has one. For
     * example, line ("T1", 3) with item "A", variant "V" and serial "" runs the three-argument
     * query and sums every "A"/"V" line of "T1".
     */
    @ReactMethod
    public void getPosTransInventoryLineCountedQty(String transactionNo, int lineNo, Promise promise) {
        SQLiteDatabase db = this.helperClass.getdb();
        POSTransInventoryLineTable posTransInventoryLine = new POSTransInventoryLineTable(db);
        posTransInventoryLine.transactionNo = transactionNo;
        posTransInventoryLine.lineNo = lineNo;
        Cursor data;
        // A missing POS line rejects with "posTransInvLineMissing" before any query runs.
        if(posTransInventoryLine.get()) {
            String sql = "SELECT SUM(quantity) FROM TransInventoryLine " +
                    "WHERE transactionNo = ? AND itemNo = ? AND variantCode = ? AND serialNo = ?";

            String sql2 = "SELECT SUM(quantity) FROM TransInventoryLine " +
                    "WHERE transactionNo = ? AND itemNo = ? AND variantCode = ?";

            // Argument order must match the placeholders: transactionNo, itemNo, variantCode, then
            // serialNo for the four-condition query.
            String[] selectionArgs = {
                posTransInventoryLine.transactionNo,
                    posTransInventoryLine.itemNo,
                    posTransInventoryLine.variantCode,
                    posTransInventoryLine.serialNo};

            String[] selectionArgs2 = {
                    posTransInventoryLine.transactionNo,
                    posTransInventoryLine.itemNo,
                    posTransInventoryLine.variantCode
            };

            // An empty serial drops the serial condition, so matching lines are summed whatever
            // serialNo they carry.
            if(posTransInventoryLine.serialNo.equals("")) {
                data = db.rawQuery(sql2, selectionArgs2);

            }
            else {
                data = db.rawQuery(sql, selectionArgs);
            }

            // SUM without GROUP BY always returns one row; when no lines match, that row's column
            // is NULL.
            if(data.moveToFirst()) {
                double returnData = data.getDouble(0);
                data.close();
                promise.resolve(returnData);
               }
            else {
                promise.reject("sqlError", "SQL Error");
            }
        }
        else {
            promise.reject("posTransInvLineMissing", "POS Trans. Inventory Line " + transactionNo + ", " + lineNo + " does not exist");
        }
    }

    /**
     * fields and values are parallel arrays: values[i] is the filter value for fields[i]. Each
     * entry in fields must be the exact name of a fieldsEnum constant, or valueOf throws
     * IllegalArgumentException. Every exception, including a values array shorter than fields,
     * ends in the catch block as "filterError".
     */
    @ReactMethod
    public void filterPosTransInventoryHeader(ReadableArray fields, ReadableArray values, Promise promise) {
        try {
            POSTransInventoryHeaderTable.fieldsEnum[] fieldsEnums = new POSTransInventoryHeaderTable.fieldsEnum[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                // The value is written onto the enum constant itself; filter then reads the value
                // from that constant, so the constant's last assigned value is what gets applied.
                POSTransInventoryHeaderTable.fieldsEnum fld = POSTransInventoryHeaderTable.fieldsEnum.valueOf(fields.getString(i));
                switch (fld.type) {
                    case STRING:
                        fld.stringValue = values.getString(i);
                        break;
                    case INT:
                        fld.intValue = values.getInt(i);
                        break;
                    // JS numbers reach native code as doubles, so a LONG field is read with
                    // getDouble and truncated toward zero, for example 1700000000000.0 becomes
                    // 1700000000000L.
                    case LONG:
                        fld.longValue = (long) values.getDouble(i);
                        break;
                    case DOUBLE:
                        fld.doubleValue = values.getDouble(i);
                        break;
                }
                // A field that appears twice shares one enum constant, so both array slots hold
                // the value assigned last.
                fieldsEnums[i] = fld;
            }
            WritableArray arr = new WritableNativeArray();
            for (POSTransInventoryHeaderTable posTransInvHeader :
                    POSTransInventoryHeaderTable.filter(this.helperClass.getdb(), fieldsEnums)) {
                arr.pushMap(posTransInvHeader.toWritableMap());
            }
            promise.resolve(arr);
        }
        catch (Exception e){
            promise.reject("filterError", e.toString());
        }
    }

    /**
     * Mirrors filterPosTransInventoryHeader, using POSTransInventoryLineTable's fieldsEnum; the
     * same name-matching, type and parallel-array rules apply.
     */
    @ReactMethod
    public void filterPosTransInventoryLine(ReadableArray fields, ReadableArray values, Promise promise) {
        try {
            POSTransInventoryLineTable.fieldsEnum[] fieldsEnums = new POSTransInventoryLineTable.fieldsEnum[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                POSTransInventoryLineTable.fieldsEnum fld = POSTransInventoryLineTable.fieldsEnum.valueOf(fields.getString(i));
                switch (fld.type) {
                    case STRING:
                        fld.stringValue = values.getString(i);
                        break;
                    case INT:
                        fld.intValue = values.getInt(i);
                        break;
                    case LONG:
                        fld.longValue = (long) values.getDouble(i);
                        break;
                    case DOUBLE:
                        fld.doubleValue = values.getDouble(i);
                        break;
                }
                fieldsEnums[i] = fld;
            }
            WritableArray arr = new WritableNativeArray();
            for(POSTransInventoryLineTable posTransInvLine:
                    POSTransInventoryLineTable.filter(this.helperClass.getdb(), fieldsEnums)) {
                arr.pushMap(posTransInvLine.toWritableMap());
            }
            promise.resolve(arr);
        }
        catch (Exception e) {
            promise.reject("filterError",
                    e.toString());
        }
    }

    /**
     * Looks up a single POS header by transactionNo and rejects with "notFound" when it is absent.
     */
    @ReactMethod
    public void getPosTransInventoryHeader(String transactionNo, Promise promise) {
        POSTransInventoryHeaderTable posTransInventoryHeader = new POSTransInventoryHeaderTable(this.helperClass.getdb());
        posTransInventoryHeader.transactionNo = transactionNo;
        if(posTransInventoryHeader.get()) {
            promise.resolve(posTransInventoryHeader.toWritableMap());
        }
        else {
            promise.reject("notFound",
                    "POS Trans. Inventory Header " + transactionNo + " does not exist");
        }
    }





    /**
     * Runs GetDocumentList and resolves with true on success, not with the list itself; the type
     * argument is not read in this body.
     */
    @ReactMethod
    public void getDocumentList(String type, Promise promise) {
        GetDocumentList getList = new GetDocumentList(this.helperClass);
        if(getList.run()) {
            promise.resolve(true);
        }
        else {
            promise.reject("err", getList.getErrorString());
        }
    }

    /**
     * Sends one POS inventory document to the server off the calling thread. The checks run in
     * order: current connection profile, then an existing log-in record with an active session,
     * then the header itself. The XML is built from the header, the TransInventoryLine rows with
     * the same transactionNo, the profile and the log-in record. It is sent as "IM_SEND_DOCUMENT".
     * Exactly one resolve or reject path runs for each outcome.
     */
    @ReactMethod
    public void sendDocument(String transactionNo, Promise promise) {
        Runnable runnable = () -> {
            final ConnectionProfileTable profile;
            try {
                // Any exception from getCurrentProfilesProfile is reported as
                // "connProfileMissing", and the thread stops there.
                profile = helperClass.getCurrentProfilesProfile();

            }
            catch (Exception e) {
                promise.reject("connProfileMissing",
                        "Connection Profile has not been set");
                return;
            }
            final CurrentLogInTable logInTable;
            try {
                logInTable = new CurrentLogInTable(this.helperClass.getdb());
                // Both checks must pass: a log-in record must exist, and
                // CurrentLogInTable.isLoggedIn must report true.
                if (!logInTable.get() || !CurrentLogInTable.isLoggedIn(this.helperClass.getdb())) {
                    promise.reject("notLoggedIn", "User is not logged in");
                    return;
                }
            }
            catch (Exception e) {
                // If rejecting itself throws, one more reject with a different code is attempted
                // before the thread returns.
                try {
                    promise.reject("notLoggedIn", "User is not logged in");
                }
                catch (Exception ee) {
                    promise.reject("connProfileMissing",
                            "Connection Profile has not been set");
                }
                return;
            }
            try {
                POSTransInventoryHeaderTable header = new POSTransInventoryHeaderTable(this.helperClass.getdb());
                header.transactionNo = transactionNo;
                if (header.get()) {
                    SoapXMLWriter soapXMLWriter = new SoapXMLWriter();
                    // Lines are selected by string filter on the transactionNo column, using the
                    // header's own transactionNo as loaded by get().
                    String[] filterFields = {"transactionNo"};
                    String[] values = {header.transactionNo};
                    if (soapXMLWriter.writeSendDocument(header,
                            TransInventoryLineTable.filter(this.helperClass.getdb(), filterFields, values),
                            profile,
                            logInTable)) {
                        try {
                            SoapRequest soapRequest = new SoapRequest(profile, this.helperClass);
                            // sendRetailWebServiceRequest returns false on transport or request
                            // failure; its error string then becomes the "requestError" message.
                            if (soapRequest.sendRetailWebServiceRequest(soapXMLWriter.getDocument(), "IM_SEND_DOCUMENT")) {
                                WritableMap map = soapRequest.getResponseMap();
                                Log.i("sendDocumentResponse", map.toString());
                                if (map.hasKey("responseCode")) {
                                    // "0000" is the only code treated as success. Any other code
                                    // rejects with the server's responseText when present, or with
                                    // "responseTExtNotFound" when it is not.
                                    if (map.getString("responseCode").equals("0000")) {
                                        // The delete call settles the promise: true when the
                                        // header is gone, or "couldnotdelete" on failure. JS
                                        // therefore hears about success only after the local
                                        // header is removed.
                                        this.deletePosTransInventoryHeader(transactionNo, promise);
                                    } else if (map.hasKey("responseText")) {
                                        promise.reject("responseError",
                                                map.getString("responseText"));
                                    } else {
                                        promise.reject("responseTExtNotFound",
                                                "Response Text not found");
                                    }
                                } else {
                                    promise.reject("responseCodeNotFound",
                                            "Response Code not found");
                                }
                            } else {
                                promise.reject("requestError", soapRequest.getErrorString());
                            }
                        }
                        catch (Exception e) {
                            // Any exception thrown while building or sending the request is
                            // reported under "connProfileMissing", carrying the exception text.
                            promise.reject("connProfileMissing", e.toString());
                        }
                    }
                    else {
                        promise.reject("xmlError", soapXMLWriter.getErrorString());
                    }
                }
                else {
                    promise.reject("headerNotExist", "Trans. Inventory Header " + transactionNo + " does not exist");
                }
            }
            catch (Exception e) {
                // Catches anything not handled above, such as a failure inside header.get() or
                // filter, and reports it as "unknownError".
                try {
                    promise.reject("unknownError", e.toString());
                }
                catch (Exception ee) {
                    promise.reject("notLoggedIn", "User is not logged in");
                }

            }
        };
        // The method returns right away; the promise is settled later from this thread, once the
        // network exchange ends.
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Deleting a line that does not exist resolves with true, so repeated calls succeed. For an
     * existing line, the promise resolves with delete()'s boolean result instead of rejecting on
     * false.
     */
    @ReactMethod
    public void deletePosTransInventoryLine(String transactionNo, int lineNo, Promise promise) {
        POSTransInventoryLineTable line = new POSTransInventoryLineTable(this.helperClass.getdb());
        try {
            line.transactionNo = transactionNo;
            line.lineNo = lineNo;
            if (!line.get()) {
                promise.resolve(true);
                return;
            }
            promise.resolve(line.delete());
        }
        catch (Exception e) {
            // Exceptions are logged at error level and also rejected, so the failure appears both
            // in logcat and in JS.
            Log.e("deletePosTransLineError", e.toString());
            promise.reject("deletePosTransLineError", e.toString());
        }
    }

    /**
     * A missing header resolves with true. An existing header that fails to delete rejects with
     * "couldnotdelete". sendDocument relies on this method to settle its promise.
     */
    @ReactMethod
    public void deletePosTransInventoryHeader(String transactionNo, Promise promise) {
        POSTransInventoryHeaderTable header = new POSTransInventoryHeaderTable(this.helperClass.getdb());
        header.transactionNo = transactionNo;
        if(header.get()) {
            if(header.delete()) {
                promise.resolve(true);
            }
            else {
                promise.reject("couldnotdelete", "Could not delete POS Trans. Inventory Header " + transactionNo);
            }
        }
        else {
            promise.resolve(true);
        }
    }

    /**
     * Counterpart of sendDocument for TransInventoryHeader records, sent as
     * "IM_SEND_INVENTORY_TRANSACTION". Unlike sendDocument, it checks no log-in state, and the XML
     * is built from the header and its lines only. The profile is fetched inside the try, so a
     * missing profile also reports as "connProfileMissing".
     */
    @ReactMethod
    public void sendInventoryTransaction(String transactionNo, Promise promise) {
        Runnable runnable = () -> {
            TransInventoryHeaderTable header = new TransInventoryHeaderTable(this.helperClass.getdb());
            // get takes the key directly here, while the POS table classes read transactionNo from
            // a field.
            if (header.get(transactionNo)) {
                SoapXMLWriter soapXMLWriter = new SoapXMLWriter();
                String[] filterFields = {"transactionNo"};
                String[] values = {header.transactionNo};
                if (soapXMLWriter.writeInventoryTransaction(header, TransInventoryLineTable.filter(this.helperClass.getdb(), filterFields, values))) {
                    try {
                        SoapRequest soapRequest = new SoapRequest(this.helperClass.getCurrentProfilesProfile(), this.helperClass);
                        // The full request XML is logged at info level before it is sent.
                        Log.i("sendInventoryTrans", soapXMLWriter.getDocument());
                        if (soapRequest.sendRetailWebServiceRequest(soapXMLWriter.getDocument(), "IM_SEND_INVENTORY_TRANSACTION")) {
                            WritableMap map = soapRequest.getResponseMap();
                            if (map.hasKey("responseCode")) {
                                if (map.getString("responseCode").equals("0000")) {
                                    // After a successful send, a "CycleCountItems" DataPuller is
                                    // started, and then the header is deleted. The delete result,
                                    // not the puller, decides how the promise settles.
                                    DataPuller puller = new DataPuller(this.reactContext, "CycleCountItems");
                                    puller.start();
                                    this.deleteTransInventoryHeader(transactionNo, promise);
                                } else if (map.hasKey("responseText")) {
                                    promise.reject("responseError", map.getString("responseText"));
                                } else {
                                    promise.reject("responseTExtNotFound", "Response Text not found");
                                }
                            } else {
                                promise.reject("responseCodeNotFound", "Response Code not found");
                            }
                        }
                        else {
                            promise.reject("requestError", soapRequest.getErrorString());
                        }
                    }
                    catch (Exception e) {
                        promise.reject("connProfileMissing", e.toString());
                    }
                }
                else {
                    promise.reject("xmlError", soapXMLWriter.getErrorString());
                }
            }
            else {
                // A missing header rejects with "headerNotExist", and nothing is sent.
                promise.reject("headerNotExist", "Trans. Inventory Header " + transactionNo + " does not exist");
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Deletes by key without loading the row first. delete() returning false rejects with
     * "couldNotDelete", so a missing header may reject here, unlike deletePosTransInventoryHeader.
     */
    @ReactMethod
    public void deleteTransInventoryHeader(String transactionNo, Promise promise) {
        TransInventoryHeaderTable transInventoryHeader = new TransInventoryHeaderTable(this.helperClass.getdb());
        transInventoryHeader.transactionNo = transactionNo;
        if(transInventoryHeader.delete()) {
            promise.resolve(true);
        }
        else {
            promise.reject("couldNotDelete", "Could not delete Trans Inventory Header. Please try again later");
        }
    }

    /**
     * The line must exist, or the promise rejects with "transInventoryLineNoExist"; this differs
     * from deletePosTransInventoryLine, which resolves true for a missing line.
     */
    @ReactMethod
    public void deleteTransInventoryLine(String transactionNo, int lineNo, Promise promise) {
        TransInventoryLineTable transInventoryLine = new TransInventoryLineTable(this.helperClass.getdb());
        if(transInventoryLine.get(transactionNo, lineNo)) {
            if(transInventoryLine.delete()) {
                promise.resolve(true);
            }
            else {
                promise.reject("couldNotDelete", "Could not delete Trans Inventory Line. Please try again later");
            }
        }
        else {
            promise.reject("transInventoryLineNoExist", "Trans. Inventory Line " + transactionNo + ", " + lineNo + " does not exist");
        }
    }

    /**
     * Fields come from the JS map, but storeNo and posTerminalNo are always overwritten from the
     * current connection profile. Any exception in this block, including one from fromReadableMap,
     * is reported as "connProfileMissing".
     */
    @ReactMethod
    public void insertTransInventoryLine(ReadableMap map, Promise promise) {
        try {
            ConnectionProfileTable connectionProfile = this.helperClass.getCurrentProfilesProfile();
            TransInventoryLineTable transInventoryLine = new TransInventoryLineTable(this.helperClass.getdb());
            transInventoryLine.fromReadableMap(map);
            transInventoryLine.storeNo = connectionProfile.storeNo;
            transInventoryLine.posTerminalNo = connectionProfile.posTerminalNo;
            if (transInventoryLine.insert()) {
                promise.resolve(true);
            } else {
                promise.reject("couldNotInsert", "Could not insert");
            }
        }
        catch (Exception e) {
            promise.reject("connProfileMissing", "Connection Profile has not been set");
        }
    }

    /**
     * The map must contain transactionNo and lineNo for the lookup. get loads the stored line,
     * fromReadableMap applies the map onto it, and modify writes it back. The success of get is
     * not checked before modify runs.
     */
    @ReactMethod
    public void modifyTransInventoryLine(ReadableMap map, Promise promise) {
        TransInventoryLineTable transInventoryLine = new TransInventoryLineTable(this.helperClass.getdb());
        transInventoryLine.get(map.getString("transactionNo"), map.getInt("lineNo"));
        transInventoryLine.fromReadableMap(map);
        if(transInventoryLine.modify()) {
            promise.resolve(true);
        }
        else {
            promise.reject("couldNotModify", "Could not modify");
        }
    }

    /**
     * Loads one line by (transactionNo, lineNo) and resolves its map, or rejects with
     * "transInventoryLineNotExist".
     */
    @ReactMethod
    public void getTransInventoryLine(String transactionNo, int lineNo, Promise promise) {
        TransInventoryLineTable transInventoryLine = new TransInventoryLineTable(this.helperClass.getdb());
        if(transInventoryLine.get(transactionNo, lineNo)) {
            promise.resolve(transInventoryLine.toWritableMap());
        }
        else {
            promise.reject("transInventoryLineNotExist", "Trans Inventory Line " + transactionNo + ", " + lineNo + " does not exist");
        }
    }

    /**
     * Filters on transactionNo only. A transaction with no lines resolves with an empty array
     * rather than rejecting.
     */
    @ReactMethod
    public void getTransInventoryLines(String transactionNo, Promise promise) {
        String[] fields = {"transactionNo"};
        String[] values = {transactionNo};
        List<TransInventoryLineTable> transInventoryLines = TransInventoryLineTable.filter(this.helperClass.getdb(), fields, values);
        WritableArray arr = new WritableNativeArray();
        for(int i = 0; i < transInventoryLines.size(); i++) {
            arr.pushMap(transInventoryLines.get(i).toWritableMap());
        }
        promise.resolve(arr);
    }

    /**
     * The worksheet must exist, keyed by worksheetSeqNo. Its cycle count items come from
     * WorksheetTable.getCycleCountItems, so the result is limited to that worksheet.
     */
    @ReactMethod
    public void getWorksheetCycleCountItems(int worksheetSeqNo, Promise promise) {
        WorksheetTable worksheetTable = new WorksheetTable(this.helperClass.getdb());
        worksheetTable.worksheetSeqNo = worksheetSeqNo;
        if(!worksheetTable.get()) {
            promise.reject("worksheetMissing", "Worksheet " + worksheetSeqNo + " does not exist");
            return;
        }
        WritableArray arr = new WritableNativeArray();
        for(CycleCountItemTable item : worksheetTable.getCycleCountItems()) {
            arr.pushMap(item.toWritableMap());
        }
        promise.resolve(arr);
    }

    @ReactMethod
    public void getTransInventoryHeader(String transactionNo, Promise promise) {
        TransInventoryHeaderTable transInventoryHeader = new TransInventoryHeaderTable(this.helperClass.getdb());
        if(transInventoryHeader.get(transactionNo)) {
            promise.resolve(transInventoryHeader.toWritableMap());
        }
        else {
            promise.reject("transInventoryHeaderNotExist", "Trans. Inventory Header " + transactionNo + " does not exist");
        }
    }

    /**
     * The outer catch covers a missing connection profile, and the inner catch covers parse and
     * insert errors. After fromReadableMap, transactionNo is always replaced by
     * Misc.getDateTimeId(), and storeNo and posTerminalNo are replaced from the profile. The
     * resolved map includes the generated transactionNo, which JS needs for adding lines.
     */
    @ReactMethod
    public void insertTransInventoryHeader(ReadableMap ob, Promise promise) {
        try {
            ConnectionProfileTable connectionProfile = this.helperClass.getCurrentProfilesProfile();
            TransInventoryHeaderTable transInventoryHeader = new TransInventoryHeaderTable(this.helperClass.getdb());
            try {
                transInventoryHeader.fromReadableMap(ob);
                transInventoryHeader.transactionNo = Misc.getDateTimeId();
                transInventoryHeader.storeNo = connectionProfile.storeNo;
                transInventoryHeader.posTerminalNo = connectionProfile.posTerminalNo;
                // A false insert rejects and names the generated transactionNo, so the message can
                // be matched to the attempt.
                if(!transInventoryHeader.insert()) {
                    promise.reject("couldNotInsert", "Could not insert Trans Inventory Header " + transInventoryHeader.transactionNo);
                }
                else {
                    promise.resolve(transInventoryHeader.toWritableMap());
                }
            }
            catch (Exception e) {
                promise.reject("parseError", e.toString());
            }
        }
        catch (Exception e) {
            promise.reject("connProfileMissing", "Connection Profile is missing");
        }
    }

    /**
     * The map is applied twice. The first pass supplies transactionNo for the lookup, get then
     * reloads the stored row over those fields, and the second pass reapplies the map on top. For
     * example, {transactionNo: "T1", description: "x"} loads T1 and then sets description to "x"
     * before modify.
     */
    @ReactMethod
    public void modifyTransInventoryHeader(ReadableMap ob, Promise promise) {
        TransInventoryHeaderTable transInventoryHeader = new TransInventoryHeaderTable(this.helperClass.getdb());
        try {
            transInventoryHeader.fromReadableMap(ob);
            if(!transInventoryHeader.get(transInventoryHeader.transactionNo)) {
                promise.reject("recordNotExist", "Trans. Inventory Header " + transInventoryHeader.transactionNo + " does not exist");
            }
            else {
                transInventoryHeader.fromReadableMap(ob);
                if(!transInventoryHeader.modify()) {
                    promise.reject("couldNotModify", "Could not modify Trans Inventory Header " + transInventoryHeader.transactionNo);
                }
                else {
                    promise.resolve(transInventoryHeader.toWritableMap());
                }
            }
        }
        catch (Exception e) {
            promise.reject("parseError", e.toString());
        }
    }

    /**
     * Builds parallel string arrays for TransInventoryHeaderTable.filter. The loop runs over
     * fields.size(), so a values array shorter than fields throws, and the catch reports
     * "transInventoryHeaderFilterError". Every value is read with getString.
     */
    @ReactMethod
    public void filterTransInventoryHeader(ReadableArray fields, ReadableArray values, Promise promise) {
        try {
            String[] filterFields = new String[fields.size()];
            String[] filterValues = new String[values.size()];
            for(int i = 0; i < fields.size(); i++) {
                filterFields[i] = fields.getString(i);
                filterValues[i] = values.getString(i);
            }
            WritableArray arr = new WritableNativeArray();
            for (TransInventoryHeaderTable header:
                    TransInventoryHeaderTable.filter(this.helperClass.getdb(), filterFields, filterValues)) {
                arr.pushMap(header.toWritableMap());
            }
            promise.resolve(arr);
        }
        catch (Exception e) {
            promise.reject("transInventoryHeaderFilterError", e.toString());
        }
    }

    /**
     * Same parallel-array rules as filterTransInventoryHeader, applied to TransInventoryLineTable.
     * Failures are reported as "filterError".
     */
    @ReactMethod
    public void filterTransInventoryLines(ReadableArray fields, ReadableArray values, Promise promise) {
        try {
            String[] filterFields = new String[fields.size()];
            String[] filterValues = new String[values.size()];
            for(int i = 0; i < fields.size(); i++) {
                filterFields[i] = fields.getString(i);
                filterValues[i] = values.getString(i);
            }
            WritableArray arr = new WritableNativeArray();
            for(TransInventoryLineTable line:
                    TransInventoryLineTable.filter(this.helperClass.getdb(), filterFields, filterValues)) {
                arr.pushMap(line.toWritableMap());
            }
            promise.resolve(arr);
        }
        catch (Exception e) {
            promise.reject("filterError",
                    e.toString());
        }
    }

    /**
     * Returns every stored worksheet without running GetWorksheets first, so the result reflects
     * only what is already in the table.
     */
    @ReactMethod
    public void getAllWorksheets(Promise promise) {
        List<WorksheetTable> worksheets = WorksheetTable.filter(this.helperClass.getdb(), null);
        WritableArray array = new WritableNativeArray();
        for(int i = 0; i < worksheets.size(); i++) {
            array.pushMap(worksheets.get(i).toWritableMap());
        }
        promise.resolve(array);
    }

    /**
     * Worksheets are filtered on the current profile's storeNo and on the given type. Both values
     * are assigned onto the fieldsEnum constants before filter reads them. A missing profile falls
     * through to the outer catch as "connectionProfileMissing".
     */
    @ReactMethod
    public void filterWorksheetsByType(int type, Promise promise) {
        try {
            ConnectionProfileTable profile = this.helperClass.getCurrentProfilesProfile();
            WorksheetTable.fieldsEnum[] flds = new WorksheetTable.fieldsEnum[2];
            WorksheetTable.fieldsEnum fld1 = WorksheetTable.fieldsEnum.storeNo;
            fld1.stringValue = profile.storeNo;
            WorksheetTable.fieldsEnum fld2 = WorksheetTable.fieldsEnum.type;
            fld2.intValue = type;
            flds[0] = fld1;
            flds[1] = fld2;

            WritableArray maps = new WritableNativeArray();
            try {
                // Worksheets whose cycle count items are all counted are left out
                for(WorksheetTable worksheetTable:
                        WorksheetTable.filter(this.helperClass.getdb(), flds)) {
                    // A worksheet with no cycle count items at all is still returned; only
                    // worksheets whose items exist and are all counted are dropped.
                    if(!worksheetTable.hasCycleCountItems()) {
                        maps.pushMap(worksheetTable.toWritableMap());
                    }
                    else if(worksheetTable.hasUncountedCycleCountItems())
                            maps.pushMap(worksheetTable.toWritableMap());
                }
                promise.resolve(maps);
            }
            catch (Exception e) {
                // Errors raised while filtering or while checking items reject with
                // "databaseError" and do not reach the outer catch.
                promise.reject("databaseError", e.toString());
            }
        }
        catch (Exception e) {
            promise.reject("connectionProfileMissing", "Connection Profile has not been set");
        }
    }


    /**
     * Resolves with the boolean from CurrentLogInTable.isLoggedIn and never rejects.
     */
    @ReactMethod
    public void isLoggedIn(Promise promise) {
        boolean isLoggedIn = CurrentLogInTable.isLoggedIn(this.helperClass.getdb());
        promise.resolve(isLoggedIn);
    }

    /**
     * When no one is logged in, the method resolves true without touching the table. Otherwise the
     * log-in record is deleted. The "loggedOut" event, with a null payload, is emitted only after
     * a successful delete and after the promise has resolved.
     */
    @ReactMethod
    public void logout(Promise promise) {
        boolean loggedIn = CurrentLogInTable.isLoggedIn(this.helperClass.getdb());
        if(!loggedIn) {
            promise.resolve(true);
            return;
        }
        CurrentLogInTable currentLogInTable = new CurrentLogInTable(this.helperClass.getdb());
        if(!currentLogInTable.delete()) {
            promise.reject("logoutFailed", "Could not process Log Out. Please try again later");
        }
        else {
            promise.resolve(true);
            this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("loggedOut", null);
        }
    }

    /**
     * Authenticates against the server of the current connection profile through
     * Request.staffLogon. On success, the log-in record must already exist: it is updated, never
     * inserted, so a missing record rejects with "logInRecordFailiure". Any exception, including a
     * missing profile or a network failure, rejects with "loginRequestFailed".
     */
    @ReactMethod
    public void login(String staffId, String password, Promise promise) {

        try {
            ConnectionProfileTable profile = this.helperClass.getCurrentProfilesProfile();
            Request request = new Request(profile);
            Request.StaffLogonResponse staffLogonResponse = request.staffLogon(staffId, password);

            if(staffLogonResponse.success) {
                CurrentLogInTable currentLogInTable = new CurrentLogInTable(this.helperClass.getdb());
                if(currentLogInTable.get()) {
                    currentLogInTable.userId = staffLogonResponse.staffId;
                    // The password is stored as given, next to the staff details returned by the
                    // logon response.
                    currentLogInTable.password = password;
                    currentLogInTable.firstName = staffLogonResponse.firstName;
                    currentLogInTable.lastName = staffLogonResponse.lastName;
                    currentLogInTable.nameOnReceipt = staffLogonResponse.nameOnReceipt;
                    currentLogInTable.connectionProfileId = profile.id;
                    // lastLogIn holds milliseconds since the Unix epoch.
                    currentLogInTable.lastLogIn = new Date().getTime();
                    if(currentLogInTable.modify()) {
                        promise.resolve(true);
                        // The promise resolves before the "loggedIn" event is emitted; the event
                        // carries the connection profile id.
                        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("loggedIn", profile.id);
                    }
                    else {
                        promise.reject("err", "Could not Modify Current Log In Record");
                    }
                }
                else {
                    promise.reject("logInRecordFailiure", "Current Log In Record Does not exist");
                }
            }
            else {
                // A failed logon rejects with the server's responseMessage as the text.
                promise.reject("loginFailed", staffLogonResponse.responseMessage);
            }

        }
        catch (Exception e) {
            promise.reject("loginRequestFailed", e.toString());
        }

    }

    /**
     * Uses the profile with the given id, not the current one, so companies can be listed before a
     * profile is selected. The promise resolves with whatever getCompanies returns, and any
     * exception is passed to reject as it is.
     */
    @ReactMethod
    public void getCompanies(int connectionProfileId, Promise promise) {
        ConnectionProfileTable profile = new ConnectionProfileTable(this.helperClass.getdb());
        profile.id = connectionProfileId;
        if(!profile.get()) {
            promise.reject("err", "Connection Profile " + connectionProfileId + "could not be found");
            return;
        }
        Request request = new Request(profile);
        try {
            promise.resolve(request.getCompanies());
        }
        catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Same pattern as getCompanies, calling getPosTerminals on the chosen profile.
     */
    @ReactMethod
    public void getPosTerminals(int connectionProfileId, Promise promise) {
        ConnectionProfileTable profile = new ConnectionProfileTable(this.helperClass.getdb());
        profile.id = connectionProfileId;
        if(!profile.get()) {
            promise.reject("err", "Connection Profile " + connectionProfileId + "could not be found");
            return;
        }
        Request request = new Request(profile);
        try {
            promise.resolve(request.getPosTerminals());
        }
        catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Switching profiles requires the current-profile record to exist already; it is modified,
     * never inserted. After a successful modify, ten data tables are emptied, including unsent
     * TransInventory headers and lines, so nothing loaded under the previous profile stays.
     * Connection profiles and the log-in record are not cleared. REC_UPDATE is then rescheduled to
     * reload the data.
     */
    @ReactMethod
    public void setCurrentProfile(int connectionProfileId, Promise promise) {
        SQLiteDatabase db = this.helperClass.getdb();
        CurrentConnectionProfileTable currentConnectionProfile = new CurrentConnectionProfileTable(db);
        if(!currentConnectionProfile.get()) {
            promise.reject("err", "Current Connection Profile Record does not exist");
            return;
        }
        currentConnectionProfile.connectionProfileId = connectionProfileId;
        if(!currentConnectionProfile.modify()) {
            promise.reject("err", "Could not modify Current Connection Profile");
        }
        else {
            Misc.deleteAllFromTable(db, "Item");
            Misc.deleteAllFromTable(db, "ItemVariant");
            Misc.deleteAllFromTable(db, "Barcode");
            Misc.deleteAllFromTable(db, "Serial");
            Misc.deleteAllFromTable(db, "Worksheet");
            Misc.deleteAllFromTable(db, "POSTransInventoryHeader");
            Misc.deleteAllFromTable(db, "POSTransInventoryLine");
            Misc.deleteAllFromTable(db, "CycleCountItem");
            Misc.deleteAllFromTable(db, "TransInventoryHeader");
            Misc.deleteAllFromTable(db, "TransInventoryLine");
            // Rescheduling runs only on API level 21 and above; on older devices the tables are
            // emptied and stay empty until a pull is started another way.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Misc.scheduleJob(this.reactContext, "REC_UPDATE", true);
            }
            promise.resolve(true);

        }
    }

    /**
     * Deletes the current-profile record only; data tables filled under that profile are left in
     * place.
     */
    @ReactMethod
    public void removeCurrentProfile(Promise promise) {
        CurrentConnectionProfileTable currentProfile = new CurrentConnectionProfileTable(this.helperClass.getdb());
        if(!currentProfile.delete()) {
            promise.reject("err", "Could not modify Current Connection Profile");
        }
        else {
            promise.resolve(true);
        }
    }

    /**
     * Any exception from getCurrentProfilesProfile, such as when no profile is set, rejects with
     * "err" and the exception text.
     */
    @ReactMethod
    public void getCurrentProfile(Promise promise) {
        try {
            ConnectionProfileTable profile = this.helperClass.getCurrentProfilesProfile();
            promise.resolve(profile.toWritableMap());
        }
        catch (Exception e) {
            promise.reject("err", e.toString());
        }
    }

    /**
     * Starts BackgroundDataPull twice, each time with its own Intent, so each start delivers its
     * own jobType extra (REC_UPDATE, then DOC_UPDATE). Resolves with null right after both start
     * requests.
     */
    @ReactMethod
    public void startService(Promise promise) {
        Intent recIntent = new Intent(reactContext, BackgroundDataPull.class);
        recIntent.putExtra("jobType", Misc.REC_UPDATE);
        reactContext.startService(recIntent);
        Intent docIntent = new Intent(reactContext, BackgroundDataPull.class);
        docIntent.putExtra("jobType", Misc.DOC_UPDATE);
        reactContext.startService(docIntent);
        promise.resolve(null);
    }
    /**
     * Looks up one item by itemNo; a missing item rejects with "itemNotFound".
     */
    @ReactMethod
    public void getItem(String itemNo, Promise promise) {
        ItemTable itemTable = new ItemTable(this.helperClass.getdb());
        itemTable.itemNo = itemNo;
        if(!itemTable.get()) {
            promise.reject("itemNotFound", "Item " + itemNo + " does not exist");
        }
        else {
            promise.resolve(itemTable.toWritableMap());
        }
    }

    /**
     * Matches the query as a substring of item description, item number or barcode. For example,
     * "ab" becomes "%ab%", and any % or _ typed by the user also acts as a wildcard. The LEFT JOIN
     * keeps items that have no barcode. DISTINCT stops an item with several matching barcodes from
     * appearing more than once. LIMIT 40 caps the result. SQLite's LIKE ignores case for ASCII
     * letters by default.
     */
    @ReactMethod
    public void searchQuery(String query, Promise promise) {
        SQLiteDatabase db = this.helperClass.getdb();
        String sql = "SELECT DISTINCT Item.* FROM Item LEFT JOIN Barcode ON Item.itemNo = Barcode.itemNo " +
                "WHERE Item.description LIKE ? " +
                "OR Item.itemNo LIKE ? " +
                "OR Barcode.barcodeNo LIKE ? " +
                "LIMIT 40";
        Log.i("sql", sql);
        String[] selectionArgs = {"%" + query + "%", "%" + query + "%", "%" + query + "%"};
        Cursor data = db.rawQuery(sql, selectionArgs);
        WritableArray arr = new WritableNativeArray();
        while(data.moveToNext()) {
            // Each result row is parsed into a fresh ItemTable; the query selects only Item
            // columns, so parseFromCursor sees the Item layout.
            ItemTable item = new ItemTable(db);
            item.parseFromCursor(data);
            arr.pushMap(item.toWritableMap());
        }
        data.close();
        promise.resolve(arr);
    }

    /**
     * Looks up a profile by id and rejects with "connectionProfileNotFound" when get() fails.
     */
    @ReactMethod
    public void getConnectionProfile(int id, Promise promise) {
        ConnectionProfileTable profile = new ConnectionProfileTable(this.helperClass.getdb());
        profile.id = id;
        if(!profile.get()) {
            promise.reject("connectionProfileNotFound", "Connection Profile " + id + " does not exist");
            return;
        }
        promise.resolve(profile.toWritableMap());
    }

    /**
     * Returns every stored connection profile; an empty table resolves with an empty array.
     */
    @ReactMethod
    public void getAllConnectionProfiles(Promise promise) {
        WritableArray arr = new WritableNativeArray();
        for(ConnectionProfileTable profile :
                ConnectionProfileTable.filter(this.helperClass.getdb(), null)) {
            arr.pushMap(profile.toWritableMap());

        }
        promise.resolve(arr);
    }

    /**
     * Inserts the profile built from the map and resolves with true, not with the new record or
     * its id.
     */
    @ReactMethod
    public void addConnectionProfile(ReadableMap ob, Promise promise) {
        ConnectionProfileTable profile = new ConnectionProfileTable(this.helperClass.getdb());
        profile.fromReadableMap(ob);
        if(profile.insert()) {
            promise.resolve(true);
        }
        else {
            promise.reject("err", "Could not insert connection profile");
        }
    }

    /**
     * An id key is required, and that profile must exist. The map is then applied over the loaded
     * record before modify, and the updated record is resolved as a map.
     */
    @ReactMethod
    public void modifyConnectionProfile(ReadableMap ob, Promise promise) {
        ConnectionProfileTable connectionProfile = new ConnectionProfileTable(this.helperClass.getdb());
        if(!ob.hasKey("id")) {
            promise.reject("idMissing", "ID is missing");
            return;
        }
        connectionProfile.id = ob.getInt("id");
        if(!connectionProfile.get()) {
            promise.reject("err", "Connection Profile " + connectionProfile.id + " does not exist");
            return;
        }
        connectionProfile.fromReadableMap(ob);
        if(connectionProfile.modify()) {
            promise.resolve(connectionProfile.toWritableMap());
        }
        else {
            promise.reject("err", "Could not modify Connection Profile");
        }
    }


    /**
     * A missing profile resolves with true, so deleting twice succeeds. The current-profile record
     * is not checked or changed, even if it points at this id.
     */
    @ReactMethod
    public void deleteConnectionProfile(int id, Promise promise) {
        ConnectionProfileTable connectionProfileTable = new ConnectionProfileTable(this.helperClass.getdb());
        connectionProfileTable.id = id;
        if(!connectionProfileTable.get()) {
            promise.resolve(true);
            return;
        }
        if(connectionProfileTable.delete()) {
            promise.resolve(true);
        }
        else {
            promise.reject("fail", "Failed to delete Connection Profile " + id);
        }
    }

    /**
     * Returns every stored item without a refresh, unlike getItems.
     */
    @ReactMethod
    public void getAllItems(Promise promise) {
        WritableArray arr = new WritableNativeArray();
        for(ItemTable item : ItemTable.filter(this.helperClass.getdb(), null)){
            arr.pushMap(item.toWritableMap());
        }
        promise.resolve(arr);
    }

    /**
     * Returns every stored cycle count item without a refresh, unlike getCycleCountItems.
     */
    @ReactMethod
    public void getAllCycleCountItems(Promise promise) {
        WritableArray arr = new WritableNativeArray();
        for(CycleCountItemTable cycleCountItem :
                CycleCountItemTable.filter(this.helperClass.getdb(), null)) {
            arr.pushMap(cycleCountItem.toWritableMap());
        }
        promise.resolve(arr);

    }
    /**
     * JSONObject.put returns the same object, so the assignment keeps the original instance. On
     * JSONException, the object is returned without the new key instead of the exception being
     * thrown.
     */
    private static JSONObject addToJsonObject(JSONObject ob, String keyName, String value) {
        try {
            ob = ob.put(keyName, value);
        } catch (JSONException e) {
            return ob;
        }
        return ob;
    }

    /**
     * Boolean overload of the helper above, with the same handling when put fails.
     */
    private static JSONObject addToJsonObject(JSONObject ob, String keyName, boolean value) {
        try {
            ob = ob.put(keyName, value);
        } catch (JSONException e) {
            return ob;
        }
        return ob;
    }

    /**
     * Long overload, with the same handling when put fails.
     */
    private static JSONObject addToJsonObject(JSONObject ob, String keyName, long value) {
        try {
            ob = ob.put(keyName, value);
        } catch (JSONException e) {
            return ob;
        }
        return ob;
    }

    /**
     * Int overload, with the same handling when put fails.
     */
    private static JSONObject addToJsonObject(JSONObject ob, String keyName, int value) {
        try {
            ob = ob.put(keyName, value);
        } catch (JSONException e) {
            return ob;
        }
        return ob;
    }

    /**
     * This string is the module name JS uses to reach these methods, so changing it breaks every
     * caller on the JS side.
     */
    @Nonnull
    @Override
    public String getName() {
        return "DatabaseHelper";
    }

    /**
     * Takes no Promise and returns a fixed string.
     */
    @ReactMethod
    public String TestDBHelper() {
        return "This is test";
    }
}
