/*
 * Drives the add/edit task form: it shows the fields of one TASTask, sends each picker request
 * (alert, category, status, impact, icon, deadline, delete) to the hosting activity through
 * FragmentListener, and saves or deletes the task in the background. The task and mode arrive
 * through setTask, and updateView redraws the buttons from them when the task is set and each time
 * the fragment starts; it does nothing until onActivityCreated has bound the views. On save, typed
 * text is copied into the task and checked by isFormSaveValid, a new name is remembered as an
 * autocomplete suggestion in shared preferences, and SaveTaskAsyncTask writes the task and closes
 * the activity on success.
 */
package com.sytelix.android.tas.ui.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.util.TASTaskUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TASAddEditTaskFragment extends SherlockFragment {
    
    /**
     * Name of the drawable used for new tasks; it is the low-impact icon, matching the
     * IMPACT_LOW_INDEX default set in createNewTask.
     */
    private static final String NEW_TASK_ICON = "ic_task_low_impact";
    
    /**
     * The hosting activity when it implements FragmentListener, otherwise null; every caller
     * checks for null, so a host without the interface simply gets no prompts.
     */
    private FragmentListener mFragmentListener;
    private AutoCompleteTextView mTaskEditText;
    private EditText mNotesEditText;
    private Button mAlertButton;
    private Button mCategoryButton;
    private Button mStatusButton;
    private Button mImpactButton;
    private Button mTaskIconButton;
    private Button mDeadlineButton;
    
    /**
     * Set at the end of onActivityCreated; updateView returns early until then, since the view
     * fields are still null.
     */
    private boolean mViewsInitialised;
    
    /**
     * The task being shown and edited; text from the name and notes fields reaches it only on save
     * or when an autocomplete suggestion is picked.
     */
    private TASTask mTask;
    
    /**
     * Defaults to NEW_TASK; EDIT_TASK shows the status button and the delete menu item, skips the
     * future-deadline check, and draws the icon even when no icon name is set.
     */
    private ViewMode mViewMode = ViewMode.NEW_TASK;
    private ProgressDialog mProgressDialog;
    
    /**
     * Autocomplete suggestions: previously saved names from preferences followed by the built-in
     * names from resources; kept across configuration changes because the instance is retained.
     */
    private List<String> mCachedTaskNames = new ArrayList<String>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(
                TASApplication.isPaidVersion() ? R.layout.add_edit_task_fragment : R.layout.add_edit_task_fragment_free,
                container,
                false);
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps mTask, mViewMode and the suggestion list through
        // configuration changes; only the views are rebuilt, which is why they are looked up again
        // here each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        
        // Check that the activity is using the listener interface.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        
        mAlertButton = (Button) getView().findViewById(R.id.alert_button);
        mCategoryButton = (Button) getView().findViewById(R.id.category_button);
        mStatusButton = (Button) getView().findViewById(R.id.status_button);
        mImpactButton = (Button) getView().findViewById(R.id.impact_button);
        mTaskIconButton = (Button) getView().findViewById(R.id.icon_button);
        mTaskIconButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mFragmentListener != null) {
                    mFragmentListener.promptUserTaskIcon();
                }
            }
        });
        
        mDeadlineButton = (Button) getView().findViewById(R.id.deadline_button);
        mDeadlineButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mFragmentListener != null) {
                    // The suggested date is a fresh default (next day, next whole hour), not the
                    // task's current deadline.
                    mFragmentListener.promptUserTaskDeadline(createNewTaskDate());
                }
            }
        });
        
        mNotesEditText = (EditText) getView().findViewById(R.id.notes_edittext);
        // Text fields are filled from the task here, once per view creation, with the cursor
        // placed at the end; the buttons are filled later by updateView.
        if (mTask != null
                && mTask.notes != null) {
            mNotesEditText.setText(mTask.notes);
            mNotesEditText.setSelection(mNotesEditText.getText().length());
        }
        
        mTaskEditText = (AutoCompleteTextView) getView().findViewById(R.id.task_name_textview);
        if (mTask != null
                && mTask.taskName != null) {
            mTaskEditText.setText(mTask.taskName);
            mTaskEditText.setSelection(mTaskEditText.getText().length());
        }
        
        // Create an ad.
        AdView adView = (AdView) getView().findViewById(R.id.adView);
        
        // Create an ad request. Check logcat output for the hashed device ID
        // to get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("363228216BDC00EC")
                .build();
        
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        
        // mViewsInitialised is set only after both configure calls, so updateView from onStart
        // sees every view and listener in place.
        configureButtons();
        configureTaskNameTextView();
        mViewsInitialised = true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Redraws the buttons each time the fragment becomes visible, including after the views
        // have been rebuilt.
        updateView();
    }
    
    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
    
    /**
     * Dismisses the shared progress dialog if one is showing. Any exception from dismiss is
     * swallowed, and the field is cleared so later calls from onDestroy or another task callback
     * do nothing.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            }
            catch (Exception e) {}
            
            mProgressDialog = null;
            return;
        }
    }

    public static TASTask createNewTask() {
        
        TASTask task = new TASTask();
        // Alert and category defaults come from user settings; the open status and low impact are fixed.
        task.alertId = TASApplication.getApplicationModel().getUserNewTaskDefaultAlertIndex(); // Default alert
        task.categoryId = TASApplication.getApplicationModel().getUserNewTaskDefaultCategoryIndex(); // Default category
        task.statusId = TASTask.STATUS_OPEN_INDEX;
        // Same rule as the deadline picker's suggested date, so a new task starts with a deadline
        // that passes the future-deadline check.
        task.deadline = createNewTaskDate();
        task.impactId = TASTask.IMPACT_LOW_INDEX; // Default impact is low
        task.iconResourceName = NEW_TASK_ICON; // Default icon is the same as default impact
        return task;
    }

    private static Date createNewTaskDate() {
        
        // Default deadline is one day, plus at least one hour, with minutes set to zero
        Calendar calendar = Calendar.getInstance();
        // Example: at 14:58 the minute is over 57, so two hours are added and rounding gives
        // 16:00:00 the next day; at 14:30 one hour gives 15:00:00 the next day. Adding hours can
        // cross midnight: at 23:10 the result is 00:00 two days later.
        int hourInc = calendar.get(Calendar.MINUTE) > 57 ? 2 : 1; // If within 2 minutes of the new hour, move on to the following hour
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.HOUR, hourInc);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }
    
    /**
     * Rejects a null task or mode. May be called before the views exist: updateView then returns
     * early and onStart draws the task later.
     */
    public void setTask(TASTask task, ViewMode viewMode) {
        if (task == null
                || viewMode == null) {
            throw new IllegalArgumentException();
        }
        
        mTask = task;
        mViewMode = viewMode;
        updateView();
    }
    
    /**
     * Does nothing without a task. Uses the activity as the context, and DeleteTaskAsyncTask
     * finishes that activity on success.
     */
    public void deleteTask() {
        if (mTask != null) {
            DeleteTaskAsyncTask deleteTaskTask = new DeleteTaskAsyncTask(getActivity(), mTask);
            deleteTaskTask.execute();
        }
    }
    
    private void configureTaskNameTextView() {
        
        // A retained fragment comes here again after a configuration change, so start afresh
        mCachedTaskNames.clear();
        
        // Add the cached tasks to the list
        List<String> cachedTaskNames = getCachedTaskNames();
        // A missing or unreadable preference gives null, leaving only the built-in names.
        if (cachedTaskNames != null) {
            mCachedTaskNames.addAll(cachedTaskNames);
        }
        
        // Add the default tasks to the list
        mCachedTaskNames.addAll(JSAArrayUtil.toArrayList(getResources().getStringArray(R.array.task_names)));
        
        // Configure the adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                mCachedTaskNames);
        // The adapter is built over mCachedTaskNames, so saved names are suggested before built-in
        // ones.
        mTaskEditText.setAdapter(adapter);
        
        // Disable keyboard when user selects item from autocomplete
        mTaskEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTaskEditText.getWindowToken(), 0);
                
                // Picking a suggestion is one of the two places form text is copied into mTask;
                // the other is save.
                mTask.taskName = mTaskEditText.getText().toString();
            }
        });
        
        // Focus on the task name AutoCompleteTextView if adding a new task
        if (!mViewMode.equals(ViewMode.EDIT_TASK)) {
            // In NEW_TASK mode the name field takes focus, so the user starts there.
            mTaskEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTaskEditText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    /**
     * Expects mTask to be set by setTask before the fragment starts, since after the guard it is
     * read without a null check. Each input is enabled only while the task is open; the status
     * button is never disabled, so a closed task can still have its status changed in edit mode.
     */
    public void updateView() {
        
        if (!isAdded()
                || !mViewsInitialised) {
            return;
        }
        
        mTaskEditText.setEnabled(mTask.isOpen());
        
        // Icon
        int iconId = mTask.getIconResource(mViewMode == ViewMode.EDIT_TASK);
        // In edit mode the task's icon is always drawn; for a new task only once an icon name is
        // set, otherwise the button shows the plain label with no drawable.
        boolean hasIconResource = mTask.iconResourceName != null
                || mViewMode == ViewMode.EDIT_TASK;
        Drawable icon = hasIconResource ? getResources().getDrawable(iconId) : null;
        
        mTaskIconButton.setText(hasIconResource ? getString(R.string._task_icon_i, "") : getString(R.string.task_icon));
        mTaskIconButton.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        mTaskIconButton.setEnabled(mTask.isOpen());
        
        // Deadline
        String date = mTask.deadline != null ? SimpleDateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(mTask.deadline) : null;
        String time = mTask.deadline != null ? SimpleDateFormat.getTimeInstance(DateFormat.SHORT)
                .format(mTask.deadline) : null;
        // The label is the short time in lower case, a space, then the medium date, both in the
        // device locale; with no deadline the plain deadline label is used.
        String deadline = date != null && time != null ? time.toLowerCase() + " " + date : null;
        mDeadlineButton.setText(deadline != null ? String.format(getString(R.string._deadline_d), deadline) : getString(R.string.deadline));
        mDeadlineButton.setEnabled(mTask.isOpen());
        
        // Impacts
        mImpactButton.setText(-1 != mTask.impactId ? String.format(getString(R.string._impact_i), mTask.getImpactString()) : getString(R.string.impact));
        // The impact label above falls back to the plain label when impactId is -1, meaning none
        // chosen, which also blocks saving in isFormSaveValid.
        mImpactButton.setEnabled(mTask.isOpen());
        
        // Notes
        mNotesEditText.setEnabled(mTask.isOpen());
        
        // Alert
        mAlertButton.setText(String.format(
                getString(R.string._alert_a),
                mTask.getAlertString()));
        mAlertButton.setEnabled(mTask.isOpen());
        
        // Category
        mCategoryButton.setText(String.format(
                getString(R.string._category_c),
                mTask.getCategoryString()));
        mCategoryButton.setEnabled(mTask.isOpen());
        
        // Status
        mStatusButton.setText(String.format(
                getString(R.string._status_s),
                mTask.getStatusString()));
        // Status is only editable for existing tasks; new tasks keep the open status from createNewTask.
        mStatusButton.setVisibility(mViewMode.equals(ViewMode.EDIT_TASK) ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Each button only forwards to the listener; this fragment never reads the chosen value
     * itself, and updateView shows whatever is in mTask.
     */
    private void configureButtons() {
        mAlertButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mFragmentListener != null) {
                    mFragmentListener.promptUserTaskAlert();
                }
            }
        });
        
        mCategoryButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mFragmentListener != null) {
                    mFragmentListener.promptUserTaskCategory();
                }
            }
        });
        
        mStatusButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mFragmentListener != null) {
                    mFragmentListener.promptUserTaskStatus();
                }
            }
        });
        
        mImpactButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mFragmentListener != null) {
                    mFragmentListener.promptUserTaskImpact();
                }
            }
        });
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(
                R.menu.add_edit_task_menu,
                menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
        if (deleteMenuItem != null) {
            // onPrepareOptionsMenu runs before the menu is shown, so the delete item follows the
            // mode last given to setTask.
            deleteMenuItem.setVisible(mViewMode.equals(ViewMode.EDIT_TASK));
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean itemConsumed;
        
        switch (item.getItemId()) {
            case R.id.menu_save:
                onSaveOptionsItemClick();
                itemConsumed = true;
                break;
                
            case R.id.menu_delete:
                onDeleteOptionsItemClick();
                itemConsumed = true;
                break;
            
            case R.id.menu_share:
                // Shares the name and notes held in mTask, which contain typed text only after a
                // save attempt or a suggestion pick.
                TASTaskUtil.shareTask(getActivity(), mTask.notes, mTask.taskName);
                itemConsumed = true;
                break;
                
            default:
                itemConsumed = super.onOptionsItemSelected(item);
        }
        
        return itemConsumed;
    }
    
    /**
     * The form text is written into mTask before validation, so even a rejected save leaves the
     * typed values in the task.
     */
    private void onSaveOptionsItemClick() {
        
        // Update the task from the form fields
        String taskName = mTaskEditText.getText().toString();
        mTask.taskName = taskName;
        mTask.notes = mNotesEditText.getText().toString();
        
        // Check the form is valid before saving
        if (isFormSaveValid()) {
            
            // If this is a new task name, then add it to the cached task names
            if (!mCachedTaskNames.contains(taskName)) {
                // The check runs against the in-memory list, which includes the built-in names, so
                // neither those nor names already saved are written again.
                addStringToCachedTaskNames(taskName);
            }
            
            // If the task isn't open and has no closed date yet, then set it to now
            if (!mTask.isOpen()
                    && mTask.closedDate == null) {
                // closedDate follows the open state: closing stamps the current time once and
                // keeps an existing stamp on later saves, and reopening clears it.
                mTask.closedDate = new Date();
            }
            
            // If task is open and it's had a closed date set for it then remove it
            if (mTask.isOpen()) {
                mTask.closedDate = null;
            }
            
            // Commit the update asynchronously
            SaveTaskAsyncTask saveTaskTask = new SaveTaskAsyncTask(getActivity().getApplicationContext(), mTask);
            // The save is given the application context, while its progress dialog is shown on the
            // activity through getActivity.
            saveTaskTask.execute();
        }
    }
    
    private void onDeleteOptionsItemClick() {
        
        // Inform the activity to prompt the user to delete this task
        if (mFragmentListener != null) {
            mFragmentListener.promptUserDeleteTask();
        }
    }
    
    /**
     * Checks run in order and only the first failure is shown. A name of only spaces fails, though
     * the stored name is not trimmed. A past deadline is refused only for new tasks, so an
     * existing overdue task can still be saved.
     */
    private boolean isFormSaveValid() {
        boolean isValid;
        
        if (mTask.taskName == null
                || mTask.taskName.trim().length() == 0) {
            toastError(R.string.you_must_enter_a_task_name_);
            isValid = false;
        }
        else if (mTask.deadline == null) {
            toastError(R.string.you_must_enter_a_deadline);
            isValid = false;
        }
        else if (mViewMode.equals(ViewMode.NEW_TASK)
                && mTask.deadline.before(new Date())) {
            toastError(R.string.your_deadline_must_be_in_the_future);
            isValid = false;
        }
        else if (mTask.impactId == -1) {
            toastError(R.string.you_must_select_an_impact_);
            isValid = false;
        }
        else {
            isValid = true;
        }
        
        return isValid;
    }
    
    private void toastError(int errorMessageId) {
        Toast.makeText(
                TASApplication.getInstance().getApplicationContext(),
                errorMessageId,
                Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Read-modify-write of the stored JSON array: stored ["Call"] plus "Email" is written back as
     * ["Call","Email"]. If the stored value is missing or unreadable, a new list holding only this
     * name replaces it. commit writes synchronously; on a serialisation error the stack trace is
     * printed and nothing is written.
     */
    private void addStringToCachedTaskNames(String taskName) {
        
        ObjectMapper objectMapper = TASApplication.getObjectMapper();
        
        List<String> cachedTaskNames = new ArrayList<String>();
        List<String> cachedTaskNamesTemp = getCachedTaskNames();
        if (cachedTaskNamesTemp != null) {
            cachedTaskNames = cachedTaskNamesTemp;
        }
        
        cachedTaskNames.add(taskName);
        
        try {
            String cachedTaskNamesString = objectMapper.writeValueAsString(cachedTaskNames);
            
            // Add task to preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TASApplication.getInstance().getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PREF_CACHED_TASK_NAMES", cachedTaskNamesString);
            editor.commit();
        }
        catch (JsonGenerationException e) {
            e.printStackTrace();
        }
        catch (JsonMappingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when nothing is stored or the JSON cannot be read as a list of strings; both
     * callers treat null as an empty list.
     */
    private List<String> getCachedTaskNames() {
        
        List<String> cachedTaskNames = null;
        
        // Get the cachedTaskNames as a JSON String
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TASApplication.getInstance().getApplicationContext());
        String cachedTaskNamesString = prefs.getString("PREF_CACHED_TASK_NAMES", null);
        
        if (cachedTaskNamesString != null) {
            
            ObjectMapper objectMapper = TASApplication.getObjectMapper();
            
            try {
                // The anonymous subclass keeps the List<String> element type available at runtime
                // for Jackson.
                TypeReference<List<String>> typeReference = new TypeReference<List<String>>() {};
                cachedTaskNames = objectMapper.readValue(cachedTaskNamesString, typeReference);
            }
            catch (JsonParseException e) {
                e.printStackTrace();
            }
            catch (JsonMappingException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return cachedTaskNames;
    }
    
    /**
     * Wraps the database edit task with a progress dialog and result handling; the dialog field is
     * shared with the delete task and onDestroy.
     */
    private class SaveTaskAsyncTask extends TASDatabaseUtil.EditTaskAsyncTask {
        
        public SaveTaskAsyncTask(Context context,
                TASTask task) {
            super(context, task);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // getActivity is null once the fragment is detached, so no dialog is shown then.
            if (getActivity() != null) {
                mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.saving_task), true);
            }
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgressDialog();
        }
        
        @Override
        protected void onPostExecute(TASTask task) {
            
            super.onPostExecute(task);
            
            dismissProgressDialog();
            
            // A null result means the save failed; the toast uses the application context, which
            // does not depend on the fragment being attached. On success the activity finishes
            // only if the fragment is still attached.
            if (task == null) {
                Toast.makeText(TASApplication.getInstance().getApplicationContext(), R.string.there_was_a_problem_saving_this_task, Toast.LENGTH_SHORT).show();
            }
            else if (isAdded()) {
                // Quit the activity since we're done
                getActivity().finish();
            }
        }
    }
    
    private class DeleteTaskAsyncTask extends TASDatabaseUtil.DeleteTaskAsyncTask {
        
        public DeleteTaskAsyncTask(Context context,
                TASTask task) {
            super(context, task);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if (getActivity() != null) {
                mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.deleting_task), true);
            }
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgressDialog();
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
           
            super.onPostExecute(success);
            
            dismissProgressDialog();
            
            // Both a null and a false result count as failure and show the error toast.
            if (success != null && success) {
                
                // Quit the activity since we're done
                if (isAdded()) {
                    getActivity().finish();
                }
            }
            else {
                Toast.makeText(TASApplication.getInstance().getApplicationContext(), R.string.there_was_a_problem_deleting_this_task, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Implemented by the hosting activity to receive the form's prompts; each method is called
     * from a click or menu item here.
     */
    public interface FragmentListener {
        
        public void promptUserTaskAlert();
        
        public void promptUserTaskCategory();
        
        public void promptUserTaskStatus();
        
        public void promptUserTaskIcon();
        
        public void promptUserTaskImpact();
        
        public void promptUserDeleteTask();
        
        /**
         * defaultDate is the next-day, whole-hour value from createNewTaskDate.
         */
        public void promptUserTaskDeadline(Date defaultDate);
    }
    
    public enum ViewMode {
        NEW_TASK,
        EDIT_TASK
    }
}
