/*
 * Finds the text size and colour that the platform's standard notification layout uses for its
 * title and body, so that custom RemoteViews notifications can match them.
 * getNotificationProperties builds a throwaway Notification filled with two known placeholder
 * strings and inflates its contentView into a scratch LinearLayout. getNotificationTextStyle then
 * walks the resulting view tree to find the TextViews that show those strings.
 * getCachedNotificationProperties keeps the first result in a static field.
 * applyNotificationProperties copies the cached styles onto the caller's view ids through
 * applyNotificationStyle, and applyNotificationPropertiesForDeviceApiLevel limits this to releases
 * before Honeycomb and logs failures instead of throwing.
 */
package nz.co.meldavia.android.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public final class JSANotificationUtil {
	
	/**
	 * Filled by the first successful getCachedNotificationProperties call and never cleared, so
	 * every later call ignores its context argument.
	 */
	private static NotificationProperties sCachedNotificationProperties;
	
	/**
	 * Fallbacks used only by getNotificationPropertiesWithDefaults; 11 is in scaled pixels, the
	 * same unit getNotificationTextStyle produces.
	 */
	private final static int DEFAULT_TEXT_COLOR = Color.BLACK;
	private final static float DEFAULT_TEXT_SIZE = 11;
	
	/**
	 * These strings act as markers in the inflated layout: they must differ from each other so the
	 * search can tell the title TextView from the content TextView.
	 */
	private final static String DEFAULT_CONTENT_TEXT = "default content text";
	private final static String DEFAULT_TITLE_TEXT = "default title text";

	/**
	 * If getNotificationProperties throws, nothing is stored and the next call inflates again;
	 * once a result is stored, that same object is returned on every call.
	 */
	public static NotificationProperties getCachedNotificationProperties(Context context) {
		NotificationProperties notificationProperties;
		if (sCachedNotificationProperties != null) {
			notificationProperties = sCachedNotificationProperties;
		} else {
			sCachedNotificationProperties = getNotificationProperties(context);
			notificationProperties = sCachedNotificationProperties;
		}
		
		return notificationProperties;
	}
	
	public static NotificationProperties getNotificationProperties(Context context) {
		Notification notification;
		LinearLayout linearLayout;
		ViewGroup viewGroup;
		NotificationProperties notificationProperties;
		
		if (context == null) {
			throw new IllegalArgumentException();
		}
		
		notification = new Notification();
		notification.setLatestEventInfo(context, DEFAULT_TITLE_TEXT, DEFAULT_CONTENT_TEXT, null);
		
		linearLayout = new LinearLayout(context);
		// apply inflates the RemoteViews with linearLayout as parent, and the search starts from
		// the returned root view.
		viewGroup = (ViewGroup)notification.contentView.apply(context, linearLayout);
		notificationProperties = new NotificationProperties();
		// Either style is null when no TextView in the tree shows exactly that placeholder text;
		// applyNotificationProperties checks for this.
		notificationProperties.mTitleStyle = getNotificationTextStyle(context, viewGroup, DEFAULT_TITLE_TEXT);
		notificationProperties.mContentStyle = getNotificationTextStyle(context, viewGroup, DEFAULT_CONTENT_TEXT);
		
		linearLayout.removeAllViews();
		
		return notificationProperties;
	}
	
	/**
	 * Never leaves a style null: a missing style gets the 11sp black default, and any exception,
	 * including the one thrown for a null context, replaces the whole result with defaults. This
	 * method neither reads nor fills the static cache.
	 */
	public static NotificationProperties getNotificationPropertiesWithDefaults(Context context) {
		NotificationProperties notificationProperties;
		
		try {
			notificationProperties = getNotificationProperties(context);

			if (notificationProperties.mTitleStyle == null) {
				notificationProperties.mTitleStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR);
			}
			
			if (notificationProperties.mContentStyle == null) {
				notificationProperties.mContentStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR);
			}
		} catch (Exception e) {
			notificationProperties = new NotificationProperties();
			notificationProperties.mTitleStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR);
			notificationProperties.mContentStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR);
		}
		
		return notificationProperties;
	}
	
	/**
	 * Depth-first search over the children in order. It returns the first TextView whose text
	 * equals text, recurses into nested ViewGroups and stops as soon as a branch finds a match,
	 * and returns null if nothing matches.
	 */
	private static NotificationTextStyle getNotificationTextStyle(Context context, ViewGroup viewGroup, String text) {
		View view;
		TextView textView;
		NotificationTextStyle textStyle = null;
		WindowManager windowManager;
		DisplayMetrics displayMetrics;
		float textSize;
		int textColor;
		
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			view = viewGroup.getChildAt(i);
			
			if (view instanceof TextView) {
				textView = (TextView)view;
				// compare the text to find the text view showing the given default text
				if (JSAObjectUtil.equals(textView.getText().toString(), text)) {
					textSize = textView.getTextSize();
		        	displayMetrics = new DisplayMetrics();
		        	windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		        	windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		        	// getTextSize is in pixels, and dividing by scaledDensity gives scaled pixels,
		        	// the unit TextView.setTextSize(float) expects; for example, 16.5 px at a
		        	// scaledDensity of 1.5 gives 11.
		        	textSize = textSize / displayMetrics.scaledDensity;
		        	// Only the default colour is kept; colours for pressed or other states are
		        	// dropped.
		        	textColor = textView.getTextColors().getDefaultColor();
		        	
		        	textStyle = new NotificationTextStyle(textSize, textColor);
		        	break;
				}
			} else if (view instanceof ViewGroup) {
				textStyle = getNotificationTextStyle(context, (ViewGroup)view, text);
				if (textStyle != null) {
					break;
				}
			}
		}
		
		return textStyle;
	}
	
	/**
	 * Returns false without touching remoteViews on API level 11 and above, and also returns
	 * false, after logging, when applyNotificationProperties throws, for example on a null context
	 * or null remoteViews.
	 */
	public static boolean applyNotificationPropertiesForDeviceApiLevel(Context context,
			RemoteViews remoteViews,
			int contentTitleViewId,
			int... contentTextViewIds) {
		boolean notificationPropertiesApplied = false;
		
		try {
			// notification properties are only applied on devices below API level 11
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
				notificationPropertiesApplied = JSANotificationUtil.applyNotificationProperties(
						context,
						remoteViews, 
						contentTitleViewId, 
						contentTextViewIds);
			}
		} catch (Exception e) {
			JSALogUtil.e("error applying notification properties", e, JSANotificationUtil.class);
		}
		
		return notificationPropertiesApplied;
	}
	
	/**
	 * The first call inflates through the cache. The null check sits outside the try, so null
	 * arguments throw instead of returning false; true means no exception occurred, even if both
	 * styles were null and nothing was applied.
	 */
	public static boolean applyNotificationProperties(Context context,
													  RemoteViews remoteViews,
													  int titleId,
													  int... contentIds) {
		NotificationProperties notificationProperties;
		boolean success = false;
		
		if (context == null || remoteViews == null) {
			throw new IllegalArgumentException();
		}
		
		try {
			notificationProperties = getCachedNotificationProperties(context);
			
			if (notificationProperties.getTitleStyle() != null) {
				applyNotificationStyle(remoteViews, titleId, notificationProperties.getTitleStyle());
			}
			
			if (notificationProperties.getContentStyle() != null) {
				for (int contentId : contentIds) {
					applyNotificationStyle(remoteViews, contentId, notificationProperties.getContentStyle());
				}
			}
			
			success = true;
		} catch (Exception e) {
			JSALogUtil.e("error applying notification properties", e, JSANotificationUtil.class);
			success = false;
		}
		
		return success;
	}
	
	public static void applyNotificationStyle(RemoteViews remoteViews, int viewId, NotificationTextStyle textStyle) {
		if (remoteViews == null || textStyle == null) {
			throw new IllegalArgumentException();
		}
		
		// setFloat invokes TextView.setTextSize(float) on the remote view by reflection, which
		// reads the value as scaled pixels, matching the stored unit.
		remoteViews.setFloat(viewId, "setTextSize", textStyle.getTextSize());
		remoteViews.setTextColor(viewId, textStyle.getTextColor());
	}
	
	public static class NotificationTextStyle {
		
		private float mTextSize;
		private int mTextColor;
		
		/**
		 * Private, so instances come only from this utility class.
		 */
		private NotificationTextStyle(float textSize, int textColor) {
			mTextSize = textSize;
			mTextColor = textColor;
		}

		public float getTextSize() {
			return mTextSize;
		}

		public int getTextColor() {
			return mTextColor;
		}
	}
	
	public static class NotificationProperties {
		
		/**
		 * Null when the matching TextView was not found, except in objects built by
		 * getNotificationPropertiesWithDefaults.
		 */
		private NotificationTextStyle mTitleStyle;
		private NotificationTextStyle mContentStyle;

		public NotificationTextStyle getTitleStyle() {
			return mTitleStyle;
		}

		public NotificationTextStyle getContentStyle() {
			return mContentStyle;
		}
		
	}
	
}
