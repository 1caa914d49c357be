/*
 * An immutable url and body pair, set once in the constructor; neither is checked, so a null is
 * kept as given.
 */
package request;

/**
 * A widget data request: the url it is posted to and the body it sends.
 */
public final class WidgetRequest {
    public final String url;
    public final String body;

    public WidgetRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
