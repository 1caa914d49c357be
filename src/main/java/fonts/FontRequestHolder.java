/*
 * A mutable slot for one FontCallback, null until set.
 */
package fonts;

import androidx.core.content.res.ResourcesCompat.FontCallback;

/**
 * Holds the callback that a retrieved font is handed to.
 */
public final class FontRequestHolder {
    public FontCallback callback;
}
