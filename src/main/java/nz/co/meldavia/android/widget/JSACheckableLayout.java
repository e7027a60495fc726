/*
 * Makes three Android layouts checkable. Each nested class keeps a checked flag, the unchecked
 * background and an optional checked background. setChecked and toggle call updateBackground,
 * which swaps the background and then calls refreshDrawableState. That rebuild runs through
 * onCreateDrawableState, which adds state_checked while checked. The public background setters
 * record the unchecked background, except while updateBackground is applying one. Separate flags
 * and id lists control whether the pressed, selected and activated states pass down to direct
 * children, and which children are skipped.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Has no instance members of its own. Each nested layout repeats the same checked-background and
 * dispatch logic over a different framework layout, so a change to one usually has to be made in
 * all three.
 */
public class JSACheckableLayout {
    /**
     * Single-entry state set that onCreateDrawableState merges in while checked, so state-list
     * drawables keyed on state_checked match this view.
     */
    private static final int[] STATE_CHECKABLE = {
        android.R.attr.state_checked
    };


    /**
     * 可选中的FrameLayout，选中时切换为选中背景并追加state_checked状态
     */
    public static class FrameLayout extends android.widget.FrameLayout implements Checkable {
        /**
         * Background shown while checked. When it is null, checking leaves whatever background is
         * current.
         */
        private Drawable mCheckedBackgroundDrawable;
        /**
         * Saved unchecked background, restored whenever the view is unchecked. Every overridden
         * background setter refreshes it unless mIgnoreSetBackground is set.
         */
        private Drawable mBackgroundDrawable;
        /**
         * True only while updateBackground is applying a drawable, so that value is never saved as
         * the unchecked background.
         */
        private boolean mIgnoreSetBackground;
        private boolean mChecked;
        /**
         * The three dispatch flags default to true. Setting one to false stops that state from
         * reaching any child at all.
         */
        private boolean mDispatchSetPressed = true;
        private boolean mDispatchSetSelected = true;
        private boolean mDispatchSetActivated = true;
        //不分发状态的子视图标识集合
        private int[] mSetPressedBlacklistIds;
        /**
         * Like the pressed list above, null or empty means the superclass propagates the state as
         * usual.
         */
        private int[] mSetSelectedBlacklistIds;
        private int[] mSetActivatedBlacklistIds;


        public FrameLayout(Context context) {
            super(context);

            // Keeps whatever background the superclass set up as the unchecked background. It may
            // be null, and then unchecking clears the background.
            mBackgroundDrawable = getBackground();
        }


        /**
         * Inflation constructor. The saved background is read after super so any background given
         * in XML becomes the unchecked one.
         */
        public FrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);

            mBackgroundDrawable = getBackground();

            // Only index 0 of this styleable is read here, so the dispatch flags keep their field
            // defaults of true in this layout.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);

            // A missing attribute gives null, and then checking this view does not change its
            // background.
            mCheckedBackgroundDrawable = a.getDrawable(0);

            // The TypedArray goes back to the pool and must not be read after this call.
            a.recycle();
        }


        public void setCheckedBackgroundDrawable(Drawable value) {
            mCheckedBackgroundDrawable = value;

            // While unchecked, the new drawable is only stored and is applied on the next check.
            if (mChecked)
                updateBackground();
        }


        public void setCheckedBackgroundResource(int value) {
            // Resolved at once with the deprecated Resources.getDrawable(int), so an invalid id
            // throws here rather than at check time.
            mCheckedBackgroundDrawable = getResources().getDrawable(value);

            if (mChecked)
                updateBackground();
        }


        @Override
        public boolean isChecked() {
            return mChecked;
        }


        @Override
        public void setChecked(boolean value) {
            // An unchanged value returns early, so repeated setChecked(true) causes no background
            // swap and no state refresh.
            if (mChecked != value) {
                mChecked = value;

                updateBackground();
            }
        }


        @Override
        public void toggle() {
            // Unlike setChecked, there is no early return: the value always flips, so the
            // background is always updated.
            mChecked = !mChecked;

            updateBackground();
        }


        @Override
        @SuppressLint("NewApi")
        public void setBackground(Drawable value) {
            super.setBackground(value);

            // Skipped during updateBackground, where the drawable being applied is the checked or
            // restored one and must not replace the saved unchecked background.
            if (!mIgnoreSetBackground)
                mBackgroundDrawable = value;
        }


        @Override
        @SuppressWarnings("deprecation")
        public void setBackgroundDrawable(Drawable value) {
            super.setBackgroundDrawable(value);

            if (!mIgnoreSetBackground)
                mBackgroundDrawable = value;
        }


        @Override
        public void setBackgroundResource(int value) {
            super.setBackgroundResource(value);

            // Reads back getBackground() because only a resource id was passed in, and the saved
            // value must be the drawable the superclass built from it.
            if (!mIgnoreSetBackground)
                mBackgroundDrawable = getBackground();
        }


        @Override
        public void setBackgroundColor(int value) {
            super.setBackgroundColor(value);

            // Same read-back as for resources: whatever drawable the superclass now holds for this
            // color becomes the unchecked background.
            if (!mIgnoreSetBackground)
                mBackgroundDrawable = getBackground();
        }


        /**
         * Shows the checked or unchecked background and refreshes the drawable state. If the
         * checked drawable is null, the background is left as it is while checked.
         */
        protected void updateBackground() {
            // Set before any superclass setter runs, so overridden setters reached while applying
            // the drawable do not record it. It is cleared right after.
            mIgnoreSetBackground = true;

            // Three cases: checked with a drawable shows that drawable; checked without one leaves
            // the background alone; unchecked restores the saved one, and a saved null clears the
            // background.
            if (mChecked && (mCheckedBackgroundDrawable != null))
                setSuperBackgroundCompat(mCheckedBackgroundDrawable);
            else if (!mChecked)
                setSuperBackgroundCompat(mBackgroundDrawable);

            mIgnoreSetBackground = false;

            // Rebuilds the drawable state through onCreateDrawableState so state_checked is added
            // or dropped. This also happens when the background itself did not change.
            refreshDrawableState();
        }


        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        private void setSuperBackgroundCompat(Drawable drawable) {
            // setBackground does not exist below Jelly Bean, so the deprecated call is used there.
            // Both branches call super directly so this class's own setters are bypassed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                super.setBackgroundDrawable(drawable);
            else
                super.setBackground(drawable);
        }


        //把state_checked状态追加到图片状态
        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // Need to hint at extra room for our additional state.
            int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

            // mergeDrawableStates fills the slot reserved by the extra +1. For example, a base of
            // {enabled, pressed, 0} becomes {enabled, pressed, state_checked}.
            if (mChecked)
                mergeDrawableStates(drawableState, STATE_CHECKABLE);

            return drawableState;
        }


        /**
         * Takes effect on the next dispatch. The children's current pressed state is not changed
         * here.
         */
        public void setDispatchSetPressed(boolean dispatch) {
            mDispatchSetPressed = dispatch;
        }


        public void setDispatchSetSelected(boolean dispatch) {
            mDispatchSetSelected = dispatch;
        }


        public void setDispatchSetActivated(boolean dispatch) {
            mDispatchSetActivated = dispatch;
        }


        public void setPressedBlacklistIds(int[] ids) {
            // The array is stored as passed, so later changes to the caller's array change which
            // children are skipped.
            mSetPressedBlacklistIds = ids;
        }


        public void setSelectedBlacklistIds(int[] ids) {
            mSetSelectedBlacklistIds = ids;
        }


        public void setActivatedBlacklistIds(int[] ids) {
            mSetActivatedBlacklistIds = ids;
        }


        @Override
        protected void dispatchSetPressed(boolean pressed) {
            // When dispatch is off, nothing is sent to the children, and each child keeps its own
            // pressed state.
            if (mDispatchSetPressed) {
                // Without a blacklist the framework's normal propagation is used unchanged.
                if ((mSetPressedBlacklistIds == null) || (mSetPressedBlacklistIds.length == 0)) {
                    super.dispatchSetPressed(pressed);
                } else {
                    // The manual path walks only direct children. Deeper descendants are reached
                    // only through each non-skipped child's own setPressed.
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        // For example, with ids {a} and children whose ids are a and b, only child
                        // b receives setPressed(pressed).
                        if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId()))
                            child.setPressed(pressed);
                    }
                }
            }
        }


        @Override
        public void dispatchSetSelected(boolean selected) {
            // Same flag, blacklist and direct-child walk as for pressed, applied to the selected
            // state.
            if (mDispatchSetSelected) {
                if ((mSetSelectedBlacklistIds == null) || (mSetSelectedBlacklistIds.length == 0)) {
                    super.dispatchSetSelected(selected);
                } else {
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId()))
                            child.setSelected(selected);
                    }
                }
            }
        }


        @Override
        @SuppressLint("NewApi")
        public void dispatchSetActivated(boolean activated) {
            // Same flag, blacklist and direct-child walk as for pressed, applied to the activated
            // state.
            if (mDispatchSetActivated) {
                if ((mSetActivatedBlacklistIds == null) || (mSetActivatedBlacklistIds.length == 0)) {
                    super.dispatchSetActivated(activated);
                } else {
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId()))
                            child.setActivated(activated);
                    }
                }
            }
        }
    }


    /**
     * Same checked-background and dispatch behaviour as the FrameLayout variant, over a
     * LinearLayout.
     */
    public static class LinearLayout extends android.widget.LinearLayout implements Checkable {
        private Drawable mCheckedBackgroundDrawable;
        private Drawable mBackgroundDrawable;
        private boolean mIgnoreSetBackground;
        private boolean mChecked;
        private boolean mDispatchSetPressed = true;
        private boolean mDispatchSetSelected = true;
        private boolean mDispatchSetActivated = true;
        //不分发状态的子视图标识集合
        private int[] mSetPressedBlacklistIds;
        private int[] mSetSelectedBlacklistIds;
        private int[] mSetActivatedBlacklistIds;


        public LinearLayout(Context context) {
            super(context);

            mBackgroundDrawable = getBackground();
        }


        public LinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);

            mBackgroundDrawable = getBackground();

            // As in the FrameLayout variant, only the checked background at index 0 is read, and
            // the dispatch flags stay true.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);

            mCheckedBackgroundDrawable = a.getDrawable(0);

            a.recycle();
        }


        public void setCheckedBackgroundDrawable(Drawable value) {
            mCheckedBackgroundDrawable = value;

            if (mChecked)
                updateBackground();
        }


        public void setCheckedBackgroundResource(int value) {
            mCheckedBackgroundDrawable = getResources().getDrawable(value);

            if (mChecked)
                updateBackground();
        }


        @Override
        public boolean isChecked() {
            return mChecked;
        }


        @Override
        public void setChecked(boolean value) {
            if (mChecked != value) {
                // Early return on an unchanged value, as in the other variants.
                mChecked = value;

                updateBackground();
            }
        }


        @Override
        public void toggle() {
            mChecked = !mChecked;

            updateBackground();
        }


        @Override
        @SuppressLint("NewApi")
        public void setBackground(Drawable value) {
            super.setBackground(value);

            // Ignored while updateBackground runs, so the checked drawable never becomes the saved
            // unchecked background.
            if (!mIgnoreSetBackground)
                mBackgroundDrawable = value;
        }


        @Override
        @SuppressWarnings("deprecation")
        public void setBackgroundDrawable(Drawable value) {
            super.setBackgroundDrawable(value);

            if (!mIgnoreSetBackground)
                mBackgroundDrawable = value;
        }


        @Override
        public void setBackgroundResource(int value) {
            super.setBackgroundResource(value);

            if (!mIgnoreSetBackground)
                mBackgroundDrawable = getBackground();
        }


        @Override
        public void setBackgroundColor(int value) {
            super.setBackgroundColor(value);

            if (!mIgnoreSetBackground)
                mBackgroundDrawable = getBackground();
        }


        protected void updateBackground() {
            // Guard flag around the swap, as in the FrameLayout variant. The same three-case
            // choice follows.
            mIgnoreSetBackground = true;

            if (mChecked && (mCheckedBackgroundDrawable != null))
                setSuperBackgroundCompat(mCheckedBackgroundDrawable);
            else if (!mChecked)
                setSuperBackgroundCompat(mBackgroundDrawable);

            mIgnoreSetBackground = false;

            // Triggers onCreateDrawableState so state_checked follows mChecked.
            refreshDrawableState();
        }


        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        private void setSuperBackgroundCompat(Drawable drawable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                super.setBackgroundDrawable(drawable);
            else
                super.setBackground(drawable);
        }


        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // Need to hint at extra room for our additional state.
            int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

            // Fills the extra slot reserved above with state_checked only while checked.
            if (mChecked)
                mergeDrawableStates(drawableState, STATE_CHECKABLE);

            return drawableState;
        }


        public void setDispatchSetPressed(boolean dispatch) {
            mDispatchSetPressed = dispatch;
        }


        public void setDispatchSetSelected(boolean dispatch) {
            mDispatchSetSelected = dispatch;
        }


        public void setDispatchSetActivated(boolean dispatch) {
            mDispatchSetActivated = dispatch;
        }


        public void setPressedBlacklistIds(int[] ids) {
            mSetPressedBlacklistIds = ids;
        }


        public void setSelectedBlacklistIds(int[] ids) {
            mSetSelectedBlacklistIds = ids;
        }


        public void setActivatedBlacklistIds(int[] ids) {
            mSetActivatedBlacklistIds = ids;
        }


        @Override
        protected void dispatchSetPressed(boolean pressed) {
            // Dispatch flag, then blacklist, then the direct-child walk, as in the FrameLayout
            // variant.
            if (mDispatchSetPressed) {
                if ((mSetPressedBlacklistIds == null) || (mSetPressedBlacklistIds.length == 0)) {
                    super.dispatchSetPressed(pressed);
                } else {
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        // Children whose id is in the pressed blacklist keep their pressed state.
                        if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId()))
                            child.setPressed(pressed);
                    }
                }
            }
        }


        @Override
        public void dispatchSetSelected(boolean selected) {
            if (mDispatchSetSelected) {
                if ((mSetSelectedBlacklistIds == null) || (mSetSelectedBlacklistIds.length == 0)) {
                    super.dispatchSetSelected(selected);
                } else {
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId()))
                            child.setSelected(selected);
                    }
                }
            }
        }


        @Override
        @SuppressLint("NewApi")
        public void dispatchSetActivated(boolean activated) {
            // Activated state follows the same gating as pressed and selected.
            if (mDispatchSetActivated) {
                if ((mSetActivatedBlacklistIds == null) || (mSetActivatedBlacklistIds.length == 0)) {
                    super.dispatchSetActivated(activated);
                } else {
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId()))
                            child.setActivated(activated);
                    }
                }
            }
        }
    }


    /**
     * Same behaviour over a RelativeLayout. It is the only variant with a style constructor and
     * the only one that reads the dispatch flags from attributes.
     */
    public static class RelativeLayout extends android.widget.RelativeLayout implements Checkable {
        private Drawable mCheckedBackgroundDrawable;
        private Drawable mBackgroundDrawable;
        private boolean mIgnoreSetBackground;
        private boolean mChecked;
        private boolean mDispatchSetPressed = true;
        private boolean mDispatchSetSelected = true;
        private boolean mDispatchSetActivated = true;
        //不分发状态的子视图标识集合
        private int[] mSetPressedBlacklistIds;
        private int[] mSetSelectedBlacklistIds;
        private int[] mSetActivatedBlacklistIds;


        public RelativeLayout(Context context) {
            super(context);

            mBackgroundDrawable = getBackground();
        }


        public RelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Captured before the attributes are read, so the XML background is the unchecked one.
            mBackgroundDrawable = getBackground();

            initialiseAttributes(attrs);
        }


        public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            mBackgroundDrawable = getBackground();

            initialiseAttributes(attrs);
        }


        protected void initialiseAttributes(AttributeSet attrs) {
            // Shared by both attribute constructors.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);

            mCheckedBackgroundDrawable = a.getDrawable(0);
            // Indices 1 to 3 are read as booleans defaulting to true, so omitted attributes leave
            // that dispatch on. These reads run after the field initializers, so they override
            // them.
            mDispatchSetPressed = a.getBoolean(1, true);
            mDispatchSetSelected = a.getBoolean(2, true);
            mDispatchSetActivated = a.getBoolean(3, true);

            a.recycle();
        }


        public void setCheckedBackgroundDrawable(Drawable value) {
            mCheckedBackgroundDrawable = value;

            if (mChecked)
                updateBackground();
        }


        public void setCheckedBackgroundResource(int value) {
            mCheckedBackgroundDrawable = getResources().getDrawable(value);

            if (mChecked)
                updateBackground();
        }


        @Override
        public boolean isChecked() {
            return mChecked;
        }


        @Override
        public void setChecked(boolean value) {
            if (mChecked != value) {
                // Early return on an unchanged value, as in the other variants.
                mChecked = value;

                updateBackground();
            }
        }


        @Override
        public void toggle() {
            mChecked = !mChecked;

            updateBackground();
        }


        @Override
        @SuppressLint("NewApi")
        public void setBackground(Drawable value) {
            super.setBackground(value);

            // Skipped during the swap in updateBackground, for the same reason as in the other
            // variants.
            if (!mIgnoreSetBackground)
                mBackgroundDrawable = value;
        }


        @Override
        @SuppressWarnings("deprecation")
        public void setBackgroundDrawable(Drawable value) {
            super.setBackgroundDrawable(value);

            if (!mIgnoreSetBackground)
                mBackgroundDrawable = value;
        }


        @Override
        public void setBackgroundResource(int value) {
            super.setBackgroundResource(value);

            if (!mIgnoreSetBackground)
                mBackgroundDrawable = getBackground();
        }


        @Override
        public void setBackgroundColor(int value) {
            super.setBackgroundColor(value);

            if (!mIgnoreSetBackground)
                mBackgroundDrawable = getBackground();
        }


        protected void updateBackground() {
            // Guard flag around the swap, then the same three-case choice as the other variants.
            mIgnoreSetBackground = true;

            if (mChecked && (mCheckedBackgroundDrawable != null))
                setSuperBackgroundCompat(mCheckedBackgroundDrawable);
            else if (!mChecked)
                setSuperBackgroundCompat(mBackgroundDrawable);

            mIgnoreSetBackground = false;

            refreshDrawableState();
        }


        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        private void setSuperBackgroundCompat(Drawable drawable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                super.setBackgroundDrawable(drawable);
            else
                super.setBackground(drawable);
        }


        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // Need to hint at extra room for our additional state.
            int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

            // Adds state_checked into the slot reserved by extraSpace + 1.
            if (mChecked)
                mergeDrawableStates(drawableState, STATE_CHECKABLE);

            return drawableState;
        }


        public void setDispatchSetPressed(boolean dispatch) {
            mDispatchSetPressed = dispatch;
        }


        public void setDispatchSetSelected(boolean dispatch) {
            mDispatchSetSelected = dispatch;
        }


        public void setDispatchSetActivated(boolean dispatch) {
            mDispatchSetActivated = dispatch;
        }


        public void setPressedBlacklistIds(int[] ids) {
            mSetPressedBlacklistIds = ids;
        }


        public void setSelectedBlacklistIds(int[] ids) {
            mSetSelectedBlacklistIds = ids;
        }


        public void setActivatedBlacklistIds(int[] ids) {
            mSetActivatedBlacklistIds = ids;
        }


        @Override
        protected void dispatchSetPressed(boolean pressed) {
            // Dispatch flag, then blacklist, then the direct-child walk, as in the other variants.
            if (mDispatchSetPressed) {
                if ((mSetPressedBlacklistIds == null) || (mSetPressedBlacklistIds.length == 0)) {
                    super.dispatchSetPressed(pressed);
                } else {
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId()))
                            child.setPressed(pressed);
                    }
                }
            }
        }


        @Override
        public void dispatchSetSelected(boolean selected) {
            // Gating for the selected state, the same as for pressed.
            if (mDispatchSetSelected) {
                if ((mSetSelectedBlacklistIds == null) || (mSetSelectedBlacklistIds.length == 0)) {
                    super.dispatchSetSelected(selected);
                } else {
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId()))
                            child.setSelected(selected);
                    }
                }
            }
        }


        @Override
        @SuppressLint("NewApi")
        public void dispatchSetActivated(boolean activated) {
            // Gating for the activated state, the same as for pressed.
            if (mDispatchSetActivated) {
                if ((mSetActivatedBlacklistIds == null) || (mSetActivatedBlacklistIds.length == 0)) {
                    super.dispatchSetActivated(activated);
                } else {
                    int count = getChildCount();

                    for (int index = 0; index < count; index++) {
                        View child = getChildAt(index);

                        // Children listed in the activated blacklist keep their own activated
                        // state.
                        if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId()))
                            child.setActivated(activated);
                    }
                }
            }
        }
    }
}
