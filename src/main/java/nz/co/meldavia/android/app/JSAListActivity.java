package nz.co.meldavia.android.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 * ListActivity variant of {@link JSAActivity}
 */
abstract public class JSAListActivity extends ListActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only a JSAApplication tracks activity creation; any other Application subclass is
		// skipped.
		if(getApplication() instanceof JSAApplication) {
			final JSAApplication application = (JSAApplication)getApplication();
			application.registerActivityCreation(this, getIntent());
		}
	}
	
	/**
	 * A flag for whether the menu entries for the {@link #onCreateOptionsMenu(Menu)} and {@link #onOptionsItemSelected(MenuItem)} should be enabled.
	 * 
	 * @return true then the debug menu option items will be added
	 */
	protected boolean getIncludeDebugOptionsMenuItems() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The superclass result is kept so the debug items can only veto showing the menu, never
		// force it on.
		boolean menuShown = super.onCreateOptionsMenu(menu);
		
		//enable the menu entries if option on and the application is in debug (either by JSAApplication#isDebug() or the application's manifest)
		if(getIncludeDebugOptionsMenuItems()) {
			final JSAApplication application = (getApplication() instanceof JSAApplication) 
					? (JSAApplication)getApplication()
					: null
					;
			// Without a JSAApplication the debug flag falls back to the build's own debuggable
			// state.
			final boolean isDebug = (application!=null)
					? application.isDebug()
					: JSAApplicationUtil.isDebugBuild(getApplicationContext())
					;
			if(isDebug) {
				// The debug call comes first so the submenu is always built even when the
				// superclass returned false.
				menuShown = onDebugCreateOptionsMenu(menu) && menuShown;
			}
		}
		
		return menuShown;
	}

	/**
	 * called when the {@link #onCreateOptionsMenu(Menu)} overridden method has determined that the item should be shown
	 * 
	 * @param menu
	 * @return true if the menu should be shown
	 */
	protected boolean onDebugCreateOptionsMenu(final Menu menu) {
		//build the submenu
		JSAActivityUtil.onDebugCreateOptionsMenu(this, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if(getIncludeDebugOptionsMenuItems()) {
			final JSAApplication application = (getApplication() instanceof JSAApplication) 
					? (JSAApplication)getApplication()
					: null
					;
			final boolean isDebug = (application!=null)
					? application.isDebug()
					: JSAApplicationUtil.isDebugBuild(getApplicationContext())
					;
			// Debug handling runs first; an item it does not consume falls through to the
			// superclass.
			if(isDebug && onDebugOptionsItemSelected(item)) {
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * called when the {@link #onOptionsItemSelected(MenuItem)} overridden method has determined that the item should be selected
	 * 
	 * @param item
	 * @return true if the item was handled
	 */
	protected boolean onDebugOptionsItemSelected(final MenuItem item) {
		return JSAActivityUtil.onDebugOptionsItemSelected(this, item);
	}
}
