package app.model;

/**
 * A value shown on the widget, with its average and the name of its unit.
 */
public final class Place {
    /**
     * Plain mutable fields with no range checks; name may be null.
     */
    public double value;
    public double average;
    public String name;
}
