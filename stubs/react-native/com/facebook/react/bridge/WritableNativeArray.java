// Stand-in for React Native's WritableNativeArray, which keeps its data in native code: a plain Java list whose
// toString prints JSON.
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Unlike React Native's array, add here takes any Object.
 */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public String getString(int index) {
        return (String) get(index);
    }

    @Override
    public int getInt(int index) {
        return ((Number) get(index)).intValue();
    }

    @Override
    public double getDouble(int index) {
        return ((Number) get(index)).doubleValue();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }

    @Override
    public void pushMap(ReadableMap map) {
        add(map);
    }

    @Override
    public String toString() {
        return new JSONArray(this).toString();
    }
}
