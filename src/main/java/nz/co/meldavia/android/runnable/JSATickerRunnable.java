package nz.co.meldavia.android.runnable;

import android.os.Handler;

/**
 * Calls {@link #tick()} on a handler's thread every tick interval, from one interval after
 * {@link #start()} until {@link #stop()}, or until it has ticked its tick count when it does not
 * repeat.
 */
public abstract class JSATickerRunnable implements Runnable {
	
	public interface OnTickListener {
		void onTick();
	}
	
	/**
	 * A ticker that hands each tick to a listener.
	 */
	public static class SimpleTicker extends JSATickerRunnable {
		
		private final OnTickListener mListener;
		
		/**
		 * Ticks on the calling thread's looper until stopped.
		 */
		public SimpleTicker(long tickInterval, OnTickListener listener) {
			super(tickInterval);
			mListener = listener;
		}
		
		public SimpleTicker(Handler handler, long tickInterval, boolean repeat, int tickCount, OnTickListener listener) {
			super(handler, tickInterval, repeat, tickCount);
			mListener = listener;
		}
		
		@Override
		public void tick() {
			mListener.onTick();
		}
	}
	
	private final Handler mHandler;
	private final long mTickInterval;
	private final boolean mRepeat;
	private final int mTickCount;
	private int mTicks;
	private boolean mRunning;
	
	/**
	 * Ticks on the calling thread's looper until stopped.
	 */
	public JSATickerRunnable(long tickInterval) {
		// new Handler() takes the calling thread's looper and throws on a thread without one.
		this(new Handler(), tickInterval);
	}
	
	/**
	 * Ticks on the handler's thread until stopped.
	 */
	public JSATickerRunnable(Handler handler, long tickInterval) {
		this(handler, tickInterval, true, 0);
	}
	
	/**
	 * @param repeat true to tick until stopped, false to stop after tickCount ticks
	 */
	public JSATickerRunnable(Handler handler, long tickInterval, boolean repeat, int tickCount) {
		mHandler = handler;
		mTickInterval = tickInterval;
		mRepeat = repeat;
		mTickCount = tickCount;
	}
	
	public long getTickInterval() {
		return mTickInterval;
	}
	
	/**
	 * Starts, or restarts, counting from now.
	 */
	public synchronized void start() {
		// Clears any pending tick, so a restart never leaves two ticks queued.
		mHandler.removeCallbacks(this);
		mTicks = 0;
		mRunning = true;
		mHandler.postDelayed(this, mTickInterval);
	}
	
	public synchronized void stop() {
		mRunning = false;
		mHandler.removeCallbacks(this);
	}
	
	@Override
	public void run() {
		synchronized (this) {
			// A run already dequeued when stop was called ends here without ticking.
			if (!mRunning) {
				return;
			}
			// E.g. with repeat false and tickCount 3, ticks one and two repost and the third stops
			// the ticker. A tickCount of 0 or 1 still gives one tick.
			mTicks++;
			// The next tick is posted before this one runs, so a tick may stop the ticker.
			if (mRepeat || (mTicks < mTickCount)) {
				mHandler.postDelayed(this, mTickInterval);
			} else {
				mRunning = false;
			}
		}
		// Called outside the lock, so a slow tick does not hold up start or stop on other threads.
		tick();
	}
	
	public abstract void tick();
	
}
