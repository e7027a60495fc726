package nz.co.meldavia.android.animation;

import android.view.View;

import java.util.List;

/**
 * Supplies the animations that move from one view to another, and is told as each of them starts,
 * repeats and ends, so it can swap the views' visibility at the right moment.
 */
public interface JSAAnimationController {

	/**
	 * @param interruptedAnimations animations of an earlier transition that were still running
	 * @return the animations to run, each with the view it runs on
	 */
	public List<JSATargettedAnimation> getAnimations(List<JSATargettedAnimation> interruptedAnimations);

	/**
	 * @return <code>true</code> if a new transition may start while this one is running
	 */
	public boolean allowInterruptions();

	/**
	 * group holds every animation of the transition, so the controller can tell when the last one
	 * has ended.
	 */
	public void onAnimationStart(JSATargettedAnimation anim, List<JSATargettedAnimation> group);

	public void onAnimationEnd(JSATargettedAnimation anim, List<JSATargettedAnimation> group);

	public void onAnimationRepeat(JSATargettedAnimation anim, List<JSATargettedAnimation> group);

	/**
	 * Makes a controller for the given views, the view shown first coming first.
	 */
	public static interface Builder {
		/**
		 * Views are given in display order, and the first one is shown before the transition.
		 */
		public JSAAnimationController build(View... views);
	}
}
