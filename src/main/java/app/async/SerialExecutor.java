/*
 * Runs submitted Runnables one at a time, in submission order, on the shared AsyncTask thread
 * pool. execute wraps and queues each command, and scheduleNext hands the head of the queue to the
 * pool. activeTask becomes null when the last poll found the queue empty, which tells execute to
 * start the next task at once.
 */
package app.async;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    public static final Executor threadPool = AsyncTask.THREAD_POOL_EXECUTOR;
    public final ArrayDeque<Runnable> taskQueue = new ArrayDeque<>();
    public Runnable activeTask;

    public synchronized void scheduleNext() {
        Runnable next = this.taskQueue.poll();
        this.activeTask = next;
        if (next != null) {
            threadPool.execute(next);
        }
    }

    @Override
    public synchronized void execute(Runnable command) {
        // Wrap the task so the next queued one starts when it finishes
        Runnable wrapped = new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    // Placed in finally so that a throwing command still starts the next task
                    // instead of stalling the queue.
                    SerialExecutor.this.scheduleNext();
                }
            }
        };
        this.taskQueue.offer(wrapped);
        // For example, submit A then B: A starts at once, and B waits until A's finally calls
        // scheduleNext.
        if (this.activeTask == null) scheduleNext();
    }
}
