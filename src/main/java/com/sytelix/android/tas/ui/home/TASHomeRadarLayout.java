/*
 * Draws the model's radar tasks as pins on a round radar, with now at the centre and the edge set
 * at a scaled 8 hours or 8 days ahead, and lets a pin be dragged to a new angle and deadline.
 * onActivityCreated must run before the other lifecycle methods: it looks up the child views,
 * starts a 30-second ticker and subscribes to the application model, and onDestroyView undoes the
 * last two. Model property events, ticks, size, layout and focus changes all lead into
 * updateTasks, updateView and updatePins. These copy the model's tasks into mTasks, size the radar
 * and labels, then place one pin view per task, keyed by task id. A long press switches to EDIT
 * mode, where the pressed pin follows the finger until release saves its angle and deadline or a
 * cancel restores it.
 */
package com.sytelix.android.tas.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.util.TASActionBarUtil;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASRadarUtil;
import com.sytelix.android.tas.util.TASTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAGeometryUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMotionEventUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

public class TASHomeRadarLayout extends RelativeLayout implements JSAOnEventListener<JSAPropertyChangeEvent>, JSATickerRunnable.OnTickListener, Animation.AnimationListener {

    /**
     * Property names that make updateView relayout the labels, radar size and empty message;
     * task-list events are matched separately in onEvent.
     */
    private static final String[] UPDATE_VIEW_EVENTS = { "updating_tasks", "visible_task_count", "user_radar_scale_index", "user_category_filter_index" };

    /**
     * Pins are re-placed every 30 s because their distance from the centre shrinks as deadlines
     * approach.
     */
    private static final long UPDATE_PINS_FREQUENCY = 30 * 1000;
    /**
     * 8 h is 28,800,000 ms, and times 1.18 that gives 33,984,000 ms, so a deadline exactly 8 h
     * away sits at 1/1.18 ≈ 85% of the radius rather than on the rim.
     */
    private static final long TIME_AT_RADAR_EDGE_HOURS = 33984000; // 8 hours scaled by RADAR_EDGE_SCALE
    /**
     * Same scaling for days: 691,200,000 ms × 1.18 = 815,616,000 ms.
     */
    private static final long TIME_AT_RADAR_EDGE_DAYS = 815616000; // 8 days scaled by RADAR_EDGE_SCALE

    /**
     * Default pin angles start 45° clockwise from the top and step 55° per task index: index 0 at
     * 45°, index 1 at 100°, index 2 at 155°; from index 6 the angle passes a full turn and wraps
     * round.
     */
    private static final double TASK_INITIAL_ANGLE_RADIANS = Math.PI / 4;
    private static final double TASK_SPREAD_RADIANS = Math.toRadians(55);
    /**
     * Radius fraction at which the scaled edge time equals the real 8 h or 8 days; getPinDeadline
     * caps drags at 1/1.18 of the radius with it.
     */
    private static final double RADAR_EDGE_SCALE = 1.18;

    /**
     * VIEW lets taps and long presses through; in EDIT only the held pin reacts, and the range and
     * category labels are ignored.
     */
    private enum InteractionMode {
        VIEW, EDIT
    }

    /**
     * Host callbacks; the listener may be unset, and each use checks it for null.
     */
    public interface FragmentListener {
        void navigateToTaskEdit(TASTask task);

        void promptUpdateRadarRange();

        Activity getActivity();
    }

    private TextView mRangeTextView;
    private TextView mCategoryTextView;
    private ImageView mRadarImageView;
    private ImageView mRadarSweepImageView;
    private ViewGroup mPinOverlay;
    private View mEmptyLayout;
    private TextView mEmptyTextView;
    private TextView mMovePinTextView;
    private TextView mMovePinTimeTextView;
    private JSATickerRunnable mTickerRunnable;

    private FragmentListener mFragmentListener;

    /**
     * Radar image's top-left as stored by the last updateView; pin and sweep positions are offsets
     * from it, and a change triggers repositioning.
     */
    private JSAGeometryUtil.Point mRadarImageViewPosition;
    /**
     * Set at the end of onActivityCreated; updateView and the pin methods do nothing until then,
     * since the view fields are still null.
     */
    private boolean mViewsInitialised;

    /**
     * Copy of the model's radar tasks; a task's list index decides its pin's default angle.
     */
    private final List<TASTask> mTasks = new ArrayList<TASTask>();
    /**
     * Task whose pin was long-pressed; it is not cleared on leaving EDIT, so every check pairs it
     * with mInteractionMode.
     */
    private TASTask mInteractionTask;
    /**
     * Pointer id captured at the long press and passed to getX/getY for the rest of the drag.
     */
    private int mInteractionPointerId;
    private InteractionMode mInteractionMode = InteractionMode.VIEW;
    /**
     * Live drag angle and rounded deadline; updatePin uses them in place of the task's own values
     * while that task is under edit.
     */
    private double mInteractionTaskAngle;
    private Date mInteractionTaskDeadline;

    public TASHomeRadarLayout(Context context) {
        super(context);

        initialiseView(context);
    }

    public TASHomeRadarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialiseView(context);
    }

    public TASHomeRadarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialiseView(context);
    }

    private void initialiseView(Context context) {
        // Paid and free builds inflate different layouts; both must supply every id looked up in
        // onActivityCreated.
        int layout = TASApplication.isPaidVersion() ? R.layout.home_radar_fragment : R.layout.home_radar_fragment_free;
        LayoutInflater.from(context).inflate(layout, this, true);
    }

    /**
     * Must run before onStart, onResume, onPause and onDestroyView, which use the fields and
     * ticker set here.
     */
    @SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
        mRangeTextView = (TextView) findViewById(R.id.range_textview);
        mCategoryTextView = (TextView) findViewById(R.id.category_textview);
        mRadarImageView = (ImageView) findViewById(R.id.radar_imageview);
        mRadarSweepImageView = (ImageView) findViewById(R.id.radar_sweep_imageview);
        mPinOverlay = (ViewGroup) findViewById(R.id.pin_overlay);
        mEmptyLayout = findViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) findViewById(R.id.empty_textview);
        mMovePinTextView = (TextView) findViewById(R.id.move_pin_textview);
        mMovePinTimeTextView = (TextView) findViewById(R.id.move_pin_time_textview);

        // The ticker calls onTick every 30 s until onDestroyView stops it.
        mTickerRunnable = new JSATickerRunnable.SimpleTicker(UPDATE_PINS_FREQUENCY, this);
        mTickerRunnable.start();

        // Subscribes onEvent to model changes; onDestroyView unregisters, so the two calls must
        // stay paired.
        TASApplication.getApplicationModel().registerListener(this);

        // Layout-change listeners exist only from API 11; older devices rely on onSizeChanged and
        // focus changes to reposition.
        if (JSADeviceUtil.isHoneycomb()) {
            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                        int oldBottom) {
                    if (mRadarImageView != null) {
	                    JSAGeometryUtil.Point radarImageViewPosition = new JSAGeometryUtil.Point(mRadarImageView.getLeft(), mRadarImageView.getTop());
	                    // Updates only when the radar has moved, because updateView requests
	                    // layouts itself and would otherwise re-run after every layout pass.
	                    if (!JSAObjectUtil.equals(radarImageViewPosition, mRadarImageViewPosition)) {
	                        postUpdate();
	                    }
                    }
                }
            });
        }

        mRangeTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRadarRangeLabelClick();
            }
        });

        mCategoryTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCategoryLabelClick();

            }
        });

        mViewsInitialised = true;
    }

    /**
     * Reloads tasks before drawing so the empty message and the pins match the current model.
     */
    public void onStart() {
        updateTasks();
        updateView();
        updatePins();
    }

    public void onResume() {
        // Restarts the sweep that onPause cleared.
        startRadarSweepAnimation();

        // The alert sound plays only if this window already has focus at resume time.
        if (hasWindowFocus()) {
            playSound();
        }

        updateView();
        updatePins();
    }

    public void onPause() {
        // Hides the sweep and drops its animation; startRadarSweepAnimation in onResume brings it
        // back.
        mRadarSweepImageView.setAlpha(0);
        mRadarSweepImageView.setVisibility(View.INVISIBLE);
        mRadarSweepImageView.setAnimation(null);
    }

    public void onDestroyView() {
        TASApplication.getApplicationModel().unregisterListener(this);
        mTickerRunnable.stop();
    }

    /**
     * The hours id selects the 8 h edge; any other range id selects the 8 day edge.
     */
    private boolean isShowingHours() {
        return TASApplication.getApplicationModel().getUserRadarRangeId() == TASRadarUtil.RADAR_RANGE_ID_HOURS;
    }

    private void updateTasks() {
        // Clearing first means a null model list leaves the radar empty rather than stale.
        mTasks.clear();
        List<TASTask> modelTasks = TASApplication.getApplicationModel().getRadarTasks();
        if (modelTasks != null) {
            mTasks.addAll(modelTasks);
        }
    }

    private void updateView() {
    	if (mViewsInitialised) {
		    JSALogUtil.stackTraceLimit(3);
		
		    boolean isLoading = TASApplication.getApplicationModel().isUpdatingTasks();
		    // The empty message shows whenever the radar is empty and not loading; its text tells
		    // no tasks at all apart from tasks hidden by range or category.
		    boolean isFilteredEmpty = (mTasks.size() == 0 && !isLoading);
		
		    String radarRange = TASRadarUtil.getRadarRangeString(TASApplication.getApplicationModel().getUserRadarRangeId());
		    mRangeTextView.setText(String.format(getContext().getString(R.string._range_r), radarRange));
		
		    String category = TASCategoryUtil.getCategoryString(TASApplication.getApplicationModel().getUserFilterCategoryId());
		    mCategoryTextView.setText(String.format(getContext().getString(R.string._category_c), category));
		
		    requestLayout();
		
		    int systemBarHeight = JSADimensionUtil.getPixelsForDips(26, getContext());
		    int actionBarHeight = mFragmentListener != null ? TASActionBarUtil.getActionBarHeight(mFragmentListener.getActivity()) : 0;
		    int estimatedDisplayHeight = JSADimensionUtil.getDefaultDisplayHeight(getContext()) - actionBarHeight - systemBarHeight;
		    // Before the first layout getHeight() is 0, so height is estimated as display height
		    // minus action bar minus a fixed 26 dp system bar; e.g. 1280 px, a 96 px action bar
		    // and 52 px at 2x density give 1132.
		    int displayHeight = getHeight() != 0 ? getHeight() : estimatedDisplayHeight;
		    // The radar is a square on the shorter side so the circle fits; e.g. 720 × 1132 gives
		    // 720.
		    int smallestLength = Math.min(JSADimensionUtil.getDefaultDisplayWidth(getContext()), displayHeight);
		
		    mRadarImageView.getLayoutParams().width = smallestLength;
		    mRadarImageView.getLayoutParams().height = smallestLength;
		    mRadarImageView.requestLayout();
		    
		    requestLayout();
		    
		    // Read from the radar's current layout; once the requested layout moves it, the
		    // layout-change listener or onSizeChanged calls updateView again.
		    JSAGeometryUtil.Point newRadarImageViewPosition = new JSAGeometryUtil.Point(mRadarImageView.getLeft(), mRadarImageView.getTop());
		    
		    // The sweep is half the radar's side and placed at its top-left, so it covers exactly
		    // the top-left quarter.
		    MarginLayoutParams params = (MarginLayoutParams) mRadarSweepImageView.getLayoutParams();
		    params.leftMargin = (int) newRadarImageViewPosition.x;
		    params.topMargin = (int) newRadarImageViewPosition.y;
		    params.width = smallestLength / 2;
		    params.height = smallestLength / 2;
		    mRadarSweepImageView.requestLayout();
		
		    // A running sweep is restarted when the radar moved so it follows the new margins.
		    if (mRadarSweepImageView.getAnimation() != null && !JSAObjectUtil.equals(mRadarImageViewPosition, newRadarImageViewPosition)) {
		        startRadarSweepAnimation();
		    }
		    // Stored after the comparison so the next call can detect a move.
		    mRadarImageViewPosition = newRadarImageViewPosition;
		
		    mEmptyLayout.setVisibility(isFilteredEmpty ? View.VISIBLE : View.GONE);
		    // The message is set even while hidden, so it is ready when the layout shows.
		    mEmptyTextView.setText(Html.fromHtml(getContext().getString(getEmptyHtmlText())));
		
		    // Drag labels show only in EDIT: the task name once a task is held, the time
		    // description once a deadline exists.
		    mMovePinTextView.setVisibility(mInteractionMode == InteractionMode.EDIT && mInteractionTask != null ? View.VISIBLE : View.GONE);
		    mMovePinTimeTextView.setVisibility(mInteractionMode == InteractionMode.EDIT && mInteractionTaskDeadline != null ? View.VISIBLE : View.GONE);
		
		    if (mInteractionTask != null) {
		        mMovePinTextView.setText(mInteractionTask.taskName);
		    }
		
		    if (mInteractionTaskDeadline != null) {
		        mMovePinTimeTextView.setText(TASTimeUtil.getTimeDescriptionCurrentToGiven(getContext(), mInteractionTaskDeadline));
		    }
		
		    requestLayout();
		    invalidate();
    	}
    }
    
	/**
	 * Posted rather than run at once, since the new size arrives mid-layout; the queued run sees
	 * the settled width and height.
	 */
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        postUpdate();
    }

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Regaining focus refreshes layout and pins; losing it does nothing.
		if (hasWindowFocus) {
			updateView();
		    updatePins();
		}
	}

	private void postUpdate() {
		// Queued on the view's handler, so the update runs after the current layout pass finishes.
		getHandler().post(new Runnable() {
    		public void run() {
    			updateView();
    		    updatePins();
    		}
    	});
	}
	
    /**
     * Returns the plain empty-list text when the model has no visible tasks at all, otherwise one
     * of four texts for range (hours or days) and whether a category filter is on; e.g. hours
     * range with a category filter gives the hours_category text.
     */
    private int getEmptyHtmlText() {
        int applicationVisibleTaskCount = TASApplication.getApplicationModel().getVisibleTaskCount();
        // The "all" category id is the unfiltered setting; any other id counts as a category filter.
        boolean isCategoryFiltered = (TASApplication.getApplicationModel().getUserFilterCategoryId() != TASCategoryUtil.CATEGORY_ID_ALL);

        if (applicationVisibleTaskCount == 0) {
            return R.string._html_empty_task_list;
        } else if (isCategoryFiltered && isShowingHours()) {
            return R.string._html_empty_radar_view_hours_category;
        } else if (isShowingHours()) {
            return R.string._html_empty_radar_view_hours;
        } else if (isCategoryFiltered) {
            return R.string._html_empty_radar_view_days_category;
        } else {
            return R.string._html_empty_radar_view_days;
        }
    }

    /**
     * Removes pins whose task has left mTasks, then adds or moves one pin per task, with its list
     * index giving the default angle.
     */
    private void updatePins() {
    	if (mViewsInitialised) {
		    JSALogUtil.stackTraceLimit(3);
		
		    // Collected first and removed afterwards, since removing inside the child index loop
		    // would shift later children and skip some.
		    List<View> abandonedPins = getAbandonedPins();
		    for (View pin : abandonedPins) {
		        mPinOverlay.removeView(pin);
		    }
		
		    for (int i = 0; i < mTasks.size(); i++) {
		        final TASTask task = mTasks.get(i);
		        updatePin(task, i, false);
		    }
		
		    requestLayout();
		    invalidate();
    	}
    }

    /**
     * A pin counts as abandoned when no task in mTasks has an id equal to the pin's view id.
     */
    private List<View> getAbandonedPins() {
        List<View> abandonedPins = new ArrayList<View>();

        int pinCount = mPinOverlay.getChildCount();
        for (int i = 0; i < pinCount; i++) {
            View pin = mPinOverlay.getChildAt(i);

            // The pin's view id is its task id, set in addPin.
            final int taskId = pin.getId();
            TASTask task = JSAArrayUtil.find(mTasks, new JSAArrayUtil.FindFunction<TASTask>() {

                @Override
                public boolean matches(TASTask task) {
                    return task.id == taskId;
                }
            });

            if (task == null) {
                abandonedPins.add(pin);
            }
        }

        return abandonedPins;
    }

    private void updatePin(final TASTask task, final int index, final boolean invalidateParent) {
        if (mViewsInitialised) {
        	// Lookup by task id finds the existing pin, so each task keeps one pin view across
        	// refreshes.
        	View pin = mPinOverlay.findViewById(task.id);
        	if (pin == null) {
        		pin = addPin(task, index);
        	}
        	updatePin(pin, task, index, invalidateParent);
        }
    }

    /**
     * Creates one pin per task; its touch handler keeps the task id and the index given here, and
     * the drag code draws with that index.
     */
    private View addPin(final TASTask task, final int index) {
    	View pin = null;
    	if (mViewsInitialised) {
	        // Inflated unattached so addView below attaches it; setId follows so findViewById by
	        // task id works from then on.
	        pin = LayoutInflater.from(getContext()).inflate(R.layout.home_radar_pin, mPinOverlay, false);
	        pin.setLongClickable(true);
	        mPinOverlay.addView(pin);
	        pin.setId(task.id);
	        pin.setOnTouchListener(new OnTouchGestureDetector(getContext(), task.id, pin, index));
    	}
    	return pin;
    }
    
    /**
     * Places a pin in polar terms around the radar centre: radius from the time left until the
     * deadline, angle from the drag, a saved custom angle or the list index.
     */
    private void updatePin(View pin, TASTask task, int index, boolean invalidateParent) {
        if (mViewsInitialised) {
	        // The overlay's shorter side is the radar diameter; it is zero before the first
	        // layout, when the pin stays unplaced until a later update.
	        int overlayWidth = Math.min(mPinOverlay.getWidth(), mPinOverlay.getHeight());
	        if (overlayWidth != 0) {
		        ImageView imageView = (ImageView) pin.findViewById(R.id.imageview);
		        imageView.setImageBitmap(getPinBitmap(task));
		
		        // Measured without limits to get the pin's natural size for centring it on its
		        // point.
		        pin.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		        int pinWidth = pin.getMeasuredWidth();
		        int pinHeight = pin.getMeasuredHeight();
		
		        long now = new Date().getTime();
		        boolean isUnderEdit = (mInteractionMode == InteractionMode.EDIT && task.equals(mInteractionTask));
		        // While dragging, the live deadline replaces the saved one so the pin sits where
		        // the finger's time puts it.
		        Date deadline = isUnderEdit && mInteractionTaskDeadline != null ? mInteractionTaskDeadline : task.deadline;
		        // Overdue deadlines clamp to 0 and sit at the centre.
		        long time = Math.max(0, deadline.getTime() - now);
		        long maxTime = isShowingHours() ? TIME_AT_RADAR_EDGE_HOURS : TIME_AT_RADAR_EDGE_DAYS;
		        double distanceRatio = (double) time / maxTime;
		        // E.g. hours range, 600 px overlay, deadline 4 h away: 14,400,000 / 33,984,000 ≈
		        // 0.424, distance ≈ 127 px; 8 h away gives ≈ 0.847, about 254 px of the 300 px
		        // radius.
		        double distance = overlayWidth * distanceRatio / 2;
		
		        double angle;
		        // Priority: live drag angle, then saved custom angle, then the index default.
		        if (isUnderEdit) {
		            angle = mInteractionTaskAngle;
		        } else if (task.customPinAngle != null) {
		            angle = task.customPinAngle;
		        } else {
		            angle = TASK_INITIAL_ANGLE_RADIANS + index * TASK_SPREAD_RADIANS;
		        }
		        
		        // Falls back to the radar's current left/top until updateView has stored a
		        // position.
		        int radarImageViewLeft = mRadarImageViewPosition != null ? (int) mRadarImageViewPosition.x : mRadarImageView.getLeft();
                int radarImageViewTop = mRadarImageViewPosition != null ? (int) mRadarImageViewPosition.y : mRadarImageView.getTop();
                MarginLayoutParams params = (MarginLayoutParams) pin.getLayoutParams();
		        // Angle 0 points up and grows clockwise: x adds sin, and y subtracts cos because
		        // screen y grows downward; e.g. 45° at 127 px on a 600 px overlay puts the pin
		        // centre about 89 px right and 89 px up from the radar centre, then half the pin
		        // size centres it.
		        params.leftMargin = overlayWidth / 2 + radarImageViewLeft + (int) (distance * Math.sin(angle)) - pinWidth / 2;
		        params.topMargin = overlayWidth / 2 + radarImageViewTop - (int) (distance * Math.cos(angle)) - pinHeight / 2;
		
		        pin.requestLayout();
		        
		        JSALogUtil.currentMethod(pin + " " + index + " " +radarImageViewLeft + " "  + radarImageViewTop + " " +  params.leftMargin + " " +  params.topMargin);
		        
		        // Only the drag and long-press paths pass true; updatePins requests layout once
		        // after its loop instead.
		        if (invalidateParent) {
		            requestLayout();
		            invalidate();
		        }
	        }
        }
    }

    /**
     * Linear search by id; returns null once the task has left mTasks.
     */
    private TASTask getTaskWithId(final int taskId) {
        return JSAArrayUtil.find(mTasks, new JSAArrayUtil.FindFunction<TASTask>() {
            @Override
            public boolean matches(TASTask item) {
                return item.id == taskId;
            }
        });
    }

    /**
     * Ignores the tap when its task is gone or no fragment listener is set.
     */
    private void onPinClick(int taskId) {
        TASTask task = getTaskWithId(taskId);
        if (mFragmentListener != null && task != null) {
            mFragmentListener.navigateToTaskEdit(task);
        }
    }

    protected void onCategoryLabelClick() {
        // Label taps are ignored during a drag.
        if (mInteractionMode == InteractionMode.VIEW) {
            TASApplicationModel applicationModel = TASApplication.getApplicationModel();
            // Cycles the filter id 0 → 1 → 2 → 0, then starts the task update service so the radar
            // list reloads.
            applicationModel.setUserFilterCategoryId((applicationModel.getUserFilterCategoryId() + 1) % 3);

            TASDatabaseUtil.TASUpdateTasksIntentService.startService(getContext().getApplicationContext(), false);
        }
    }

    protected void onRadarRangeLabelClick() {
        if (mInteractionMode == InteractionMode.VIEW) {
            TASApplicationModel applicationModel = TASApplication.getApplicationModel();
            // Toggles the range id between 0 and 1, then starts the same update service.
            applicationModel.setUserRadarRangeId((applicationModel.getUserRadarRangeId() + 1) % 2);

            TASDatabaseUtil.TASUpdateTasksIntentService.startService(getContext().getApplicationContext(), false);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.radar_menu, menu);
    }

    /**
     * Returns true only for the range item, leaving other items to the caller.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.menu_range:
            onRadarRangeOptionsClick();
            result = true;
            break;
        }

        return result;
    }

    private void onRadarRangeOptionsClick() {
        if (mFragmentListener != null) {
            mFragmentListener.promptUpdateRadarRange();
        }
    }

    private static Bitmap getPinBitmap(TASTask task) {
        int iconResource = task.getIconResource(true);
        return TASRadarUtil.getPinBitmap(iconResource);
    }

    /**
     * Plays one alert only when the screen is on, sound isn't muted and no task update is running:
     * all-clear for no radar tasks, deadline-reached if any radar task is overdue, otherwise
     * incoming.
     */
    private void playSound() {
        if (TASApplication.getApplicationModel().isScreenOn() && TASApplication.getApplicationModel().isSoundMuted() == false && !TASApplication.getApplicationModel().isUpdatingTasks()) {
            if (TASApplication.getApplicationModel().getRadarTaskCount() == 0) {
                TASApplication.playSound(R.raw.alert_all_clear);
            } else {
                if (TASApplication.getApplicationModel().getRadarTaskDeadlineExceededCount() != 0) {
                    TASApplication.playSound(R.raw.alert_deadline_reached);
                } else {
                    TASApplication.playSound(R.raw.alert_incoming_alert);
                }
            }
        }
    }

    /**
     * Order matters: tasks reload first so updateView's empty check sees the new count, and pins
     * are placed last from the fresh list and layout.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        boolean updateTasks = event.equals("visible_task_updated") || event.equals("radar_tasks");
        boolean updateView = JSAArrayUtil.contains(UPDATE_VIEW_EVENTS, event.getPropertyName());

        if (updateTasks) {
            updateTasks();
        }
        if (updateView) {
            updateView();
        }
        if (updateTasks) {
            updatePins();
        }
    }

    /**
     * Each tick re-places the pins, since the time to each deadline, and so its distance, has
     * shrunk.
     */
    @Override
    public void onTick() {
        updatePins();
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.mFragmentListener = fragmentListener;
    }

    /**
     * One per pin: in VIEW, touches go to a GestureDetector for tap and long press; in EDIT, raw
     * move, up and cancel events drive the drag of the held task's pin.
     */
    private class OnTouchGestureDetector extends GestureDetector.SimpleOnGestureListener implements OnTouchListener {

        private final GestureDetector mDetector;
        private final int mTaskId;
        private final int mPinIndex;
        private final View mPin;

        private OnTouchGestureDetector(Context context, int taskId, View pin, int pinIndex) {
            mDetector = new GestureDetector(context, this);
            mTaskId = taskId;
            mPinIndex = pinIndex;
            mPin = pin;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            if (mInteractionMode != InteractionMode.EDIT) {
                result = mDetector.onTouchEvent(event);
            } else {
                TASTask task = getTaskWithId(mTaskId);
                // In EDIT only the held task's pin reacts; touches on other pins return false.
                if (task != null && task.equals(mInteractionTask)) {
                    switch (JSAMotionEventUtil.getActionMasked(event)) {
                    case MotionEvent.ACTION_MOVE:
                        result = onTouchEventMovePin(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        result = onTouchEventPlacePin(event);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        result = onTouchEventCancel(event);
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Returning true consumes the tap.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onPinClick(mTaskId);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            TASTask task = getTaskWithId(mTaskId);
            // EDIT is entered only from VIEW, so a long press during a drag does nothing.
            if (task != null && mInteractionMode == InteractionMode.VIEW) {
                mInteractionMode = InteractionMode.EDIT;
                mInteractionTask = task;
                // Pointer, angle and deadline are recorded before the redraw so updatePin draws
                // the pin under the finger.
                mInteractionPointerId = JSAMotionEventUtil.getPointerId(event);
                mInteractionTaskAngle = getPinAngle(event);
                mInteractionTaskDeadline = getPinDeadline(event);

                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                updatePin(mPin, task, mPinIndex, true);
                updateView();
            }
        }

        /**
         * Each move recomputes angle and deadline from the finger and redraws; nothing is saved
         * until release.
         */
        private boolean onTouchEventMovePin(MotionEvent event) {
            boolean result = true;

            TASTask task = getTaskWithId(mTaskId);
            if (task == null) {
                result = false;
            } else {
                mInteractionTaskAngle = getPinAngle(event);
                mInteractionTaskDeadline = getPinDeadline(event);

                updatePin(mPin, task, mPinIndex, true);
                updateView();
            }

            return result;
        }

        private double getPinAngle(MotionEvent event) {
            int overlayWidth = Math.min(mPinOverlay.getWidth(), mPinOverlay.getHeight());
            int radarImageViewLeft = mRadarImageViewPosition != null ? (int) mRadarImageViewPosition.x : mRadarImageView.getLeft();
            int radarImageViewTop = mRadarImageViewPosition != null ? (int) mRadarImageViewPosition.y : mRadarImageView.getTop();

            // Touch coordinates are relative to the pin, so the pin's overlay left/top are added
            // and the radar's offset removed, giving coordinates from the radar's top-left.
            float x = mPin.getLeft() + event.getX(mInteractionPointerId) - radarImageViewLeft;
            float y = mPin.getTop() + event.getY(mInteractionPointerId) - radarImageViewTop;

            // The angle is taken at the radar centre against the ray to the top-edge midpoint,
            // matching updatePin's zero-at-top convention.
            return JSAGeometryUtil.angleBetweenPoints(overlayWidth / 2, overlayWidth / 2, overlayWidth / 2, 0, x, y);
        }

        private Date getPinDeadline(MotionEvent event) {
            int overlayWidth = Math.min(mPinOverlay.getWidth(), mPinOverlay.getHeight());
            int radarImageViewLeft = mRadarImageViewPosition != null ? (int) mRadarImageViewPosition.x : mRadarImageView.getLeft();
            int radarImageViewTop = mRadarImageViewPosition != null ? (int) mRadarImageViewPosition.y : mRadarImageView.getTop();

            float x = mPin.getLeft() + event.getX(mInteractionPointerId) - radarImageViewLeft;
            float y = mPin.getTop() + event.getY(mInteractionPointerId) - radarImageViewTop;

            // Distance from the centre to the finger, in the same radar coordinates.
            double distance = JSAGeometryUtil.distance(overlayWidth / 2, overlayWidth / 2, x, y);
            // Ratio capped at 1/1.18 ≈ 0.847, where the scaled edge time equals the real 8 h or 8
            // days; e.g. 600 px overlay, finger 150 px out: 0.5 × 33,984,000 = 16,992,000 ms ≈ 4.7
            // h.
            double distanceRatio = Math.min(distance / (overlayWidth / 2), 1 / RADAR_EDGE_SCALE);
            // Latest deadline that can be placed: 8 hours or 8 days from now
            long maxTime = isShowingHours() ? (8 * 60 * 60 * 1000) : (8 * 24 * 60 * 60 * 1000);
            // At the cap, 33,984,000 × (1/1.18) gives 28,800,000 ms, the same 8 h as maxTime.
            long time = (long) ((isShowingHours() ? TIME_AT_RADAR_EDGE_HOURS : TIME_AT_RADAR_EDGE_DAYS) * distanceRatio);

            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();

            // Seconds fit in an int: 8 days is 691,200 s.
            calendar.add(Calendar.SECOND, (int) (time / 1000));
            // Rounded to the quarter hour; if the result lies past now plus maxTime it steps back
            // 15 minutes.
            JSATimeUtil.roundMinutes(calendar, 15);
            if (calendar.getTime().getTime() > now + maxTime) {
                calendar.add(Calendar.MINUTE, -15);
            }

            return calendar.getTime();
        }

        /**
         * Release saves the dropped angle and deadline on the task, persists it through the edit
         * service and leaves EDIT; the mode is reset first so updatePin draws from the task's new
         * values.
         */
        private boolean onTouchEventPlacePin(MotionEvent event) {
            boolean result = true;

            mInteractionMode = InteractionMode.VIEW;

            TASTask task = getTaskWithId(mTaskId);
            if (task == null) {
                result = false;
            } else {
                task.customPinAngle = getPinAngle(event);
                task.deadline = getPinDeadline(event);

                TASDatabaseUtil.EditTaskIntentService.startService(getContext(), task);

                updatePin(mPin, task, mPinIndex, true);
                updateView();
            }

            return result;
        }

        /**
         * Cancel leaves EDIT without saving, so updatePin redraws the pin from the task's stored
         * angle and deadline.
         */
        private boolean onTouchEventCancel(MotionEvent event) {
            boolean result = true;

            mInteractionMode = InteractionMode.VIEW;

            TASTask task = getTaskWithId(mTaskId);
            if (task == null) {
                result = false;
            } else {
                updatePin(mPin, task, mPinIndex, true);
                updateView();
            }

            return result;
        }
    }

    /**
     * The sweep starts transparent and hidden; onAnimationStart makes it opaque after 250 ms.
     */
    private void startRadarSweepAnimation() {
        Animation radarSweepAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.radar_sweep);
        radarSweepAnimation.setAnimationListener(this);
        mRadarSweepImageView.setAlpha(0);
        mRadarSweepImageView.setVisibility(View.INVISIBLE);
        mRadarSweepImageView.startAnimation(radarSweepAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The delay keeps the sweep transparent for its first 250 ms.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mRadarSweepImageView != null) {
                    mRadarSweepImageView.setAlpha(255);
                }
            }
        }, 250);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
