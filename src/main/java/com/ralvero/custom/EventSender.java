/*
 * Emits device events to JS through a React context. sendEventLater starts a background thread
 * that sleeps three seconds and then sends "EventName" with an empty map, using the static context
 * that MyModule's constructor stores.
 */
package com.ralvero.custom;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventSender {
    public static ReactContext myContext;  //由MyModule构造时传入

    public void sendEvent(ReactContext reactContext,String event, @Nullable WritableMap params) {
        System.out.println("reactContext="+reactContext);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, params);
    }

    public void sendEventLater(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the sleep is interrupted, the trace is printed and the event is still
                    // sent, only sooner.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WritableMap writableMap = Arguments.createMap();
                sendEvent(myContext,"EventName", writableMap);
            }
        }).start();

    }
}
