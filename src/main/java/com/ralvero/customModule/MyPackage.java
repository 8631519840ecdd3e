/*
 * Builds the four native modules React Native registers from this package and keeps that list so
 * Java code can fetch a module by position.
 */
package com.ralvero.customModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralvero.custom.VersionModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyPackage implements ReactPackage {

    List<NativeModule> modules;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        modules = new ArrayList<>();
        modules.add(new MyModule(reactContext));
        modules.add(new MyUtils(reactContext));
        modules.add(new CommunicationInterface(reactContext));
        modules.add(new VersionModule(reactContext));
        return  modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    /**
     * Returns null until createNativeModules has run; positions follow insertion order, 0
     * MyModule, 1 MyUtils, 2 CommunicationInterface, 3 VersionModule, and any other position
     * throws IndexOutOfBoundsException.
     */
    public NativeModule getInterface(int pos){
        if (null == modules){
            return null;
        }
        else {
            return modules.get(pos);
        }
    }
}
