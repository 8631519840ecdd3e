/*
 * Native module that carries strings between JS and Android under the name
 * "CommunicationInterface". JS calls HandleMessage to show the text as a long toast, and Java code
 * calls sendMessage to emit it to JS listeners as a "params" device event.
 */
package com.ralvero.custom;

import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class CommunicationInterface extends ReactContextBaseJavaModule {
    
    private ReactApplicationContext reactContext;
    
    public CommunicationInterface(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }
    
    @ReactMethod
    public void HandleMessage(String message) {
        Toast.makeText(reactContext, message, Toast.LENGTH_LONG).show();
    }
    
    public void sendMessage(String message){
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("params", message);
    }
    
    @Override
    public String getName() {
        return "CommunicationInterface";
    }
}
