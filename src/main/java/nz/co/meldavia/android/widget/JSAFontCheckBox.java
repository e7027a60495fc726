package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * <p>
 * <b>Note:</b> this view can also cache the loaded {@link Typeface} face if the {@link Context}
 * passed to {@link #initialiseTypeface(Context, String)} is the application context, and it extends
 * {@link JSAFontCache}.
 * </p>
 */
public class JSAFontCheckBox extends CheckBox {

  //region Constructors

  /**
   * Creates a new instance of {@link JSAFontCheckBox}
   *
   * @param context the context to create the view in.
   */
  public JSAFontCheckBox(Context context) {
    // Only the attribute-based constructors load a custom typeface; a view built from code keeps
    // the default until initialiseTypeface is called.
    super(context);
  }


  /**
   * Creates a new instance of {@link JSAFontCheckBox}
   *
   * @param context the context to create the view in.
   * @param attrs   the attributes of the XML tag that is inflating the view.
   */
  public JSAFontCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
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
    // Index 0 is the first entry of the JSAFontTextView styleable; getString returns null when the
    // attribute is absent, which initialiseTypeface treats as "no font".
    String typefacePath = typedArray.getString(0);
    // The path is read before recycling; the TypedArray must not be used after this call.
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
          // The cache is looked up on the application context, but the view's own context is
          // passed to it for loading.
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
        // Any failure to load or apply the font is logged and swallowed, so the view falls back to
        // its default typeface instead of failing inflation.
        JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + path, e);
      }
    }
  }

  //endregion

}
