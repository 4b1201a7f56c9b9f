// Stand-in for React Native's ReactApplication: the Application that hands its ReactNativeHost to ReactActivity.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
