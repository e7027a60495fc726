/*
 * Checks the rules that order and filter tasks: the in-place sort done by
 * TASTaskUtil.prioritiseTasks, the order of the model's list once new tasks are saved, which tasks
 * the radar keeps for a given range and category, and how a task goes into and comes back out of
 * the typed table. Each test builds TASTask objects, either with the local open and closed helpers
 * or with the shared newTask helper. It saves them when it needs stored rows, then compares task
 * names with an expected order or set. When the radar range and category change mid-test, the
 * update service is started and the test system settled before the model is read again.
 */
package com.sytelix.android.tas.eo;

import static com.sytelix.android.tas.eo.TASDataJobsTest.HOUR;
import static com.sytelix.android.tas.eo.TASDataJobsTest.db;
import static com.sytelix.android.tas.eo.TASDataJobsTest.names;
import static com.sytelix.android.tas.eo.TASDataJobsTest.newTask;
import static com.sytelix.android.tas.eo.TASDataJobsTest.save;
import static com.sytelix.android.tas.eo.TASDataJobsTest.taskTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sytelix.android.tas.TASTestSystem;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASTaskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: the priority order, the list order, the radar's cut and how the
 * typed table stores a task.
 */
@RunWith(RobolectricTestRunner.class)
public class TASTaskRulesTest {

    @Test
    public void prioritiseTasksPutsOpenFirstByImpactTimesUrgencyThenClosedByLatestClose() {
        // The same now is handed to prioritiseTasks, so offsets such as 11 * HOUR / 2 land on
        // fixed urgency steps however long the test takes to run.
        long now = System.currentTimeMillis();
        List<TASTask> tasks = new ArrayList<TASTask>();
        // open: weight (none 2, low 5, medium 9, high 14) x urgency (10 overdue ... 1 beyond 48 h)
        tasks.add(open("low in 5.5 h", TASTask.IMPACT_LOW_INDEX, now + 11 * HOUR / 2));        // 5 x 6 = 30
        tasks.add(open("none overdue", TASTask.IMPACT_NONE_INDEX, now - HOUR));                // 2 x 10 = 20
        tasks.add(open("high in 3 days", TASTask.IMPACT_HIGH_INDEX, now + 72 * HOUR));         // 14 x 1 = 14
        tasks.add(open("medium in 3 h", TASTask.IMPACT_MEDIUM_INDEX, now + 3 * HOUR));         // 9 x 7 = 63
        tasks.add(open("low in 4.5 h", TASTask.IMPACT_LOW_INDEX, now + 9 * HOUR / 2));         // 5 x 6 = 30, earlier
        tasks.add(open("high in 30 min", TASTask.IMPACT_HIGH_INDEX, now + HOUR / 2));          // 14 x 9 = 126
        tasks.add(closed("closed 2 h ago", now - 2 * HOUR));
        tasks.add(closed("closed 1 h ago", now - HOUR));

        // The list is sorted in place and read back afterwards. The scores run 126, 63, 30, 30, 20
        // and 14. The two tasks that score 30 are ordered by the earlier deadline, 4.5 h before
        // 5.5 h. Closed tasks follow all open ones, the task closed 1 h ago ahead of the one
        // closed 2 h ago.
        TASTaskUtil.prioritiseTasks(tasks, now);

        assertEquals(Arrays.asList("high in 30 min", "medium in 3 h", "low in 4.5 h", "low in 5.5 h", "none overdue", "high in 3 days",
                "closed 1 h ago", "closed 2 h ago"), names(tasks));
    }

    @Test
    public void newTasksComeBeforeRankedOnesNewestFirst() throws Exception {
        // The service is run and settled first, so the last prioritisation time it leaves behind
        // is fixed before the new tasks' creation dates are set just after it.
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(TASApplication.getInstance(), true);
        TASTestSystem.settle();
        long prioritised = TASApplication.getApplicationModel().getUserLastPrioritisationTime();

        TASTask older = newTask("Added first", 144, TASTask.IMPACT_NONE_INDEX, TASTask.ALERT_INDEX_OFF);
        // Creation dates 1000 and 2000 ms after the prioritisation time put both tasks after it,
        // with newer the later of the two.
        older.creationDate = new Date(prioritised + 1000);
        save(older);
        TASTask newer = newTask("Added second", 144, TASTask.IMPACT_NONE_INDEX, TASTask.ALERT_INDEX_OFF);
        newer.creationDate = new Date(prioritised + 2000);
        save(newer);

        // Only the first six rows are checked: the two new tasks with the newest creation date
        // first, then the ranked tasks in their usual order.
        assertEquals(Arrays.asList("Added second", "Added first", "Reply to the client", "Call the plumber", "Buy groceries", "Pay the power bill"),
                names(TASApplication.getApplicationModel().getListTasks()).subList(0, 6));
    }

    @Test
    public void radarShowsOpenTasksWithinTheRangeAndTheCategory() throws Exception {
        TASApplicationModel model = TASApplication.getApplicationModel();
        // The first assertions read the model right after the saves, without starting the update
        // service, so the range and category are set before any task is saved.
        model.setUserRadarRangeId(1);
        model.setUserFilterCategoryId(TASCategoryUtil.CATEGORY_ID_WORK);
        TASTask overdue = newTask("Overdue report", -2, TASTask.IMPACT_HIGH_INDEX, TASTask.ALERT_INDEX_OFF);
        overdue.categoryId = TASCategoryUtil.CATEGORY_ID_WORK;
        save(overdue);
        // A closed task inside the range and the category is kept off the radar, yet the list
        // still shows it.
        TASTask closed = newTask("Closed report", 2, TASTask.IMPACT_HIGH_INDEX, TASTask.ALERT_INDEX_OFF);
        closed.categoryId = TASCategoryUtil.CATEGORY_ID_WORK;
        closed.statusId = TASTask.STATUS_CLOSED_INDEX;
        closed.closedDate = new Date();
        save(closed);
        // Nine days lies beyond the eight-day range, so this task appears only in the list.
        TASTask tooFar = newTask("Report in 9 days", 9 * 24, TASTask.IMPACT_HIGH_INDEX, TASTask.ALERT_INDEX_OFF);
        tooFar.categoryId = TASCategoryUtil.CATEGORY_ID_WORK;
        save(tooFar);

        // 8 days, work only: the work seeds (up to 6 days out) and the overdue task.
        assertEquals(new HashSet<String>(Arrays.asList("Reply to the client", "Team meeting", "Service the work car", "Overdue report")),
                new HashSet<String>(names(model.getRadarTasks())));
        // Of the four radar tasks, only the overdue report is counted as past its deadline.
        assertEquals(1, model.getRadarTaskDeadlineExceededCount());
        // The list is narrowed by category only, so it keeps both the closed task and the nine-day
        // task that the radar drops.
        assertEquals(new HashSet<String>(Arrays.asList("Reply to the client", "Team meeting", "Service the work car", "Overdue report", "Closed report", "Report in 9 days")),
                new HashSet<String>(names(model.getListTasks())));

        // 8 hours, home only.
        model.setUserRadarRangeId(0);
        model.setUserFilterCategoryId(TASCategoryUtil.CATEGORY_ID_HOME);
        // Once the range and category change, the service is started with false and the system
        // settled, so the model recomputes its radar and list before the next read.
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(TASApplication.getInstance(), false);
        TASTestSystem.settle();
        assertEquals(new HashSet<String>(Arrays.asList("Call the plumber", "Buy groceries")), new HashSet<String>(names(model.getRadarTasks())));
        assertEquals(3, model.getListTasks().size());
    }

    @Test
    public void theTypedTableStoresAndReadsBackTaskFields() {
        JSATypedDbBase<TASTask> table = taskTable();
        TASTask task = new TASTask();
        task.taskName = "Stored";
        // Millisecond values that don't end in zero show that dates keep full millisecond
        // precision in storage.
        task.deadline = new Date(1700000123456L);
        task.closedDate = new Date(1700000999999L);
        task.customPinAngle = 1.25;
        task.lastListIndex = 4;
        task.categoryId = TASCategoryUtil.CATEGORY_ID_WORK;
        task.statusId = TASTask.STATUS_CLOSED_INDEX;
        task.impactId = TASTask.IMPACT_HIGH_INDEX;
        task.alertId = TASTask.ALERT_INDEX_8_1;
        task.expired = true;
        long before = System.currentTimeMillis();

        // When the task has no id, insertOrUpdateItem returns true, assigns an id and fills
        // creationDate with a time no earlier than before.
        assertTrue(table.insertOrUpdateItem(task, db()));
        assertNotNull(task.id);
        assertTrue(task.creationDate.getTime() >= before);

        TASTask read = table.getItem(String.valueOf(task.id), db(), true);
        assertEquals("Stored", read.taskName);
        assertEquals(task.deadline, read.deadline);
        assertEquals(task.closedDate, read.closedDate);
        assertEquals(task.creationDate, read.creationDate);
        assertEquals(Double.valueOf(1.25), read.customPinAngle);
        assertNull(read.notes);
        assertNull(read.iconResourceName);
        assertEquals(4, read.lastListIndex);
        assertEquals(TASCategoryUtil.CATEGORY_ID_WORK, read.categoryId);
        assertEquals(TASTask.STATUS_CLOSED_INDEX, read.statusId);
        assertEquals(TASTask.IMPACT_HIGH_INDEX, read.impactId);
        assertEquals(TASTask.ALERT_INDEX_8_1, read.alertId);
        assertTrue(read.expired);
        // With expired stored as true, the row falls outside a selection on COLUMN_EXPIRED
        // matching the string "false".
        assertFalse(names(table.getSelectedItems(TASTask.COLUMN_EXPIRED, "false", db(), true)).contains("Stored"));

        // An update with the same id rewrites the row: cleared values read back as null.
        read.closedDate = null;
        read.customPinAngle = null;
        read.expired = false;
        // The id is unchanged, so this call rewrites the existing row rather than adding one. The
        // count of seven below confirms it: the six rows the shared setup leaves plus this task.
        assertTrue(table.insertOrUpdateItem(read, db()));
        TASTask reread = table.getItem(String.valueOf(task.id), db(), true);
        assertNull(reread.closedDate);
        assertNull(reread.customPinAngle);
        assertTrue(names(table.getSelectedItems(TASTask.COLUMN_EXPIRED, "false", db(), true)).contains("Stored"));
        assertEquals(7, table.getAllItems(db(), true).size());
    }

    /**
     * Builds an unsaved open task with only its name, impact, deadline and status set, which is
     * all prioritiseTasks needs here.
     */
    private static TASTask open(String name, int impactId, long deadline) {
        TASTask task = new TASTask();
        task.taskName = name;
        task.impactId = impactId;
        task.deadline = new Date(deadline);
        task.statusId = TASTask.STATUS_OPEN_INDEX;
        return task;
    }

    private static TASTask closed(String name, long closedDate) {
        // The deadline is placed an hour before the close time, and the impact is high. Even so,
        // both closed tasks still rank below every open task and are ordered only by closedDate.
        TASTask task = open(name, TASTask.IMPACT_HIGH_INDEX, closedDate - HOUR);
        task.statusId = TASTask.STATUS_CLOSED_INDEX;
        task.closedDate = new Date(closedDate);
        return task;
    }
}
