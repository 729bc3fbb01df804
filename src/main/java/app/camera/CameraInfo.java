/*
 * Abstract source of the camera count and of each camera's facing, by index.
 */
package app.camera;

public abstract class CameraInfo {
	public abstract int getCount();

	public abstract CameraController.Facing getFacing(int camera_id);
}
