package nz.co.meldavia.android.util;

import android.graphics.Bitmap;

final public class JSABitmapUtil {

	/**
	 * A filtered copy of the bitmap at the given size in pixels; the original is left as it is.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		// true filters while scaling, which looks smoother than nearest-pixel sampling.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
