/*
 * Emits device events to JavaScript through a React context, either at once with a context the
 * caller passes in or after a delay on a background thread using the shared static context.
 */
package com.ralvero.customModule;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Holds the context in a static field that MyModule's constructor sets; sendEvent through
 * sendEventLater needs a module to have been built first.
 */
public class EventSender {
    public static ReactContext myContext;
    public void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        System.out.println("reactContext=" + reactContext);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
    public void sendEventLater() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits three seconds before emitting; if interrupted, the trace is printed
                    // and the event is still sent.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WritableMap params = Arguments.createMap();
                // Sends an empty map under the event name "EventName".
                sendEvent(myContext,"EventName", params);
            }
        }).start();
    }

}
