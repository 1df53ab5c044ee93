package unnamed;

/**
 * The API entry for all background task execution.
 *
 */
public final class ExecutorHolder {

	/**
	 * One executor for the whole process, created when the class loads.
	 */
	private static TaskExecutor executor =  new DefaultTaskExecutor();

	/**
	 * The TaskExecutor instance for user to submit task for concurrent.
	 */
	public static TaskExecutor getExecutor() {
		return executor;
	}



}
