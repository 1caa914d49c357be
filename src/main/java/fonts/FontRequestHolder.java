package fonts;

/**
 * Holds the callback that a retrieved font is handed to.
 */
public final class FontRequestHolder {
    public Object callback;
}
