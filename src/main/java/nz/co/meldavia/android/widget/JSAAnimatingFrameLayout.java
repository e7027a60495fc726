package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.controller.JSAFlipAnimationController;

/**
 * A {@link FrameLayout} that shows one of its children at a time. The others are kept invisible
 * rather than gone, so they stay laid out and can be animated in.
 */
public class JSAAnimatingFrameLayout extends FrameLayout {

	protected int mIndex;

	public JSAAnimatingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * Shows the child at the given index at once, hiding the others and stopping any transition.
	 */
	public void setIndex(int index) {
		mIndex = index;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Clearing stops any running flip, so an animation in progress cannot leave a child
			// half moved after this call.
			child.clearAnimation();
			child.setVisibility(i == index ? VISIBLE : INVISIBLE);
		}
	}

	/**
	 * Flips from the shown child to the next one, wrapping from the last child to the first. The
	 * index moves at once; the views change over as the animation runs.
	 */
	public void animateToNext() {
		// The outgoing view is taken before setIndex moves the index and hides it.
		View current = getChildAt(mIndex);

		// Wraps from the last child back to 0. With no children the modulo throws
		// ArithmeticException.
		setIndex((mIndex + 1) % getChildCount());

		// getChildAt now reads the new index, giving the incoming view.
		animate(new JSAFlipAnimationController(current, getChildAt(mIndex)));
	}

	/**
	 * Starts each of the controller's animations on its view, telling the controller as they
	 * start, repeat and end.
	 */
	protected void animate(final JSAAnimationController controller) {
		final List<JSATargettedAnimation> group = controller.getAnimations(new ArrayList<JSATargettedAnimation>());

		for (final JSATargettedAnimation anim : group) {
			// Each animation gets its own listener, replacing any set before. The controller is
			// told which animation fired and given the whole group.
			anim.getAnimation().setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					controller.onAnimationStart(anim, group);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					controller.onAnimationEnd(anim, group);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					controller.onAnimationRepeat(anim, group);
				}
			});
			// Animations are started one after another, in the order the controller listed them.
			anim.getTarget().startAnimation(anim.getAnimation());
		}
	}
}
