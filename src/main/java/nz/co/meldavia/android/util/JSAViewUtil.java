package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * generic view editing and access methods
 */
public class JSAViewUtil {

	/**
	 * attempts to fix the scaling problem of repeated bitmap backgrounds on versions
	 * of Android before ice cream sandwich.
	 * 
	 * @param view the view that is targeted to be scaled
	 */
	public static void fixBackgroundRepeat(View view) {

		// check the parameters
		if (view == null) {
			throw new IllegalArgumentException();
		}

		// only applied before ice cream sandwich
		if (!JSADeviceUtil.isIceCreamSandwich()) {
			Drawable bg = view.getBackground();
			if (bg != null) {
				if (bg instanceof BitmapDrawable) {
					BitmapDrawable bmp = (BitmapDrawable) bg;
					// The drawable is mutated first so that resetting the tile mode does not
					// change other views that share the same bitmap state.
					bmp.mutate();
					// The mode is set to CLAMP and then back to REPEAT, so that setting REPEAT is
					// a real change and is applied again.
					bmp.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
		}
	}

	
	/**
	 * sets the background of the view object.
	 * <p>
	 * includes a small fix to older versions of android which didn't support {@link View#setBackground(Drawable)}.
	 * 
	 * @param view - the view to set the background of
	 * @see View#setBackground(Drawable)
	 */
	@SuppressLint("NewApi")
	public static void setBackground(View view, Drawable background)
	{
		if (view == null)
			throw new IllegalArgumentException();
		
		// Before API 16 only the older setter exists, which is why the NewApi lint warning is
		// suppressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(background);
		else
			view.setBackground(background);
	}


	/**
	 * returns a {@link Rect} object representing the bounds of the view.
	 * <p>
	 * <strong>Note:</strong>
	 * This is basically a shortcut of writing:
	 * <code>
	 * new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom())
	 * </code>
	 * 
	 * @param view - the view to extract bounds from
	 * @return the rect representing the bounds of the view
	 */
	public static Rect getViewBounds(View view)
	{
		if (view == null)
			throw new IllegalArgumentException();
		
		return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}
	
	
	/**
	 * finds the view by {@code id} within any of the supplied {@code views}. If a view could not
	 * be found with such id then null will be returned.
	 * <p>
	 * Note that if there {@code views} contains views that do have nested views then such views will
	 * also be searched.
	 * 
	 * @param id - the resource id to search for
	 * @param views - the array of views to check for the passed in {@code id}. The views will be checked
	 * in order
	 * @return the found view, or null if no such id was found
	 */
	public static View findViewById(int id, View... views)
	{
		// Null entries in the array are skipped, but a null or empty array is rejected.
		if ((views == null) || (views.length == 0))
			throw new IllegalArgumentException();
		
		// find in specified views
		for (View view : views)
		{
			if (view != null)
			{
				// Each view's own lookup searches it and its descendants, and the first match in
				// argument order wins.
				View ret = view.findViewById(id);
				if (ret != null)
					return ret;
			}
		}
		
		// found nothing
		return null;
	}
}
