// Stand-in for React Native's Promise: settles the JS promise of a native method call
// (ReactContext.callNativeModule makes one when the method's last parameter is a Promise).
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String message);
}
