/*
 * Checked exception thrown by camera operations such as open and getSettings.
 */
package app.camera;

public class CameraException extends Exception {
	private static final long serialVersionUID = 7904697847749213446L;
}
