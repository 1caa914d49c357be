package app.compat;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.KeyEventDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

/**
 * An old school Activity with LifecycleOwner & KeyEventDispatcher.Component implementation.
 */
public abstract class LifecycleActivity extends Activity implements LifecycleOwner, KeyEventDispatcher.Component {
    @Override
    public final boolean superDispatchKeyEvent(KeyEvent event) {
        // Calls Activity's own dispatch directly, skipping the override below.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Offers the event to the decor view's listeners first, then hands it to the key event dispatcher.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        // Short-circuits: once the decor view consumes the event, the key event dispatcher never
        // sees it.
        return (decor != null && KeyEventDispatcher.dispatchBeforeHierarchy(decor, event))
                || KeyEventDispatcher.dispatchKeyEvent(this, decor, this, event);
    }

    /**
     * DecorView/super fallback for shortcut processing.
     */
    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        return (decor != null && KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) || super.dispatchKeyShortcutEvent(event);
    }

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the fragment that reports lifecycle events for this plain Activity to the registry.
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Throws when called off the main thread, provided the registry enforces it. Moves the
        // lifecycle to CREATED before state is saved, so observers no longer see it as started.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }
}
