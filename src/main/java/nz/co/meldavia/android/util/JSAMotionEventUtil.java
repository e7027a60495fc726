package nz.co.meldavia.android.util;

import android.view.MotionEvent;

/**
 * {@link MotionEvent} helpers that work on every API level.
 */
final public class JSAMotionEventUtil {

	/**
	 * The action without its pointer index, e.g. {@link MotionEvent#ACTION_POINTER_DOWN} rather
	 * than a value that also carries which pointer went down.
	 */
	public static int getActionMasked(MotionEvent event) {
		// Clearing the pointer index bits makes a pointer-down for any pointer equal
		// ACTION_POINTER_DOWN.
		return event.getAction() & MotionEvent.ACTION_MASK;
	}

	/**
	 * The id of the pointer the event's action is about.
	 */
	public static int getPointerId(MotionEvent event) {
		// The index is shifted down from its bits, then turned into the pointer's id.
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		return event.getPointerId(pointerIndex);
	}
}
