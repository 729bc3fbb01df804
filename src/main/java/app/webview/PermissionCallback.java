/*
 * Receives a permission request as an origin, permission names and an action string, and answers
 * with a boolean.
 */
package app.webview;

public interface PermissionCallback {
    boolean onPermissionRequest(String origin, String[] permissions, String action);
}
