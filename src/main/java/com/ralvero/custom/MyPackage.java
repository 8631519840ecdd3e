/*
 * Registers this app's native modules with React Native and keeps the list it built, so
 * getInterface can hand back a module by position. It adds no view managers.
 */
package com.ralvero.custom;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyPackage implements ReactPackage {

    List<NativeModule> modules;

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {

        // Each call replaces the list with fresh module instances, so getInterface sees only the
        // latest set.
        modules = new ArrayList<>();

        modules.add(new MyModule(reactContext));
        modules.add(new MyPayment(reactContext));
        modules.add(new MyPush(reactContext));
        modules.add(new MyUtils(reactContext));
        modules.add(new ShareModule(reactContext));

        modules.add(new CommunicationInterface(reactContext));
        modules.add(new VersionModule(reactContext));


        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(
            ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    public NativeModule getInterface(int index) {  //返回数组内保存的模块，模块尚未创建时返回null
        if (modules == null) {
            return null;
        } else {
            // Indexes follow the add order: 0 is MyModule and 5 is CommunicationInterface, and an
            // index outside 0..6 throws IndexOutOfBoundsException.
            return modules.get(index);
        }
    }

}
