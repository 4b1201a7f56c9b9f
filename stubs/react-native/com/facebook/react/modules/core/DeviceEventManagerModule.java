// Stand-in for React Native's DeviceEventManagerModule: RCTDeviceEventEmitter is the JS module that events go to.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
