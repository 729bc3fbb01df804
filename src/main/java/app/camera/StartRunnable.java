/*
 * Runnable that sets its owner's outer controller as started under that controller's lock, then
 * calls runStart after the lock is released.
 */
package app.camera;

public class StartRunnable implements Runnable {
	public final Camera2Controller.Starter owner;

	public StartRunnable(final Camera2Controller.Starter owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		synchronized(owner.outer.lock) {
			owner.outer.started = true;
		}
		Camera2Controller.runStart(owner.outer);
	}
}
