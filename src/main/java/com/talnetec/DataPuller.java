/*
 * Pulls data from a server in a background thread and reports failures to the React Native
 * JavaScript side as device events. Each constructor looks up the current connection profile
 * through DatabaseHelperClass and emits a DataPullerError event if that lookup throws. When the
 * thread starts, run picks a job from the method string and works only when both a profile and a
 * method are present.
 */
package com.talnetec;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class DataPuller extends Thread {
    ReactContext context;
    String method = null;
    DatabaseHelperClass dbHelper;
    private ConnectionProfileTable profile = null;

    /**
     * This constructor leaves method null, so run returns straight away once the thread starts.
     */
    public DataPuller(ReactContext context){
        this.context = context;
        this.dbHelper = new DatabaseHelperClass(context);
        try {
            this.profile = this.dbHelper.getCurrentProfilesProfile();
        }
        catch (Exception e) {
            // If the lookup fails, profile stays null, which makes run skip all work.
            WritableMap map = new WritableNativeMap();
            map.putString("errorCode","connectionProfileMissing");
            map.putString("errorText","Connection Profile has not been set");
            this.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataPullerError",map);
        }
    }

    public DataPuller(ReactContext context,String method){
        this.context = context;
        this.dbHelper = new DatabaseHelperClass(context);
        this.method = method;
        try {
            this.profile = this.dbHelper.getCurrentProfilesProfile();
        }
        catch (Exception e) {
            WritableMap map = new WritableNativeMap();
            map.putString("errorCode","connectionProfileMissing");
            map.putString("errorText","Connection Profile has not been set");
            this.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataPullerError",map);
        }
    }

    @Override
    public void run() {
        if (this.profile == null) {
            return;
        }
        if (this.method == null) {
            return;
        }
        // A switch on a null String throws NullPointerException, so the null check above has to
        // come first.
        switch (this.method) {
            case "CycleCountItems":
                GetCycleCountItems getCycleCountItems = new GetCycleCountItems(this.dbHelper);
                // A false result is sent to JavaScript as the event GetCycleCountItemsError,
                // carrying the job's error text.
                if (!getCycleCountItems.run()) {
                    this.emitToDevice("GetCycleCountItemsError",getCycleCountItems.getErrorString());
                }
                break;
            // "Worksheets" is accepted but does nothing.
            case "Worksheets":
                break;
            default:
                return;
        }
    }

    /**
     * The payload is a plain string, while the profile errors above send a map with errorCode and
     * errorText.
     */
    public void emitToDevice (String eventName,String data) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }
}
