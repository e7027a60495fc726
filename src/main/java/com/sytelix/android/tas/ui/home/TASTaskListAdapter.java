/*
 * Binds TASTask objects to task_row views: RowWrapper holds each row's child views, and updateRow
 * fills them for one task. Each row is sized from the platform's preferred list item height. An
 * open ranked task gets a numbered priority prefix on its name, and a closed task is struck
 * through with its icon and deadline hidden.
 */
package com.sytelix.android.tas.ui.home;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class TASTaskListAdapter extends JSACustomArrayAdapter<TASTask, TASTaskListAdapter.RowWrapper> {
	
	private static final float HEIGHT_MULTIPLE = 0.8f;
	
	public TASTaskListAdapter(final Context context, final List<? extends TASTask> objects) {
		super(RowWrapper.class, context, R.layout.task_row, objects);
	}

	@Override
	protected void updateRow(final RowWrapper wrapper, final TASTask item) {
		final int listRowControlHeight = JSADimensionUtil.getListPreferredItemHeight( getContext() );
		
		// Uses 0.8 of the preferred height, truncated. For example, 64 pixels gives (int) 51.2 =
		// 51.
		wrapper.getRow().getLayoutParams().height = (int)(listRowControlHeight * HEIGHT_MULTIPLE);
		
		// Set text
		if (item.taskName != null) {
			// The model's priority is zero-based, and -1 gives no prefix. Index 0 on an open task
			// named Buy milk shows "1. Buy milk".
			final int currentIndex = TASApplication.getApplicationModel().getCurrentTaskPriority(item);
			final String prefix = (currentIndex != -1 && item.isOpen()) ? new StringBuilder().append(currentIndex + 1).append(". ").toString()
																	   : "";
			final String	   text = new StringBuilder().append(prefix).append(item.taskName).toString();
			wrapper.mTaskNameTextView.setText(text);
		}		
		else {
			// A reused row must not keep an earlier task's name
			wrapper.mTaskNameTextView.setText(null);
		}
		
		// Strike-through if the task is closed, remove any task priority indicators.
		if (item.statusId == TASTask.STATUS_CLOSED_INDEX) {
			// The flag is set here and cleared in the other branch, so a reused row never keeps a
			// strike-through from an earlier task.
			wrapper.mTaskNameTextView.setPaintFlags(wrapper.mTaskNameTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			// INVISIBLE rather than GONE keeps the hidden views' space in the row.
			wrapper.mImpactImageView.setVisibility(View.INVISIBLE);
			wrapper.mTimeRemainingTextView.setVisibility(View.INVISIBLE);
		}
		else {
			wrapper.mTaskNameTextView.setPaintFlags(wrapper.mTaskNameTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			final int iconResource = item.getIconResource(true);
			wrapper.mImpactImageView.setImageResource(iconResource);
			wrapper.mTimeRemainingTextView.setText(item.getDeadlineInHoursOrMinutes());
			wrapper.mImpactImageView.setVisibility(View.VISIBLE);
			wrapper.mTimeRemainingTextView.setVisibility(View.VISIBLE);
		}
	}
	
	public static class RowWrapper extends JSACustomRowWrapper {
		
		private final TextView  mTaskNameTextView;
		private final TextView  mTimeRemainingTextView;
		private final ImageView mImpactImageView;
				
		public RowWrapper(final View row) {
			super(row);
			
			// Child views are looked up once per row view, so updateRow does not search for them
			// again.
			mTaskNameTextView 		= (TextView)  getRow().findViewById(R.id.task_name_textview);
			mTimeRemainingTextView  = (TextView)  getRow().findViewById(R.id.time_remaining_textview);
			mImpactImageView        = (ImageView) getRow().findViewById(R.id.impact_imageview);
		}
	}
}
