package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A variation of the {@link TextView} that contains additional attributes to allow the text fill to
 * be scaled at runtime. This is useful if you want to increase the size of the text to fill the
 * container slightly, without affecting the displayed font size.
 *
 * <p>
 * <b>Note:</b> this view can also cache the loaded {@link Typeface} if the {@link Context} passed
 * to {@link #initialiseTypeface(Context, String)} is the application context, and it extends
 * {@link JSAFontCache}.
 * </p>
 *
 */
public class JSAFontTextView extends TextView {

  //region Constants

  /**
   * The maximum size any dimension (width or height) of a measured text view can be.
   */
  protected static final int MAX_MEASURE_SIZE = 1 << 20; // 1048576 = 2^20

  /**
   * Maximum number of iterations to perform when searching for a best fitting text scale or size.
   */
  private static final int MAX_SEARCH_ITERATIONS = 10;

  /**
   * Toggle debug information in the log
   */
  private static final boolean DEBUG = false;

  //endregion

  //region Attributes

  protected boolean mResizeRequired;
  /**
   * Both fields are allocated once per view.
   */
  protected TextPaint mTextPaint = new TextPaint();
  protected Rect mTextBounds = new Rect();

  /**
   * The minimum text scale to apply when fitting the text to its bounds
   */
  protected float mTextScaleMin = 1.0f;

  /**
   * The maximum text scale to apply when fitting the text to its bounds
   */
  protected float mTextScaleMax = 1.0f;

  /**
   * The minimum multiplier to apply to the text size when fitting the text to its bounds
   */
  protected float mTextSizeScaleMin = 1.0f;

  /**
   * The maximum multiplier to apply to the text size when fitting the text to its bounds
   */
  protected float mTextSizeScaleMax = 1.0f;

  /**
   * The base text size used to calculate the multiplier
   */
  protected float mTextSize;

  //endregion

  //region Constructors

  /**
   * Creates a new instance of {@link JSAFontTextView}
   *
   * @param context the context to create the view in.
   */
  public JSAFontTextView(Context context) {
    // mTextSize is the base size that the size multipliers scale; it must be captured after super
    // sets the default size.
    super(context);

    // get the text size set in code
    mTextSize = getTextSize();
  }

  /**
   * Creates a new instance of {@link JSAFontTextView}
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  public JSAFontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Attributes are read before mTextSize is captured, so the base size reflects the inflated
    // text size.
    initialiseAttributes(context, attrs);

    // get the updated text size
    mTextSize = getTextSize();
  }

  /**
   * Creates a new instance of {@link JSAFontTextView}.
   *
   * @param context  the context to create the view in.
   * @param attrs    the attributes of the XML tag that is inflating the view.
   * @param defStyle the default style to apply to this view.
   */
  public JSAFontTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialiseAttributes(context, attrs);

    // get the updated text size
    mTextSize = getTextSize();
  }

  //endregion

  //region Initialisation

  /**
   * Creates a new instance of {@link JSAFontTextView} using the typeface at the given asset path.
   *
   * @param context the context to create the view in.
   * @param path    the path to the asset font file.
   */
  public JSAFontTextView(Context context, String path) {
    super(context);

    // get the text size set in code
    mTextSize = getTextSize();

    // initialise the typeface from path
    initialiseTypeface(context, path);
  }

  /**
   * Initialise the typeface attributes of the view.
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  protected void initialiseAttributes(Context context, AttributeSet attrs) {
    // get the fontFamily attribute, if one has been set
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
    // Attribute indices 0 to 4 are the font path, textScaleMin, textScaleMax, textSizeScaleMin and
    // textSizeScaleMax.
    String typefacePath = typedArray.getString(0);

    // get the textScaleMin attribute, if one has been set
    mTextScaleMin = Math.max(0.1f, typedArray.getFloat(1, 1f));

    // get the textScaleMax attribute, if one has been set
    mTextScaleMax = Math.max(mTextScaleMin, typedArray.getFloat(2, 1f));

    // get the textSizeScaleMin attribute, if one has been set
    mTextSizeScaleMin = Math.max(0.1f, typedArray.getFloat(3, 1f));

    // get the textSizeScaleMax attribute, if one has been set
    mTextSizeScaleMax = Math.max(mTextSizeScaleMin, typedArray.getFloat(4, 1f));

    // All values are read before recycling; the typeface is loaded afterwards from the saved path.
    typedArray.recycle();

    // initialise the typeface
    initialiseTypeface(context, typefacePath);
  }

  /**
   * Initialise the typeface for the view.
   *
   * @param context the context to load the resources from.
   * @param path    the path to the asset font file.
   */
  protected void initialiseTypeface(Context context, String path) {
    // ensure we have a font to load
    if (context == null || path == null || isInEditMode()) {
      return;
    }

    // get the application context
    Context appContext = context.getApplicationContext();

    try {
      Typeface typeface;

      // if the application implements our font cache, try to get the font from there
      if (appContext instanceof JSAFontCache) {
        // The application-level cache is preferred when present, which avoids creating a new
        // Typeface per view.
        typeface = ((JSAFontCache) appContext).getTypeFace(context, path);
      } else {
        // simply load the font
        typeface = Typeface.createFromAsset(context.getAssets(), path);
      }

      // if we have a typeface, assign it
      if (typeface != null) {
        setTypeface(typeface);
      }
    } catch (Exception e) {
      // Loading errors are logged only; the view keeps its current typeface.
      JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + path, e);
    }
  }

  //endregion

  //region Public property access

  /**
   * Gets the lower bound for this text view text scale.
   *
   * @return the scale value.
   */
  public float getTextScaleMin() {
    return mTextScaleMin;
  }

  /**
   * Gets the upper bound for this text view text scale.
   *
   * @return the scale value.
   */
  public float getTextScaleMax() {
    return mTextScaleMax;
  }

  /**
   * Set this text view's minimum text scale. Ensures the maximum value is >= the minimum value.
   *
   * @param scale the scale to set
   * @throws IllegalArgumentException if a negative scale is provided.
   */
  public void setTextScaleMin(float scale) {
    // Negative values throw, but values from 0 up to 0.1 are silently raised to 0.1.
    if (scale < 0) {
      throw new IllegalArgumentException();
    }
    mTextScaleMin = Math.max(0.1f, scale);
    // Raises the maximum if needed so the range stays valid, e.g. min 1.5 with max 1.2 gives max
    // 1.5.
    mTextScaleMax = Math.max(mTextScaleMin, mTextScaleMax);
  }

  /**
   * Set this text view's maximum text scale. Ensures the minimum value is <= the maximum value.
   *
   * @param scale the scale to set.
   * @throws IllegalArgumentException if a negative scale is provided.
   */
  public void setTextScaleMax(float scale) {
    if (scale < 0) {
      throw new IllegalArgumentException();
    }
    mTextScaleMax = Math.max(0.1f, scale);
    // Lowers the minimum if needed, e.g. min 1.2 with max 0.9 gives min 0.9.
    mTextScaleMin = Math.min(mTextScaleMin, mTextScaleMax);
    // This setter requests a new layout so the text is refitted; the other scale setters do not.
    requestLayout();
  }

  /**
   * Gets the minimum multiplier that will be used to scale the text size when filling the box.
   *
   * @return the scale value.
   */
  public float getTextSizeScaleMin() {
    return mTextSizeScaleMin;
  }

  /**
   * Gets the maximum multiplier that will be used to scale the text size when filling the box.
   *
   * @return the scale value.
   */
  public float getTextSizeScaleMax() {
    return mTextSizeScaleMax;
  }

  /**
   * Set this text view's minimum text size scale. Ensures the maximum value is >= the minimum value.
   *
   * @param scale the scale to set
   * @throws IllegalArgumentException if a negative scale is provided.
   */
  public void setTextSizeScaleMin(float scale) {
    if (scale < 0) {
      throw new IllegalArgumentException();
    }
    mTextSizeScaleMin = Math.max(0.1f, scale);
    // Keeps mTextSizeScaleMax at or above the new minimum.
    mTextSizeScaleMax = Math.max(mTextSizeScaleMin, mTextSizeScaleMax);
  }

  /**
   * Set this text view's maximum text size scale. Ensures the minimum value is <= the maximum value.
   *
   * @param scale the scale to set.
   * @throws IllegalArgumentException if a negative scale is provided.
   */
  public void setTextSizeScaleMax(float scale) {
    if (scale < 0) {
      throw new IllegalArgumentException();
    }
    mTextSizeScaleMax = Math.max(0.1f, scale);
    // Keeps mTextSizeScaleMin at or below the new maximum.
    mTextSizeScaleMin = Math.min(mTextSizeScaleMin, mTextSizeScaleMax);
  }

  /**
   * Sizes set from outside become the new base for the multipliers; internal resizing goes through
   * setTextSizePixels to avoid overwriting that base.
   */
  @Override
  public void setTextSize(int unit, float size) {
    super.setTextSize(unit, size);
    mTextSize = getTextSize();
  }

  //endregion

  //region View callbacks

  @Override
  protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
    // update the text scale to fill the view bounds
    int textContainerWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    // Compound padding is excluded so the fit accounts for drawables as well as padding.
    int textContainerHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
    updateTextScale(textContainerWidth, textContainerHeight);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // if we have a size change, indicate a resize is required
    if (w != oldw || h != oldh) {
      // The actual refit is deferred to onLayout, where final bounds are known.
      mResizeRequired = true;
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // if we have a layout change, or resize request, update the text scale to fill the view bounds
    if (changed || mResizeRequired) {
      // update the text scale to fill the view bounds
      int textContainerWidth = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
      // Uses the new layout bounds because getWidth() may not yet reflect them.
      int textContainerHeight = bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop();
      updateTextScale(textContainerWidth, textContainerHeight);

      // clear our dirty flag
      mResizeRequired = false;
    }
  }

  //endregion

  //region Text scaling

  /**
   * Modifies the text scale and size to fill the bounds of the texts container view, given the views
   * current configuration.
   *
   * @param textContainerWidth  the amount of horizontal space available to draw the text in.
   * @param textContainerHeight the amount of vertical space available to draw the text in.
   */
  protected void updateTextScale(int textContainerWidth, int textContainerHeight) {
    // Empty text has nothing to measure.
    if ((getText() == null) || (getText().length() == 0)) {
      return;
    }

    // Zero or negative space means the view has no usable area yet, e.g. before the first layout.
    if (textContainerHeight <= 0 || textContainerWidth <= 0) {
      return;
    }

    // Size bounds in pixels, e.g. base 20 with multipliers 0.8 and 1.5 gives 16 and 30.
    float currentTextSizeScaleMin = mTextSize * mTextSizeScaleMin;
    float currentTextSizeScaleMax = mTextSize * mTextSizeScaleMax;

    // if the text scale minimum and maximum are the same, no scale search is necessary.
    if (mTextScaleMin == mTextScaleMax) {
      // Equal bounds leave only one scale to use, so no search is needed.
      setTextScaleX(mTextScaleMin);
      setTextSizePixels(mTextSize);
    }

    // if the text is too wide even at the minimum scale and text size, use the minimums
    else if (getMeasuredWidth(currentTextSizeScaleMin, mTextScaleMin) >= textContainerWidth) {
      // Even the smallest scale and size overflow, so those minimums are the best available.
      setTextScaleX(mTextScaleMin);
      setTextSizePixels(currentTextSizeScaleMin);
    }

    // if the text fits at the maximum scale and base text size, use those
    else if (getMeasuredWidth(mTextSize, mTextScaleMax) <= textContainerWidth) {
      // The largest horizontal scale already fits at the base size, so the size is not grown.
      setTextScaleX(mTextScaleMax);
      setTextSizePixels(mTextSize);
    }

    // otherwise, find the best fitting scale
    else {
      // If the base size fits at the minimum scale, the base size becomes the floor instead of the
      // shrunk size.
      if (getMeasuredWidth(mTextSize, mTextScaleMin) <= textContainerWidth) {
        currentTextSizeScaleMin = mTextSize;
      }
      setTextSizePixels(currentTextSizeScaleMin);

      // The scale search measures at the base size mTextSize, not at the floor size set just
      // above.
      float scale = getScaleForWidth(textContainerWidth, mTextScaleMin, mTextScaleMax);
      setTextScaleX(scale);

      int scaledTextWidth = getMeasuredWidth(mTextSize, scale);
      if (scaledTextWidth != textContainerWidth) {
        // When the scale search does not land exactly, the size is searched from the floor size up
        // to the maximum size.
        float size = getSizeForWidth(textContainerWidth, currentTextSizeScaleMin, currentTextSizeScaleMax);
        setTextSizePixels(size);
      }
    }
  }

  /**
   * Iterates through a range of scale values to find the scale where the text width will be most
   * similar to the target width.
   *
   * @param targetWidth the width the scaled text should be.
   * @param lowScale    the lower scale bound to search from.
   * @param highScale   the upper scale bound to search to.
   * @return the scale value where the measured text width closest matches the provided target.
   */
  protected float getScaleForWidth(int targetWidth, float lowScale, float highScale) {
    // Bisection over ten steps narrows the range by a factor of 1024, e.g. 1.0 to 2.0 ends within
    // about 0.001.
    float nextScale;

    // iterate through the range of possible size values to find the best fitting scale
    for (int i = 0; i < MAX_SEARCH_ITERATIONS; i++) {
      // find the scale midpoint between it's min and max
      nextScale = (lowScale + highScale) / 2;

      // get the measured text width, at the midpoint scale, and the default font size
      int nextWidth = getMeasuredWidth(mTextSize, nextScale);

      // if the midpoint width is the same as the target, this scale is a best fit
      if (nextWidth == targetWidth) {
        // An exact pixel match ends the search early.
        return nextScale;
      }

      // if the width is less than the target, set the current scale as our lower bound
      if (nextWidth < targetWidth) {
        lowScale = nextScale;
      }

      // if the width is more than the target, set the current scale as our upper bound
      else {
        highScale = nextScale;
      }
    }

    // return the lower bound
    return lowScale;
  }

  /**
   * Iterates through a range of text size values to find the value where the text width will be most
   * similar to the target width.
   *
   * @param targetWidth the width the sized text should be.
   * @param lowSize     the lower text size bound to search from.
   * @param highSize    the upper text size bound to search to.
   * @return the text size value where the measured text width closest matches the provided target.
   */
  protected float getSizeForWidth(int targetWidth, float lowSize, float highSize) {
    // The same ten-step bisection as getScaleForWidth, but over size at the current horizontal
    // scale.
    float nextSize;

    // iterate through the range of possible size values to find the best fitting size
    for (int i = 0; i < MAX_SEARCH_ITERATIONS; i++) {
      // find the size midpoint between it's min and max
      nextSize = (lowSize + highSize) / 2;

      // get the measured text width, at the same scale, and the segmented font size
      int nextWidth = getMeasuredWidth(nextSize, getTextScaleX());

      // if the midpoint width is the same as the target, this size is a best fit
      if (nextWidth == targetWidth) {
        // An exact pixel match ends the search early.
        return nextSize;
      }

      // if the width is less than the target, set the current size as our lower bound
      if (nextWidth < targetWidth) {
        lowSize = nextSize;
      }

      // if the width is more than the target, set the current size as our upper bound
      else {
        highSize = nextSize;
      }
    }

    // return the lower bound
    return lowSize;
  }

  /**
   * Sets the text font size to a specified size.
   *
   * @param size the size in pixels.
   */
  protected void setTextSizePixels(float size) {
    // Calls super directly so mTextSize, the base for the multipliers, is left unchanged.
    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }

  /**
   * Gets the width this TextView would reach if it was currently rendered with a specific scale and text size.
   *
   * @param size  the text size to use for the measurements.
   * @param scale the text scale to use for the measurements.
   * @return the calculated text width.
   */
  protected int getMeasuredWidth(float size, float scale) {
    // A copy is measured so the trial size and scale never touch the view's own paint.
    TextPaint paint = new TextPaint(getPaint());
    paint.setTextSize(size);
    paint.setTextScaleX(scale);
    // The width is truncated to whole pixels, so the exact-match checks compare integers.
    return (int) Layout.getDesiredWidth(getText(), paint);
  }

  //endregion

}
