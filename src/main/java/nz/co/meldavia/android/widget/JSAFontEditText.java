package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * <p>
 * <b>Note:</b> this view can also cache the loaded {@link Typeface} face if the {@link Context}
 * passed to {@link #initialiseTypeface(Context, String)} is the application context, and it extends
 * {@link JSAFontCache}.
 * </p>
 */
public class JSAFontEditText extends EditText {

  //region Constructors

  /**
   * Creates a new instance of {@link JSAFontEditText}
   *
   * @param context the context to create the view in.
   */
  public JSAFontEditText(Context context) {
    // Code-built instances skip attribute parsing and start with the default typeface.
    super(context);
  }

  /**
   * Creates a new instance of {@link JSAFontEditText}
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  public JSAFontEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialiseAttributes(context, attrs);
  }

  /**
   * Creates a new instance of {@link JSAFontEditText}
   *
   * @param context  the context to create the view in.
   * @param attrs    the attributes of the XML tag that is inflating the view.
   * @param defStyle the default style to apply to this view.
   */
  public JSAFontEditText(Context context, AttributeSet attrs, int defStyle) {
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
    // Reads the font path from index 0 of the JSAFontTextView styleable; absent means null and no
    // typeface change.
    String typefacePath = typedArray.getString(0);
    // The array is recycled before the typeface is loaded, since only the path string is still
    // needed.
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
          // When the application implements JSAFontCache, loading is delegated to it; a null
          // result leaves the typeface unchanged.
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
        // Exceptions from the cache or asset loading are logged with the class name and path, then
        // ignored.
        JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + path, e);
      }
    }
  }

  //endregion

}
