package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * basic utility and helper methods for multi-threading
 * 
 * @see JSAArrayUtil
 */
public abstract class JSAThreadUtil {

	/**
	 * asserts that the current thread is the ui thread
	 * 
	 * @throws IllegalStateException if the current thread is not the ui thread
	 * 
	 * @see #runOnUiThread(Runnable)
	 * @see #isUiThread()
	 */
	public static void assertUiThread() {
		Thread uiThread = Looper.getMainLooper().getThread();
		Thread thisThread = Thread.currentThread();
		if (thisThread != uiThread)
			throw new IllegalStateException("expected ui thread but was " + thisThread.getName());
	}
	
	/**
	 * convenience method that will preform the following:
	 * <ul>
	 * <li>perform the task immediately when called from the ui thread</li>
	 * <li>post the task to be run at the next ui loop when called from a non-ui thread</li>
	 * </ul>
	 * 
	 * @param task - the task to perform
	 * @see #runOnUiThread(Runnable, long)
	 * @see Handler#post(Runnable)
	 */
	public static void runOnUiThread(Runnable task) {
		Thread uiThread = Looper.getMainLooper().getThread();
		if (Thread.currentThread() != uiThread)
			new Handler(Looper.getMainLooper()).post(task);
		else
			// uses less resources to dive right into what they need (avoid the handler artifact)
			task.run();
	}	

	
	/**
	 * post the task to be run in the message loop
	 * 
	 * @param task - the task to perform
	 * @param delay - the millisecond delay before to posting the task
	 * 
	 * @see #runOnThread(Handler, Runnable)
	 * @see #runOnUiThread(Runnable)
	 * @see Handler#postDelayed(Runnable, long)
	 */
	public static void runOnUiThread(Runnable task, long delay) {
		new Handler(Looper.getMainLooper()).postDelayed(task, delay);
	}
	

	/**
	 * convenience method that will preform the following:
	 * <ul>
	 * <li>perform the task immediately when called from the same thread</li>
	 * <li>post the task to be run immediately using the thread id {@code messageHandler} is associated with
	 * when called from another thread</li>
	 * </ul>
	 * 
	 * @param messageHandler - the handler for the message loop
	 * @param task - the task to perform
	 * 
	 * @see #runOnUiThread(Runnable)
	 * @see Handler#post(Runnable)
	 */
	public static void runOnThread(@NonNull Handler messageHandler, @NonNull Runnable task) {
		if (messageHandler.getLooper().getThread() != Thread.currentThread())
			messageHandler.post(task);
		else
			// uses less resources to dive right into what they need (avoid the handler artifact)
			task.run();
	}

	
	/**
	 * performs the {@code task} and only returns once it has been performed in the message
	 * loop associated to the {@code messageHandler}.
	 * 
	 * <p>
	 * this has the performance advantage when calling from the same thread to this method (no
	 * blocking occurs) as the task is performed directly and finishes before returning
	 * 
	 * @param messageHandler - the handler for the message loop
	 * @param task - the task to perform
	 * 
	 * @see #runOnThread(Handler, Runnable)
	 * @see #runOnUiThread(Runnable)
	 * @see Handler#post(Runnable)
	 * @see BinaryLock
	 */
	public static void waitUntilRunOnThread(@NonNull Handler messageHandler, @NonNull final Runnable task) {
		// if the same thread then just run task
		if (messageHandler.getLooper().getThread() == Thread.currentThread())
			task.run();
		else
		{
			// The lock is taken before posting so that the waiter cannot find it unlocked before
			// the task has run; if the posted task finished first, its unlock would still leave
			// the lock released and the wait would return at once.
			final BinaryLock lock = new BinaryLock();
			
			// put it on the messaging queue
			lock.lock();
			// If the post fails because the looper has quit, the task never runs, so the lock is
			// released here and this thread does not wait for it.
			boolean posted = messageHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// The unlock is in a finally block, so a task that throws still releases the
					// calling thread blocked in waitOnLock.
					try {
						task.run();
					} finally {
						// notify the calling thread that the task has run
						lock.unlock();
					}
				}
			});
			if (!posted)
				lock.unlock();
			
			// wait until the task on the message thread has been performed
			lock.waitOnLock();
		}
	}

	
	/**
	 * checks if the current running thread is the main ui thread
	 * 
	 * @return true if the current thread is the ui thread, false otherwise
	 * 
	 * @see #assertUiThread()
	 */
	public static boolean isUiThread()
	{		
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	
	/**
	 * posts a runnable to the looper associated with {@code messageHandler}.
	 * The runnable will be run as soon as the message loop is clear.
	 * 
	 * @param messageHandler - the handler for the message loop
	 * @param task - the task to perform
	 * @param token - the token associated with the runnable
	 * @return true if the runnable was successfully placed in the message queue, false otherwise
	 * 
	 * @see #postRunnable(Handler, Runnable, Object, long)
	 * @see #postRunnableAtTime(Handler, Runnable, Object, long)
	 */
	public static boolean postRunnable(
			@NonNull Handler messageHandler,
			@NonNull Runnable task,
			@NonNull Object token)
	{
		return messageHandler.postAtTime(task, token, SystemClock.uptimeMillis());
	}

	/**
	 * posts a runnable to the looper associated with {@code messageHandler}.
	 * The runnable will be run when the message loop is clear after {@code delay}
	 * milliseconds.
	 * 
	 * @param messageHandler - the handler for the message loop
	 * @param task - the task to perform
	 * @param token - the token associated with the runnable
	 * @param delay - the delay in milliseconds before this runnable can be run 
	 * @return true if the runnable was successfully placed in the message queue, false otherwise
	 * 
	 * @see #postRunnable(Handler, Runnable, Object)
	 * @see #postRunnableAtTime(Handler, Runnable, Object, long)
	 */
	public static boolean postRunnable(
			@NonNull Handler messageHandler,
			@NonNull Runnable task,
			@NonNull Object token,
			long delay)
	{
		return messageHandler.postAtTime(task, token, SystemClock.uptimeMillis() + delay);
	}

	
	/**
	 * posts a runnable to the looper associated with {@code messageHandler}.
	 * The runnable will be run when the message loop is clear after {@code uptimeMillis}
	 * milliseconds.
	 * 
	 * @param messageHandler - the handler for the message loop
	 * @param task - the task to perform
	 * @param token - the token associated with the runnable
	 * @param uptimeMillis - the milliseconds uptime before this runnable can be run
	 * @return true if the runnable was successfully placed in the message queue, false otherwise
	 * 
	 * @see #postRunnable(Handler, Runnable, Object)
	 * @see #postRunnable(Handler, Runnable, Object, long)
	 */
	public static boolean postRunnableAtTime(
			@NonNull Handler messageHandler,
			@NonNull Runnable task,
			@NonNull Object token,
			long uptimeMillis)
	{
		return messageHandler.postAtTime(task, token, uptimeMillis);
	}

	
	/**
	 * a class that represents a binary locking primitive.
	 * It has the ability to lock and unlock and wait on lock requires.
	 * 
	 * @see JSAThreadUtil
	 */
	public static class BinaryLock {

		// internal lock flag
		private boolean mLocked;

	
		/**
		 * locks the lock.
		 * 
		 * @throws IllegalStateException if this lock is already locked
		 * @see #unlock()
		 */
		public synchronized void lock() {
			
			// check for illegal state
			if (mLocked)
				throw new IllegalStateException("binary lock already locked");
			
			// lock
			mLocked = true;
		}

		/**
		 * unlocks the lock.
		 * 
		 * @throws IllegalStateException if this lock is already unlocked
		 * @see #lock()
		 */
		public synchronized void unlock() {
		
			// check for illegal state
			if (!mLocked)
				throw new IllegalStateException("binary lock not locked");
			
			// unlock
			mLocked = false;
			
			// notify all the waiting threads that this lock has been unlocked to allow them to continue
			notifyAll();
		}


		/**
		 * unlocks the lock if it hasn't already.
		 * 
		 * @see #unlock()
		 */
		public synchronized void unlockIfLocked() {
			if (mLocked)
				unlock();
		}


		/**
		 * gets whether the lock is in a locked state
		 * 
		 * @return true if the lock is currently locked, false otherwise
		 */
		public synchronized boolean isLocked() {
			return mLocked;
		}

	
		/**
		 * causes the current thread to wait until the lock is unlocked.
		 * 
		 * @see #unlock()
		 * @see #waitOnLock(long)
		 */
		public synchronized void waitOnLock() {
			// The loop re-checks the flag after every wake-up, so spurious wake-ups and
			// notifications for other waiters do not end the wait early.
			while (mLocked) {
				try {
					// An interrupt is swallowed and the wait resumes, so interrupting the caller
					// does not release it, and the thread's interrupted status is cleared.
					wait();
				} catch (InterruptedException e) { }
			}
		}

		/**
		 * causes the current thread to wait until the lock is unlocked or a specific wait duration
		 * has elapsed.
		 * 
		 * @param millisecondTimeout - the timeout before the thread is woken
		 * @throws IllegalArgumentException if <tt>timeout</tt> is negative
		 * 
		 * @see #waitOnLock()
		 * @see #unlock()
		 */
		public synchronized void waitOnLock(long millisecondTimeout) {
			if (millisecondTimeout < 0)
				throw new IllegalArgumentException("negative wait time: " + millisecondTimeout);
			
			// Wall-clock time is used, so a change to the system clock can lengthen or shorten the
			// wait.
			long start = System.currentTimeMillis();
			while (mLocked) {
				// Elapsed time is measured against the first entry, so each wake-up waits only for
				// what remains: with a 500 ms timeout and a wake-up after 200 ms, the next wait is
				// 300 ms.
				long duration = System.currentTimeMillis() - start;
				// A timeout of 0 ends the wait at once here, never reaching wait(0), which would
				// mean wait forever.
				if (duration >= millisecondTimeout)
					break;
				
				long diff = millisecondTimeout - duration;
				
				try {
					wait(diff);
				} catch (InterruptedException e) { }
			}
		}
	}

	
	/**
	 * Worker that claims item indexes one at a time from the shared counter until all items are
	 * taken, so the work balances across threads whatever each item costs.
	 */
	private static class MapImplThread<S,T> extends Thread {

		private final MapImpl<S, T> mMap;
		
		public MapImplThread(MapImpl<S, T> map) {
			super();
			mMap = map;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			
			// get the next index
			int nextItemIndex;
			synchronized (mMap.mThreadLock) {
				// The index is claimed under the shared lock so that no two threads ever process
				// the same index.
				nextItemIndex = mMap.mNextItemIndex++;
			}
			
			// loop until finished
			while (nextItemIndex < mMap.mResult.size()) {

				// apply the correct map function
				T applyResult;
				// Exactly one of the two mapping functions is set by the MapImpl constructors, so
				// this choice is fixed for the whole run.
				if (mMap.mMap != null)
					applyResult = mMap.mMap.map(mMap.mItems.get(nextItemIndex));
				else
				{
					applyResult = mMap.mIndexedMap.map(
							mMap.mItems.get(nextItemIndex),
							nextItemIndex);
				}
					
				// add the result
				mMap.mResult.set(nextItemIndex, applyResult);

				
				// get the next index to run
				synchronized (mMap.mThreadLock) {
					nextItemIndex = mMap.mNextItemIndex++;
				}
			}
		}
	}
	
	
	/**
	 * Holds the shared state of one parallel map run; mNextItemIndex is guarded by mThreadLock,
	 * and mResult is pre-sized so that workers only ever set slots and never change the list's
	 * size.
	 */
	private static class MapImpl<S,T> {

		private final List<S> mItems;
		private final JSAArrayUtil.MapFunction<S, T> mMap;
		private final JSAArrayUtil.MapIndexedFunction<S, T> mIndexedMap;
		private final int mMaxThreadCount;
		private final List<T> mResult;
		private final String mThreadName;
		
		private final Object mThreadLock = new Object();
		private int mNextItemIndex;

		
		public MapImpl(
				List<S> items,
				JSAArrayUtil.MapFunction<S, T> map,
				int maxThreadCount,
				String threadName) {

			super();
			mItems = items;
			mMap = map;
			mIndexedMap = null;
			mMaxThreadCount = maxThreadCount;
			// The result list is filled with one null per item so that set(index, ...) works in
			// any order.
			mResult = JSAArrayUtil.add(new ArrayList<T>(), null, 0, mItems.size());
			mThreadName = threadName == null ? JSAThreadUtil.class.getSimpleName() : threadName;
		}


		public MapImpl(
				List<S> items,
				JSAArrayUtil.MapIndexedFunction<S, T> map,
				int maxThreadCount,
				String threadName) {

			super();
			mItems = items;
			mMap = null;
			mIndexedMap = map;
			mMaxThreadCount = maxThreadCount;
			mResult = JSAArrayUtil.add(new ArrayList<T>(), null, 0, mItems.size());
			mThreadName = threadName == null ? JSAThreadUtil.class.getSimpleName() : threadName;
		}
		

		public List<T> execute() {

			// limit thread count to no greater than the size of the list
			int threadCount = Math.min(mItems.size(), mMaxThreadCount);
			
			// create the threads
			List<Thread> threads = new ArrayList<Thread>(threadCount);
			for (int i = 0; i < threadCount; ++i) {
				MapImplThread<S, T> thread = new MapImplThread<S, T>(this);
				thread.setName(mThreadName + "_" + i);
				threads.add(thread);
				thread.start();
			}

			
			// wait until the threads have finished
			for (Thread thread : threads) {
				try {
					// An interrupt while joining is ignored, which could return results while some
					// slots are still null.
					thread.join();
				} catch (InterruptedException e) { }
			}
			
			// return the result
			return mResult;
		}
	}


	/**
	 * convenience method for the shorter method signature
	 * {@code map(array, map, maxThreadCount, null)}
	 * 
	 * @param array - array to map
	 * @param map - the mapping function
	 * @param maxThreadCount - the maximum thread count to use
	 * @return a list of the application of {@code map} to all the
	 * elements of {@code array}
	 * 
	 * @see #map(Object[], JSAArrayUtil.MapFunction, int, String)
	 */
	public static <S,T> List<T> map(
			S[] array,
			JSAArrayUtil.MapFunction<S, T> map,
			int maxThreadCount) {

		return map(array, map, maxThreadCount, null);
	}


	/**
	 * applies the mapping function (will be run on multiple threads) to the array and
	 * returns the resulting mapped array. If the list is empty then an empty list will
	 * be returned.
	 * 
	 * @param array - array to map
	 * @param map - the mapping function
	 * @param maxThreadCount - the maximum thread count to use
	 * @param threadName - name for each thread
	 * @return a list of the application of {@code map} to all the
	 * elements of {@code array}.
	 * @throws IllegalArgumentException if {@code array} is null if {@code map} is null,
	 * if {@code maxThreadCount} is negative or 0
	 * 
	 * @see ArrayList#ArrayList()
	 */
	public static <S,T> List<T> map(
			S[] array,
			JSAArrayUtil.MapFunction<S, T> map,
			int maxThreadCount,
			String threadName) {

		// The array variant checks its own arguments because the conversion to a list needs a
		// non-null array.
		if (array == null || map == null || maxThreadCount <= 0)
			throw new IllegalArgumentException();
	
		return map(
				JSAArrayUtil.toArrayList(array),
				map,
				maxThreadCount,
				threadName);
	}

	
	/**
	 * convenience method for the shorter method signature
	 * {@code map(list, map, maxThreadCount, null)}
	 * 
	 * @param list - list to map
	 * @param map - the mapping function
	 * @param maxThreadCount - the maximum thread count to use
	 * @return a list of the application of {@code map} to all the
	 * elements of {@code list}
	 * 
	 * @see #map(List, JSAArrayUtil.MapFunction, int, String)
	 */
	public static <S,T> List<T> map(
			List<S> list,
			JSAArrayUtil.MapFunction<S, T> map,
			int maxThreadCount) {

		return map(list, map, maxThreadCount, null);
	}
	

	/**
	 * applies the mapping function (will be run on multiple threads) to the list and
	 * returns the resulting mapped list. If the list is empty then an empty list will
	 * be returned.
	 * 
	 * @param list - list to map
	 * @param map - the mapping function
	 * @param maxThreadCount - the maximum thread count to use
	 * @param threadName - name for each thread
	 * @return a list of the application of {@code map} to all the
	 * elements of {@code list}.
	 * @throws IllegalArgumentException if {@code list} is null if {@code map} is null,
	 * if {@code maxThreadCount} is negative or 0
	 * 
	 * @see ArrayList#ArrayList()
	 */
	public static <S,T> List<T> map(
			List<S> list,
			JSAArrayUtil.MapFunction<S, T> map,
			int maxThreadCount,
			String threadName) {

		if (list == null || map == null || maxThreadCount <= 0)
			throw new IllegalArgumentException();

		// An empty input returns a new empty list without starting any threads.
		if (list.size() == 0)
			return new ArrayList<T>();
		
		return new MapImpl<S, T>(list, map, maxThreadCount, threadName).execute();
	}


	/**
	 * convenience method for the shorter method signature
	 * {@code map(array, map, maxThreadCount, null)}
	 * 
	 * @param array - array to map
	 * @param map - the mapping function
	 * @param maxThreadCount - the maximum thread count to use
	 * @return a list of the application of {@code map} to all the
	 * elements of {@code array}
	 * 
	 * @see #map(Object[], JSAArrayUtil.MapIndexedFunction, int, String)
	 */
	public static <S,T> List<T> map(
			S[] array,
			JSAArrayUtil.MapIndexedFunction<S, T> map,
			int maxThreadCount) {

		return map(array, map, maxThreadCount, null);
	}


	/**
	 * applies the mapping function (will be run on multiple threads) to the array and
	 * returns the resulting mapped array. If the list is empty then an empty list will
	 * be returned.
	 * 
	 * @param array - array to map
	 * @param map - the mapping function
	 * @param maxThreadCount - the maximum thread count to use
	 * @param threadName - name for each thread
	 * @return a list of the application of {@code map} to all the
	 * elements of {@code array}.
	 * @throws IllegalArgumentException if {@code array} is null if {@code map} is null,
	 * if {@code maxThreadCount} is negative or 0
	 * 
	 * @see ArrayList#ArrayList()
	 */
	public static <S,T> List<T> map(
			S[] array,
			JSAArrayUtil.MapIndexedFunction<S, T> map,
			int maxThreadCount,
			String threadName) {

		if (array == null || map == null || maxThreadCount <= 0)
			throw new IllegalArgumentException();

		return map(
				JSAArrayUtil.toArrayList(array),
				map,
				maxThreadCount,
				threadName);
	}


	/**
	 * convenience method for the shorter method signature
	 * {@code map(list, map, maxThreadCount, null)}
	 * 
	 * @param list - list to map
	 * @param map - the mapping function
	 * @param maxThreadCount - the maximum thread count to use
	 * @return a list of the application of {@code map} to all the
	 * elements of {@code list}
	 * 
	 * @see #map(List, JSAArrayUtil.MapIndexedFunction, int, String)
	 */
	public static <S,T> List<T> map(
			List<S> list,
			JSAArrayUtil.MapIndexedFunction<S, T> map,
			int maxThreadCount) {

		return map(list, map, maxThreadCount, null);
	}
	
	/**
	 * applies the mapping function (will be run on multiple threads) to the list and
	 * returns the resulting mapped list. If the list is empty then an empty list will
	 * be returned.
	 * 
	 * @param list - list to map
	 * @param map - the mapping function
	 * @param maxThreadCount - the maximum thread count to use
	 * @param threadName - name for each thread
	 * @return a list of the application of {@code map} to all the
	 * elements of {@code list}.
	 * @throws IllegalArgumentException if {@code list} is null if {@code map} is null,
	 * if {@code maxThreadCount} is negative or 0
	 * 
	 * @see ArrayList#ArrayList()
	 */
	public static <S,T> List<T> map(
			List<S> list,
			JSAArrayUtil.MapIndexedFunction<S, T> map,
			int maxThreadCount,
			String threadName) {

		if (list == null || map == null || maxThreadCount <= 0)
			throw new IllegalArgumentException();

		if (list.size() == 0)
			return new ArrayList<T>();
		
		return new MapImpl<S, T>(list, map, maxThreadCount, threadName).execute();
	}
}
