// Stand-in for React Native's ViewManager: the type of what ReactPackage.createViewManagers returns
// (the project registers none).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
