package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A variation on the {@link JSAFontTextView} that attempts to scale its text to completely fill the
 * container view at runtime.
 *
 * <p>
 * <b>Note:</b> this view can also cache the loaded {@link Typeface} face if the {@link Context}
 * passed to {@link #initialiseTypeface(Context, String)} is the application context, and it extends
 * {@link JSAFontCache}.
 * </p>
 */
public class JSAFontFitTextView extends TextView {

  /**
   * The scale bounds multiply the base text size: refitText searches between the two sizes they
   * give and applies the result with COMPLEX_UNIT_PX.
   */
  protected float mTextScaleMin = 1.0f;
  protected float mTextScaleMax = 1.0f;
  /**
   * The base text size, as the view was created with it, that the scale bounds multiply.
   */
  protected float mTextSize;
  private Paint mTestPaint;

  public JSAFontFitTextView(Context context) {
    super(context);
    initialise();
  }

  public JSAFontFitTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialise();
    initialiseAttributes(context, attrs);
  }

  public JSAFontFitTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialise();
    initialiseAttributes(context, attrs);
  }

  protected void initialiseAttributes(Context context, AttributeSet attrs) {
    // get the fontFamily attribute, if one has been set
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
    String typefacePath = typedArray.getString(0);

    // get the textScaleMin attribute, if one has been set
    mTextScaleMin = Math.max(0.1f, typedArray.getFloat(1, 1f));

    // get the textScaleMax attribute, if one has been set
    mTextScaleMax = Math.max(mTextScaleMin, typedArray.getFloat(2, 1f));

    // redefine the typeface, if necessary
    initialiseTypeface(context, typefacePath);

    typedArray.recycle();
  }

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
      JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + path, e);
    }
  }

  private void initialise() {
    mTestPaint = new Paint();
    // Copies the current paint so measuring never alters the paint the view draws with.
    mTestPaint.set(getPaint());
    mTextSize = getTextSize();
  }

  private void refitText(String text, int textWidth) {
    if (textWidth <= 0 || TextUtils.isEmpty(text)) {
      return;
    }

    // Padding is removed so the fitted text fits the content area, e.g. width 300 with 10 padding
    // each side gives 280.
    final int targetWidth = textWidth - getPaddingLeft() - getPaddingRight();

    mTestPaint.set(getPaint());

    // The search narrows local bounds, so every refit starts again from the full range.
    float sizeMin = mTextSize * mTextScaleMin;
    float sizeMax = mTextSize * mTextScaleMax;

    // binary search for the largest text size that fits the target width
    while ((sizeMax - sizeMin) > 0.5f) {
      final float size = (sizeMax + sizeMin) / 2;

      mTestPaint.setTextSize(size);

      // A size that exactly reaches the target counts as too large, so sizeMin always stays
      // strictly below the target width.
      if (mTestPaint.measureText(text) >= targetWidth) {
        sizeMax = size;
      } else {
        sizeMin = size;
      }
    }

    // The lower bound is the largest size known to fit, applied in pixels.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeMin);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

    refitText(getText().toString(), parentWidth);

    // The refit may have changed the text size, so the height is measured again with it.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int height = getMeasuredHeight();

    // The view takes the full width offered by the parent, whatever width the text needs.
    setMeasuredDimension(parentWidth, height);
  }

  @Override
  protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
    // getWidth() is 0 before the first layout, so refitText does nothing until a size is known.
    refitText(text.toString(), getWidth());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Only width changes matter because only width is fitted.
    if (w != oldw) {
      refitText(getText().toString(), w);
    }
  }
}
