package com.sytelix.android.tas.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.ui.task.TASAddEditTaskFragment;
import com.sytelix.android.tas.ui.task.TASTaskIconListAdapter;
import com.sytelix.android.tas.util.TASCategoryUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.dialog.JSADateTimeDialog;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;

public class TASAddEditTaskFragmentActivity extends SherlockFragmentActivity implements TASAddEditTaskFragment.FragmentListener, JSADialog.DialogFragmentEventListener {
	public static final String TASK = "TASK";
	private static final String ICON_RESOURCE = "resource";

	private static final int DIALOG_TASK_DEADLINE = 0;
	private static final int DIALOG_TASK_DELETE = 1;

	TASAddEditTaskFragment mFragment;
	TASTask mTask;

	public static Intent startActivity(Activity activity, TASTask task) {
		Intent intent = new Intent(activity, TASAddEditTaskFragmentActivity.class);
		if(task != null) {
			intent.putExtra(TASK, task);
		}
		activity.startActivity(intent);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_edit_task_layout);
		mFragment = (TASAddEditTaskFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);

		// Find out if we have been sent a task
		Intent intent = getIntent();
		// Null when the activity was opened without a task, e.g. for a new task or from a share
		// intent; a non-null task switches the fragment into edit mode.
		mTask = (TASTask)intent.getSerializableExtra(TASK);

		// Edit the task if one was sent, otherwise add a new one
		TASAddEditTaskFragment.ViewMode viewMode = (mTask != null ? TASAddEditTaskFragment.ViewMode.EDIT_TASK : TASAddEditTaskFragment.ViewMode.NEW_TASK);

		// Otherwise we create a new task so that we don't have to worry about nullable tasks
		if(mTask == null) {
			// Runs after viewMode is fixed, so a freshly created task still opens in NEW_TASK mode
			// even though mTask is no longer null.
			mTask = TASAddEditTaskFragment.createNewTask();
		}

		// If we have been sent here to create a new task from the android.intent.action.send intent
		if(JSAObjectUtil.equals(intent.getAction(), Intent.ACTION_SEND)) {
			// Send the name and notes to the new task
			mTask.taskName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			// A share intent overwrites the name and notes even on a task passed in for editing; a
			// missing extra sets the field to null.
			mTask.notes = intent.getStringExtra(Intent.EXTRA_TEXT);
		}

		// A recreated activity carries on with the task and its unsaved edits, as saved below
		if(savedInstanceState != null) {
			mTask = (TASTask)savedInstanceState.getSerializable(TASK);
		}

		// Must follow the share-intent step so the fragment shows the shared subject and text.
		mFragment.setTask(mTask, viewMode);


		// Check if we should clear the notifications
		boolean clearExtra = intent.getBooleanExtra("CLEAR_NOTIFICATIONS_EXTRA", false);
		// The extra defaults to false, so only intents that set it explicitly start the service
		// that marks alarms as notified.
		if(clearExtra) {
			// Mark the alarms as notified
			TASDatabaseUtil.TASMarkAlarmsClearIntentService.startService(TASApplication.getInstance().getApplicationContext());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(TASK, mTask);
	}

	// TASAddEditTaskFragment
	@Override
	public void promptUserTaskDeadline(Date newTaskDeadline) {
		final String actionString = getString(R.string.select_deadline);
		// The task's own deadline wins; the fragment's suggested date is used only when the task
		// has none. Calendar.setTime needs a non-null date, so one of the two must be set.
		Date date = (mTask.deadline != null ? mTask.deadline : newTaskDeadline);
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		// The id lets onDialogEvent tell this result apart from the delete dialog, since both
		// report through the same callback.
		JSADateTimeDialog.DialogFragment.create(actionString, calendar, true).setId(DIALOG_TASK_DEADLINE).show(this);
	}

	// TASAddEditTaskFragment
	@Override
	public void promptUserDeleteTask() {
		final String titleString = getString(R.string.delete_task);
		// The task name is substituted into the format string from resources; a null name is
		// printed as "null".
		final String msgString = String.format(getString(R.string._delete_task_t_questionmark), mTask.taskName);
		// The positive button is "delete" and the negative "cancel"; only a non-cancel event
		// reaches deleteTask.
		JSATextDialog.DialogFragment dialog = JSATextDialog.DialogFragment.create(titleString, msgString, new JSADialog.DecisionDialogConfigurator(TASAddEditTaskFragmentActivity.this, R.string.delete, R.string.cancel));
		dialog.setId(DIALOG_TASK_DELETE).show(this);
	}

	@Override
	public void promptUserTaskImpact() {
		// Show the impact dialog
		UpdateTaskImpactDialogFragment dialog = UpdateTaskImpactDialogFragment.newInstance(mTask);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void promptUserTaskIcon() {
		UpdateTaskIconDialogFragment dialog = UpdateTaskIconDialogFragment.newInstance(mTask);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void promptUserTaskStatus() {
		UpdateTaskStatusDialogFragment dialog = UpdateTaskStatusDialogFragment.newInstance(mTask);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void promptUserTaskAlert() {
		UpdateTaskAlertDialogFragment dialog = UpdateTaskAlertDialogFragment.newInstance(mTask);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void promptUserTaskCategory() {
		UpdateTaskCategoryDialogFragment dialog = UpdateTaskCategoryDialogFragment.newInstance(mTask);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	// JSADialog.DialogFragmentEventListener
	@Override
	public void onDialogEvent(int dialogId, Serializable dialogData, JSADialog.DialogEvent dialog) {
		// Ignore cancelled dialogs
		if(!dialog.getType().equals("cancel")) {
			// Apply the result of the dialog
			if(dialogId == DIALOG_TASK_DEADLINE) {
				// The cast relies on DIALOG_TASK_DEADLINE only ever being used for the date/time
				// dialog created in promptUserTaskDeadline.
				JSADateTimeDialog deadlineDialog = (JSADateTimeDialog)dialog.getDialog();
				mTask.deadline = deadlineDialog.getDate();
				// The task is edited in place, so the fragment only needs a redraw to show the new
				// deadline.
				mFragment.updateView();
			}
			else if(dialogId == DIALOG_TASK_DELETE) {
				mFragment.deleteTask();
			}
		}
	}


	/**
	 * Fragment to deal with choosing a new alert option
	 *
	 *
	 */
	public static class UpdateTaskAlertDialogFragment extends DialogFragment {

		/**
		 * Stores only the current alert index in the arguments, so the fragment can be rebuilt
		 * from its Bundle after recreation.
		 */
		public static UpdateTaskAlertDialogFragment newInstance(TASTask task) {
			UpdateTaskAlertDialogFragment f = new UpdateTaskAlertDialogFragment();

			// Supply the current alert as an argument.
			Bundle args = new Bundle();
			args.putInt("alertId", task.alertId);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Make the strings for the alert options
			String[] alertItems = {TASTask.getAlertStringForIndex(0),
					TASTask.getAlertStringForIndex(1),
					TASTask.getAlertStringForIndex(2)};

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.select_an_alert);
			// The stored id is used as the checked row, so alertId must be 0 to 2 to match one of
			// the three rows built above.
			builder.setSingleChoiceItems(alertItems, getArguments().getInt("alertId"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Assumes the host is always this activity; the choice is written straight
					// into the shared mTask instead of being returned.
					TASAddEditTaskFragmentActivity activity = (TASAddEditTaskFragmentActivity)getActivity();
					activity.mTask.alertId = item;
					activity.mFragment.updateView();
					dialog.dismiss();
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Fragment to deal with choosing a new task category
	 *
	 */
	public static class UpdateTaskCategoryDialogFragment extends DialogFragment {

		/**
		 * Only the category index is kept in the arguments so the dialog can be rebuilt from its
		 * Bundle.
		 */
		public static UpdateTaskCategoryDialogFragment newInstance(TASTask task) {
			UpdateTaskCategoryDialogFragment f = new UpdateTaskCategoryDialogFragment();

			// Supply the current category as an argument.
			Bundle args = new Bundle();
			args.putInt("categoryId", task.categoryId);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Make the strings for the category options
			String[] categoryItems = {TASCategoryUtil.getCategoryString(0),
					TASCategoryUtil.getCategoryString(1)};

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.select_a_category);
			// categoryId must be 0 or 1 to mark one of the two listed rows as checked.
			builder.setSingleChoiceItems(categoryItems, getArguments().getInt("categoryId"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					TASAddEditTaskFragmentActivity activity = (TASAddEditTaskFragmentActivity)getActivity();
					activity.mTask.categoryId = item;
					activity.mFragment.updateView();
					dialog.dismiss();
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Fragment to deal with choosing a new task icon

	 *
	 */
	public static class UpdateTaskIconDialogFragment extends DialogFragment {

		public static UpdateTaskIconDialogFragment newInstance(TASTask task) {
			UpdateTaskIconDialogFragment f = new UpdateTaskIconDialogFragment();

			// Supply the current icon as an argument.
			Bundle args = new Bundle();
			// A null icon name is stored as is; the lookup in onCreateDialog then finds no match.
			args.putString("icon", task.iconResourceName);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String icon = getArguments().getString("icon");

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.task_icon_dialog, null);
            GridView grid = (GridView)view.findViewById(R.id.grid_view);

			// Get our icons
			final List<Map<String, String>> icons = JSAResourceUtil.parseStringMapArray(getResources(), R.xml.arrays, "task_icons");

            TASTaskIconListAdapter adapter = new TASTaskIconListAdapter(getActivity(), icons);
            // Finds the row whose "resource" entry equals the task's current icon name, so that
            // row is shown as selected.
            int selectedIndex = JSAArrayUtil.indexOf(icons, new JSAFilterUtil.MapItemIndexOfFunction(ICON_RESOURCE, icon));
            adapter.setSelectedIndex(selectedIndex);
            grid.setAdapter(adapter);

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.select_task_icon);
			builder.setView(view);

			// The dialog is built before the click listener is set because the listener has to
			// dismiss this same instance.
			final AlertDialog dialog = builder.create();

			// Setup the on click listener to set the new icon
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TASAddEditTaskFragmentActivity activity = (TASAddEditTaskFragmentActivity)getActivity();
					// Stores the resource name, not the position, so the choice still holds if the
					// order in the icon array changes.
					activity.mTask.iconResourceName = icons.get(position).get(ICON_RESOURCE);
					activity.mFragment.updateView();

					// Dismiss the dialog
					dialog.dismiss();
				}
			});

			return dialog;
		}
	}

	/**
	 * Fragment to deal with choosing a new task impact
	 *
	 *
	 */
	public static class UpdateTaskImpactDialogFragment extends DialogFragment {

		/**
		 * Only the impact index is kept in the arguments so the dialog can be rebuilt from its
		 * Bundle.
		 */
		public static UpdateTaskImpactDialogFragment newInstance(TASTask task) {
			UpdateTaskImpactDialogFragment f = new UpdateTaskImpactDialogFragment();

			// Supply the current impact as an argument.
			Bundle args = new Bundle();
			args.putInt("impactId", task.impactId);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Get the strings for the pickable items
			String[] impactItems = {TASTask.getImpactStringForIndex(0),
					TASTask.getImpactStringForIndex(1),
					TASTask.getImpactStringForIndex(2),
					TASTask.getImpactStringForIndex(3)};

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.impact_of_failed_task_);
			// impactId must be 0 to 3 to match one of the four impact rows.
			builder.setSingleChoiceItems(impactItems, getArguments().getInt("impactId"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					TASAddEditTaskFragmentActivity activity = (TASAddEditTaskFragmentActivity)getActivity();
					activity.mTask.impactId = item;
					activity.mFragment.updateView();
					dialog.dismiss();
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Fragment to deal with choosing a new task status
	 *
	 *
	 */
	public static class UpdateTaskStatusDialogFragment extends DialogFragment {

		/**
		 * Only the status index is kept in the arguments so the dialog can be rebuilt from its
		 * Bundle.
		 */
		public static UpdateTaskStatusDialogFragment newInstance(TASTask task) {
			UpdateTaskStatusDialogFragment f = new UpdateTaskStatusDialogFragment();

			// Supply the current status as an argument.
			Bundle args = new Bundle();
			args.putInt("statusId", task.statusId);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Make the strings for the status options
			String[] statusItems = {TASTask.getStatusStringForIndex(0),
					TASTask.getStatusStringForIndex(1)};

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.select_a_status);
			// statusId must be 0 or 1 to mark one of the two status rows as checked.
			builder.setSingleChoiceItems(statusItems, getArguments().getInt("statusId"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					TASAddEditTaskFragmentActivity activity = (TASAddEditTaskFragmentActivity)getActivity();
					activity.mTask.statusId = item;
					activity.mFragment.updateView();
					dialog.dismiss();
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
