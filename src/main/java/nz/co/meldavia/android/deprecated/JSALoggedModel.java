/*
 * Wraps each property-change dispatch of the model to time it and, while logging is on, to count
 * how many events each registered listener and each property received. A ticker calls logEvents
 * periodically; it writes a summary line plus one line per listener and per property, then resets
 * the counters. Dispatch, logging and setLogging all touch the counters under the model's lock
 * from getLock().
 */
package nz.co.meldavia.android.deprecated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

@Deprecated
public abstract class JSALoggedModel extends JSAModel {
	
	public static final int DEFAULT_LOG_FREQUENCY = 5000;
	
	protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> mListenerEventCountMap = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, Integer>();
	
	protected final Map<String, Integer> mPropertyEventCountMap = new HashMap<String, Integer>();
	
	/**
	 * Period handed to the ticker; the same value is formatted as the interval in the summary
	 * line.
	 */
	protected final int mLogFrequency;
	protected final JSATickerRunnable mTimer;
	protected long mDispatchDuration;
	protected boolean mLogging;
	
	public JSALoggedModel(){
		this(DEFAULT_LOG_FREQUENCY);
	}
	
	/**
	 * The ticker starts here even though logging begins off, and its ticks do nothing until
	 * setLogging(true).
	 */
	public JSALoggedModel(int logFrequency){
		
		mLogFrequency = logFrequency;
		mTimer = new TickerRunnable(mLogFrequency);
		
		mTimer.start();
		
	}
	
	@Override
	public boolean dispatchEvent(String propertyName, Object value) {
		
		synchronized(getLock()){
			
			long start = System.currentTimeMillis();
			
			boolean event = super.dispatchEvent(propertyName, value);
			
			// Duration is added for every dispatch, whether or not an event was delivered or
			// logging is on.
			mDispatchDuration += System.currentTimeMillis() - start;
			
			if(!event || !mLogging){
				return event;
			}
			
			List<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = mListener.getRegisteredListeners();
			
			Integer eventCount;
			
			// Every registered listener is counted once per delivered event; for example, one
			// dispatch with listeners A and B gives A 1 and B 1.
			for(JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners){
				eventCount = mListenerEventCountMap.get(listener);
				if(eventCount == null){
					mListenerEventCountMap.put(listener, 1);
					continue;
				}
				mListenerEventCountMap.put(listener, eventCount + 1);
			}
			
			eventCount = mPropertyEventCountMap.get(propertyName);
			
			if(eventCount == null){
				mPropertyEventCountMap.put(propertyName, 1);
			} else {
				mPropertyEventCountMap.put(propertyName, eventCount + 1);
			}
			
			return true;
			
		}
		
	}
	
	/**
	 * Skips when either map is empty. The total is the sum of the listener counts, not of
	 * dispatches: two events for property name with listeners A and B log A : 2, B : 2, name : 2
	 * and a total of 4. The summary is inserted at the front.
	 */
	protected void logEvents(){
		
		synchronized(getLock()){
			
			if(!mLogging || mListenerEventCountMap.size() == 0 || mPropertyEventCountMap.size() == 0){
				return;
			}
			
			Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = mListenerEventCountMap.keySet();
			Set<String> properties = mPropertyEventCountMap.keySet();
			
			List<String> messages = new ArrayList<String>(listeners.size() + 1);
			
			int totalEventCount = 0;
			
			Integer eventCount;
			
			for(JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners){
				eventCount = mListenerEventCountMap.get(listener);
				messages.add(listener.getClass().getSimpleName() + " : " + eventCount);
				totalEventCount += eventCount;
			}
			
			for(String property : properties){
				messages.add(property + " : " + mPropertyEventCountMap.get(property));
			}
			
			messages.add(0,
				"In " + JSATimeUtil.humanReadableDuration(mLogFrequency) + ", "
				+ "onEvent called " + totalEventCount + " " + (totalEventCount == 1 ? "time " : "times ")
				+ "with total handling duration of "  + mDispatchDuration + "ms");
			
			for(String message : messages){
				JSALogUtil.v(message, JSALoggedModel.class);
			}
			
			mListenerEventCountMap.clear();
			mPropertyEventCountMap.clear();
			mDispatchDuration = 0;
			
		}
		
	}
	
	public boolean getLogging(){
		return mLogging;
	}
	
	/**
	 * Turning logging off clears the counters and stops the ticker, and turning it on restarts the
	 * ticker; a call with the current value does nothing.
	 */
	public void setLogging(boolean logging){
		synchronized(getLock()){
			if(logging != mLogging){
				mLogging = logging;
				if(mLogging){
					mTimer.start();
				} else {
					mListenerEventCountMap.clear();
					mPropertyEventCountMap.clear();
					mTimer.stop();
				}
			}
		}
	}
	
	protected class TickerRunnable extends JSATickerRunnable {
		
		public TickerRunnable(long tickDelay) {
			super(tickDelay);
		}

		@Override
		public void tick(){
			logEvents();
		}
		
	}
	
}
