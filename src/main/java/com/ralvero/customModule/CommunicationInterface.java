/*
 * Exposes a JS-callable method that shows a string from JavaScript as a long toast, and a
 * Java-side method that pushes a string back to JavaScript as a device event named "params".
 */
package com.ralvero.customModule;

import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class CommunicationInterface extends ReactContextBaseJavaModule{

    private ReactApplicationContext reactContext;

    public CommunicationInterface(ReactApplicationContext context) {
        super(context);
        reactContext=context;
    }

    @ReactMethod
    public void HandleMessage(String params){
        Toast.makeText(reactContext,params,Toast.LENGTH_LONG).show();
    }

    public void sendMessage(String params){
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("params",params);
    }

    @Override
    public String getName() {
        return "CommunicationInterface";
    }
}
