package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import nz.co.meldavia.android.R;

/**
 * A custom Button that gives the background image an optional flat colour when it is in a particular
 * state (i.e. selected, pressed etc.).
 *
 * <p>
 * <b>Note:</b> this view can also cache the loaded {@link android.graphics.Typeface} face if the {@link Context}
 * passed to {@link #initialiseTypeface(Context, String)} is the application context, and it extends
 * {@link JSAFontCache}.
 * </p>
 */
public class JSALazyStateButton extends JSAFontButton {

  //region Attributes

  private int mPressedFilterColor;
  /**
   * These fields are filled only by the attribute constructors; a code-built instance keeps 0 for
   * all of them, including mDisabledAlpha.
   */
  private int mSelectedFilterColor;
  private int mCheckedFilterColor;
  private int mDisabledAlpha;
  private int mNoFilterColor;

  //endregion

  //region Constructors

  /**
   * Creates a new instance of {@link JSALazyStateButton}
   *
   * @param context the context to create the view in.
   */
  public JSALazyStateButton(Context context) {
    super(context);
  }

  /**
   * Creates a new instance of {@link JSALazyStateButton}
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  public JSALazyStateButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    // initialiseAttributes is overridden here, so this call reads the state filter attributes, not
    // the font path.
    initialiseAttributes(context, attrs);
  }

  /**
   * Creates a new instance of {@link JSALazyStateButton}
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   * @param style   the default style to apply to this view.
   */
  public JSALazyStateButton(Context context, AttributeSet attrs, int style) {
    super(context, attrs, style);
    initialiseAttributes(context, attrs);
  }

  //endregion

  //region Initialisation

  /**
   * Initialise the state filter attributes of the view.
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  @Override
  protected void initialiseAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSALazyStateImageView);
    Resources resources = getResources();
    // Indices 0 to 3 are the pressed, selected and checked colours and the disabled alpha, each
    // falling back to a library resource.
    mPressedFilterColor = a.getInteger(0, resources.getColor(R.color.JSALazyStateImageView_pressed_filter));
    mSelectedFilterColor = a.getInteger(1, resources.getColor(R.color.JSALazyStateImageView_selected_filter));
    mCheckedFilterColor = a.getInteger(2, resources.getColor(R.color.JSALazyStateImageView_checked_filter));
    mDisabledAlpha = a.getInteger(3, resources.getColor(R.integer.JSALazyStateImageView_disabled_alpha));
    mNoFilterColor = resources.getColor(R.color.JSALazyStateImageView_no_filter);
    // mNoFilterColor is never read from attributes; it always comes from the resource.
    a.recycle();
  }

  @Override
  public void refreshDrawableState() {
    super.refreshDrawableState();

    Drawable background = getBackground();
    if (background != null) {
      // Alpha 255 is fully opaque; disabled backgrounds use the configured alpha.
      background.setAlpha(isEnabled() ? 255 : mDisabledAlpha);
      // Selected takes precedence over pressed; SRC_ATOP tints only the drawable's opaque pixels.
      background.setColorFilter(isSelected() ? mSelectedFilterColor : isPressed() ? mPressedFilterColor : mNoFilterColor, PorterDuff.Mode.SRC_ATOP);
    }
  }

  //endregion

}
