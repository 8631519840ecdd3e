/*
 * A React Native native module with no methods of its own; getName exposes it to JavaScript as
 * MyPush.
 */
package com.ralvero.custom;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class MyPush extends ReactContextBaseJavaModule {

    public MyPush(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MyPush";
    }
}
