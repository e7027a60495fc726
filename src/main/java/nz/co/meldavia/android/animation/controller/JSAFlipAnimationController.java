/*
 * Builds Android view animations that turn one view edge-on to 90 degrees and bring a second view
 * in from the opposite 90 degrees, or turn a single view out and back in when both targets are the
 * same view. getAnimations picks the two-view path, whose direction comes from flipRight comparing
 * child indexes, or the in-place path, whose direction is remembered per view in a static map
 * shared by every instance. The start and end callbacks swap visibility so the first view shows
 * during its turn and the second afterwards. DetailedBuilder copies its duration and toggle
 * settings onto each controller it builds, while Builder leaves the defaults.
 */
package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAAnimationSet;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;
import nz.co.meldavia.android.animation.interpolator.JSADelayedInterpolator;
import nz.co.meldavia.android.util.JSAMapUtil;

/**
 * Implements a simple flip animation from one view to another.
 * 
 *
 */
public class JSAFlipAnimationController implements JSAAnimationController {
    
    protected static final long DEFAULT_DURATION = 1000;
    
    /**
     * Static, so all controllers of this class share it; it is created lazily in
     * getInPlaceAnimations, keyed by a view's identity hash, and holds whether that view's last
     * in-place flip went right.
     */
    protected static Map<Integer, Boolean> mLastInPlaceAnimationMap;
    
    protected View mFirstView, mSecondView;
    
    /**
     * When true, each in-place flip on the same view reverses the stored direction; when false
     * every in-place flip goes right.
     */
    protected boolean mToggleInPlaceDirection;
    
    protected long mDuration = DEFAULT_DURATION;
    
    /**
     * Content constructor.
     *
     * @param views A list of target {@link View}s.
     */
    public JSAFlipAnimationController(View...views) {
        // Only the first two entries are read, and fewer than two throws
        // ArrayIndexOutOfBoundsException; passing the same view twice selects the in-place
        // animation.
        mFirstView = views[0];
        mSecondView = views[1];
    }
    
    @Override
    public List<JSATargettedAnimation> getAnimations(List<JSATargettedAnimation> interruptedAnimations) {
    
        List<JSATargettedAnimation> anims;
        
        // Reference comparison, so only the very same View object counts as in-place.
        if(mFirstView == mSecondView) {
            
            anims = getInPlaceAnimations(interruptedAnimations);
            
        } else {
            
            anims = new ArrayList<JSATargettedAnimation>();
            
            boolean flipRight = flipRight();
            
            // first view flip
            View v = mFirstView;
            // The pivot is the view's centre as measured now, so the view must already be laid out
            // for the turn to centre correctly.
            JSAFlip3d f1 = new JSAFlip3d(0, flipRight ? -90 : 90, v.getWidth() / 2, v.getHeight() / 2);
            // The outgoing turn takes half the total, e.g. 1000 ms gives 500 ms.
            f1.setDuration(mDuration / 2);
            f1.setInterpolator(new AccelerateInterpolator());
            anims.add(new JSATargettedAnimation(f1, v));
            
            // second view flip
            v = mSecondView;
            // Starting at the opposite edge keeps the angle moving in the same sense as f1, e.g. 0
            // to -90 followed by 90 to 0.
            JSAFlip3d f2 = new JSAFlip3d(flipRight ? 90 : -90, 0, v.getWidth() / 2, v.getHeight() / 2);
            // Runs for the full duration, unlike f1's half, with its timing shaped by
            // JSADelayedInterpolator using 0.5f.
            f2.setDuration(mDuration);
            f2.setInterpolator(new JSADelayedInterpolator(new DecelerateInterpolator(), 0.5f));
            anims.add(new JSATargettedAnimation(f2, v));
            
        }
        
        return anims;
        
    }
    
    protected List<JSATargettedAnimation> getInPlaceAnimations(List<JSATargettedAnimation> interruptedAnimations) {
        
        List<JSATargettedAnimation> anims = new ArrayList<JSATargettedAnimation>();
        
        // determine direction to flip based on last animation of the same type, and whether or not to toggle between flips
        int key = System.identityHashCode(mFirstView);
        if(mLastInPlaceAnimationMap == null) {
            mLastInPlaceAnimationMap = new JSAMapUtil.FixedLengthMap<Integer, Boolean>(10);
        }
        // With no stored entry the last direction counts as left, so with toggling on the sequence
        // is right, left, right and so on.
        boolean lastDirectionRight = mLastInPlaceAnimationMap.containsKey(key) ? mLastInPlaceAnimationMap.get(key) : false;
        boolean flipRight = mToggleInPlaceDirection 
                           ? (lastDirectionRight ? false : true) 
                           : true;
        // Stored before the animation is built so the next call on the same view sees this
        // direction.
        mLastInPlaceAnimationMap.put(key, flipRight);
        
        AnimationSet s = new JSAAnimationSet(false);
        s.setFillBefore(false);
        View v = mFirstView;
        JSAFlip3d f1 = new JSAFlip3d(0, flipRight ? -90 : 90, v.getWidth() / 2, v.getHeight() / 2);
        f1.setDuration(mDuration / 2);
        f1.setInterpolator(new AccelerateInterpolator());
        s.addAnimation(f1);
        JSAFlip3d f2 = new JSAFlip3d(flipRight ? 90 : -90, 0, v.getWidth() / 2, v.getHeight() / 2);
        f2.setDuration(mDuration / 2);
        f2.setInterpolator(new DecelerateInterpolator());
        // Starting the second half at half the duration places it right after f1, e.g. 1000 ms
        // gives 0 to 500 ms then 500 to 1000 ms.
        f2.setStartOffset(mDuration / 2);
        s.addAnimation(f2);
        anims.add(new JSATargettedAnimation(s, v));
        
        return anims;
        
    }
    
    /**
     * Right only when both parents are ViewGroups and the first view's index is lower than the
     * second's; the indexes may come from different parents, and detached views or other parent
     * types give false.
     */
    protected boolean flipRight() {
        
        boolean flipRight = false;
        
        if(mFirstView.getParent() instanceof ViewGroup 
           && mSecondView.getParent() instanceof ViewGroup) {
            ViewGroup vgFirst = (ViewGroup) mFirstView.getParent();
            ViewGroup vgSecond = (ViewGroup) mSecondView.getParent();
            int index1 = vgFirst.indexOfChild(mFirstView);
            int index2 = vgSecond.indexOfChild(mSecondView);
            flipRight = index1 < index2;
        }
        
        return flipRight;
        
    }
    
    @Override
    public boolean allowInterruptions() {
        return false;
    }
    
    @Override
    public void onAnimationStart(JSATargettedAnimation anim, List<JSATargettedAnimation> group) {
        // Reacts only to the first view's animation and skips the in-place case, where hiding the
        // second view would hide the only view.
        if(anim.getTarget() == mFirstView && mFirstView != mSecondView) {
            mSecondView.setVisibility(View.INVISIBLE);
            mFirstView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onAnimationEnd(JSATargettedAnimation anim, List<JSATargettedAnimation> group) {
        if(anim.getTarget() == mFirstView && mFirstView != mSecondView) {
            // When the outgoing turn ends the first view is hidden and the second shown, so the
            // incoming turn is visible.
            mFirstView.setVisibility(View.INVISIBLE);
            mSecondView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onAnimationRepeat(JSATargettedAnimation anim, List<JSATargettedAnimation> group) {
    }
    
    /**
     * Simple Builder implementation to produce JSAFlipAnimationController instances.
     *
     */
    public static class Builder implements JSAAnimationController.Builder {
        
        @Override
        public JSAAnimationController build(View... views) {
            return new JSAFlipAnimationController(views);
        }
        
    }
    
    /**
     * Advanced Builder implementation to produce JSAFlipAnimationController instances.
     *
     */
    public static final class DetailedBuilder implements JSAAnimationController.Builder {
        
        protected long mDuration = DEFAULT_DURATION;
        protected boolean mToggleInPlaceDirection;
        
        /**
         * Content constructor.
         *
         * @param duration The duration to apply to the animations.
         */
        public DetailedBuilder(long duration) {
            mDuration = duration;
        }
        
        /**
         * Content constructor.
         *
         * @param duration The duration to apply to the animation.
         * @param toggleInPlaceDirection <code>true</code> if the direction of repeated in-place (i.e. same views) will be
         * flipped back and forth; <code>false</code> to always flip in the same direction.
         */
        public DetailedBuilder(long duration, boolean toggleInPlaceDirection) {
            mDuration = duration;
            mToggleInPlaceDirection = toggleInPlaceDirection;
        }
        
        @Override
        public JSAAnimationController build(View... views) {
            JSAFlipAnimationController c = new JSAFlipAnimationController(views);
            // Fields are set after construction, so the controller constructor itself always runs
            // with the defaults.
            c.mDuration = mDuration;
            c.mToggleInPlaceDirection = mToggleInPlaceDirection;
            return c;
        }
        
    }
    
}
