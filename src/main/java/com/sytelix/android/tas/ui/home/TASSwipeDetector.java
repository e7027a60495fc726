/*
 * Classifies one touch gesture as a swipe along the chosen axis or as a cancel, by comparing its
 * displacement from the touch-down point with two pixel thresholds. The result stays in
 * mCurrentAction until the next ACTION_DOWN, so callers can read it after the gesture ends. The
 * listener is told once, at the moment the result is decided.
 */
package com.sytelix.android.tas.ui.home;

import android.view.MotionEvent;
import android.view.View;

/**
 * Handle horizontal/vertical swipes.
 *
 */
public class TASSwipeDetector implements View.OnTouchListener {

	public enum Action {
		NONE, CANCELLED, LR, RL, TB, BT
	}

	public interface OnSwipeListener {
		public void onSwipe(Action swipeType);

		public void onCancel();
	}

	private OnSwipeListener mListener;
	
	private float mDownX;
	private float mDownY;
	private Action mCurrentAction = Action.NONE;
	
	private final boolean mHorizontal;
	private final int 	  mMinSwipeDistance;
	private final int	  mMaxSwipePerpendicularDistance;

	public TASSwipeDetector(final boolean horizontal, final int swipeDistance, final int swipeMaxPerpendicularDistance) {
		mHorizontal   				   = horizontal;
		mMinSwipeDistance              = swipeDistance;
		mMaxSwipePerpendicularDistance = swipeMaxPerpendicularDistance;
	}
	
	public TASSwipeDetector(final boolean horizontal, final int swipeDistance) {
		this(horizontal, swipeDistance, 30); // 30 pixel max perpendicular distance by default.
	}

	public Action getCurrentAction() {
		return mCurrentAction;
	}

	public boolean isSwipeDetected() {
		return mCurrentAction != Action.NONE && mCurrentAction != Action.CANCELLED;
	}

	public void setOnSwipeListener(final OnSwipeListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		boolean returnValue = false;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Each new gesture starts undecided. ACTION_UP leaves the action as it was.
				mCurrentAction     = Action.NONE;
				returnValue 	   = false;
				mDownX = event.getX();
				mDownY = event.getY();
				break;
			}
			case MotionEvent.ACTION_UP: {
				returnValue = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				
				// Handle movement.
				if (mCurrentAction == Action.NONE) {
					final float movedX, movedY;
					float movedDeltaX, movedDeltaY;
					
					movedX = event.getX();
					movedY = event.getY();
					// Deltas are down minus current, along the main axis and across it. A move
					// right or down therefore gives a negative value.
					movedDeltaX = mHorizontal ? mDownX - movedX : mDownY - movedY;
					movedDeltaY = mHorizontal ? mDownY - movedY : mDownX - movedX;					
					
					// Perpendicular drift is checked first, so it cancels the gesture even when
					// the main distance is also past the threshold.
					if (Math.abs(movedDeltaY) > mMaxSwipePerpendicularDistance) {
						// Cancelled.
						mCurrentAction = Action.CANCELLED;
						if (mListener != null) {
							mListener.onCancel();
						}
						returnValue = true;
					}
					else if (Math.abs(movedDeltaX) > mMinSwipeDistance) {
						// Example, horizontal with a 120 pixel threshold: down at x 100 and a move
						// to x 300 give a delta of -200, which is LR.
						mCurrentAction = mHorizontal ? (movedDeltaX < 0 ? Action.LR : Action.RL)
									  	 			 : (movedDeltaX < 0 ? Action.TB : Action.BT);
						if (mListener != null) {
							mListener.onSwipe(mCurrentAction);
						}
						returnValue = true;
					}
					else {
						// Moves are consumed while the gesture is undecided. Once it is decided,
						// later moves return false and pass on.
						returnValue = true;
					}
				}
				else {
					returnValue = false;
				}
				break;
			}
		}
		return returnValue;
	}
}
