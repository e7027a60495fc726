package nz.co.meldavia.android.animation.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * An {@link AnimationSet} whose children honour their fill settings. A plain set clamps each
 * child's time to its own start and end, so a child with a start offset already shows its first
 * frame before it starts and a finished child keeps showing its last frame; here a child that is
 * not filling before or after has no effect outside its own run.
 */
public class JSAAnimationSet extends AnimationSet {

	public JSAAnimationSet(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	@Override
	public void addAnimation(Animation a) {
		// Without fill enabled, a child's fillBefore and fillAfter are ignored and the set clamps
		// it. Every child passes through here.
		a.setFillEnabled(true);
		super.addAnimation(a);
	}
}
