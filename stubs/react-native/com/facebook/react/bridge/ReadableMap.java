// Stand-in for React Native's ReadableMap: a map that the JS side passes in.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);
}
