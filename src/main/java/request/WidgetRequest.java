package request;

/**
 * A widget data request: the url it is posted to and the body it sends.
 */
public final class WidgetRequest {
    public final Object a;
    public final Object b;

    public WidgetRequest(Object url, Object body) {
        a = url;
        b = body;
    }
}
