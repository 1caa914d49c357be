/*
 * Resolves two overloads of ActivityThread.performStopActivity once, when the class initializes,
 * and makes each accessible. Any Throwable during a lookup, such as a platform without that
 * overload, leaves that field null instead of failing class loading, so callers must check for
 * null before invoking.
 */
package app.compat;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * ActivityThread's performStopActivity methods, found by reflection; null when absent.
 */
public final class RecreationMethods {
    public static final Method performStopWithReason = find(IBinder.class, boolean.class, String.class);
    public static final Method performStop = find(IBinder.class, boolean.class);

    private static Method find(Class<?>... parameterTypes) {
        try {
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod("performStopActivity", parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
