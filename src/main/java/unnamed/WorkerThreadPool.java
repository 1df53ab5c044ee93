/*
 * Thread pool with 6 core threads, growing to 12 once its 30-slot queue is full; extra threads end
 * after 60 idle seconds.
 */
package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class WorkerThreadPool extends ThreadPoolExecutor{

	static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(
			30);

	WorkerThreadPool() {
		super(6, 12, 60, TimeUnit.SECONDS, workQueue);
	}


}
