package app.model;

/**
 * A place with coordinates and a name.
 */
public final class Place {
    /**
     * Plain mutable fields with no range checks; name may be null.
     */
    public double latitude;
    public double longitude;
    public String name;
}
