/*
 * Runnable wrapper that calls perform() on the stored PendingWork when run.
 */
package app.camera;

public class ResolutionTask implements Runnable {
	public final Camera2Controller.PendingWork work;

	public ResolutionTask(final Camera2Controller.PendingWork work) {
		this.work = work;
	}

	@Override
	public void run() {
		work.perform();
	}
}
