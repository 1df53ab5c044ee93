package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The bridge that used to create thread pool.
 * 
 */
final class ThreadPoolFactory {
	/**
	 * enum of all the thread pool type
	 */
	enum ThreadPoolType {Scheduled, Cached, Fixed, MHThreadPool};
	
	/**
	 * Holds no state. createExecutor is static, so this instance is never needed to call it.
	 */
	private static ThreadPoolFactory INSTANCE = new ThreadPoolFactory();
	
	static ThreadPoolFactory getInstance() 
	{
		return INSTANCE;
	}

	
	/**
	 * Create an ExcecutorService according to the given  thread pool type .
	 */
	static ExecutorService createExecutor(ThreadPoolType threadPoolType, int scheduledThreadCount) {
		ExecutorService executor = null;
		switch (threadPoolType) {
		case MHThreadPool:
			executor = new WorkerThreadPool();
			break;
		case Fixed:
			executor = Executors.newFixedThreadPool(scheduledThreadCount);
			break;
		case Cached:
			executor = Executors.newCachedThreadPool();
			break;
		case Scheduled:
			executor = Executors.newScheduledThreadPool(scheduledThreadCount);
			break;
		}
		return executor;
	}
	
	
}
