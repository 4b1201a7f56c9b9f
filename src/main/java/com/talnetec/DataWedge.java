/*
 * Connects the DataWedge scanner service to React Native. On construction it broadcasts the
 * profile's SET_CONFIG and then a request to make that profile the default. On each host resume it
 * registers genericReceiver, which hands every matching broadcast to the shared ObservableObject
 * that this class observes. update turns a "com.talnetec.ACTION" scan into a "tegra_scan" event by
 * resolving the scanned string against the serial, barcode, item and variant tables through
 * DatabaseHelperClass. When useRaw is set, it emits the unchanged string as "tegra_scan_raw"
 * instead, and a "com.talnetec.NEW_PICK" action emits "newPicks".
 */
package com.talnetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.darryncampbell.rndatawedgeintents.ObservableObject;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Observable;
import java.util.Observer;

public class DataWedge implements Observer, LifecycleEventListener {

    ReactContext reactContext;
    DatabaseHelperClass helperClass;
    /**
     * When true, update skips every table lookup and emits the scanned string unchanged; it starts
     * false, so lookups are the default.
     */
    public boolean useRaw = false;

    private static final String RECEIVED_SCAN_SOURCE = "com.symbol.datawedge.source";
    private static final String RECEIVED_SCAN_DATA = "com.symbol.datawedge.data_string";
    private static final String RECEIVED_SCAN_TYPE = "com.symbol.datawedge.label_type";
    private static final String PROFILE_NAME = "BC Inventory Pipe";
    private static final String SET_DEFAULT_PROFILE = "com.symbol.datawedge.api.SET_DEFAULT_PROFILE";
    private static final String ACTION = "com.symbol.datawedge.api.ACTION";
    private static final String SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";

    /**
     * The broadcasts go out in a fixed order: first the profile config, then the request to make
     * it the default. No receiver is registered here, so scans reach update only after
     * onHostResume calls addFilters.
     */
    public DataWedge (ReactContext reactContext) {
        super();

        this.reactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        this.helperClass = new DatabaseHelperClass(this.reactContext);
        // Observable.addObserver ignores an observer that is already present, so the repeat call
        // in onHostResume does not make update run twice per scan.
        ObservableObject.getInstance().addObserver(this);
        this.createProfile();
        this.setCurrentProfile();
    }

    public void setCurrentProfile () {

        Intent i = new Intent();
        i.setAction(ACTION);
        i.putExtra(SET_DEFAULT_PROFILE, PROFILE_NAME);
        this.reactContext.sendBroadcast(i);
    }

    /**
     * Builds the nested SET_CONFIG bundle: each plugin bundle carries a PLUGIN_NAME, RESET_CONFIG
     * "false" and its own PARAM_LIST, while the profile-level keys name and enable the profile.
     */
    public void createProfile () {
        Bundle mainbundle = new Bundle();

        Bundle intentConfigBundle = new Bundle();
        Bundle intentParamBundle = new Bundle();
        Bundle keystrokeConfigBundle = new Bundle();
        Bundle keystrokeParamBundle = new Bundle();

        intentParamBundle.putString("intent_output_enabled", "true");
        // This action has to match the action addFilters registers and the action update tests
        // for, or scans never reach the lookup code.
        intentParamBundle.putString("intent_action","com.talnetec.ACTION");
        intentParamBundle.putInt("intent_delivery", 2);

        intentConfigBundle.putString("PLUGIN_NAME", "INTENT");
        intentConfigBundle.putString("RESET_CONFIG", "false");
        intentConfigBundle.putBundle("PARAM_LIST", intentParamBundle);

        keystrokeParamBundle.putString("keystroke_output_enabled", "false");
        keystrokeConfigBundle.putBundle("PARAM_LIST", keystrokeParamBundle);
        keystrokeConfigBundle.putString("PLUGIN_NAME", "KEYSTROKE");
        keystrokeConfigBundle.putString("RESET_CONFIG", "false");

        mainbundle.putBundle("PLUGIN_CONFIG", intentConfigBundle);
        mainbundle.putBundle("PLUGIN_CONFIG", keystrokeConfigBundle);
        mainbundle.putString("PROFILE_NAME", PROFILE_NAME);
        mainbundle.putString("PROFILE_ENABLED", "true");
        // CREATE_IF_NOT_EXIST asks DataWedge to create the profile only when no profile of this
        // name exists, so sending this on every construction does not duplicate it.
        mainbundle.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        Intent i = new Intent();
        i.setAction(ACTION);
        i.putExtra(SET_CONFIG, mainbundle);
        this.reactContext.sendBroadcast(i);
    }

    @Override
    public void onHostResume() {
        ObservableObject.getInstance().addObserver(this);
        addFilters();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and that is swallowed, so a pause before any resume is harmless. The observer stays
     * attached, but no scans arrive until the next resume registers the receiver again.
     */
    @Override
    public void onHostPause() {
        try {
            this.reactContext.unregisterReceiver(genericReceiver);
        } catch (IllegalArgumentException ignored) {

        }
    }

    @Override
    public void onHostDestroy() {
        // Unlike pause, destroy also detaches this instance from the process-wide
        // ObservableObject, so it stops getting updates altogether.
        ObservableObject.getInstance().deleteObserver(this);
        try {
            this.reactContext.unregisterReceiver(genericReceiver);
        } catch (IllegalArgumentException ignored) {
//            no receiver was registered
        }
    }

    /**
     * arg must be an Intent, since it is cast without a check. The NEW_PICK and scan branches are
     * separate if statements tested one after the other.
     */
    @Override
    public void update(Observable o, Object arg) {
        Intent dataWedgeIntent = (Intent) arg;

        String action = dataWedgeIntent.getAction();
        Log.i("gotAction",action);

        if (action.equals("com.talnetec.NEW_PICK")) {
            this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("newPicks", null);
        }

        if (action.equals("com.talnetec.ACTION")) {

            String scanString = dataWedgeIntent.getStringExtra(RECEIVED_SCAN_DATA);

            // In raw mode no database work is done and no params map is built.
            if (useRaw) {
                this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("tegra_scan_raw", scanString);
                return;
            }

            WritableMap params = new WritableNativeMap();

            // type starts as "error" and changes only on a lookup hit. Serials are tried before
            // barcodes, so a string present in both tables resolves as a serial.
            String type = "error";

            String itemNo = "";
            String variantCode = "";

            // Each lookup sets the key field on a fresh table object and calls get(); the other
            // fields are read only after get() returns true.
            SerialTable serialTable = new SerialTable(this.helperClass.getdb());
            serialTable.serialNo = scanString;

            if (serialTable.get()) {
                type = "serial";
                itemNo = serialTable.itemNo;
                variantCode = serialTable.variantCode;
                params.putString("serialNo",serialTable.serialNo);
            }

            else {
                BarcodeTable barcodeTable = new BarcodeTable(this.helperClass.getdb());
                barcodeTable.barcodeNo = scanString;

                if (barcodeTable.get()) {
                    type = "barcode";
                    itemNo = barcodeTable.itemNo;
                    variantCode = barcodeTable.variantCode;
                    params.putString("barcodeNo",barcodeTable.barcodeNo);
                    params.putString("barcodeUnitOfMeasure",barcodeTable.unitOfMeasure);
                    params.putDouble("qtyPerUom",barcodeTable.qtyPerUom);
                }
            }

            String itemType = "normal";

            // Example: an unknown string "X1" produces a map with barcode "X1", an errorText
            // containing "X1", scanType "error" and no item keys.
            if (type.equals("error")) {
                params.putString("barcode", scanString);
                params.putString("errorText", "Strikamerki/Serial Númer: " + scanString + " fannst ekki");
            }

            else {
                ItemTable itemTable = new ItemTable(this.helperClass.getdb());
                itemTable.itemNo = itemNo;

                if (itemTable.get()) {
                    params.putString("itemNo",itemTable.itemNo);
                    params.putString("vendorItemNo",itemTable.vendorItemNo);
                    params.putString("itemDescription",itemTable.description);
                    params.putString("itemDescription2",itemTable.description2);
                    params.putString("baseUnitOfMeasure",itemTable.baseUnitOfMeasure);
                    params.putInt("itemRequiresSerialInAdjustment",itemTable.requiresSerialInAdjustment);
                    params.putInt("itemRequiresSerialInSales",itemTable.requiresSerialInSales);
                    params.putInt("itemRequiresSerialInPurchase",itemTable.requiresSerialInPurchase);
                    params.putInt("itemRequiresSerialInTransfer",itemTable.requiresSerialInTransfer);

                    // An empty variantCode leaves itemType "normal". A non-empty code must match a
                    // variant row, or the scan becomes an error while the serial or barcode and
                    // item keys already put stay in the map. Example: itemNo "1000" with missing
                    // variant "RED" gives scanType "error" and errorText "Item Variant 1000 - RED
                    // was not found".
                    if (!variantCode.equals("")) {
                        ItemVariantTable itemVariantTable = new ItemVariantTable(this.helperClass.getdb());
                        itemVariantTable.itemNo = itemNo;
                        itemVariantTable.code = variantCode;
                        if (itemVariantTable.get()) {
                            itemType = "variant";
                            params.putString("variantCode",itemVariantTable.code);
                            params.putString("itemVariantDescription",itemVariantTable.description);
                            params.putString("itemVariantDescription2",itemVariantTable.description2);
                        }
                        else {
                            type = "error";
                            params.putString("errorText","Item Variant " + itemNo + " - " + variantCode +" was not found");
                        }
                    }
                }
                else {
                    type = "error";
                    params.putString("errorText","Item No. " + itemNo + " was not found");
                }
            }
            // itemType is sent only for successful scans, so a listener has to check scanType
            // before relying on it.
            if (!type.equals("error")) {
                params.putString("itemType",itemType);
            }
            params.putString("scanType", type);

            this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("tegra_scan", params);
        }
    }

    /**
     * Does no work itself: every received intent is passed to the shared ObservableObject, the
     * subject this class observes.
     */
    public BroadcastReceiver genericReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ObservableObject.getInstance().updateValue(intent);
        }
    };

    /**
     * Unregisters first, ignoring the IllegalArgumentException for a receiver that is not
     * registered, so repeated resumes never leave genericReceiver registered twice.
     */
    public void addFilters () {


        try {
            this.reactContext.unregisterReceiver(genericReceiver);
        } catch (IllegalArgumentException ignored) {

        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnetec.ACTION");
        filter.addCategory("com.symbol.datawedge.api.RESULT_ACTION");
        filter.addAction("android.intent.category.DEFAULT");
        this.reactContext.registerReceiver(genericReceiver, filter);
    }
}
