/*
 * Declares ActionBarTabListener, whose tab callbacks receive action bar tabs typed only as Object.
 */
package nz.co.meldavia.android.sherlock.util;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class JSATabManagerUtil {
	
	public static interface ActionBarTabListener {
		
		public void onTabSelected(Object tab);
		
		public void onTabUnselected(Object tab);
		
		public void onTabReselected(Object tab);
		
	}

}
