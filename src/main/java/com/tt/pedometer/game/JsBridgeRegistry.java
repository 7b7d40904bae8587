/*
 * Routes calls from the page to annotated Java methods by name. register scans an object's
 * declared methods for @JsBridgeMethod and stores each method, together with the object to invoke
 * it on, under the annotation's name. dispatch looks that name up, builds the argument array from
 * the parameter annotations and invokes the method reflectively. unregister removes only the names
 * that still point at the given object. methodMap and targets always share the same keys.
 */
package com.tt.pedometer.game;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each @JsBridgeMethod name to its method and calls it with the page's params.
 */
public final class JsBridgeRegistry {
    /**
     * Maps each name to its Method; targets holds the object that the same name is invoked on.
     */
    public final Map<String, Method> methodMap = new HashMap<>();
    private final Map<String, Object> targets = new HashMap<>();

    public void register(Object obj) {
        // getDeclaredMethods covers only the object's own class, so annotated methods inherited
        // from a superclass are not registered.
        for (Method method : obj.getClass().getDeclaredMethods()) {
            JsBridgeMethod annotation = method.getAnnotation(JsBridgeMethod.class);
            if (annotation != null) {
                // setAccessible lets private or package-private bridge methods be invoked.
                method.setAccessible(true);
                // A name already registered by another object is overwritten, so the last register
                // for a name wins.
                methodMap.put(annotation.name(), method);
                targets.put(annotation.name(), obj);
            }
        }
    }

    public void unregister(Object obj) {
        for (Method method : obj.getClass().getDeclaredMethods()) {
            JsBridgeMethod annotation = method.getAnnotation(JsBridgeMethod.class);
            // The identity check stops an earlier owner's unregister from removing a name that a
            // later register has moved to another object.
            if (annotation != null && targets.get(annotation.name()) == obj) {
                methodMap.remove(annotation.name());
                targets.remove(annotation.name());
            }
        }
    }

    /**
     * Returns what a boolean method returns (true: param now holds the sync answer), false for a
     * void method, an unknown name or a failed call.
     */
    public boolean dispatch(String name, String type, String callbackId, JSONObject param) {
        Method method = methodMap.get(name);
        if (method == null) {
            return false;
        }
        // The replacement means readParam and @SyncResult parameters always get an object. When
        // the caller passed null, though, anything written into the new object never reaches the
        // caller.
        if (param == null) {
            param = new JSONObject();
        }
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        // Every annotation is examined, so if a parameter carries several of the three, the last
        // one wins. A parameter with none of them stays null, and a null for a primitive parameter
        // makes invoke throw, which ends as false.
        for (int i = 0; i < types.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof CallbackId) {
                    args[i] = callbackId;
                } else if (annotation instanceof SyncResult) {
                    // The method receives the caller's own object, so whatever it puts there is
                    // the sync answer the caller reads after a true return.
                    args[i] = param;
                } else if (annotation instanceof JsParam) {
                    args[i] = readParam(param, ((JsParam) annotation).name(), types[i]);
                }
            }
        }
        try {
            // For a static method the target is ignored by invoke.
            Object result = method.invoke(targets.get(name), args);
            // Only a Boolean true counts as true. A void method returns null here, and null gives
            // false.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            // invoke wraps the method's own exception in InvocationTargetException, so getCause
            // logs the real error. For argument or access errors the cause may be null.
            PedometerLog.print("luckycat:JsBridgeRegistry", name + " failed: " + e.getCause());
            return false;
        }
    }

    /**
     * Converts param[key] to the parameter's type. A missing key gives 0, false or null, following
     * the opt methods.
     */
    private static Object readParam(JSONObject param, String key, Class<?> type) {
        if (type == int.class) {
            // optInt also parses numeric text, so "150" gives 150. A missing key or non-numeric
            // text gives 0.
            return param.optInt(key);
        } else if (type == boolean.class) {
            Object value = param.opt(key);
            // Numbers count as booleans by being non-zero, so 1 gives true and 0 gives false. Any
            // other value goes through optBoolean, where the text "true" is true.
            return value instanceof Number ? ((Number) value).intValue() != 0 : param.optBoolean(key);
        } else if (type == JSONObject.class) {
            return param.optJSONObject(key);
        } else if (type == JSONArray.class) {
            return param.optJSONArray(key);
        }
        // Any other type, String included, receives the value's text, so 7 becomes "7". An absent
        // key gives null rather than an empty string.
        return param.has(key) ? param.optString(key) : null;
    }
}
