package executor;

import app.dispatch.TaskRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Stand-in for the executor library's sequential executor: tasks are queued and run one after
 * another by a drain (TaskRunnable kind 8) handed to the underlying executor.
 */
public class SerialQueueExecutor implements Executor {
	public final ArrayDeque queue = new ArrayDeque();
	/** 1 = idle, 4 = a drain holds the worker slot. Guarded by queue. */
	public int workerState = 1;
	/** Number of times a drain claimed the slot. Guarded by queue. */
	public int workerRunCount;
	private final Executor executor;

	public SerialQueueExecutor(Executor executor) {
		this.executor = executor;
	}

	@Override
	public void execute(Runnable task) {
		synchronized (queue) {
			queue.add(task);
		}
		executor.execute(new TaskRunnable(8, this));
	}
}
