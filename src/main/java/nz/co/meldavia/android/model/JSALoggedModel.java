/*
 * Wraps the model's event dispatch with timing and counting, and logs a summary of the counts on a
 * fixed interval. dispatchEvent times every dispatch. While logging is on, it also counts
 * successful dispatches per registered listener and per property name. A ticker created in the
 * constructor calls logEvents every mLogFrequency milliseconds; logEvents writes the summary and
 * resets the counts. dispatchEvent, logEvents and setLogging all synchronize on getLock() around
 * the shared maps and duration.
 */
package nz.co.meldavia.android.model;

import android.content.Context;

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

public abstract class JSALoggedModel extends JSAModel {

    /**
     * Interval in milliseconds between summaries, passed to the ticker as its tick interval.
     */
    public static final int DEFAULT_LOG_FREQUENCY = 5000;
    private static final long serialVersionUID = 9050360337025251390L;

    /**
     * Per-listener count of successful dispatches while logging is on; the keys are the listeners
     * registered at each dispatch.
     */
    protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> mListenerEventCountMap;
    protected final Map<String, Integer> mPropertyEventCountMap;
    protected final int mLogFrequency;
    protected final JSATickerRunnable mTimer;
    protected boolean mLogging;
    /**
     * Milliseconds spent in super.dispatchEvent since the last summary, added on every dispatch
     * whether or not logging is on.
     */
    protected long mDispatchDuration;

    public JSALoggedModel(Context context) {
        this(context, DEFAULT_LOG_FREQUENCY);
    }

    public JSALoggedModel(Context context, int logFrequency) {
        super(context);
        mListenerEventCountMap = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, Integer>();
        mPropertyEventCountMap = new HashMap<String, Integer>();
        mLogFrequency = logFrequency;
        mTimer = new TickerRunnable(mLogFrequency);
        // The ticker starts while mLogging is still false, so ticks log nothing until
        // setLogging(true) is called.
        mTimer.start();
    }

    @Override
    public boolean dispatchEvent(String propertyName, Object value) {
        synchronized(getLock()) {
            long time = System.currentTimeMillis();
            boolean result = super.dispatchEvent(propertyName, value);
            mDispatchDuration += System.currentTimeMillis() - time;

            if (result && mLogging) {
                // Every listener registered at this moment is credited with one call. For example,
                // two listeners and three successful dispatches give each listener a count of 3.
                List<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = mListener.getRegisteredListeners();
                Integer count;
                for (JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners) {
                    count = mListenerEventCountMap.get(listener);
                    if (count == null) {
                        mListenerEventCountMap.put(listener, 1);
                    } else {
                        mListenerEventCountMap.put(listener, ++count);
                    }
                }
                count = mPropertyEventCountMap.get(propertyName);
                if (count == null) {
                    mPropertyEventCountMap.put(propertyName, 1);
                } else {
                    mPropertyEventCountMap.put(propertyName, ++count);
                }
            }

            return result;
        }
    }

    protected void logEvents() {
        synchronized(getLock()) {
            // Nothing is logged or reset unless logging is on and at least one successful dispatch
            // has been counted since the last summary.
            if (mLogging && mListenerEventCountMap.size() != 0 && mPropertyEventCountMap.size() != 0) {
                Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = mListenerEventCountMap.keySet();
                Set<String> properties = mPropertyEventCountMap.keySet();
                List<String> logItems = new ArrayList<String>(listeners.size() + 1);
                int totalEventCount = 0;
                Integer count;

                for (JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners) {
                    count = mListenerEventCountMap.get(listener);
                    logItems.add(new StringBuilder(listener.getClass().getSimpleName()).append(" : ").append(count).toString());
                    // The total sums the listener counts, so it counts listener calls rather than
                    // dispatches: in the example above it is 6, which gives "onEvent called 6
                    // times".
                    totalEventCount += count;
                }
                for (String property : properties) {
                    logItems.add(new StringBuilder(String.valueOf(property)).append(" : ").append(mPropertyEventCountMap.get(property)).toString());
                }

                // The header goes in at index 0 only now, because the total is known only after
                // the listener loop.
                logItems.add(0, new StringBuilder("In ").append(JSATimeUtil.humanReadableDuration(mLogFrequency)).append(", onEvent called ").append(totalEventCount).append(" ").append(totalEventCount == 1 ? "time " : "times ").append("with total handling duration of ").append(mDispatchDuration).append("ms").toString());

                for (String item : logItems) {
                    JSALogUtil.v(item, JSALoggedModel.class);
                }

                // Clearing the counts and the duration starts a fresh window for the next tick.
                mListenerEventCountMap.clear();
                mPropertyEventCountMap.clear();
                mDispatchDuration = 0;
            }
        }
    }
    
    public boolean getLogging() {
    	return mLogging;
    }
    
    public void setLogging(boolean value) {
        synchronized(getLock()) {
        	if (value != mLogging) {
        		mLogging = value;
        		
        		if (value) {
        			mTimer.start();
        		} else {
                    // Turning logging off discards the pending counts, so they are not reported
                    // once logging resumes.
                    mListenerEventCountMap.clear();
                    mPropertyEventCountMap.clear();
        			mTimer.stop();
        		}
        	}
        }
    }

    /**
     * Ticker whose tick runs logEvents, which takes the model lock itself.
     */
    protected class TickerRunnable extends JSATickerRunnable {

    	public TickerRunnable(long tickIntervalMillis) {
			super(tickIntervalMillis);
		}

		@Override
		public void tick() {
			logEvents();
		}
    }
}
