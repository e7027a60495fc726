package nz.co.meldavia.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * This class is similar to the IntentService, but it's possible to run more
 * than one intent handler at once and queue intents that exceed the maximum
 * number of threads specified in the constructor.<br/>
 * <br/>
 * If the thread type in the constructor is HANDLER_THREAD, {@link HandlerThread}
 * instances will be used instead of regular {@link Thread} instances. The
 * default behaviour is to use handler threads. Though not recommended, it's
 * possible to break the Handler threads by adding and removing messages from
 * the {@link Looper} returned from the {@link HandlerThread#getLooper()}
 * method. The {@link #onHandlerThreadIntentHandled(Looper, Intent)} should be
 * overridden if this is required and make sure to call the quit() method on
 * the Looper. Otherwise you will end up with a lot of idle Handler threads.
 * Note, by default the Handler threads will wait until they tick once before
 * they are ended, after the handler thread timeout. */
public abstract class JSAMultiThreadedService extends Service implements JSAStoppableProcess {
    
    private static final boolean DEBUG = false;
    private static final long DEFAULT_HANDLER_THREAD_TIMEOUT = 2000L;
    private static final String IGNORE_INTENT_ACTION = "JSAMultiThreadedService_IgnoreIntentAction";
    
    public enum ThreadType {
        
        HANDLER_THREAD, THREAD
    }

    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler {
        
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Intent intent = (Intent) message.obj;
            try {
                // Intents marked with the ignore action still pass through the finally block, so
                // the thread is parked or quit even when the work is skipped.
                boolean allow = !JSAObjectUtil.equals(intent.getAction(), IGNORE_INTENT_ACTION);
                if (allow) {
                    onHandleIntent(intent);
                }
            } finally {
                // Runs on this handler thread, which is why onHandlerThreadIntentHandled may cast
                // Thread.currentThread() to TimedHandlerThread.
                onHandlerThreadIntentHandled(getLooper(), intent);
            }
        }
    }
    
    private final class TimedHandlerThread extends HandlerThread implements JSATickerRunnable.OnTickListener {

        private final JSATickerRunnable.SimpleTicker mTicker;
        
        public TimedHandlerThread() {
            super(getThreadName(), Process.THREAD_PRIORITY_BACKGROUND);
            // A ticker with repeat flag false and a count of 1 fires once, after the timeout, on
            // mHandler. That handler is bound to the thread that built the service, not to this
            // thread.
            mTicker = new JSATickerRunnable.SimpleTicker(mHandler, mHandlerThreadTimeout, false, 1, this);
        }
       
        public long getTimeout() {
            return mTicker.getTickInterval();
        }
        
        public void startTimer() {
            mTicker.start();
        }
        
        public void stopTimer() {
            mTicker.stop();
        }

        @Override
        public void onTick() {
            onHandlerThreadTimeout(this);
        }
    }
    
    public static class OnQueueIntentAction {
        
        private final boolean mQueue;
        private final Collection<Intent> mDeleteQueuedIntents;
        
        public OnQueueIntentAction(boolean queue) {
            this(queue, (Collection<Intent>) null);
        }
        
        public OnQueueIntentAction(boolean queue, Intent deleteQueuedIntent) {
            // Wraps a single intent into a list so it goes through the same removeAll path as a
            // collection.
            this(queue, JSAArrayUtil.toArrayList(new Intent[]{deleteQueuedIntent}));
        }
        
        public OnQueueIntentAction(boolean queue, Collection<Intent> deleteQueuedIntents) {
            mQueue = queue;
            mDeleteQueuedIntents = deleteQueuedIntents;
        }
    }
    
    public interface OnQueueIntentListener {
        
        /**
         * Called immediately before an intent is added to the queue.
         * Note, this is only called if the MaxThreadCount amount is exceeded
         * or the OnRunIntentListener returned an OnRunIntentAction that 
         * doesn't run the intent. */
        OnQueueIntentAction onQueueIntent(Intent intent,
                Collection<Intent> runningIntents,
                Collection<Intent> queuedIntents);
    }
    
    public static class OnRunIntentAction {
        
        private final boolean mRun;
        
        public OnRunIntentAction(boolean run) {
            mRun = run;
        }
    }
    
    public interface OnRunIntentListener {
        
        /**
         * Called immediately before an intent is started. Note, this is only
         * called if the MaxThreadCount amount is not exceeded. */
        OnRunIntentAction onRunIntent(Intent intent,
                Collection<Intent> runningIntents,
                Collection<Intent> queuedIntents);
    }

    private final String mName;
    private final int mMaxThreadCount;
    private final ThreadType mThreadType;
    private final long mHandlerThreadTimeout;
    private final Handler mHandler;
    private final Queue<Intent> mQueuedIntents;
    private final List<Intent> mRunningIntents;
    private final Object mServiceLock;
    private final List<TimedHandlerThread> mParkedHandlerThreads;
    private int mMaxQueueLength;
    private boolean mRedeliver, mStopped;
    private int mMostRecentStartId;
    private OnRunIntentListener mOnRunIntentListener;
    private OnQueueIntentListener mOnQueueIntentListener;

    
    /**
     * @param name The base name used for threads. */
    public JSAMultiThreadedService(String name) {
        this(name, 1);
    }
    
    /**
     * @param name The base name used for threads. 
     * @param maxThreadCount The maximum amount of threads that should run at once. */
    public JSAMultiThreadedService(String name, int maxThreadCount) {
        this(name, maxThreadCount, ThreadType.HANDLER_THREAD);
    }
    
    /**
     * @param name The base name used for threads. 
     * @param maxThreadCount The maximum amount of threads that should run at
     * once. 
     * @param threadType The type of thread used for each intent handler,
     * either a HandlerThread or a Thread. */
    public JSAMultiThreadedService(String name, int maxThreadCount, ThreadType threadType) {
        this(name, maxThreadCount, threadType, DEFAULT_HANDLER_THREAD_TIMEOUT);
    }
    
    /**
     * @param name The base name used for threads. 
     * @param maxThreadCount The maximum amount of threads that should run at
     * once. 
     * @param threadType The type of thread used for each intent handler,
     * either a HandlerThread or a Thread. 
     * @param handlerThreadTimeout How long to leave handler threads idle
     * until they are cleaned up. */
    public JSAMultiThreadedService(String name, int maxThreadCount,
            ThreadType threadType, long handlerThreadTimeout) {
        super();
        mQueuedIntents = new LinkedList<Intent>();
        mRunningIntents = new ArrayList<Intent>();
        mParkedHandlerThreads = new ArrayList<TimedHandlerThread>();
        mMaxQueueLength = Integer.MAX_VALUE;
        mServiceLock = new Object();
        if (maxThreadCount < 1) {
            throw new IllegalArgumentException();
        }
        if (threadType == null) {
            throw new IllegalArgumentException();
        }
        mName = name;
        mThreadType = threadType;
        mMaxThreadCount = maxThreadCount;
        mHandlerThreadTimeout = handlerThreadTimeout;
        // Only handler threads need mHandler, which drives their idle timers. It is created here,
        // so it binds to the constructing thread's looper, normally the main thread.
        mHandler = (!mThreadType.equals(ThreadType.HANDLER_THREAD)) 
            ? null : new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Specify whether or not the intent that called the service should be
     * redelivered to this service if the service is killed. */
    public void setIntentRedelivery(boolean redeliver) {
        mRedeliver = redeliver;
    }
    
    /**
     * The maximum amount of threads that will be queued when the maximum 
     * thread count is exceeded. By default this is Integer.MAX_VALUE. */
    public void setMaxQueueLength(int maxQueueLength) {
        mMaxQueueLength = maxQueueLength;
    }
    
    /**
     * The amount of threads that will be queued when the maximum thread count
     * is exceeded. By default this is Integer.MAX_VALUE. */
    public int getMaxQueueLength() {
        return mMaxQueueLength;
    }
    
    /**
     * Listener called immediately before an intent is run. Note, this is only
     * called if the MaxThreadCount amount is not exceeded. */
    public void setOnRunIntentListener(OnRunIntentListener listener) {
        mOnRunIntentListener = listener;
    }
    
    public OnRunIntentListener getOnRunIntentListener() {
        return mOnRunIntentListener;
    }
    
    /**
     * Listener called immediately before an intent is added to the queue.
     * Note, this is only called if the MaxThreadCount amount is exceeded
     * or the OnRunIntentListener returned an OnRunIntentAction that 
     * doesn't run the intent. */
    public void setOnQueueIntentListener(OnQueueIntentListener listener) {
        mOnQueueIntentListener = listener;
    }
    
    public OnQueueIntentListener getOnQueueIntentListener() {
        return mOnQueueIntentListener;
    }
    
    public String getName() {
        return mName;
    }
    
    public long getHandlerThreadTimeout() {
        return mHandlerThreadTimeout;
    }
    
    public int getQueuedIntentCount() {
        return mQueuedIntents.size();
    }
    
    public int getRunningIntentCount() {
        return mRunningIntents.size();
    }
    
    public int getParkedHandlerThreadCount() {
        return mParkedHandlerThreads.size();
    }
    
    protected String getThreadName() {
        return "JSAMultiThreadedService [" + mName + "]";
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // stopService stops with the latest start id, so the stop is skipped if a newer start has
        // arrived since.
        mMostRecentStartId = startId;
        mStopped = false;
        boolean run;
        boolean queue;
        synchronized (mServiceLock) {
            // Running, queueing and the listener calls all happen under one lock, so the counts
            // the listeners see match the decision that is made.
            run = mRunningIntents.size() < mMaxThreadCount;
            if (run && mOnRunIntentListener != null) {
                run = mOnRunIntentListener.onRunIntent(intent, 
                        Collections.unmodifiableCollection(mRunningIntents), 
                        Collections.unmodifiableCollection(mQueuedIntents)).mRun;
            }
            if (run) {
                mRunningIntents.add(intent);
            }
            // A nonzero flags value marks a redelivery or retry. Such intents skip the length
            // limit and the queue listener, so they are always queued when they cannot run.
            queue = !run && ((flags != 0) ? true 
                    : (mQueuedIntents.size() < mMaxQueueLength));
            OnQueueIntentAction action;
            if (queue && flags == 0 && mOnQueueIntentListener != null) {
                action = mOnQueueIntentListener.onQueueIntent(intent, 
                        Collections.unmodifiableCollection(mRunningIntents), 
                        Collections.unmodifiableCollection(mQueuedIntents));
            } else {
                action = null;
            }
            // Removing these queued intents drops them without a callback. They are never marked
            // ignored and never run.
            if (action != null && action.mDeleteQueuedIntents != null) {
                mQueuedIntents.removeAll(action.mDeleteQueuedIntents);
            }
            // The listener's choice overrides the length limit, so it may queue past
            // mMaxQueueLength or refuse an intent that would fit.
            queue = (action != null) ? action.mQueue : queue;
            if (queue) {
                // Service is busy, add to the queue
                mQueuedIntents.add(intent);
            } else if (!run) {
                // An intent that is neither run nor queued is tagged so that onHandleIntent skips
                // it. The setAction change alters the caller's Intent object.
                intent.setAction(IGNORE_INTENT_ACTION);
            }
        }
        if (run) {
            // The thread is started outside the lock. The intent is already counted as running, so
            // concurrent starts cannot exceed mMaxThreadCount.
            startThread(intent);
        }
        return (mRedeliver ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY);
    }
    
    private Thread startThread(Intent intent) {
        return (mThreadType.equals(ThreadType.HANDLER_THREAD)) ?
                startHandlerThread(intent) : startPlainThread(intent);
    }
    
    private Thread startPlainThread(final Intent intent) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sets this worker thread to background priority
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    boolean allow = !JSAObjectUtil.equals(intent.getAction(), IGNORE_INTENT_ACTION);
                    if (allow) {
                        onHandleIntent(intent);
                    }
                } finally {
                    boolean stop;
                    // Removing the finished intent and taking the next queued one happen together,
                    // so no start can slip in between them.
                    synchronized (mServiceLock) {
                        stop = onIntentHandled(intent);
                        if (!stop) {
                            startNextQueuedIntent();
                        }
                    }
                    if (stop) {
                        // stopService is called outside the lock, but it takes the lock itself.
                        stopService();
                    }
                }
            }
        });
        thread.start();
        return thread;
    }
    
    private TimedHandlerThread startHandlerThread(Intent intent) {
        TimedHandlerThread thread = null;
        synchronized (mServiceLock) {
            if (mParkedHandlerThreads.size() != 0) {
                // Parked threads are reused first in, first out, and their pending timeout is
                // cancelled before reuse.
                thread = mParkedHandlerThreads.remove(0);
                thread.stopTimer();
            }
        }
        if (thread == null) {
            // Create Handler Thread
            thread = new TimedHandlerThread();
            thread.start();
        }
        // A new ServiceHandler is made for each intent, even on a reused looper. It blocks in
        // getLooper until a new thread's looper is ready.
        ServiceHandler serviceHandler = new ServiceHandler(thread.getLooper());
        Message message = serviceHandler.obtainMessage(0, intent);
        serviceHandler.sendMessage(message);
        return thread;
    }
    
    /**
     * Allows the HandlerThread to decide how to end itself. By default, the
     * HandlerThread will idle for HandlerThreadTimeout amount before ending. */
    protected void onHandlerThreadIntentHandled(Looper looper, Intent intent) {
        TimedHandlerThread thread = ((TimedHandlerThread) (Thread.currentThread()));
        // A timeout of 0 turns parking off, so the looper quits as soon as the intent is handled.
        boolean park = (thread.getTimeout() != 0);
        boolean stop;
        synchronized (mServiceLock) {
            if (park) {
                // The thread is parked before the next queued intent starts, so
                // startNextQueuedIntent can take this same thread back out of the parked list.
                mParkedHandlerThreads.add(thread);
            }
            stop = onIntentHandled(intent);
            park = park && !stop;
            Thread newThread = (stop) ? null : startNextQueuedIntent();
            // If the thread was taken straight back for the next intent, it must neither start its
            // timer nor quit.
            boolean reused = (newThread == thread);
            park = (reused) ? false : park;
            if (park) {
                thread.startTimer();
            }
            // When parking is off or the service is stopping, the looper quits, ending this thread
            // once the current message returns.
            if (!park && !reused) {
                looper.quit();
            }
        }
        if (stop) {
            stopService();
        }
    }
    
    private void onHandlerThreadTimeout(TimedHandlerThread thread) {
        boolean stop;
        synchronized (mServiceLock) {
            // remove returns false if the thread was already reused or cleared by stopService, and
            // in that case it is left running.
            boolean removed = mParkedHandlerThreads.remove(thread);
            if (removed) {
                if (thread.getLooper() != null) {
                     thread.getLooper().quit();
                }
            }
            stop = onThreadEndStopSelf();
        }
        if (stop) {
            stopService();
        }
    }

    /**
     * Called both under the lock and from outside it. The lock is reentrant, so nesting it is
     * harmless.
     */
    private boolean onIntentHandled(Intent intent) {
        synchronized (mServiceLock) {
            mRunningIntents.remove(intent);
            return onThreadEndStopSelf();
        }
    }
    
    private void stopService() {
        synchronized (mServiceLock) {
            // Quits every idle looper and cancels its timer. Threads still running an intent are
            // not touched and finish their current work.
            for (TimedHandlerThread thread : mParkedHandlerThreads) {
                if (thread.getLooper() != null) {
                    thread.getLooper().quit();
                }
                thread.stopTimer();
            }
            mParkedHandlerThreads.clear();
            mRunningIntents.clear();
            mQueuedIntents.clear();
        }
        stopSelf(mMostRecentStartId);
    }
    
    @Override
    public boolean isStopped() {
        return mStopped;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the service stopped and drops queued work. Intents that are already running keep
        // going on their threads.
        mStopped = true;
        synchronized (mServiceLock) {
            mQueuedIntents.clear();
        }
    }
    
    private Thread startNextQueuedIntent() {
        Intent intent;
        synchronized (mServiceLock) {
            if (mQueuedIntents.size() == 0) {
                return null;
            }
            // The previous thread has ended, add the next queued intent
            intent = mQueuedIntents.remove();
            mRunningIntents.add(intent);
        }
        return startThread(intent);
    }
    
    /**
     * Specifies whether service should stop. Default is false. This method
     * is also called when a timed out HandlerThread ends, and is called from
     * within the synchronized block of service level data. */
    protected boolean onThreadEndStopSelf() {
        return false;
    }

    /**
     * Runs on a worker thread. Up to mMaxThreadCount calls can run at once, so implementations
     * must handle concurrent use.
     */
    protected abstract void onHandleIntent(Intent intent);
}
