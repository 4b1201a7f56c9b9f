// Stand-in for React Native's WritableArray: an array that goes to the JS side.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap map);
}
