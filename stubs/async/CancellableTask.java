package async;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the async library's cancellable task: a FutureTask, so cancel(true) also
 * interrupts the thread running it.
 */
public class CancellableTask<V> extends FutureTask<V> {
	public CancellableTask(Callable<V> callable) {
		super(callable);
	}
}
