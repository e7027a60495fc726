package nz.co.meldavia.android.util;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import nz.co.meldavia.android.tuple.JSATuple;

final public class JSADimensionUtil {
	
	private JSADimensionUtil() {}
	
	/**
	 * The dips in whole pixels at the screen's density, rounded to nearest.
	 */
	public static int getPixelsForDips(int dips, Context context) {
		// E.g. 3 dips at density 1.5 is 4.5 pixels, rounded to 5.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
	}
	
	/**
	 * The default display's width (a) and height (b) in pixels.
	 */
	public static JSATuple<Integer, Integer> getDefaultDisplayDimensions(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		
		// getSize gives the area available to the app, which may leave out system bars.
		display.getSize(size);
		
		return new JSATuple<Integer, Integer>(size.x, size.y);
	}
	
	public static int getDefaultDisplayWidth(Context context) {
		return getDefaultDisplayDimensions(context).getA();
	}
	
	public static int getDefaultDisplayHeight(Context context) {
		return getDefaultDisplayDimensions(context).getB();
	}
	
	/**
	 * The theme's preferred list item height (android:listPreferredItemHeight) in pixels.
	 */
	public static int getListPreferredItemHeight(Context context) {
		TypedValue value = new TypedValue();
		
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
		
		// The cast truncates, e.g. 64.8 pixels gives 64.
		return (int) value.getDimension(context.getResources().getDisplayMetrics());
	}
	
}
