/*
 * Adapts a TaskBase to Runnable, so that its runTask can run on an executor with a fixed parameter
 * array given at construction.
 */
package app.async;

public class AsyncTaskRunner implements Runnable {
    public final TaskBase owner;
    public final Integer[] params;

    public AsyncTaskRunner(TaskBase owner, Integer[] params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void run() {
        owner.runTask(params);
    }
}
