/*
 * Builds toast runnables whose text can carry a shared prefix, and shows them only when
 * JSAApplicationUtil reports a debug build. Each static show overload checks its arguments and
 * creates an instance. It then either posts the instance to the given Handler or passes it to
 * JSAThreadUtil.runOnUiThread. When it runs, run() calls showDebug, which builds the Toast through
 * the superclass and shows it. The prefix is static state read only in the constructors, so
 * setMessagePrefix affects only runnables created after the call.
 */
package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * Creates a Toast message to display when in Debug mode */
public class JSAShowDebugToastRunnable extends JSAShowToastRunnable {
    
    /**
     * Shared by every instance. Null means text is used unchanged; it is read only while
     * constructing.
     */
    private static String sMessagePrefix;
    
    
    
    /**
     * Uses Toast.LENGTH_SHORT as the duration.
     */
    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text) {
        this(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * The resource id is resolved through context.getString here, at construction, not when the
     * toast is shown.
     */
    public JSAShowDebugToastRunnable(@NonNull Context context, @StringRes int resId) {
        this(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, @StringRes int resId, int duration) {
        this(context, context.getString(resId), duration);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration) {
        // The prefix is joined in front of the text, so prefix "DBG: " and text "Saved" give "DBG:
        // Saved". The join produces a String, so any styling spans in text are lost whenever a
        // prefix is set.
        super(context, (sMessagePrefix == null) ? text : (sMessagePrefix + text), duration);
    }
    
    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        super(context, (sMessagePrefix == null) ? text : (sMessagePrefix + text), duration, gravity, xOffset, yOffset);
    }

    
    
    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        
        if (handler == null)
            throw new NullPointerException("handler cannot be null");
        
        if (text == null)
            throw new NullPointerException("text cannot be null");
        
        handler.post(new JSAShowDebugToastRunnable(context, text));
    }

    /**
     * No text check is needed because the id is an int. A missing resource makes context.getString
     * fail on the caller's thread, before anything is posted.
     */
    public static void show(@NonNull Context context, @NonNull Handler handler, @StringRes int resId) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        
        if (handler == null)
            throw new NullPointerException("handler cannot be null");
        handler.post(new JSAShowDebugToastRunnable(context, resId));
    }
    
    public static void show(@NonNull Context context, @NonNull Handler handler, @StringRes int resId, int duration) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        
        if (handler == null)
            throw new NullPointerException("handler cannot be null");
        handler.post(new JSAShowDebugToastRunnable(context, resId, duration));
    }
    
    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text, int duration) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        
        if (handler == null)
            throw new NullPointerException("handler cannot be null");
        
        if (text == null)
            throw new NullPointerException("text cannot be null");
        
        handler.post(new JSAShowDebugToastRunnable(context, text, duration));
    }
    
    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        
        if (handler == null)
            throw new NullPointerException("handler cannot be null");
        
        if (text == null)
            throw new NullPointerException("text cannot be null");
        
        handler.post(new JSAShowDebugToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }
    
    /**
     * Overloads without a Handler depend on JSAThreadUtil.runOnUiThread to reach the UI thread.
     */
    public static void show(@NonNull Context context, @NonNull CharSequence text) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        
        if (text == null)
            throw new NullPointerException("text cannot be null");
        
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text));
    }

    public static void show(@NonNull Context context, @StringRes int resId) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, resId));
    }
    
    public static void show(@NonNull Context context, @StringRes int resId, int duration) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, resId, duration));
    }
    
    public static void show(@NonNull Context context, @NonNull CharSequence text, int duration) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        
        if (text == null)
            throw new NullPointerException("text cannot be null");
        
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration));
    }

    public static void show(@NonNull Context context, @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        if (context == null)
            throw new NullPointerException("context cannot be null");
        
        if (text == null)
            throw new NullPointerException("text cannot be null");
        
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }
    


    @Override
    public void run() {
        // The debug check happens when the runnable runs, not when it is posted or created. In
        // other builds the runnable is still created and queued, but it shows nothing.
        showDebug(getContext(), this);
    }
    
    
    
    private static void showDebug(Context context, JSAShowDebugToastRunnable runnable) {
        // Outside debug builds build() is never called, so no Toast object is created.
        if (JSAApplicationUtil.isDebugBuild(context)) {
            Toast toast = runnable.build();
            toast.show();
        }
    }
    
    /**
     * Message prefix for Debug toast messages */
    public static void setMessagePrefix(String messagePrefix) {
        // Static and unsynchronized, so set it before creating runnables on other threads. Passing
        // null removes the prefix for later runnables.
        sMessagePrefix = messagePrefix;
    }
    
}
