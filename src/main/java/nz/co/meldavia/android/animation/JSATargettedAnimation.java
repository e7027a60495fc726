package nz.co.meldavia.android.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * An animation together with the view it is to run on.
 */
public class JSATargettedAnimation {

	protected final Animation mAnimation;
	protected final View mTarget;

	/**
	 * Keeps both references as given; neither the animation nor the view is copied.
	 */
	public JSATargettedAnimation(Animation animation, View target) {
		mAnimation = animation;
		mTarget = target;
	}

	public Animation getAnimation() {
		return mAnimation;
	}

	public View getTarget() {
		return mTarget;
	}
}
