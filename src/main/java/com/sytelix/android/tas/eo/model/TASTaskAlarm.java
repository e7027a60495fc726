/*
 * Alarm row tied to a task by taskId, holding when the alarm fires and when it was cleared;
 * TASTask.getTaskAlarms creates them with the two-argument constructor.
 */
package com.sytelix.android.tas.eo.model;

import java.io.Serializable;
import java.util.Date;

import nz.co.meldavia.android.database.JSATypedDbBase;

public class TASTaskAlarm implements Serializable {
    private static final long serialVersionUID = 1250862717213757439L;


    public TASTaskAlarm() {}
    /**
     * Leaves id and clearDate null.
     */
    public TASTaskAlarm(Integer taskId, Date alarmDate) {
        super();
        this.alarmDate = alarmDate;
        this.taskId = taskId;
    }



    @JSATypedDbBase.DatabaseColumn(isPrimaryKeyAutoIncremented = true)
    public Integer id;

    @JSATypedDbBase.DatabaseColumn
    public int taskId = -1;

    @JSATypedDbBase.DatabaseColumn
    public Date alarmDate;

    @JSATypedDbBase.DatabaseColumn
    public Date clearDate;
}
