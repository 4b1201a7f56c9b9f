/*
 * Packs a staff ID, store number and password into one JSON object for a staff logon.
 */
package com.talnetec;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWriter {
    public static JSONObject writeStaffLogon(String staffId, String storeNo, String password) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("staffId", staffId);
            obj.put("storeNo", storeNo);
            obj.put("password", password);
        } catch (JSONException e) {}

        // If a put throws, the object returns with only the keys added before it.
        return obj;
    }
}
