/*
 * Bundles a small task to run later. The constructor records a kind code, a target and an
 * argument, and run() switches on the kind, casts the two objects and acts on them. Kinds 0
 * through 4 report permission checks to an activity, set a lifecycle callback's activity,
 * unregister lifecycle callbacks, invoke a reflective stop method, or deliver a typeface. The
 * target and argument types must match the kind, or a cast throws ClassCastException.
 */
package app.compat;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.util.Consumer;

import fonts.FontRequestHolder;

import za.co.dorbetor.ei.activity.EnergyInsightWebViewActivity;

/**
 * A Runnable that performs one of several small tasks, chosen by its kind.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(Object targetObj, int targetKind, Object targetArg) {
        kind = targetKind;
        target = targetObj;
        argument = targetArg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String[] perms = (String[]) target;
                // grantResults lines up index by index with perms. An empty perms array still
                // produces a callback, with two empty arrays.
                int[] grantResults = new int[perms.length];
                EnergyInsightWebViewActivity activity = (EnergyInsightWebViewActivity) argument;
                PackageManager packageManager = activity.getPackageManager();
                String packageName = activity.getPackageName();
                int permissionCount = perms.length;
                for (int i = 0; i < permissionCount; i++) {
                    grantResults[i] = packageManager.checkPermission(perms[i], packageName);
                }
                // Request code 100 is fixed here, so the activity receives these results as that
                // request whatever asked for them.
                activity.onRequestPermissionsResult(100, perms, grantResults);
                break;
            }
            case 1: {
                LifecycleCallbacks activityCompatCallbacks = (LifecycleCallbacks) target;
                activityCompatCallbacks.activity = argument;
                break;
            }
            case 2: {
                Application application = (Application) target;
                application.unregisterActivityLifecycleCallbacks((LifecycleCallbacks) argument);
                break;
            }
            case 3: {
                try {
                    // The variant that takes a reason is used when its Method is non-null.
                    // Otherwise the three-argument variant is invoked.
                    if (RecreationMethods.performStopWithReason != null) {
                        RecreationMethods.performStopWithReason.invoke(target, argument, false, "AppCompat recreation");
                    } else {
                        RecreationMethods.performStop.invoke(target, argument, false);
                    }
                } catch (RuntimeException e) {
                    // Only a RuntimeException of exactly that class whose message starts with
                    // "Unable to stop" is rethrown. Subclasses and other messages end here without
                    // logging.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable t) {
                    // Any other failure, including checked reflection exceptions, is logged, and
                    // run() returns normally.
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
                break;
            }
            case 4:
                FontCallback callback = ((FontRequestHolder) target).callback;
                // When the holder has no callback, the typeface is dropped without notice.
                if (callback != null) {
                    callback.onFontRetrieved((Typeface) argument);
                }
                break;
            // Any other kind hands the argument to the target as a Consumer.
            default:
                ((Consumer) target).accept(argument);
        }
    }
}
