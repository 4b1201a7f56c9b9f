// Stand-in for React Native's ReadableArray: an array that the JS side passes in.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    int getInt(int index);

    double getDouble(int index);

    ReadableMap getMap(int index);
}
