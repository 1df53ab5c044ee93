package unnamed;

import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This class is responsible for executing the commands(where is the Runnable{@code Runnable}) that
 * submited to the thread pool(where is the excuter{@code ExecutorService}),
 * and its api's param include the need excuted runnable and its task name.  
 * <br>
 *与调用线程池逻辑类分离，为以后添加统计信息各种信息提供了方便
 */
final class DefaultTaskExecutor implements TaskExecutor {
	//调度线程池线程数量
	private final  int threadCount =5 ;
	//线程池 与后面的调度线程池
    private ExecutorService mainPool;
    private ScheduledExecutorService scheduledPool;
    //the Counter to record how many submited 
    private static int submitCount = 0;

	DefaultTaskExecutor() {
		ThreadPoolFactory.getInstance();
		mainPool = ThreadPoolFactory.createExecutor(ThreadPoolFactory.ThreadPoolType.MHThreadPool, 0);
		ThreadPoolFactory.getInstance();
		// The cast holds because the Scheduled type returns newScheduledThreadPool.
		scheduledPool = (ScheduledExecutorService) ThreadPoolFactory.createExecutor(ThreadPoolFactory.ThreadPoolType.Scheduled, threadCount);
	}

	@Override
	public final void execute(final Runnable runnable, final String name) {
		try{
			Runnable task = new Runnable() {
				
				// Captured when the wrapper is built, before queueing. costed_time therefore
				// includes queue wait, while finished - start is run time alone.
				long submitTime = SystemClock.elapsedRealtime();
				
				public final void run() { 
					long start = SystemClock.elapsedRealtime();
					// If the job throws, the timing log is skipped.
					runnable.run();
					long finished =  SystemClock.elapsedRealtime();
					long costed_time = finished - submitTime; 
					FileLogger.debug("taskName:"+name+",its costed_time from submited_to_pool to done is =" +costed_time +"   ,its task excecuted time=" + (finished -start));
				}
			};
			// Once 12 threads are busy and 30 tasks are queued, execute throws
			// RejectedExecutionException. The task is dropped, and submitCount is not incremented.
			mainPool.execute(task);
			synchronized (DefaultTaskExecutor.class) {
			submitCount ++;
			//每提交10次输出一次线程池状态并清零
			if(submitCount ==10){
				// The cast holds because the MHThreadPool type returns a WorkerThreadPool.
				FileLogger.debug("当前线程池活动线程数量" +((ThreadPoolExecutor)mainPool).getPoolSize()) ; 
				FileLogger.debug("当前线程池的缓冲队列数量为" +((ThreadPoolExecutor)mainPool).getQueue().size()) ;  
				submitCount =0;
			}
			}
		}catch(RejectedExecutionException e){
			e.printStackTrace();
		}
	}

}
