/*
 * Shows the home screen's task list, inflating a paid or free layout and filling it from the
 * shared application model. onActivityCreated must run first: it finds the child views, builds the
 * adapter over mTasks, attaches the swipe detector, starts a 30-second ticker and registers for
 * model property events, and onDestroyView undoes the last two. Model events then reload mTasks,
 * refresh labels and visibility, or only redraw rows. A row click closes the task if the detector
 * saw a swipe in that gesture; otherwise it passes the task to the FragmentListener for editing.
 */
package com.sytelix.android.tas.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.util.TASCategoryUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;

public class TASHomeListLayout extends FrameLayout implements JSAOnEventListener<JSAPropertyChangeEvent>, JSATickerRunnable.OnTickListener, AdapterView.OnItemClickListener, TASSwipeDetector.OnSwipeListener {
	
	/**
	 * Period in milliseconds: 1000 × 30 = 30000. It is passed to the ticker in onActivityCreated.
	 */
	private static final long UPDATE_CURRENT_PRIORITIES_FREQUENCY = 1000 * 30; // Every 30 seconds.
	
	/**
	 * Both distances are converted to pixels in onActivityCreated. A row drag must exceed the
	 * horizontal distance to count as a swipe, and more perpendicular drift than the vertical
	 * distance cancels it.
	 */
	private static final int HORIZONTAL_SWIPE_DISTANCE_DIPS 		= 120;
	private static final int VERTICAL_SWIPE_CANCEL_DISTANCE_DIPS 	= 20;
	
	/**
	 * Property names whose change events call updateView. onEvent matches them against
	 * getPropertyName.
	 */
	private static final String[] UPDATE_VIEW_EVENTS = { "updating_tasks", "visible_task_count", "user_category_filter_index" };
	
	private TASTaskListAdapter	mAdapter;
	/**
	 * Handed to the adapter when it is built and only ever refilled in place by updateTasks, never
	 * replaced.
	 */
	private List<TASTask> 		mTasks = new ArrayList<TASTask>();
	private TextView			mCategoryTextView;
	private View				mCategoryRule;
	private TextView			mEmptyTextView;
	private ListView			mListView;
	
	private JSATickerRunnable mTickerRunnable;	
	private TASSwipeDetector  mSwipeDetector;
	
	private FragmentListener mFragmentListener;
	
	/**
	 * Set at the end of onActivityCreated. Until then updateView does nothing, because the views
	 * it touches are looked up there.
	 */
	private boolean	mViewsInitialised;
	
	public TASHomeListLayout(final Context context) {
		super(context);
		
		initialiseView(context);
	}
	
	public TASHomeListLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);		
		
		initialiseView(context);
	}
	
	public TASHomeListLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		initialiseView(context);
	}
	
	private void initialiseView(final Context context) {
		// attachToRoot is true, so the inflated children sit under this layout and findViewById on
		// it can reach them later.
		final int layout = TASApplication.isPaidVersion() ? R.layout.home_list_fragment : R.layout.home_list_fragment_free;
		LayoutInflater.from(context).inflate(layout, this, true);
	}
	
	public void onActivityCreated(final Bundle savedInstanceState) {
		
		final int swipeDistance       = JSADimensionUtil.getPixelsForDips(HORIZONTAL_SWIPE_DISTANCE_DIPS, getContext());
		final int maxSwipePerpendicular = JSADimensionUtil.getPixelsForDips(VERTICAL_SWIPE_CANCEL_DISTANCE_DIPS, getContext());
		mSwipeDetector = new TASSwipeDetector(true, swipeDistance, maxSwipePerpendicular);
		mSwipeDetector.setOnSwipeListener(this);
		
		// View hierarchy now inflated, retrieve the views.
		mCategoryTextView = (TextView) findViewById(R.id.category_textview);		
		mCategoryRule     = findViewById(R.id.category_hrule);
		mEmptyTextView    = (TextView) findViewById(android.R.id.empty);
		
		// Define adapter for use with list.
		mAdapter = new TASTaskListAdapter(getContext(), mTasks);
		
		// Configure list.
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
		// Touch events pass through the detector, so its state for the current gesture is set when
		// onItemClick runs.
		mListView.setOnTouchListener(mSwipeDetector);
		
		// Populate task list from model.
		updateTasks();
		
		// Run the service to check for tasks that are due soon, etc.
		TASDatabaseUtil.TASUpdateTasksIntentService.startService(TASApplication.getInstance().getApplicationContext(), false);
		
		// Set up listeners and ticker.
		mTickerRunnable = new JSATickerRunnable.SimpleTicker(UPDATE_CURRENT_PRIORITIES_FREQUENCY, this);
		mTickerRunnable.start();
		TASApplication.getApplicationModel().registerListener(this);		
		
		// Update initial view.
		mViewsInitialised = true;
	}
	
	public void onStart() {
		updateView();
	}
	
	/**
	 * Stops what onActivityCreated started, so that method must have run first.
	 */
	public void onDestroyView() {
		TASApplication.getApplicationModel().unregisterListener(this);
		mTickerRunnable.stop();
	}
	
	private void updateView() {
		if (mViewsInitialised) {
			final 	boolean isLoading 			= TASApplication.getApplicationModel().isUpdatingTasks();
					int 	vis;
				
					// Filter message.
					final int count = TASApplication.getApplicationModel().getVisibleTaskCount();
					final String category = TASCategoryUtil.getCategoryString(TASApplication.getApplicationModel().getUserFilterCategoryId());
					
					mCategoryTextView.setText( String.format(getContext().getString(R.string._category_c), category) );
					// The label and rule follow the model's visible task count, while the list and
					// empty text below follow mTasks. For example, a count of 0 with no tasks
					// while loading hides all four.
					mCategoryTextView.setVisibility((count != 0) ? VISIBLE : GONE);
					mCategoryRule.setVisibility(    (count != 0) ? VISIBLE : GONE);
					
					// Determine which view to show.
					vis = (mTasks.size() != 0) ? VISIBLE : GONE;
					mListView.setVisibility(vis);
					
					// Set empty message.
					String emptyMessage = (count != 0) ? getContext().getString(R.string._html_empty_list_view_category)
					   														 : getContext().getString(R.string._html_empty_task_list);
					mEmptyTextView.setText( Html.fromHtml(emptyMessage) );
					
					// Update visibility of views.
					vis = (mTasks.size() == 0) && !isLoading ? VISIBLE : GONE;
					mEmptyTextView.setVisibility(vis);
					
					// Set listeners
					mCategoryTextView.setOnClickListener(new OnClickListener() {
						
						@Override public void onClick(final View v) {
							onCategoryLabelClick();
						}
					});
		}
	}
	
	private void updateTasks() {
		// If the model list is null, the list stays empty.
		mTasks.clear();
		
		if ( TASApplication.getApplicationModel().getListTasks() != null )
			mTasks.addAll( TASApplication.getApplicationModel().getListTasks() );
		
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The detector resets its action on each touch down, so this reflects the gesture that
		// produced the click. A swipe in any direction counts.
		if (mSwipeDetector.isSwipeDetected()) {
			
			/* View is currently displaying close task option - commit action. */
			closeTask(mAdapter.getItem(position));
		}
		else {
			
			/* User clicked task - open it for editing. */
			if (mFragmentListener != null)
				mFragmentListener.navigateToTaskEdit(mAdapter.getItem(position));
		}
	}
	
	/**
	 * Called when the category label is clicked.
	 */
	protected void onCategoryLabelClick() {
		final TASApplicationModel m = TASApplication.getApplicationModel();
		
		// Ids run 0, 1, 2 and wrap, so 2 becomes (2 + 1) % 3 = 0. The update service is then
		// started for the new filter.
		m.setUserFilterCategoryId((m.getUserFilterCategoryId() + 1) % 3); // Cycle through three categories.
		TASDatabaseUtil.TASUpdateTasksIntentService.startService(getContext().getApplicationContext(), false);
	}
	
	private void closeTask(final TASTask task) {
		// An already closed task is left alone. Otherwise the row is redrawn at once with the
		// closed look, and the change is then saved through the edit service.
		if (task.isOpen()) {
			task.closedDate = new Date();
			task.statusId   = TASTask.STATUS_CLOSED_INDEX;
			mAdapter.notifyDataSetChanged();
			
			// Commit task change.
			TASDatabaseUtil.EditTaskIntentService.startService(getContext(), task);
		}
	}

	@Override
	public void onTick() {
		// Occurs every 30 seconds. Update the current task priorities.
		TASDatabaseUtil.TASUpdateCurrentTaskPrioritiesIntentService.startService(getContext());
	}

	@Override
	public void onEvent(final JSAPropertyChangeEvent e) {
		// Data events refill mTasks, and that refill already notifies the adapter. A priority
		// event only redraws rows, and that redraw is skipped when data was also reloaded.
		final boolean updateData   = e.equals( "visible_task_updated" ) || e.equals( "list_tasks" );
		final boolean updateView   = JSAArrayUtil.contains(UPDATE_VIEW_EVENTS, e.getPropertyName());
		final boolean updateList   = e.equals( "task_priorities" );
		
		if (updateData)
			updateTasks();
		if (updateView)
			updateView();
		if (updateList && !updateData) {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onSwipe(final TASSwipeDetector.Action action) {
	}

	@Override
	public void onCancel() {
		
	}
	
	/**
	 * May stay null. A plain row click then does nothing, but a swipe still closes the task.
	 */
	public void setFragmentListener(final FragmentListener listener) {
		mFragmentListener = listener;
	}
	
	public interface FragmentListener {
		public void navigateToTaskEdit(final TASTask task);	
	}
}
