package app.compat;

/**
 * Receives the results of a permission request.
 */
public interface PermissionResultCallback {
    /**
     * grantResults is index-aligned with permissions, one entry per permission.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
