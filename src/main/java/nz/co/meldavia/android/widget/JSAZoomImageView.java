/*
 * Displays an image through a matrix and lets the user zoom it with a pinch and move it with a
 * drag. Touch events go first to the platform scale detector and otherwise to the translate
 * detector; their listeners change mScaleFactor and mPos, and updateMatrix clamps both through
 * restrictImage before applying them. Setting a new image or resizing the view resets the zoom to
 * a starting factor chosen from mInitialScaleType, unless the listener handles the resize. After
 * each touch, flags saying whether a gesture is in progress, per axis, are worked out again and
 * any change is passed to the listener.
 */
package nz.co.meldavia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.view.JSATranslateGestureDetector;

@TargetApi(Build.VERSION_CODES.FROYO)
public class JSAZoomImageView extends ImageView {
	public static interface ZoomImageViewListener {
		/**
		 * Called when the ImageView is sized or resized.
		 * @param width the new width of the ImageView, in px
		 * @param height the new height of the ImageView, in px
		 * @param oldWidth the old width of the ImageView, in px
		 * @param oldHeight the old height of the ImageView, in px
		 * @return false to apply the default sizing behaviour (initialise scale factor), true to skip it
		 */
		boolean onSizeChanged(int width, int height, int oldWidth, int oldHeight);
		
		void onIsGestureInProgressChange(boolean isInProgress);
		void onIsGestureInProgressHorizontalChange(boolean isInProgress);
		void onIsGestureInProgressVerticalChange(boolean isInProgress);
	}
	/**
	 * Returns false from onSizeChanged so the default re-fit happens, and ignores the gesture
	 * changes.
	 */
	public static class SimpleZoomImageViewListener implements ZoomImageViewListener {
		@Override
		public boolean onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			return false;
		}
		
		@Override
		public void onIsGestureInProgressChange(boolean isInProgress) {}
		
		@Override
		public void onIsGestureInProgressHorizontalChange(boolean isInProgress) {}
		
		@Override
		public void onIsGestureInProgressVerticalChange(boolean isInProgress) {}
	}
	
	protected ZoomImageViewListener mListener;
	protected ScaleGestureDetector mScaleDetector;
	protected JSATranslateGestureDetector mTranslateDetector;
	/**
	 * The image's own size in px, or 0 with no image; used for the starting fit, for clamping and
	 * for the edge tests.
	 */
	protected int mBitmapWidth, mBitmapHeight;
	/**
	 * The last values reported to the listener, kept so the callbacks fire only when a value
	 * changes.
	 */
	protected boolean mIsGestureInProgressVertical, mIsGestureInProgressHorizontal;
	protected boolean mZoomInteractionEnabled = true;
	
	/**
	 * Top-left corner of the scaled image in view px, which is the translate part of the matrix.
	 */
	protected PointF mPos = new PointF();
	protected float mScaleFactor = 1.0f;
	protected float mMinScaleFactor = 0.1f;
	protected float mMaxScaleFactor = 10.0f;
	protected ScaleType mInitialScaleType = ScaleType.FIT_CENTER;
	
	public JSAZoomImageView(Context context) {
		super(context);
		initialiseComponent();
	}

	public JSAZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialiseComponent();
	}
	
	public JSAZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseComponent();
	}
	
	protected void initialiseComponent(){
		// MATRIX makes the view draw the image through the matrix that updateMatrix sets.
		super.setScaleType(ScaleType.MATRIX);
		
		mScaleDetector = new ScaleGestureDetector(getContext(),  new ScaleListener());
		mTranslateDetector = new JSATranslateGestureDetector(new TranslateListener());
		
		setOnTouchListener(new OnTouchListener());
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		mBitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
		mBitmapHeight = bitmap != null ? bitmap.getHeight() : 0;
		
		initialiseScaleFactor();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mBitmapWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
		mBitmapHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
		
		initialiseScaleFactor();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A listener that returns true keeps the current zoom and position across the resize.
		if (mListener == null || !mListener.onSizeChanged(w, h, oldw, oldh)){
			initialiseScaleFactor();
		}
	}
	
	protected void initialiseScaleFactor(){
		mScaleFactor = getInitialScaleFactor();
		updateMatrix();
	}
	
	public boolean getZoomInteractionEnabled(){
		return mZoomInteractionEnabled;
	}
	
	public void setZoomInteractionEnabled(boolean value){
		// Turning interaction off makes both axis checks false, so the listener is told that any
		// gesture has ended.
		if (mZoomInteractionEnabled != value){
			mZoomInteractionEnabled = value;
			updateIsGestureInProgress(false);
		}
	}
	
	public void setInitialScaleType(ScaleType value){
		mInitialScaleType = value;
	}
	
	public ScaleType getInitialScaleType(){
		return mInitialScaleType;
	}
	
	public float getMinScaleFactor(){
		return mMinScaleFactor;
	}
	
	public void setMinScaleFactor(float value){
		// The minimum is capped at the current maximum so the range never inverts: with a max of
		// 10, setMinScaleFactor(20) stores 10.
		value = Math.min(value, mMaxScaleFactor);
		if (mMinScaleFactor != value){
			mMinScaleFactor = value;
			updateMatrix();
		}
	}
	
	public float getMaxScaleFactor(){
		return mMaxScaleFactor;
	}
	
	public void setMaxScaleFactor(float value){
		value = Math.max(mMinScaleFactor, value);
		if (mMaxScaleFactor != value){
			mMaxScaleFactor = value;
			updateMatrix();
		}
	}
	
	public float getScaleFactor(){
		return mScaleFactor;
	}
	
	public void setScaleFactor(float value){
		// No clamping here; updateMatrix pulls the value back into the min to max range.
		if (mScaleFactor != value){
			mScaleFactor = value;
			updateMatrix();
		}
	}
	
	public float getInitialScaleFactor(){
		// Until both the image and the view have a size, the factor stays 1.
		if (mBitmapWidth == 0 || mBitmapHeight == 0 || getWidth() == 0 || getHeight() == 0){
			return 1;
		}
		else if (mInitialScaleType == ScaleType.FIT_CENTER){
			// The smaller ratio makes the whole image fit. For a 1080x1920 view and a 2160x1440
			// image, min(0.5, 1.333) gives 0.5, so the image is shown at 1080x720.
			return Math.min((float)getWidth() / (float)mBitmapWidth, (float)getHeight() / (float)mBitmapHeight);
		}
		else if (mInitialScaleType == ScaleType.CENTER_INSIDE){
			// Same as FIT_CENTER, so a small image is also enlarged to fit.
			return Math.min((float)getWidth() / (float)mBitmapWidth, (float)getHeight() / (float)mBitmapHeight);
		}
		else if (mInitialScaleType == ScaleType.CENTER_CROP){
			// The larger ratio fills the view and crops the rest: the same example gives 1.333, so
			// the image is shown at 2880x1920.
			return Math.max((float)getWidth() / (float)mBitmapWidth, (float)getHeight() / (float)mBitmapHeight);
		}
		else{
			return 1;
		}
	}
	
	public void setScaleFactor(float scaleFactorValue, float minScaleFactorValue, float maxScaleFactorValue) {
		// The range is widened to take in the given factor. For example, (5, 1, 3) gives a max of
		// 5, a min of 1 and a scale of 5.
		mMaxScaleFactor = Math.max(Math.max(minScaleFactorValue, scaleFactorValue), maxScaleFactorValue);
		mMinScaleFactor = Math.min(Math.min(minScaleFactorValue, scaleFactorValue), maxScaleFactorValue);
		mScaleFactor = Math.min(Math.max(mMinScaleFactor, scaleFactorValue), mMaxScaleFactor);
		updateMatrix();
	}
	
	public boolean isGestureInProgress() {
		return mIsGestureInProgressHorizontal || mIsGestureInProgressVertical;
	}
	
	public boolean isGestureInProgressHorizontal() {
		return mIsGestureInProgressHorizontal;
	}
	
	public boolean isGestureInProgressVertical() {
		return mIsGestureInProgressVertical;
	}
	
	protected void updateIsGestureInProgress(boolean restrictImage){
		// The horizontal check clamps mPos first while a drag is in progress, so the vertical
		// check can use that already-clamped position.
		boolean isGestureInProgressHorizontalNew = determineIsGestureInProgressHorizontal(true);
		boolean isGestureInProgressVerticalNew = determineIsGestureInProgressVertical(false);
		boolean isGestureInProgressNew = isGestureInProgressHorizontalNew || isGestureInProgressVerticalNew;
		boolean isGestureInProgressOld = mIsGestureInProgressHorizontal || mIsGestureInProgressVertical;
		// The combined callback runs before the axis fields change, so isGestureInProgress still
		// returns the old value inside it.
		if (isGestureInProgressNew != isGestureInProgressOld){
			if (mListener != null){
				mListener.onIsGestureInProgressChange(isGestureInProgressNew);
			}
		}
		if (isGestureInProgressHorizontalNew != mIsGestureInProgressHorizontal){
			mIsGestureInProgressHorizontal = isGestureInProgressHorizontalNew;
			if (mListener != null){
				mListener.onIsGestureInProgressHorizontalChange(isGestureInProgressHorizontalNew);
			}
		}
		if (isGestureInProgressVerticalNew != mIsGestureInProgressVertical){
			mIsGestureInProgressVertical = isGestureInProgressVerticalNew;
			if (mListener != null){
				mListener.onIsGestureInProgressVerticalChange(isGestureInProgressVerticalNew);
			}
		}
	}
	
	protected boolean determineIsGestureInProgress(boolean restrictImage){
		return determineIsGestureInProgressHorizontal(restrictImage) || determineIsGestureInProgressVertical(false);
	}
	
	protected boolean determineIsGestureInProgressHorizontal(boolean restrictImage){
		boolean isGestureInProgress = false;
		if (mZoomInteractionEnabled){
			if (mScaleDetector.isInProgress()){
				isGestureInProgress = true;
			}
			else if (mTranslateDetector.isInProgress()){
				if (restrictImage){
					restrictImage();
				}
				int imageWidth = (int) (mBitmapWidth * mScaleFactor);
				// A drag counts on this axis only when the image is at least as wide as the view
				// and does not rest on either edge. For a 1000 px view and a 1500 px image, x may
				// range from -500 to 0, and only values strictly between those count.
				if (imageWidth >= getWidth() && mPos.x != 0 && mPos.x != getWidth() - imageWidth){
					isGestureInProgress = true;
				}
			}
		}
		return isGestureInProgress;
	}
	
	protected boolean determineIsGestureInProgressVertical(boolean restrictImage){
		boolean isGestureInProgress = false;
		if (mZoomInteractionEnabled){
			if (mScaleDetector.isInProgress()){
				isGestureInProgress = true;
			}
			else if (mTranslateDetector.isInProgress()){
				if (restrictImage){
					restrictImage();
				}
				int imageHeight = (int) (mBitmapHeight * mScaleFactor);
				if (imageHeight >= getHeight() && mPos.y != 0 && mPos.y != getHeight() - imageHeight){
					isGestureInProgress = true;
				}
			}
		}
		return isGestureInProgress;
	}
	
	protected void updateMatrix(){
		restrictImage();
		Matrix matrix = new Matrix();
		// Scaling comes before translating, so image pixel (u, v) lands at (u*s + x, v*s + y).
		matrix.postScale(mScaleFactor, mScaleFactor);
		matrix.postTranslate(mPos.x, mPos.y);
		setImageMatrix(matrix);
	}
	
	protected void restrictImage(){
		int width = getWidth();
		int height = getHeight();
		
		// Keeps the factor inside the min to max range before any position is worked out from it.
		mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, mMaxScaleFactor));
		
		int imageWidth = (int) (mBitmapWidth * mScaleFactor);
		int imageHeight = (int) (mBitmapHeight * mScaleFactor);
		
		if (imageWidth < width){
			// A smaller image is centred: a 600 px image in a 1000 px view gets x = 200. Integer
			// division drops any odd half pixel.
			mPos.x = (width - imageWidth) / 2;
		}
		else{
			// A larger image is kept between width - imageWidth and 0, so no gap shows at either
			// side.
			mPos.x = Math.min(mPos.x, 0);
			mPos.x = Math.max(mPos.x, width - imageWidth);
		}
		
		if (imageHeight < height){
			mPos.y = (height - imageHeight) / 2;
		}
		else{
			mPos.y = Math.min(mPos.y, 0);
			mPos.y = Math.max(mPos.y, height - imageHeight);
		}
	}
	
	public void setListener(ZoomImageViewListener listener){
		mListener = listener;
	}
	
	protected class TranslateListener extends JSATranslateGestureDetector.SimpleOnTranslateGestureListener {
		protected float mBeginPosX, mBeginPosY;
		
		@Override
		public void onTranslateBegin(JSATranslateGestureDetector detector){
			// Positions during the drag are the starting position plus the detector's
			// displacement.
			mBeginPosX = mPos.x;
			mBeginPosY = mPos.y;
		}
		
		@Override
		public void onTranslate(JSATranslateGestureDetector detector) {
			mPos.x = mBeginPosX + detector.getDisplacementX();
			mPos.y = mBeginPosY + detector.getDisplacementY();
			// Only redraws; the touch listener clamps the position and applies the matrix once the
			// event is consumed.
			invalidate();
		}
		
	}
	
	protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaledFactorValue = mScaleFactor * detector.getScaleFactor();
			// The new factor is clamped before the shift is worked out, so the focus stays fixed
			// even when the zoom hits a limit.
			scaledFactorValue = Math.max(mMinScaleFactor, Math.min(scaledFactorValue, mMaxScaleFactor));
			PointF scalePos = new PointF(detector.getFocusX(), detector.getFocusY());
			// Shifts the image by the change in scale of the distance from the image's current
			// position to the focus point, so the content under the focus stays in place.
			float dx = (scalePos.x - mPos.x) * (scaledFactorValue - mScaleFactor) / mScaleFactor;
			float dy = (scalePos.y - mPos.y) * (scaledFactorValue - mScaleFactor) / mScaleFactor;
			// For example, with x = 0, a scale of 1, focus x = 100 and a new scale of 2, dx is 100
			// and x becomes -100, so image pixel 100 stays on screen at 100*2 - 100 = 100.
			mPos.x = mPos.x - dx;
			mPos.y = mPos.y - dy;
			mScaleFactor = scaledFactorValue;
			invalidate();
			return true;
		}
	}
	
	protected class OnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			if (mZoomInteractionEnabled){
				consumed = mScaleDetector.onTouchEvent(event);
				// Cancelling the translate while a pinch runs keeps the fingers from panning and
				// zooming at the same time.
				if (mScaleDetector.isInProgress()){
					mTranslateDetector.cancel();
				}
				else{
					consumed = mTranslateDetector.onTouchEvent(event);
				}
				if (consumed){
					updateMatrix();
				}
				// Runs on every event, including unconsumed ones, so the listener hears when a
				// gesture ends.
				updateIsGestureInProgress(!consumed);
			}
			return consumed;
		}
	}
	
}
