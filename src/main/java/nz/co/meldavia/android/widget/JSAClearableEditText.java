/*
 * Turns an EditText into a text field with a tap-to-clear icon in the right compound drawable
 * slot. initialise installs its own touch listener, text watcher and focus listener through super,
 * and the public listener setters only store outside listeners for those wrappers to forward to.
 * Each text or focus change calls updateClearDrawable, which asks makeClearDrawableVisible whether
 * the mode bits allow the icon, creates the default icon if needed, and swaps the drawable only
 * when it differs.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import nz.co.meldavia.android.R;

/**
 * 可清除输入内容的控件
 *
 * 清除图标显示在文字右侧(getCompoundDrawables()[2])，按下该图标区域时清空文字。
 */
public class JSAClearableEditText extends EditText {
    /**
     * The modes are bit flags combined with |, and makeClearDrawableVisible tests each bit. NEVER
     * is 0 and always hides the icon; ALWAYS is 7.
     */
    public static final int CLEAR_MODE_NEVER     = 0;//不显示清除文字

    public static final int CLEAR_MODE_EDITING   = 1 << 0;//在编辑模式下显示清除文字
    //转为二进制为0...001
    public static final int CLEAR_MODE_NOT_EDITING  = 1 << 1;//不在编辑模式下显示清除文字
    //转为二进制为0...010
    public static final int CLEAR_MODE_EMPTY_TEXT  = 1 << 2;//文字为空时显示清除文字
    //转为二进制为0...100
    public static final int CLEAR_MODE_ALWAYS    = CLEAR_MODE_EDITING | CLEAR_MODE_NOT_EDITING | CLEAR_MODE_EMPTY_TEXT;
    //转为二进制为0...111


   protected int mClearMode = CLEAR_MODE_EDITING;
   /**
    * May stay null until an attribute, setClearDrawable or the first time the icon must show, when
    * updateClearDrawable creates the default.
    */
   protected Drawable mClearDrawable;
   /**
    * Outside listeners. They are never installed on the view; the wrappers from initialise call
    * them.
    */
   protected OnTouchListener mProxiedOnTouchListener;
   protected OnFocusChangeListener mProxiedOnFocusChangeListener;


    public JSAClearableEditText(Context context) {
        super(context);

        initialise();
    }


    public JSAClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        //自定义控件属性用
        initialiseAttributes(attrs);

        // Attributes are read before initialise. No visibility update runs here, so the icon first
        // appears on the first text or focus change.
        initialise();
    }


    public JSAClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialiseAttributes(attrs);

        initialise();
    }


    protected void initialiseAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.JSAClearableEditText);

        // Index 0 is read as a resource id, with 0 when it is missing.
        int clearDrawableResource = typedArray.getResourceId(0, 0);

        //资源标识为0时不创建图标，否则会抛出Resources$NotFoundException
        if (clearDrawableResource != 0)
            createClearDrawable(clearDrawableResource);

        // Index 1 is read as an int mode. When it is missing, the default CLEAR_MODE_EDITING
        // stays.
        mClearMode = typedArray.getInt(1, mClearMode);

        typedArray.recycle();
    }


    protected void initialise() {
        //外部设置的监听器只被保存，由这里的监听器转发
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each case is forwarded except an ACTION_DOWN inside the right strip while the
                // icon is shown. For example, with width 400, right padding 16 and an icon 48
                // wide, x ≥ 336 clears and x = 300 is forwarded.
                boolean result;
                // getCompoundDrawables()返回的是长度为4的Drawable数组，数组里面存储的是四个方向的图标，如果没有设置的方向返回的是null。
                // 其中，0、1、2、3 在数组中分别代表 左、上、右、下  四个方位的图标
                if (getCompoundDrawables()[2] == null)
                    result = onProxiedTouch(v, event);//没有设置图标，就这样返回
                else if (event.getAction() != MotionEvent.ACTION_DOWN)
                    result = onProxiedTouch(v, event);//不是手指按下，就这样返回
                else if (mClearDrawable == null)
                    result = onProxiedTouch(v, event);//没有清除图标，就这样返回
                else if (event.getX() < getMeasuredWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth())
                    result = onProxiedTouch(v, event);//手指按下的位置不在右边的图标上，交给外部监听器处理
                else {
                    // setText fires the watcher, which runs updateClearDrawable. In EDITING mode
                    // without EMPTY_TEXT, the icon therefore hides right after clearing.
                    setText("");
                    // The down event is consumed, so the outside touch listener never sees it.
                    result = true;
                }

                return result;
            }


            //转发给外部设置的触摸监听器
            private boolean onProxiedTouch(View v, MotionEvent event) {
                if (mProxiedOnTouchListener != null)
                    return mProxiedOnTouchListener.onTouch(v, event);
                else
                    return false;
            }
        });

        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText("") from the clear tap.
                updateClearDrawable();
            }
        });

        //外部设置的监听器只被保存，由这里的监听器转发
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The outside listener runs first, and the icon is updated afterwards.
                if (mProxiedOnFocusChangeListener != null)
                    mProxiedOnFocusChangeListener.onFocusChange(v, hasFocus);

                updateClearDrawable();
            }
        });
    }


    //Add dynamic clear button to EditText in android
    protected void updateClearDrawable() {
        Drawable visibleDrawable = getCompoundDrawables()[2];
        boolean makeVisible = makeClearDrawableVisible();

        // Lazy creation means setClearDrawable(null) falls back to the default icon the next time
        // it must show.
        if (makeVisible && (mClearDrawable == null))
            createClearDrawable();

        Drawable newClearDrawable = makeVisible ? mClearDrawable : null;

        // Drawables are compared by reference to avoid needless resets. Any left, top or bottom
        // compound drawable is replaced with null when the icon changes.
        if (visibleDrawable != newClearDrawable)
            setCompoundDrawables(null, null, newClearDrawable, null);
    }


    //通过状态和文本决定清除图标是否可见
    protected boolean makeClearDrawableVisible() {
        boolean result = false;

        if (mClearMode != CLEAR_MODE_NEVER) {
            boolean hasFocus = hasFocus();
            int textLength = getText().toString().length();
            boolean editingMode = ((mClearMode & CLEAR_MODE_EDITING) != 0);
            boolean notEditingMode = ((mClearMode & CLEAR_MODE_NOT_EDITING) != 0);
            boolean emptyText = ((mClearMode & CLEAR_MODE_EMPTY_TEXT) != 0);

            // For example, mode 5 (EDITING | EMPTY_TEXT) while focused with empty text gives true,
            // and mode 1 in the same case gives false. When not focused, the NOT_EDITING bit
            // decides.
            if (hasFocus) {
                if (editingMode && (emptyText || (textLength != 0)))
                    result = true;
            } else if (notEditingMode && (emptyText || (textLength != 0)))
                result = true;
        }

        return result;
    }


    protected void createClearDrawable() {
        // Fallback icon used when no drawable was set before the icon must show.
        createClearDrawable(R.drawable.jsa__ic_input_delete);
    }


    //按图片的固有尺寸设置边界，setCompoundDrawables需要已设置边界的图片
    protected void createClearDrawable(int resource) {
        mClearDrawable = getResources().getDrawable(resource);
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
    }


    public int getClearMode() {
        return mClearMode;
    }


    public void setClearMode(int value) {
        // Unchanged modes skip the update. A new mode re-evaluates visibility at once.
        if (value != mClearMode) {
            mClearMode = value;

            updateClearDrawable();
        }
    }


    public Drawable getClearDrawable() {
        return mClearDrawable;
    }


    public void setClearDrawable(Drawable value) {
        if (value != mClearDrawable) {
            // Re-evaluates at once. A null value while the icon is visible makes
            // updateClearDrawable create the default icon.
            mClearDrawable = value;

            updateClearDrawable();
        }
    }


//只保存监听器，由initialise()中设置的监听器转发
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Only stored. The internal wrapper stays installed and forwards to this listener, or
        // returns false when it is null.
        mProxiedOnTouchListener = listener;
    }


    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Only stored. The internal focus wrapper calls it before updating the icon.
        mProxiedOnFocusChangeListener = listener;
    }
}
