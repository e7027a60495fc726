package nz.co.meldavia.android.animation.interpolator;

import android.view.animation.Interpolator;

/**
 * Holds at 0 for the first part of the animation (the delay, a fraction from 0 to 1), then runs
 * the given interpolator over the rest.
 */
public class JSADelayedInterpolator implements Interpolator {

	protected final Interpolator mInterpolator;
	protected final float mDelay;

	public JSADelayedInterpolator(Interpolator interpolator, float delay) {
		mInterpolator = interpolator;
		mDelay = delay;
	}

	@Override
	public float getInterpolation(float input) {
		// E.g. with delay 0.25, input 0.5 runs the inner interpolator at (0.5 - 0.25) / 0.75 =
		// 1/3.
		return input < mDelay ? 0f : mInterpolator.getInterpolation((input - mDelay) / (1f - mDelay));
	}
}
