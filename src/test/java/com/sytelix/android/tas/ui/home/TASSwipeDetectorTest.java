/*
 * Feeds hand-made touch events to the swipe detector and checks when it decides on a swipe, a
 * direction or a cancel. Built with 50 as its second argument, the detector does not count a 40 px
 * horizontal move but does count a 60 px one. A perpendicular move of 40 px cancels it even though
 * the horizontal distance is past the threshold, and after that decision later moves are no longer
 * consumed.
 */
package com.sytelix.android.tas.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TASSwipeDetectorTest {

    /**
     * Events are made with zero down and event times and no meta state, and a null view is passed,
     * so the detector must work from the event alone.
     */
    private static boolean touch(TASSwipeDetector detector, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        try {
            return detector.onTouch(null, event);
        } finally {
            // Recycling in finally returns the pooled event even if onTouch throws.
            event.recycle();
        }
    }

    @Test
    public void swipeNeedsTheMinimumDistanceAndGivesItsDirection() {
        TASSwipeDetector detector = new TASSwipeDetector(true, 50);
        touch(detector, MotionEvent.ACTION_DOWN, 100, 100);
        // A move is consumed while still undecided: dx is 40, short of a swipe.
        assertTrue(touch(detector, MotionEvent.ACTION_MOVE, 140, 100));
        assertFalse(detector.isSwipeDetected());

        // dx is 60 and dy 10, so this counts as a left-to-right swipe.
        assertTrue(touch(detector, MotionEvent.ACTION_MOVE, 160, 110));
        assertEquals(TASSwipeDetector.Action.LR, detector.getCurrentAction());
        assertTrue(detector.isSwipeDetected());

        // A new down press starts over and clears the earlier detection.
        touch(detector, MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(detector.isSwipeDetected());
        // dx is -80, a right-to-left move.
        touch(detector, MotionEvent.ACTION_MOVE, 20, 100);
        assertEquals(TASSwipeDetector.Action.RL, detector.getCurrentAction());
    }

    @Test
    public void perpendicularDriftCancelsBeforeTheSwipeCounts() {
        TASSwipeDetector detector = new TASSwipeDetector(true, 50);
        // A one-element array lets the anonymous listener record the cancel through a final
        // reference.
        final boolean[] cancelled = new boolean[1];
        detector.setOnSwipeListener(new TASSwipeDetector.OnSwipeListener() {
            public void onSwipe(TASSwipeDetector.Action swipeType) { }
            public void onCancel() { cancelled[0] = true; }
        });
        touch(detector, MotionEvent.ACTION_DOWN, 100, 100);
        // dx is 100, past the threshold, but dy is 40, so this cancels rather than counting as a
        // swipe.
        touch(detector, MotionEvent.ACTION_MOVE, 200, 140);
        assertEquals(TASSwipeDetector.Action.CANCELLED, detector.getCurrentAction());
        assertTrue(cancelled[0]);
        assertFalse(detector.isSwipeDetected());
        // Once decided, later moves are not consumed.
        assertFalse(touch(detector, MotionEvent.ACTION_MOVE, 300, 100));
    }
}
