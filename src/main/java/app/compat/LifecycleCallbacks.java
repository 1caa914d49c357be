/*
 * Subclasses implement every callback; the untyped public activity field starts null until
 * assigned.
 */
package app.compat;

import android.app.Application;

/**
 * Activity lifecycle callbacks that remember the activity they watch.
 */
public abstract class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public Object activity;
}
