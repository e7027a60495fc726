package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAAnimationSet;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;
import nz.co.meldavia.android.util.JSAMapUtil;

/**
 * Implements a flip and zoom out animation from one view to another.
 * 
 *
 */
public class JSAFlipZoomAnimationController implements JSAAnimationController {
    
    protected static final long DEFAULT_DURATION = 1000;
    protected static final float DEFAULT_ZOOM_DOWN_TO_LEVEL = 0.75f;
    protected static final double DEFAULT_ZOOM_FLIP_OVERLAP = 0.75f;
    
    protected static Map<Integer, Boolean> mLastInPlaceAnimationMap;
    
    protected View mFirstView, mSecondView;
    
    protected long mDuration = DEFAULT_DURATION;
    protected float mZoomDownToLevel = DEFAULT_ZOOM_DOWN_TO_LEVEL;
    protected double mZoomFlipOverlap = DEFAULT_ZOOM_FLIP_OVERLAP;
    
    protected boolean mToggleInPlaceDirection;
    
    /**
     * Content constructor.
     *
     * @param views A list of target {@link View}s.
     */
    public JSAFlipZoomAnimationController(View...views) {
        mFirstView = views[0];
        mSecondView = views[1];
    }
    
    @Override
    public List<JSATargettedAnimation> getAnimations(List<JSATargettedAnimation> interruptedAnimations) {
    
        List<JSATargettedAnimation> anims;
        
        if(mFirstView == mSecondView) {
            
            anims = getInPlaceAnimations(interruptedAnimations);
            
        } else {
            
            anims = new ArrayList<JSATargettedAnimation>();
            
            boolean flipRight = flipRight();
            
            // determine overlap between flip and scale
            long overlappingAnimationDuration = (mDuration / 4) + (long) ((mDuration / 4) * mZoomFlipOverlap);
            long overlappingAnimationOffset = (long) ((mDuration / 4) * (1 - mZoomFlipOverlap));
            
            // first view scale + flip
            View v = mFirstView;
            // The set shares its interpolator with its children (true), so every effect here
            // accelerates.
            AnimationSet s1 = new AnimationSet(true);
            s1.setInterpolator(new AccelerateInterpolator());
            anims.add(new JSATargettedAnimation(s1, v));
            // scale down
            Animation a;
            a = new ScaleAnimation(1, mZoomDownToLevel, 1, mZoomDownToLevel, v.getWidth() / 2, v.getHeight() / 2);
            a.setDuration(overlappingAnimationDuration);
            s1.addAnimation(a);
            // flip
            a = new JSAFlip3d(0, flipRight ? -90 : 90, v.getWidth() / 2, v.getHeight() / 2);
            a.setDuration(overlappingAnimationDuration);
            a.setStartOffset(overlappingAnimationOffset);
            s1.addAnimation(a);
            
            // second view flip then zoom
            v = mSecondView;
            AnimationSet s2 = new AnimationSet(true);
            s2.setInterpolator(new DecelerateInterpolator());
            // The second view's set waits half the duration, which is when the first view's flip
            // out ends.
            s2.setStartOffset(mDuration / 2);
            anims.add(new JSATargettedAnimation(s2, v));
            // flip
            a = new JSAFlip3d(flipRight ? 90 : -90, 0, v.getWidth() / 2, v.getHeight() / 2);
            a.setDuration(overlappingAnimationDuration);
            s2.addAnimation(a);
            // scale up
            a = new ScaleAnimation(mZoomDownToLevel, 1, mZoomDownToLevel, 1, v.getWidth() / 2, v.getHeight() / 2);
            a.setDuration(overlappingAnimationDuration);
            a.setStartOffset(overlappingAnimationOffset);
            s2.addAnimation(a);
            
        }
        
        return anims;
        
    }
    
    protected List<JSATargettedAnimation> getInPlaceAnimations(List<JSATargettedAnimation> interruptedAnimations) {
        
        List<JSATargettedAnimation> anims = new ArrayList<JSATargettedAnimation>();
        
        // determine direction to flip based on last animation of the same type, and whether or not to toggle between flips
        int key = System.identityHashCode(mFirstView);
        if(mLastInPlaceAnimationMap == null) {
            // The map holds at most 10 entries, so a view not flipped in a while loses its
            // remembered direction.
            mLastInPlaceAnimationMap = new JSAMapUtil.FixedLengthMap<Integer, Boolean>(10);
        }
        boolean lastDirectionRight = mLastInPlaceAnimationMap.containsKey(key) ? mLastInPlaceAnimationMap.get(key) : false;
        // Without toggling, the flip always goes right; with toggling it alternates, starting
        // right when nothing is recorded.
        boolean flipRight = mToggleInPlaceDirection 
                            ? (lastDirectionRight ? false : true) 
                            : true;
        mLastInPlaceAnimationMap.put(key, flipRight);
        
        // determine overlap between flip and scale
        long overlappingAnimationDuration = (mDuration / 4) + (long) ((mDuration / 4) * mZoomFlipOverlap);
        long overlappingAnimationOffset = (long) ((mDuration / 4) * (1 - mZoomFlipOverlap));
        
        AnimationSet s = new JSAAnimationSet(false);
        s.setFillBefore(false);
        View v = mFirstView;
        
        // first half
        Animation a;
        // scale down
        a = new ScaleAnimation(1, mZoomDownToLevel, 1, mZoomDownToLevel, v.getWidth() / 2, v.getHeight() / 2);
        a.setInterpolator(new AccelerateInterpolator());
        a.setDuration(overlappingAnimationDuration);
        // Keeps the view scaled down in the gap between the flip out ending and the scale up
        // starting, so it does not snap back to full size mid-flip.
        a.setFillAfter(true);
        s.addAnimation(a);
        // flip
        a = new JSAFlip3d(0, flipRight ? -90 : 90, v.getWidth() / 2, v.getHeight() / 2);
        a.setInterpolator(new AccelerateInterpolator());
        a.setDuration(overlappingAnimationDuration);
        a.setStartOffset(overlappingAnimationOffset);
        s.addAnimation(a);
        
        // second half
        // flip
        a = new JSAFlip3d(flipRight ? 90 : -90, 0, v.getWidth() / 2, v.getHeight() / 2);
        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(overlappingAnimationDuration);
        // The flip in starts at half the duration, after the flip out has finished turning the
        // view edge-on.
        a.setStartOffset(mDuration / 2);
        s.addAnimation(a);
        // scale up
        a = new ScaleAnimation(mZoomDownToLevel, 1, mZoomDownToLevel, 1, v.getWidth() / 2, v.getHeight() / 2);
        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(overlappingAnimationDuration);
        a.setStartOffset((mDuration / 2) + overlappingAnimationOffset);
        // Keeps the view at full scale once the whole set has finished.
        a.setFillAfter(true);
        s.addAnimation(a);
        
        // once the first effect ends, stop the scale down filling after and let the scale up fill before
        FunctionalAnimation fa = 
                new FunctionalAnimation(s.getAnimations().get(0), a);
        fa.setDuration(overlappingAnimationDuration);
        s.addAnimation(fa);
        
        anims.add(new JSATargettedAnimation(s, v));
        
        return anims;
        
    }
    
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
        if(anim.getTarget() == mFirstView && mFirstView != mSecondView) {
            mSecondView.setVisibility(View.INVISIBLE);
            mFirstView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onAnimationEnd(JSATargettedAnimation anim, List<JSATargettedAnimation> group) {
        if(anim.getTarget() == mFirstView && mFirstView != mSecondView) {
            mFirstView.setVisibility(View.INVISIBLE);
            mSecondView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onAnimationRepeat(JSATargettedAnimation anim, List<JSATargettedAnimation> group) {
    }
    
    /**
     * Quick animation to do something in the middle of animation.
     *
     */
    public static class FunctionalAnimation extends Animation {
        
        protected Animation mAnimation1, mAnimation2;
        
        /**
         * Applies no transformation of its own; it serves only to change the fill settings of the
         * two given animations at its end.
         */
        public FunctionalAnimation(Animation first, Animation second) {
            mAnimation1 = first;
            mAnimation2 = second;
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Fill flags are changed only at exactly 1.0, the final frame; if that frame is
            // skipped, the flags stay as they were.
            if(interpolatedTime == 1.0) {
                mAnimation1.setFillAfter(false);
                mAnimation2.setFillBefore(true);
            }
        }
        
    }
    
    /**
     * Simple Builder implementation to produce JSAFlipZoomAnimationController instances.
     *
     */
    public static class Builder implements JSAAnimationController.Builder {
        
        @Override
        public JSAAnimationController build(View... views) {
            return new JSAFlipZoomAnimationController(views);
        }
        
    }
    
    /**
     * Advanced Builder implementation to produce JSAFlipZoomAnimationController instances.
     *
     */
    public static class DetailedBuilder implements JSAAnimationController.Builder {
        
        protected long mDuration = DEFAULT_DURATION;
        protected float mZoomDownToLevel = DEFAULT_ZOOM_DOWN_TO_LEVEL;
        protected double mZoomFlipOverlap = DEFAULT_ZOOM_FLIP_OVERLAP;
        protected boolean mToggleInPlaceDirection;
        
        /**
         * Content constructor.
         *
         * @param duration The duration to apply to the total animation.
         */
        public DetailedBuilder(long duration) {
            mDuration = duration;
        }
        
        /**
         * Content constructor.
         *
         * @param duration The duration to apply to the total animation.
         * @param zoomDownToLevel The scale value to zoom the animation down too.
         * @param zoomFlipOverlap A value from 0.0 to 1.0 determining the overlap of the flip and zoom effects. 0
         * indicates no overlap, and 1 makes them overlap for their full duration.
         */
        public DetailedBuilder(long duration, float zoomDownToLevel, double zoomFlipOverlap) {
            mDuration = duration;
            mZoomDownToLevel = zoomDownToLevel;
            mZoomFlipOverlap = zoomFlipOverlap;
        }
        
        /**
         * Content constructor.
         *
         * @param duration The duration to apply to the total animation.
         * @param zoomDownToLevel The scale value to zoom the animation down too.
         * @param zoomFlipOverlap A value from 0.0 to 1.0 determining the overlap of the flip and zoom effects. 0
         * indicates no overlap, and 1 makes them overlap for their full duration.
         * @param toggleInPlaceDirection <code>true</code> if the direction of repeated in-place (i.e. same views) will be
         * flipped back and forth; <code>false</code> to always flip in the same direction.
         */
        public DetailedBuilder(long duration, float zoomDownToLevel, double zoomFlipOverlap, 
                               boolean toggleInPlaceDirection) {
            mDuration = duration;
            mZoomDownToLevel = zoomDownToLevel;
            mZoomFlipOverlap = zoomFlipOverlap;
            mToggleInPlaceDirection = toggleInPlaceDirection;
        }
        
        @Override
        public JSAAnimationController build(View... views) {
            JSAFlipZoomAnimationController c = new JSAFlipZoomAnimationController(views);
            c.mDuration = mDuration;
            c.mZoomDownToLevel = mZoomDownToLevel;
            c.mZoomFlipOverlap = mZoomFlipOverlap;
            c.mToggleInPlaceDirection = mToggleInPlaceDirection;
            return c;
        }
        
    }
    
}
