/*
 * Runs the app's home screen, which switches between a task list and a task radar held in one
 * animating frame layout, where index 0 is the list and any other index the radar. The view state
 * field and the layout index are kept in step by setCurrentViewState, onCreate and the model's
 * property-change events. Lifecycle calls are forwarded to both layouts, but the radar is paused
 * and resumed only while it is the visible child. Task updates run through an intent service,
 * started at creation, after filter or range changes, and on a shake of the device while the list
 * is shown. The accelerometer is registered only between onResume and onPause.
 */
package com.sytelix.android.tas.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.FloatMath;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.ui.home.TASHomeListLayout;
import com.sytelix.android.tas.ui.home.TASHomeRadarLayout;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASRadarUtil;

import java.util.Date;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADatabaseUtil;
import nz.co.meldavia.android.widget.JSAAnimatingFrameLayout;

public class TASHomeFragmentActivity extends SherlockFragmentActivity implements TASHomeListLayout.FragmentListener, TASHomeRadarLayout.FragmentListener, JSAOnEventListener<JSAPropertyChangeEvent>, SensorEventListener {

    /**
     * Bundle key under which the animating layout's child index survives recreation.
     */
    private static final String VIEW_INDEX = "view_index";

    private static final int EMAIL_DATABASE_ITEM_ID = 5001;
    private static final String EMAIL_DATABASE_TITLE = "[Debug] Email Database";

    /**
     * Shakes closer together than this many milliseconds after the last accepted one are ignored,
     * so one long shake starts a single reprioritisation.
     */
    private static final long MIN_PRIORITISATION_TURNAROUND_MILLIS = 5000L;
    /**
     * Threshold on the magnitude of the accelerometer vector in m/s²; gravity alone gives about
     * 9.81, so a device lying still never reaches it.
     */
    private static final double MIN_SHAKE_ACCELERATION = 16.5;

    /**
     * Index 1 is the radar, the screen the activity opens on and the one Back and an empty task
     * list return to.
     */
    private static final int DEFAULT_VIEW_INDEX = 1;

    private TASHomeListLayout mListLayout;
    private TASHomeRadarLayout mRadarLayout;

    private JSAAnimatingFrameLayout mAnimatingLayout;

    private SensorManager mSensorManager;
    /**
     * Starts at 0, so the first qualifying shake always passes the turnaround check.
     */
    private long mLastPrioritisationTime;

    /**
     * Starts as radar to match DEFAULT_VIEW_INDEX; onCreate sets it from the restored index.
     */
    private ViewState mCurrentViewState = ViewState.SHOWING_RADAR;
    private static enum ViewState {
        SHOWING_LIST, SHOWING_RADAR
    }

    /**
     * Launches the home screen from the caller and returns the intent it used.
     */
    public static Intent startActivity(Activity caller) {
        Intent i = new Intent(caller, TASHomeFragmentActivity.class);

        caller.startActivity(i);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView; the indeterminate progress spinner later shows
        // whether tasks are updating.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Google Ad ID Constants
        final String GOOGLE_AD_TEST_DEVICE_ID = "363228216BDC00EC";

        setContentView(TASApplication.isPaidVersion() ? R.layout.home_layout : R.layout.home_layout_free);

        mAnimatingLayout = (JSAAnimatingFrameLayout) findViewById(R.id.animating_layout);
        mListLayout = (TASHomeListLayout) findViewById(R.id.list_layout);
        mRadarLayout = (TASHomeRadarLayout) findViewById(R.id.radar_layout);

        // Registered for property changes here and unregistered in onDestroy, so events reach
        // onEvent only while the activity exists.
        TASApplication.getApplicationModel().registerListener(this);

        // The false flag is the plain refresh; the shake handler passes true when it asks for a
        // reorder by priority.
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(getApplicationContext(), false);

        Context context = TASApplication.getInstance().getApplicationContext();
        boolean clearAlarms = getIntent().getBooleanExtra("CLEAR_NOTIFICATIONS_EXTRA", false);
        if(clearAlarms) {
            TASDatabaseUtil.TASMarkAlarmsClearIntentService.startService(context);
        }

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mRadarLayout.setFragmentListener(this);
        mListLayout.setFragmentListener(this);

        // Forward lifecycle calls to the layouts.
        mListLayout.onActivityCreated(savedInstanceState);
        mRadarLayout.onActivityCreated(savedInstanceState);

        // A fresh launch shows the radar; after recreation the saved index wins, and any index
        // other than 0 maps back to the radar state.
        int initial = DEFAULT_VIEW_INDEX;
        if (savedInstanceState != null) {
            initial = savedInstanceState.getInt(VIEW_INDEX, DEFAULT_VIEW_INDEX);
        }

        mAnimatingLayout.setIndex(initial);
        mCurrentViewState = (initial == 0) ? ViewState.SHOWING_LIST : ViewState.SHOWING_RADAR;

        AdView adView = (AdView) findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(GOOGLE_AD_TEST_DEVICE_ID).build();

        adView.loadAd(adRequest);

        // Matches the spinner to an update that may already be running, since onEvent only reports
        // later changes.
        setSupportProgressBarIndeterminateVisibility(TASApplication.getApplicationModel().isUpdatingTasks());
    }

    @Override
    protected void onDestroy() {
        mListLayout.onDestroyView();
        mRadarLayout.onDestroyView();

        TASApplication.getApplicationModel().unregisterListener(this);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mListLayout.onStart();
        mRadarLayout.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startAccelerometerSensor();

        // The radar is resumed only when visible; while the list shows it stays paused, as
        // setCurrentViewState leaves it.
        if (mAnimatingLayout.getIndex() != 0) { // Showing the radar layout.
            mRadarLayout.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAccelerometerSensor();

        if (mAnimatingLayout.getIndex() != 0) { // Showing the radar layout.
            mRadarLayout.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the layout index rather than the enum, because onCreate rebuilds the enum from the
        // index.
        outState.putInt(VIEW_INDEX, mAnimatingLayout.getIndex());
    }

    private void toggleCurrentViewState() {
        if (mCurrentViewState.equals(ViewState.SHOWING_LIST)) {
            setCurrentViewState(ViewState.SHOWING_RADAR);
        } else {
            setCurrentViewState(ViewState.SHOWING_LIST);
        }
    }

    /**
     * Null throws; setting the current state again does nothing. The state changes before the
     * animation so the menu rebuilt afterwards reflects the new view, and the layout index after
     * the animation decides whether the radar is paused or resumed.
     */
    private void setCurrentViewState(ViewState viewState) {
        if (viewState == null) {
            throw new IllegalArgumentException();
        }

        if (!viewState.equals(mCurrentViewState)) {
            mCurrentViewState = viewState;

            mAnimatingLayout.animateToNext();

            // Forces onCreateOptionsMenu to run again, adding or dropping the radar's own items
            // and swapping the view toggle's icon.
            supportInvalidateOptionsMenu();

            if (mAnimatingLayout.getIndex() == 0) { // Not showing the radar layout.
                mRadarLayout.onPause();
            } else {
                mRadarLayout.onResume();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The debug item is added before the menu resource is inflated and appears only in
        // debugging builds.
        if (TASApplication.isDebugging()) {
            menu.add(0, EMAIL_DATABASE_ITEM_ID, 0, EMAIL_DATABASE_TITLE);
        }

        getSupportMenuInflater().inflate(R.menu.home_menu, menu);

        // Radar-specific items exist only while the radar is showing, which is why every view
        // switch invalidates the menu.
        if (mCurrentViewState.equals(ViewState.SHOWING_RADAR)) {
            mRadarLayout.onCreateOptionsMenu(menu, getSupportMenuInflater());
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // With no visible tasks, both the view toggle and the filter are hidden, so the user
        // cannot leave the radar that onEvent forces.
        boolean isTaskListEmpty = (TASApplication.getApplicationModel().getVisibleTaskCount() == 0);

        final MenuItem viewItem = menu.findItem(R.id.menu_view);
        // The icon and title name the other view: showing the list offers the radar, and the
        // reverse.
        viewItem.setIcon(mCurrentViewState.equals(ViewState.SHOWING_LIST) ? R.drawable.ic_menu_radar : R.drawable.ic_menu_list);
        viewItem.setTitle(mCurrentViewState.equals(ViewState.SHOWING_LIST) ? R.string.show_radar : R.string.show_list);
        viewItem.setVisible(!isTaskListEmpty);

        final MenuItem filterItem = menu.findItem(R.id.menu_filter);
        filterItem.setVisible(!isTaskListEmpty);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the radar shows, it gets first claim on a selection; only items it does not
        // consume reach the switch below.
        if (mCurrentViewState.equals(ViewState.SHOWING_RADAR)) {
            if (mRadarLayout.onOptionsItemSelected(item)) {
                return true;
            }
        }

        switch (item.getItemId()) {
            case EMAIL_DATABASE_ITEM_ID: {
                // Outside debugging the item is passed to the superclass instead of being handled.
                if (TASApplication.isDebugging()) {
                    JSADatabaseUtil.emailDatabase(this, "debug@tasks.example");

                    return true;
                }

                return super.onOptionsItemSelected(item);
            }
            case R.id.menu_view: {
                toggleCurrentViewState();

                return true;
            }
            case R.id.menu_add_task: {
                // A null task opens the edit screen to add a new task.
                navigateToTaskEdit(null);

                return true;
            }
            case R.id.menu_filter: {
                onFilterActionBarItemClick();

                return true;
            }
            case R.id.menu_settings: {
                TASSettingsUtil.startActivity(this);

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void onFilterActionBarItemClick() {
        DialogFragment dialog = UpdateCategoryDialogFragment.newInstance();

        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void navigateToTaskEdit(TASTask task) {
        TASAddEditTaskFragmentActivity.startActivity(this, task);
    }

    @Override
    public void onBackPressed() {
        // From the list, Back returns to the radar instead of closing; from the radar it leaves
        // normally.
        if (mAnimatingLayout != null && mAnimatingLayout.getIndex() != DEFAULT_VIEW_INDEX) {
            toggleCurrentViewState();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // A change to the updating flag just refreshes the progress spinner.
        if (event.equals("updating_tasks")) {
            setSupportProgressBarIndeterminateVisibility(TASApplication.getApplicationModel().isUpdatingTasks());
        }

        if (event.equals("visible_task_count")) {
            // When the visible count drops to 0, the layout jumps straight to the radar without
            // animating; the state is corrected and the radar resumed only if the list had been
            // showing.
            if (TASApplication.getApplicationModel().getVisibleTaskCount() == 0 && mAnimatingLayout != null) {
                mAnimatingLayout.setIndex(DEFAULT_VIEW_INDEX);
                if (mCurrentViewState.equals(ViewState.SHOWING_LIST)) {
                    mCurrentViewState = ViewState.SHOWING_RADAR;
                    mRadarLayout.onResume();
                }
            }

            // Runs on every count change, since the toggle and filter visibility in
            // onPrepareOptionsMenu depend on the count.
            supportInvalidateOptionsMenu();
        }
    }

    public void startAccelerometerSensor() {
        final Sensor accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // UI-rate delivery is frequent enough for shake detection; the listener is this activity's
        // onSensorChanged.
        mSensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopAccelerometerSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mAnimatingLayout != null) {
            // Shakes count only on the list and only once the turnaround has passed.
            if (mAnimatingLayout.getIndex() == 0 && (new Date().getTime() - mLastPrioritisationTime) >= MIN_PRIORITISATION_TURNAROUND_MILLIS) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Magnitude of the acceleration vector; for example x=10, y=10, z=9.81 gives
                // sqrt(296.2) ≈ 17.2, which is at least 16.5, while a still phone gives about
                // 9.81.
                double acceleration = FloatMath.sqrt(x * x + y * y + z * z);
                if (acceleration >= MIN_SHAKE_ACCELERATION) {
                    // The time is stamped before the service starts, so readings that follow
                    // within 5000 ms are skipped.
                    mLastPrioritisationTime = new Date().getTime();

                    Toast.makeText(this, getString(R.string.list_reordered_by_priority), Toast.LENGTH_SHORT).show();

                    TASDatabaseUtil.TASUpdateTasksIntentService.startService(getApplicationContext(), true);
                }
            }
        }
    }

    @Override
    public void promptUpdateRadarRange() {
        // Passes whether the current range is hours; the dialog turns true into preselected
        // position 0 and false into 1.
        final boolean showingHours = TASApplication.getApplicationModel().getUserRadarRangeId() == TASRadarUtil.RADAR_RANGE_ID_HOURS;

        DialogFragment dialog = UpdateRadarRangeDialogFragment.newInstance(showingHours);

        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * A dialog fragment that creates an {@link AlertDialog} that displays a list of categories that can be selected (only one at a
     * time).
     * 
     */
    public static class UpdateCategoryDialogFragment extends DialogFragment {

        /**
         * Takes no arguments; the empty bundle just gives the fragment an arguments object.
         */
        public static UpdateCategoryDialogFragment newInstance() {
            UpdateCategoryDialogFragment f = new UpdateCategoryDialogFragment();

            Bundle args = new Bundle();
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] categories = new String[] { TASCategoryUtil.getCategoryString(0),
                    TASCategoryUtil.getCategoryString(1), TASCategoryUtil.getCategoryString(2) };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_category);
            // Three categories, positions 0 to 2, with the current filter id preselected; the
            // chosen position is saved as the new filter id and a refresh started before closing.
            builder.setSingleChoiceItems(categories, TASApplication.getApplicationModel().getUserFilterCategoryId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TASApplication.getApplicationModel().setUserFilterCategoryId(which);

                    TASDatabaseUtil.TASUpdateTasksIntentService.startService(getActivity().getApplicationContext(), false);

                    dialog.dismiss();
                }
            });

            return builder.create();
        }
    }

    /**
     * A dialog fragment that creates an {@link AlertDialog} that displays a list of radar ranges that can be selected (only one at a
     * time).
     * 
     */
    public static class UpdateRadarRangeDialogFragment extends DialogFragment {

        public static UpdateRadarRangeDialogFragment newInstance(boolean showingHours) {
            UpdateRadarRangeDialogFragment f = new UpdateRadarRangeDialogFragment();

            Bundle args = new Bundle();
            // Kept in the fragment's arguments so the preselection is still there when the dialog
            // is recreated.
            args.putBoolean("showingHours", showingHours);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Boolean showingHours = getArguments().getBoolean("showingHours");
            final int currentIndex = showingHours ? 0 : 1;

            final String[] scales = new String[] { TASRadarUtil.getRadarRangeString(0), TASRadarUtil.getRadarRangeString(1) };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.select_scale).setSingleChoiceItems(scales, currentIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped position is stored directly as the radar range id, then tasks are
                    // refreshed.
                    TASApplication.getApplicationModel().setUserRadarRangeId(which);

                    TASDatabaseUtil.TASUpdateTasksIntentService.startService(getActivity().getApplicationContext(), false);

                    dialog.cancel();
                }
            });

            return builder.create();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
