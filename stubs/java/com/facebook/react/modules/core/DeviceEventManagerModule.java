// Stand-in for React Native's DeviceEventManagerModule: only its RCTDeviceEventEmitter, the JS module
// that native code emits device events through (ReactContext.getJSModule hands one out).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
