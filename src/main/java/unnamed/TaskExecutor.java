package unnamed;

/**
 * Expose an execute() method to you to use it throughout your Application
 *
 *
 */
public interface TaskExecutor {
	/**
	 * Start the Runnable job in an appropriate thread.
	 * 
	 * @param runnableJob The target of task
	 * @param taskName The name of this Runnable job
	 */
	void execute(Runnable runnableJob, String taskName);

}
