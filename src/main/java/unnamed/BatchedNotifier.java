/*
 * Collects events in an insertion-ordered set, so a post equal to one already waiting is dropped,
 * and delivers the whole batch to every registered listener once a single timer fires delayMs
 * after the first queued event. A read-write lock guards the listener set, the pending set and the
 * timer. flush copies both sets under the write lock and then calls listeners without holding it,
 * so a listener may post or unregister during delivery.
 */
package unnamed;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 合并事件并延迟分发给监听者
 */
public class BatchedNotifier<T> {
	/**
	 * 监听接口
	 *
	 * @param <T2>
	 */
	public static interface Listener<T2> {
		/**
		 * 行为监听
		 *
		 * @param target 目标对象
		 * @param e      行为
		 * @param data   事件数据
		 */
		void onChanged(T2 target, int e, Object[] data);
	}

	/**
	 * Equality over target, event code and data decides which posts merge within one batch.
	 */
	private static final class Event<T3> {
		Event(T3 target, int e, Object[] data) {
			this.target = target;
			this.e = e;
			this.data = data;
		}

		private T3 target;
		private int e;
		private Object[] data;

		public final boolean equals(Object e) {
			if (!(e instanceof Event)) {
				return false;
			}

			Event BInfo = (Event) e;
			return (AppContext.equalsSafe(target, BInfo.target))
                    && (AppContext.equalsSafe(Integer.valueOf(this.e), Integer.valueOf(BInfo.e)))
					&& (AppContext.equalsSafe(data, BInfo.data));
		}

		public final int hashCode() {
			return (target == null ? 0 : target.hashCode()) + Integer.valueOf(e).hashCode()
                    + (data != null ? data.hashCode() : 0);
		}
	}

	public boolean enabled = true;
	private long delayMs = 200;
	private HashSet<Listener<T>> listeners = new HashSet<Listener<T>>();
	Timer timer = null;
	LinkedHashSet<Event<T>> pending = new LinkedHashSet<Event<T>>();
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public BatchedNotifier(long timerInterval) {
		this.delayMs = timerInterval;
	}

	/**
	 * 分发通知
	 */
	public final void flush() {
		lock.writeLock().lock();

		// Cancelling the timer lets a direct flush pre-empt the scheduled one; the next enqueue
		// then starts a fresh timer.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		LinkedHashSet<Event<T>> notifications = new LinkedHashSet<Event<T>>(this.pending);
		HashSet<Listener<T>> notifyees = new HashSet<Listener<T>>(this.listeners);
		this.pending.clear();

		lock.writeLock().unlock();
		for (Event<T> BInfo : notifications) {
			for (Listener<T> nee : notifyees) {
				lock.readLock().lock();
				// A listener removed after the snapshot was taken is skipped for the rest of this
				// flush.
				boolean present = this.listeners.contains(nee);
				lock.readLock().unlock();
				if (present) {
					try {
						nee.onChanged(BInfo.target, BInfo.e, BInfo.data);
					} catch (Exception e) {
						// The failure is logged and delivery continues with the other listeners
						// and events.
						FileLogger.errorTagged(null, e);
					}
				}
			}
		}
	}

	private void dispatchFlush() {
		if (this.enabled) {
			// When enabled, delivery moves to the main thread; otherwise flush runs on the
			// caller's thread, which may be the timer thread.
			MainThread.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					flush();
				}
			});
		} else {
			flush();
		}
	}

	private void enqueue(T target, int event, Object[] data) {
		// 插入到通知队列
		Event<T> notification = new Event<T>(target, event, data);
		this.pending.add(notification);

		// A zero or negative delay flushes at once; when flush runs inline, the write lock post
		// already holds is reentrant, so flush can take it again.
		if (this.delayMs <= 0L) {
			dispatchFlush();
			return;
		}

		// Only the first event of a batch schedules the timer; later events join that batch, e.g.
		// with delayMs 200, events at 0 ms and 150 ms both go out at about 200 ms.
		if (this.timer == null) {
			this.timer = new Timer("notifyListener(" + target.getClass() + ")");
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					BatchedNotifier.this.dispatchFlush();
				}
			}, this.delayMs);
		}
	}

	public final void post(T target, int event) {
		// With no listeners the event is discarded instead of queued.
		if (this.listeners.size() == 0) {
			return;
		}

		this.lock.writeLock().lock();

		try {
			enqueue(target, event, null);
		} catch (Exception e) {
			FileLogger.errorTagged(null, e);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	public void post(T param) {
		// Shorthand for event code 3 with no data.
		post(param, 3);
	}

	public final void post(T target, int event, Object... attrs) {
		if (this.listeners.size() == 0) {
			return;
		}

		this.lock.writeLock().lock();

		try {
			enqueue(target, event, attrs);
		} catch (Exception e) {
			FileLogger.errorTagged(null, e);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * 添加侦听
	 * @param paramb
	 */
	public final void addListener(Listener<T> paramb) {
		this.lock.writeLock().lock();
		this.listeners.add(paramb);
		this.lock.writeLock().unlock();
	}

	/**
	 * 取消侦听
	 * @param paramb
	 */
	public final void removeListener(Listener<T> paramb) {
		this.lock.writeLock().lock();
		this.listeners.remove(paramb);
		this.lock.writeLock().unlock();
	}
}
