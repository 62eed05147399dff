package executor;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the executor library's task scheduled on a Handler. The task is held in pendingRef
 * until it runs or is taken away, so it runs at most once.
 */
public class HandlerScheduledTask implements Runnable {
	public final AtomicReference pendingRef;

	public HandlerScheduledTask(Runnable task) {
		pendingRef = new AtomicReference(task);
	}

	@Override
	public void run() {
		Runnable task = (Runnable) pendingRef.getAndSet(null);
		if (task != null) {
			task.run();
		}
	}
}
