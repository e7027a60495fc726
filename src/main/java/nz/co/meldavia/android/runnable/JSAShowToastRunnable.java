package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short Toast when run; post it to a handler on the main thread.
 */
public class JSAShowToastRunnable implements Runnable {
	
	private final Context mContext;
	private final CharSequence mText;
	
	public JSAShowToastRunnable(Context context, CharSequence text) {
		mContext = context;
		mText = text;
	}
	
	@Override
	public void run() {
		// Toast needs a thread with a looper, hence posting this to the main thread.
		Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
	}
	
}
