/*
 * Drives the home screen activity under Robolectric with user-level input (menu selections, label
 * clicks, key and touch events, accelerometer events) and checks the radar pins, the list rows,
 * the menu state and what ends up saved in the task table. Each test runs start(), which keeps the
 * activity in mController and mActivity for every helper; tasks inserted before start() are loaded
 * at startup, while changes made to the table afterwards need refresh() to reach the views. Pins
 * and rows are found by task id and by displayed name. Positions are measured in window pixels:
 * pinRatio and pinAngle read a pin against the radar image centre, and ratio gives the expected
 * share of the radius from a task's deadline.
 */
package com.sytelix.android.tas.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.sytelix.android.tas.TASTestSystem;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's jobs, started the way a user starts them: from the launcher, its menu items,
 * its labels, touches on its rows and pins, and the device's sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class TASHomeFragmentActivityTest {

    /**
     * One hour in milliseconds, the unit for the deadline and closed-time offsets passed to
     * insert.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /** The radar edge times: 8 hours and 8 days, scaled by 1.18. */
    private static final double EDGE_HOURS = 8 * HOUR * 1.18;
    /**
     * Both edges are milliseconds held as doubles, so ratio() divides without integer truncation;
     * for example, 8 hours scaled gives 9.44 hours.
     */
    private static final double EDGE_DAYS = 8 * 24 * HOUR * 1.18;

    /**
     * Set by start() and used again to recreate the activity, so the lifecycle can be driven after
     * startup.
     */
    private ActivityController<TASHomeFragmentActivity> mController;
    /**
     * The activity instance every helper reads; it must be reassigned after a recreate, because
     * the old instance is no longer the one on screen.
     */
    private TASHomeFragmentActivity mActivity;

    // --- jobs ---

    @Test
    public void startShowsTheSeededTasksDueWithinTheRangeAsPins() {
        start();

        // Seeded: plumber (0.5 h), client (2 h), groceries (5 h) are due within 8 hours.
        assertEquals(ids("Call the plumber", "Reply to the client", "Buy groceries"), pinIds());
        // The labels are read inside radar_layout, because the list layout carries labels with the
        // same ids.
        assertEquals("Range: 8 hours", radarLabel(R.id.range_textview).getText().toString());
        assertEquals("Category: All", radarLabel(R.id.category_textview).getText().toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.radar_layout).getVisibility());
    }

    @Test
    public void showListRanksTheRowsStrikesClosedOnesAndBackReturnsToTheRadar() {
        // A category 0 task due in an hour but closed an hour ago, so the list has a closed row to
        // check.
        insert("Posted the letter", 0, HOUR, HOUR);
        start();

        select(R.id.menu_view);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.list_layout).getVisibility());
        assertEquals("Show radar", menu().findItem(R.id.menu_view).getTitle().toString());
        // Seven rows: the six seeded tasks (the count the All filter shows in the category test)
        // plus the one inserted above.
        assertEquals(7, list().getCount());
        assertTrue(rowNames().contains("1. Reply to the client"));
        assertTrue(rowNames().contains("2. Call the plumber"));

        View plumber = row("2. Call the plumber");
        // Hours left are worked out from the saved deadline; the 0.11-hour tolerance covers the
        // time that passes between drawing the row and this line, and the displayed rounding.
        double hoursLeft = (task(id("Call the plumber")).deadline.getTime() - new Date().getTime()) / (double) HOUR;
        String timeLeft = ((TextView) plumber.findViewById(R.id.time_remaining_textview)).getText().toString();
        assertTrue(timeLeft, timeLeft.endsWith(" hours"));
        assertEquals(hoursLeft, Double.parseDouble(timeLeft.replace(" hours", "")), 0.11);
        assertFalse(struck(plumber));

        // A closed row carries no rank prefix, so it is looked up by its bare name.
        View closed = row("Posted the letter");
        assertTrue(struck(closed));
        assertEquals(View.INVISIBLE, closed.findViewById(R.id.time_remaining_textview).getVisibility());

        // Back from the list returns to the radar rather than leaving the activity.
        pressBack();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.radar_layout).getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.list_layout).getVisibility());
        assertEquals("Show list", menu().findItem(R.id.menu_view).getTitle().toString());
    }

    @Test
    public void withNoVisibleTaskTheViewAndFilterItemsAreHidden() {
        // Every task row is deleted before start(), so the activity comes up with nothing to show.
        db().delete(table(), null, null);
        start();

        Menu menu = menu();
        assertFalse(menu.findItem(R.id.menu_view).isVisible());
        assertFalse(menu.findItem(R.id.menu_filter).isVisible());
        assertTrue(menu.findItem(R.id.menu_add_task).isVisible());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.radar_layout).getVisibility());
        assertEquals(0, pinIds().size());
        // The radar tells the user there are no tasks yet.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_layout).getVisibility());
        assertTrue(((TextView) mActivity.findViewById(R.id.empty_textview)).getText().toString().startsWith("No tasks yet."));
    }

    @Test
    public void swipingARowSidewaysAndLiftingClosesAndSavesTheTask() {
        start();
        select(R.id.menu_view);
        int client = id("Reply to the client");

        // Ranked rows show "n. " before the name, so the row is looked up with its prefix.
        View row = row("1. Reply to the client");
        int[] at = windowCentre(row);
        long down = SystemClock.uptimeMillis();
        // All four events share one down time, so they form a single gesture: x goes from 20 to
        // 200 while y drifts only 4 pixels, a mostly sideways swipe.
        touch(down, MotionEvent.ACTION_DOWN, 20, at[1]);
        touch(down, MotionEvent.ACTION_MOVE, 100, at[1] + 2);
        touch(down, MotionEvent.ACTION_MOVE, 200, at[1] + 4);
        touch(down, MotionEvent.ACTION_UP, 200, at[1] + 4);
        // Idling past the pressed-state duration lets the callbacks posted by the touch run before
        // the checks.
        idle(ViewConfiguration.getPressedStateDuration() + 10);
        TASTestSystem.settle();

        TASTask saved = task(client);
        assertFalse(saved.isOpen());
        assertNotNull(saved.closedDate);
        // Once closed, the row loses its rank prefix and is drawn struck through.
        assertTrue(struck(row("Reply to the client")));
        // No activity was started, so the swipe was not also taken as a tap on the row.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void categoryFilterFromTheMenuAndTheLabelsShowsOnlyThatCategory() {
        start();

        select(R.id.menu_filter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The items come in the order Home, Work, All, so index 0 picks Home.
        assertArrayEquals(new CharSequence[] { "Home", "Work", "All" }, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        TASTestSystem.settle();
        assertEquals("Category: Home", radarLabel(R.id.category_textview).getText().toString());
        assertEquals(ids("Call the plumber", "Buy groceries"), pinIds());

        // Clicking the label steps to the next category in the dialog's order and wraps around:
        // Home goes to Work here; on the list, Work goes to All and then to Home.
        radarLabel(R.id.category_textview).performClick();
        TASTestSystem.settle();
        assertEquals("Category: Work", radarLabel(R.id.category_textview).getText().toString());
        assertEquals(ids("Reply to the client"), pinIds());

        select(R.id.menu_view);
        // Three rows for Work, against six for All and three for Home below.
        assertEquals(3, list().getCount());
        assertTrue(rowNames().contains("1. Reply to the client"));
        assertFalse(rowNames().toString().contains("plumber"));

        // The list layout has its own category label with the same id, so the search is scoped to
        // list_layout.
        TextView listLabel = (TextView) mActivity.findViewById(R.id.list_layout).findViewById(R.id.category_textview);
        listLabel.performClick();
        TASTestSystem.settle();
        assertEquals("Category: All", listLabel.getText().toString());
        assertEquals(6, list().getCount());
        listLabel.performClick();
        TASTestSystem.settle();
        assertEquals("Category: Home", listLabel.getText().toString());
        assertEquals(3, list().getCount());
        assertFalse(rowNames().toString().contains("client"));
    }

    @Test
    public void radarRangeFromTheMenuAndTheLabelMovesThePins() {
        start();
        int groceries = id("Buy groceries");
        // Groceries are due in about 5 hours against a 9.44-hour edge, so the pin sits about 0.53
        // of the radius out.
        assertEquals(ratio(groceries, EDGE_HOURS), pinRatio(groceries), 0.02);

        select(R.id.menu_range);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 picks the 8-day range.
        assertArrayEquals(new CharSequence[] { "8 hours", "8 days" }, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        TASTestSystem.settle();
        assertEquals("Range: 8 days", radarLabel(R.id.range_textview).getText().toString());
        // All six seeded tasks fall within the 8-day edge of about 226.6 hours; groceries at 5
        // hours drop to a ratio of about 0.02.
        assertEquals(6, pinIds().size());
        assertEquals(ratio(groceries, EDGE_DAYS), pinRatio(groceries), 0.02);
        int car = id("Service the work car");
        assertEquals(ratio(car, EDGE_DAYS), pinRatio(car), 0.02);

        // The range label cycles back to 8 hours, leaving only the three tasks due within it.
        radarLabel(R.id.range_textview).performClick();
        TASTestSystem.settle();
        assertEquals("Range: 8 hours", radarLabel(R.id.range_textview).getText().toString());
        assertEquals(3, pinIds().size());
        assertEquals(ratio(groceries, EDGE_HOURS), pinRatio(groceries), 0.02);
    }

    @Test
    public void draggingAPinSavesItsNewDeadlineAndAngle() {
        start();
        int plumber = id("Call the plumber");
        View radar = mActivity.findViewById(R.id.radar_imageview);
        // Centre and radius are in window pixels, with the radius taken as half the radar image's
        // width.
        int[] centre = windowCentre(radar);
        int radius = radar.getWidth() / 2;

        // The press lands on the pin's own centre so the touch hits that pin.
        int[] at = windowCentre(pin(plumber));
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Holding past the long-press timeout starts the move, and the move label shows the held
        // task's name.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        TextView movePin = (TextView) mActivity.findViewById(R.id.move_pin_textview);
        assertEquals(View.VISIBLE, movePin.getVisibility());
        assertEquals("Call the plumber", movePin.getText().toString());

        // While a pin is held, the labels do not change the range.
        radarLabel(R.id.range_textview).performClick();
        // Range id 0 is the first range, 8 hours, so the label click had no effect.
        assertEquals(0, TASApplication.getApplicationModel().getUserRadarRangeId());

        // Half way out, straight right of the centre: pi / 2, and half the edge time.
        touch(down, MotionEvent.ACTION_MOVE, centre[0] + radius / 4, centre[1] - radius / 4);
        // The first move goes up and to the right by a quarter radius, so the drag passes an
        // intermediate point before settling straight right of the centre.
        touch(down, MotionEvent.ACTION_MOVE, centre[0] + radius / 2, centre[1]);
        touch(down, MotionEvent.ACTION_UP, centre[0] + radius / 2, centre[1]);
        // Half the 9.44-hour edge is 4.72 hours from now; this is taken right after the release so
        // it stays close to the time the activity computed.
        long expectedDeadline = new Date().getTime() + (long) (EDGE_HOURS / 2);
        TASTestSystem.settle();

        TASTask saved = task(plumber);
        assertEquals(Math.PI / 2, saved.customPinAngle, 0.02);
        // The 10-minute tolerance covers snapping the deadline to a 15-minute multiple, which the
        // next check confirms, plus elapsed time.
        assertEquals(expectedDeadline, saved.deadline.getTime(), 10 * 60 * 1000L);
        assertEquals(0, saved.deadline.getTime() % (15 * 60 * 1000L));
        assertEquals(View.GONE, movePin.getVisibility());
        // The pin is redrawn on the horizontal line through the centre, radius × ratio to the
        // right, within 2 pixels.
        int[] now = windowCentre(pin(plumber));
        assertEquals(centre[0] + radius * ratio(plumber, EDGE_HOURS), now[0], 2);
        assertEquals(centre[1], now[1], 2);
    }

    @Test
    public void shakingTheListReordersItByPriority() {
        addAccelerometer();
        start();
        select(R.id.menu_view);
        List<String> before = rowNames();
        // The list must start out of rank order, otherwise a reorder could not be seen.
        assertNotEquals(ranked(before), before);

        // x=10, y=10, z=8 is about 16.2: not a shake.
        shake(10, 10, 8);
        TASTestSystem.settle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(before, rowNames());

        // 12, 12, 2 has a magnitude of about 17.1 (√292), above the 16.2 of the first shake, so
        // the shake threshold lies between the two.
        shake(12, 12, 2);
        TASTestSystem.settle();
        assertEquals("List reordered by priority", ShadowToast.getTextOfLatestToast());
        List<String> after = rowNames();
        // After the shake, the rows match the earlier rows sorted by their rank prefixes.
        assertEquals(ranked(before), after);
        assertTrue(after.get(0).startsWith("1. "));
        // The top-ranked task has its list position saved as 0.
        assertEquals(0, task(id("Reply to the client")).lastListIndex);
        assertNotEquals(0L, TASApplication.getApplicationModel().getUserLastPrioritisationTime());
    }

    @Test
    public void ranksAndPinsRefreshOnTheThirtySecondTick() {
        start();
        select(R.id.menu_view);
        int plumber = id("Call the plumber");
        View pin = pin(plumber);
        // The pin's laid-out margins are saved before they are disturbed, so they can be compared
        // after the tick.
        int[] placed = new int[] { margins(pin).leftMargin, margins(pin).topMargin };

        // Stale state: no ranks in the model, and the pin pushed out of place.
        TASApplication.getApplicationModel().setCurrentTaskPriorities(new HashMap<TASTask, Integer>());
        margins(pin).leftMargin = 0;
        margins(pin).topMargin = 0;
        TASTestSystem.settle();
        assertTrue(rowNames().contains("Reply to the client"));
        // Settling alone does not put the pin back; only the timed tick does.
        assertEquals(0, margins(pin).leftMargin);

        // Any 30 seconds hold one tick of each ticker.
        idle(30 * 1000);
        TASTestSystem.settle();
        assertTrue(rowNames().contains("1. Reply to the client"));
        // Allows 1 pixel of drift when the pin is placed again.
        assertEquals(placed[0], margins(pin).leftMargin, 1);
        assertEquals(placed[1], margins(pin).topMargin, 1);
    }

    @Test
    public void tasksClosedOverADayAgoExpireAndLeaveTheViews() {
        // Deadline 30 hours ago and closed 25 hours ago, past one day; the next task, closed 23
        // hours ago, stays inside it.
        int old = insert("Old closed task", 0, -30 * HOUR, 25 * HOUR);
        int recent = insert("Recent closed task", 0, -2 * HOUR, 23 * HOUR);
        start();
        select(R.id.menu_view);

        assertTrue(rowNames().contains("Recent closed task"));
        assertFalse(rowNames().contains("Old closed task"));
        // The expiry is saved on the task itself, not only hidden from the views.
        assertTrue(task(old).expired);
        assertFalse(task(recent).expired);
        // An expired task gets no pin either.
        assertFalse(pinIds().contains(old));
    }

    @Test
    public void flippingBackToTheRadarPlaysItsSoundUnlessMuted() {
        // Collects the shadow of each media player the activity creates, in creation order.
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every source reports a 100 ms duration and no preparation delay, so the players can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        // Starting the activity plays no sound.
        assertEquals(0, players.size());

        flipToListAndBack();
        assertEquals(1, players.size());
        // With open tasks still ahead, the sound is the incoming alert.
        assertEquals(R.raw.alert_incoming_alert, players.get(0).getSourceResId());

        // With the mute preference on, flipping creates no new player.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("pref_mute_sounds", true).commit();
        flipToListAndBack();
        assertEquals(1, players.size());
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("pref_mute_sounds", false).commit();
        PowerManager power = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // A non-interactive screen also suppresses the sound.
        shadowOf(power).setIsInteractive(false);
        flipToListAndBack();
        assertEquals(1, players.size());
        shadowOf(power).setIsInteractive(true);

        // An open task overdue by an hour switches the sound to the deadline alert; refresh() is
        // needed because the task is inserted after start.
        insert("Overdue task", 0, -HOUR, null);
        refresh();
        flipToListAndBack();
        assertEquals(2, players.size());
        assertEquals(R.raw.alert_deadline_reached, players.get(1).getSourceResId());

        // Everything closed: nothing left on the radar.
        List<TASTask> tasks = TASApplication.getDbHelper().getTable(TASTask.class).getAllItems(db(), false);
        // Every task, seeded or inserted, is closed and saved in one batch.
        for (TASTask task : tasks) {
            task.statusId = TASTask.STATUS_CLOSED_INDEX;
            task.closedDate = new Date();
        }
        TASApplication.getDbHelper().getTable(TASTask.class).updateItems(tasks, db());
        refresh();
        flipToListAndBack();
        assertEquals(3, players.size());
        // With nothing left open, the sound is the all-clear.
        assertEquals(R.raw.alert_all_clear, players.get(2).getSourceResId());
    }

    @Test
    public void emailDatabaseSendsTheDatabaseFileThroughAChooser() throws Exception {
        start();

        // 5001 is not an R id; the item is selected by that raw id.
        select(5001);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is carried inside the chooser under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File database = mActivity.getDatabasePath("Tasks");
        // The attachment holds exactly the bytes of the "Tasks" database file.
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(new File(attached.getPath()).toPath()));
    }

    @Test
    public void afterRecreationTheToggleAndMenuMatchTheRestoredList() {
        start();
        select(R.id.menu_view);

        // recreate() builds a new activity, so mActivity must point to the new instance before any
        // helper runs.
        mActivity = mController.recreate().get();
        TASTestSystem.settle();
        // The restored activity shows the list, and the toggle offers the radar.
        assertShowing(R.id.list_layout, "Show radar");

        select(R.id.menu_view);
        assertShowing(R.id.radar_layout, "Show list");
    }

    @Test
    public void whenTheLastTaskGoesTheListJumpsToARunningRadarInStepWithTheToggle() {
        start();
        select(R.id.menu_view);

        // Every task is removed while the list is showing.
        db().delete(table(), null, null);
        refresh();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.radar_layout).getVisibility());
        // The sweep animation is attached, so the radar is running and not just visible.
        assertNotNull(mActivity.findViewById(R.id.radar_sweep_imageview).getAnimation());

        insert("Walk the dog", 0, HOUR, null);
        refresh();
        // Once a task exists again, the radar stays up and the toggle still offers the list.
        assertShowing(R.id.radar_layout, "Show list");
    }

    // --- rules ---

    @Test
    public void shakeCountsOnlyOnTheListAndOncePerFiveSeconds() {
        addAccelerometer();
        start();

        // A strong shake on the radar gives no toast.
        shake(12, 12, 2);
        TASTestSystem.settle();
        assertNull(ShadowToast.getLatestToast());

        select(R.id.menu_view);
        // Two shakes back to back fall within five seconds, so only one toast follows.
        shake(12, 12, 2);
        shake(12, 12, 2);
        TASTestSystem.settle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void overduePinsSitAtTheCentreAndOthersFanOutByListIndex() {
        // Overdue by an hour, this task's pin should sit at the very centre.
        int overdue = insert("Overdue task", 0, -HOUR, null);
        start();

        assertEquals(0, pinRatio(overdue), 0.01);
        List<TASTask> radarTasks = TASApplication.getApplicationModel().getRadarTasks();
        // The index i is the task's position in the model's radar list, which sets its expected
        // angle.
        for (int i = 0; i < radarTasks.size(); i++) {
            TASTask task = radarTasks.get(i);
            assertEquals(task.taskName, ratio(task.id, EDGE_HOURS), pinRatio(task.id), 0.02);
            // Pins near the centre are too close to read an angle from whole pixels.
            if (pinRatio(task.id) > 0.25) {
                // The first task sits at π/4, and each following task steps on by the same fixed
                // increment.
                double angle = Math.PI / 4 + i * 0.9599310885968813;
                // IEEEremainder folds both angles into [-π, π], so angles a full turn apart
                // compare equal.
                assertEquals(task.taskName, Math.IEEEremainder(angle, 2 * Math.PI), Math.IEEEremainder(pinAngle(task.id), 2 * Math.PI), 0.05);
            }
        }
    }

    // --- helpers ---

    /**
     * Starts the home screen as TASStart.launch() does, from the launcher intent, gives its window
     * the focus a shown window gets, and lets its work finish.
     */
    private void start() {
        Application application = RuntimeEnvironment.getApplication();
        // The launch intent for the app's own package, the same one the launcher fires.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        mController = Robolectric.buildActivity(TASHomeFragmentActivity.class, intent).setup().windowFocusChanged(true);
        mActivity = mController.get();
        TASTestSystem.settle();
    }

    /** The layout shows, the toggle offers the other one, and only the radar adds its range item. */
    private void assertShowing(int layoutId, String toggleTitle) {
        assertEquals(View.VISIBLE, mActivity.findViewById(layoutId).getVisibility());
        Menu menu = menu();
        assertEquals(toggleTitle, menu.findItem(R.id.menu_view).getTitle().toString());
        // findItem returns null when the range item is absent, so this checks that the item exists
        // only on the radar.
        assertEquals(layoutId == R.id.radar_layout, menu.findItem(R.id.menu_range) != null);
    }

    /** The options menu as the window builds and prepares it. */
    private Menu menu() {
        // A new menu is built on each call, so it always reflects the activity's current state.
        RoboMenu menu = new RoboMenu(mActivity);
        mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Preparing the panel applies the item visibility and titles that the tests check.
        mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void select(int itemId) {
        // Asserting visibility first means a hidden item is never selected; a second menu is built
        // for the selection itself.
        assertTrue(menu().findItem(itemId).isVisible());
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId));
        TASTestSystem.settle();
    }

    private void pressBack() {
        // Sends both the down and the up event, a full key press.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TASTestSystem.settle();
    }

    private void flipToListAndBack() {
        // Two toggles go to the list and back to the radar; the flip back is where the sounds are
        // checked.
        select(R.id.menu_view);
        select(R.id.menu_view);
    }

    private static void refresh() {
        // Asks the update service to reload the tasks after the table was changed directly, then
        // settles.
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(RuntimeEnvironment.getApplication(), false);
        TASTestSystem.settle();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(long downTime, int action, float x, float y) {
        // Each event shares the gesture's down time and takes the current uptime as its event
        // time; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        mActivity.dispatchTouchEvent(event);
        event.recycle();
    }

    private void shake(float x, float y, float z) {
        SensorManager sensors = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Builds one accelerometer reading with the three axis values and delivers it to the
        // registered listeners.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
    }

    private static void addAccelerometer() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Must run before start(), so the activity finds an accelerometer to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static int[] windowCentre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Integer division gives the centre in whole window pixels.
        return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
    }

    private TextView radarLabel(int id) {
        return (TextView) mActivity.findViewById(R.id.radar_layout).findViewById(id);
    }

    private Set<Integer> pinIds() {
        ViewGroup overlay = (ViewGroup) mActivity.findViewById(R.id.pin_overlay);
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            // Each pin's view id is its task id, so this set compares directly with ids(...).
            ids.add(overlay.getChildAt(i).getId());
        }
        return ids;
    }

    private View pin(int taskId) {
        // Finds a pin by using the task id as its view id.
        return mActivity.findViewById(R.id.pin_overlay).findViewById(taskId);
    }

    private static ViewGroup.MarginLayoutParams margins(View view) {
        // Pins are placed through margins, so their layout params are cast to read and set them.
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    /** The pin's distance from the radar centre, as a share of the radar's radius. */
    private double pinRatio(int taskId) {
        View radar = mActivity.findViewById(R.id.radar_imageview);
        int[] centre = windowCentre(radar);
        int[] at = windowCentre(pin(taskId));
        // Divided by half the radar width, the distance becomes a share of the radius.
        return Math.hypot(at[0] - centre[0], at[1] - centre[1]) / (radar.getWidth() / 2);
    }

    /** The pin's angle, clockwise from straight up. */
    private double pinAngle(int taskId) {
        int[] centre = windowCentre(mActivity.findViewById(R.id.radar_imageview));
        int[] at = windowCentre(pin(taskId));
        // atan2(dx, -dy) measures clockwise from straight up, since screen y grows downward; a pin
        // directly right of the centre gives atan2(dx, 0) = π/2.
        return Math.atan2(at[0] - centre[0], centre[1] - at[1]);
    }

    /** The share of the radius the task's time left should give, overdue tasks at the centre. */
    private static double ratio(int taskId, double edge) {
        // Time left is clamped at 0, so overdue tasks map to the centre; 5 hours over a 9.44-hour
        // edge gives about 0.53.
        return Math.max(0, task(taskId).deadline.getTime() - new Date().getTime()) / edge;
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(android.R.id.list);
    }

    private List<View> rows() {
        ListView list = list();
        List<View> rows = new ArrayList<View>();
        // Only rows that have child views, those laid out, are collected.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<String>();
        for (View row : rows()) {
            names.add(((TextView) row.findViewById(R.id.task_name_textview)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        for (View row : rows()) {
            // The match is exact, rank prefix included.
            if (((TextView) row.findViewById(R.id.task_name_textview)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + rowNames());
    }

    private static boolean struck(View row) {
        // True when the name's paint has the strike-through bit set.
        return (((TextView) row.findViewById(R.id.task_name_textview)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /** The rows in the order of their rank prefixes, unranked rows last. */
    private static List<String> ranked(List<String> names) {
        List<String> ranked = new ArrayList<String>(names);
        // List.sort is stable, so unranked rows keep their relative order at the end.
        ranked.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return ranked;
    }

    private static int rank(String name) {
        int dot = name.indexOf(". ");
        // "12. Call" gives 12; "Posted the letter" has no ". " and gives MAX_VALUE; text before ".
        // " that is not all digits is also treated as unranked.
        return dot > 0 && name.substring(0, dot).matches("\\d+") ? Integer.parseInt(name.substring(0, dot)) : Integer.MAX_VALUE;
    }

    // --- database ---

    private static SQLiteDatabase db() {
        return TASApplication.getDbHelper().getWritableDatabase();
    }

    private static String table() {
        return TASApplication.getDbHelper().getTable(TASTask.class).getTableName();
    }

    private static TASTask task(int id) {
        // Looks the task up by its id as a string.
        return TASApplication.getDbHelper().getTable(TASTask.class).getItem(String.valueOf(id), db(), false);
    }

    private static int id(String name) {
        // Returns the first task with that name, so names in the tests must be unique.
        for (TASTask task : TASApplication.getDbHelper().getTable(TASTask.class).getAllItems(db(), false)) {
            if (name.equals(task.taskName)) {
                return task.id;
            }
        }
        throw new AssertionError("no task " + name);
    }

    private static Set<Integer> ids(String... names) {
        Set<Integer> ids = new HashSet<Integer>();
        for (String name : names) {
            // Duplicate names collapse into one id, since the result is a set.
            ids.add(id(name));
        }
        return ids;
    }

    /**
     * Saves a task due the given time from now, closed the given time ago (null for open), and
     * gives its id.
     */
    private static int insert(String name, int categoryId, long deadlineFromNow, Long closedAgo) {
        TASTask task = new TASTask();
        long now = new Date().getTime();
        task.taskName = name;
        task.categoryId = categoryId;
        // Low impact and alert off are fixed for every inserted task.
        task.impactId = TASTask.IMPACT_LOW_INDEX;
        task.alertId = TASTask.ALERT_INDEX_OFF;
        task.deadline = new Date(now + deadlineFromNow);
        // A null closedAgo makes the task open; any value makes it closed at that offset.
        task.statusId = closedAgo == null ? TASTask.STATUS_OPEN_INDEX : TASTask.STATUS_CLOSED_INDEX;
        task.closedDate = closedAgo == null ? null : new Date(now - closedAgo);
        TASApplication.getDbHelper().getTable(TASTask.class).insertItem(task, db());
        // The new id is found by name, which assumes no other task already has that name.
        return id(name);
    }
}
