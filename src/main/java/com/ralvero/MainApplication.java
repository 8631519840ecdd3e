/*
 * Hosts React Native for the app. The anonymous ReactNativeHost lists exactly one package, the
 * MyPackage instance held in a field, so getMyPackage gives native code the same package object
 * that the bridge loaded.
 */
package com.ralvero;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.ralvero.custom.MyPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Made once per application, and getPackages hands back this instance rather than building a
     * new one.
     */
    private final MyPackage myPackage = new MyPackage();

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(myPackage);
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * The registered package, through which native code reaches a module (MyPackage.getInterface).
     */
    public MyPackage getMyPackage() {
        return myPackage;
    }
}
