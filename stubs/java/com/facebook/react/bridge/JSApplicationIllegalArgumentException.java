// Stand-in for React Native's JSApplicationIllegalArgumentException: a native method's error caused by
// what JS passed; the host hands it back to the JS call.
package com.facebook.react.bridge;

public class JSApplicationIllegalArgumentException extends RuntimeException {
    public JSApplicationIllegalArgumentException(String detailMessage) {
        super(detailMessage);
    }
}
