/*
 * A React Native native module with no methods of its own; getName exposes it to JavaScript as
 * MyPayment.
 */
package com.ralvero.custom;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class MyPayment extends ReactContextBaseJavaModule {

    public MyPayment(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MyPayment";
    }
}
