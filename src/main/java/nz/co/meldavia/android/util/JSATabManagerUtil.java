/*
 * Nested callback interface for tab selection, unselection and reselection, each receiving the tab
 * as an Object.
 */
package nz.co.meldavia.android.util;

public class JSATabManagerUtil {

    public interface ActionBarTabListener {

        public void onTabReselected(Object tab);

        public void onTabSelected(Object tab);

        public void onTabUnselected(Object tab);

    }


}
