package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAImageUtil;

/**
 * A custom {@link ImageView} that gives the image an optional flat colour when it is in a particular
 * state (i.e. selected, pressed etc.).
 */
public class JSALazyStateImageView extends ImageView {

  //region Attributes

  private int mPressedFilterColor;
  private int mSelectedFilterColor;
  private int mCheckedFilterColor;
  private int mDisabledAlpha;
  private int mNoFilterColor;

  //endregion

  //region Constructors

  /**
   * Creates a new instance of {@link JSALazyStateImageView}
   *
   * @param context the context to create the view in.
   */
  public JSALazyStateImageView(Context context) {
    // Without attributes all filter colours and the disabled alpha remain 0.
    super(context);
  }

  /**
   * Creates a new instance of {@link JSALazyStateImageView}
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  public JSALazyStateImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialiseAttributes(context, attrs);
  }

  /**
   * Creates a new instance of {@link JSALazyStateImageView}
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   * @param style   the default style to apply to this view.
   */
  public JSALazyStateImageView(Context context, AttributeSet attrs, int style) {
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
  protected void initialiseAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSALazyStateImageView);
    Resources resources = getResources();
    // Same attribute indices and resource defaults as JSALazyStateButton.
    mPressedFilterColor = a.getInteger(0, resources.getColor(R.color.JSALazyStateImageView_pressed_filter));
    mSelectedFilterColor = a.getInteger(1, resources.getColor(R.color.JSALazyStateImageView_selected_filter));
    mCheckedFilterColor = a.getInteger(2, resources.getColor(R.color.JSALazyStateImageView_checked_filter));
    mDisabledAlpha = a.getInteger(3, resources.getColor(R.integer.JSALazyStateImageView_disabled_alpha));
    mNoFilterColor = resources.getColor(R.color.JSALazyStateImageView_no_filter);
    a.recycle();
  }

  @SuppressLint("NewApi")
  @Override
  public void refreshDrawableState() {
    super.refreshDrawableState();

    // Alpha is applied through a helper on every state refresh, 255 when enabled.
    JSAImageUtil.setImageAlpha(this, isEnabled() ? 255 : mDisabledAlpha);

    // Selected wins over pressed; any other state gets the resource no-filter colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      setColorFilter(isSelected() ? mSelectedFilterColor : isPressed() ? mPressedFilterColor : mNoFilterColor);
  }

  //endregion

}
