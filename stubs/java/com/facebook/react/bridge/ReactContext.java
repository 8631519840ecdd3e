// Stand-in for React Native's ReactContext and the bridge behind it (the real runtime needs Android-only
// native libraries and a JS engine). Holds the current activity and the native modules by name; JS's
// side is callNativeModule, which runs a @ReactMethod on the context's own native-modules thread (a
// Looper thread, as the bridge's), and the events that modules emit through RCTDeviceEventEmitter are
// kept in order for getEmittedEvents / awaitEvent.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.HandlerThread;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ReactContext extends ContextWrapper {

    /** An event a module emitted to JS. */
    public record Event(String name, Object data) {
    }

    /** What a native method's Promise was rejected with, as JS's promise sees it. */
    public static class Rejection extends RuntimeException {
        public Rejection(String message) {
            super(message);
        }
    }

    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private volatile Activity currentActivity;
    private Handler nativeModulesThread;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** Registers a module under its getName(); a second module under one name is an error. */
    public synchronized void addNativeModule(NativeModule module) {
        NativeModule old = modules.putIfAbsent(module.getName(), module);
        if (old != null) {
            throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                    + " tried to override " + old.getClass().getSimpleName() + " for module name "
                    + module.getName());
        }
    }

    public synchronized NativeModule getNativeModule(String name) {
        return modules.get(name);
    }

    public synchronized List<String> getNativeModuleNames() {
        return new ArrayList<>(modules.keySet());
    }

    /**
     * JS's call: runs module.method(args) on the native-modules thread. JS numbers may come as any
     * Number. When the method ends in a Promise, the host makes it and the future settles with it
     * (reject as a Rejection); otherwise the future gets the method's return value. What the method
     * throws fails the future.
     */
    public CompletableFuture<Object> callNativeModule(String moduleName, String methodName, Object... args) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        nativeModulesThread().post(() -> {
            try {
                NativeModule module = getNativeModule(moduleName);
                if (module == null) {
                    throw new IllegalArgumentException("No native module " + moduleName);
                }
                Method method = findReactMethod(module, methodName, args.length);
                Class<?>[] types = method.getParameterTypes();
                Object[] values = Arrays.copyOf(args, types.length);
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(args[i], types[i]);
                }
                boolean promised = types.length == args.length + 1;
                if (promised) {
                    values[args.length] = new Promise() {
                        @Override
                        public void resolve(Object value) {
                            result.complete(value);
                        }

                        @Override
                        public void reject(String message) {
                            result.completeExceptionally(new Rejection(message));
                        }
                    };
                }
                Object value = method.invoke(module, values);
                if (!promised) {
                    result.complete(value);
                }
            } catch (InvocationTargetException e) {
                result.completeExceptionally(e.getCause());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    private static Method findReactMethod(NativeModule module, String name, int argCount) {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length == argCount
                    || (types.length == argCount + 1 && types[argCount] == Promise.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException(module.getName() + "." + name + " with " + argCount
                + " arguments is not a @ReactMethod");
    }

    private static Object convert(Object arg, Class<?> type) {
        if (arg instanceof Number) {
            Number number = (Number) arg;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        return arg;
    }

    private synchronized Handler nativeModulesThread() {
        if (nativeModulesThread == null) {
            HandlerThread thread = new HandlerThread("mqt_native_modules");
            thread.setDaemon(true);
            thread.start();
            nativeModulesThread = new Handler(thread.getLooper());
        }
        return nativeModulesThread;
    }

    /**
     * React Native hands out a proxy for any registered JavaScriptModule; this stub has only
     * RCTDeviceEventEmitter and throws for the rest.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        // Events are only recorded for getEmittedEvents and awaitEvent, and nothing reaches JS,
        // unlike React Native, which sends them to the JS event emitter.
        RCTDeviceEventEmitter emitter = (eventName, data) -> {
            synchronized (events) {
                events.add(new Event(eventName, data));
                events.notifyAll();
            }
        };
        return jsInterface.cast(emitter);
    }

    /** The events emitted so far, in order. */
    public List<Event> getEmittedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The first event of that name, waiting for it up to timeoutMillis; null if none came. */
    public Event awaitEvent(String name, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (true) {
                for (Event event : events) {
                    if (event.name().equals(name)) {
                        return event;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                events.wait(left);
            }
        }
    }
}
