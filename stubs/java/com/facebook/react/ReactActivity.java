// Stand-in for React Native's ReactActivity, the host of the JS app (the real one needs Android-only
// native libraries and a JS engine). When created it makes a ReactApplicationContext whose current
// activity is itself and creates the native modules of every package of the application's
// ReactNativeHost; JS's calls and events then go through getCurrentReactContext().
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Here each activity builds its own context; in React Native the instance manager owns it.
 */
public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = new ReactApplicationContext(getApplicationContext());
        reactContext.setCurrentActivity(this);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
        }
    }

    @Override
    protected void onDestroy() {
        reactContext.setCurrentActivity(null);
        super.onDestroy();
    }

    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }
}
