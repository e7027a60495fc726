package nz.co.meldavia.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

/**
 * A custom tab host that sends broadcasts on tab changed directly.
 */
public class JSATabHost extends TabHost {
	public static final String TAB_HOST_ID = "tabHostId";
	protected int mTabHostId;
	
	public JSATabHost(Context context) {
        super(context);
    }
	
	public JSATabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSATabHost);
        // Index 0 is the first attribute of the JSATabHost styleable; it defaults to 0 when unset.
        mTabHostId = a.getInt(0, 0);	
        
        a.recycle();	
    }
	
	/**
	 * Broadcasts the following Extras
	 * 
	 * @see JSATabHost#OLD_INDEX
	 * @see JSATabHost#NEW_INDEX
	 * @see JSATabHost#OLD_TAG
	 * @see JSATabHost#NEW_TAG
	 * @see JSATabHost#OLD_VIEW_ID
	 * @see JSATabHost#NEW_VIEW_ID
	 * @see JSATabHost#TAB_HOST_ID
	 */
	public static final String ACTION_TAB_CHANGED = "tabChanged";
	
	public static final String OLD_INDEX = "oldIndex";
	public static final String NEW_INDEX = "newIndex";
	
	public static final String OLD_TAG = "oldTag";
	public static final String NEW_TAG = "newTag";
	
	public static final String OLD_VIEW_ID = "oldViewId";
	public static final String NEW_VIEW_ID = "newViewId";
	/**
     * Sets the current tab.
     * This method is typically called when another tab is selected.
     * @param index The index of the tab that will be selected.
     */
	public void setCurrentTab(int index) {
		// Old values are captured before super.setCurrentTab replaces them.
		int oldTabIndex = getCurrentTab();
		
		View oldView = getCurrentView();
		String oldTag = getCurrentTabTag();
		
		super.setCurrentTab(index);
		
		final int newTabIndex = getCurrentTab();
		
		// Compared after the switch, so an invalid or repeated index that leaves the tab unchanged
		// sends no broadcast.
		if(oldTabIndex != newTabIndex) {
			View newView = getCurrentView();
			String newTag = getCurrentTabTag();
			
			final Intent intent = new Intent(ACTION_TAB_CHANGED);
			// The configured host id lets receivers tell apart the tab hosts of one app.
			intent.putExtra(TAB_HOST_ID, mTabHostId);
			intent.putExtra(OLD_INDEX, oldTabIndex);
			intent.putExtra(NEW_INDEX, newTabIndex);
			
			if(oldView!=null) {
				// The view ids are identity hash codes of the content views, not resource ids, and
				// are unique only while those views are alive.
				intent.putExtra(OLD_VIEW_ID, System.identityHashCode(oldView.findViewById(android.R.id.content)));
			}
			if(newView!=null) {
				intent.putExtra(NEW_VIEW_ID, System.identityHashCode(newView.findViewById(android.R.id.content)));
			}
			
			// Tags and view ids are added only when present, so receivers must allow these extras
			// to be missing.
			if(oldTag!=null) {
				intent.putExtra(OLD_TAG, oldTag);
			}
			if(newTag!=null) {
				intent.putExtra(NEW_TAG, newTag);
			}
			JSABroadcastSender.sendBroadcast(getContext(), intent);
		}
	}
}
