package nz.co.meldavia.android.animation.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through the given centre, from one angle to another (in
 * degrees). At 90 or -90 degrees the view is edge-on and cannot be seen.
 */
public class JSAFlip3d extends Animation {

	protected final float mFromDegrees;
	protected final float mToDegrees;
	protected final float mCenterX;
	protected final float mCenterY;

	protected Camera mCamera;

	public JSAFlip3d(float fromDegrees, float toDegrees, float centerX, float centerY) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Made here rather than in the constructor, and anew on each initialize.
		// applyTransformation only runs after initialize.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in the interpolated time, e.g. from 0 to 90 degrees at 0.5 gives 45.
		final float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		final Matrix matrix = t.getMatrix();

		// save and restore keep each frame's rotation from adding to the one before.
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// turn about the centre rather than the top left corner
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
