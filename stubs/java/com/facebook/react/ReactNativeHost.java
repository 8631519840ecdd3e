// Stand-in for React Native's ReactNativeHost: names the packages whose native modules the JS app gets.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    /** Takes the application it hosts for, as React Native's does; ReactActivity reads getPackages. */
    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();
}
