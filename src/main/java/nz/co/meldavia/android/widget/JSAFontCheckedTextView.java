package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * <p>
 * <b>Note:</b> this view can also cache the loaded {@link Typeface} face if the {@link Context}
 * passed to {@link #initialiseTypeface(Context, String)} is the application context, and it extends
 * {@link JSAFontCache}.
 * </p>
 */
public class JSAFontCheckedTextView extends CheckedTextView {

  //region Constructors

  /**
   * Creates a new instance of {@link JSAFontCheckedTextView}
   *
   * @param context the context to create the view in.
   */
  public JSAFontCheckedTextView(Context context) {
    // No attributes here, so no custom typeface is applied unless initialiseTypeface is called
    // later.
    super(context);
  }

  /**
   * Creates a new instance of {@link JSAFontCheckedTextView}
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  public JSAFontCheckedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialiseAttributes(context, attrs);
  }

  /**
   * Creates a new instance of {@link JSAFontCheckedTextView}
   *
   * @param context  the context to create the view in.
   * @param attrs    the attributes of the XML tag that is inflating the view.
   * @param defStyle the default style to apply to this view.
   */
  public JSAFontCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialiseAttributes(context, attrs);
  }

  //endregion

  //region Initialisation

  /**
   * Initialise the font attributes of the view (i.e. familyName).
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  protected void initialiseAttributes(Context context, AttributeSet attrs) {
    // get the fontFamily attribute, if one has been set
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
    // The shared JSAFontTextView styleable is reused; index 0 is the font path, and it is null
    // when the attribute is not set.
    String typefacePath = typedArray.getString(0);
    // Recycled straight after reading; nothing else is taken from the array.
    typedArray.recycle();

    // redefine the typeface, if necessary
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
    if (context != null && path != null && !isInEditMode()) {
      // get the application context
      Context appContext = context.getApplicationContext();

      try {
        Typeface typeface;

        // if the application implements our font cache, try to get the font from there
        if (appContext instanceof JSAFontCache) {
          // A cache on the application context takes precedence over loading from assets, so
          // repeated inflations can share one Typeface.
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
        // Errors such as a missing asset are only logged; the view keeps whatever typeface it
        // already had.
        JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + path, e);
      }
    }
  }

  //endregion

}
