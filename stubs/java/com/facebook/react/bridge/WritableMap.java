// Stand-in for React Native's WritableMap: a map handed to JS (the project only passes empty ones).
package com.facebook.react.bridge;

public interface WritableMap {
}
