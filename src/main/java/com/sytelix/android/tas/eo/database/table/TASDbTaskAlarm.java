/*
 * Table accessor for TASTaskAlarm rows that takes all of its behaviour from JSATypedDbBase, given
 * the schema version.
 */
package com.sytelix.android.tas.eo.database.table;

import com.sytelix.android.tas.eo.model.TASTaskAlarm;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;

public class TASDbTaskAlarm extends JSATypedDbBase<TASTaskAlarm>{
    public TASDbTaskAlarm(JSATypedDbHelper helper, int currentVersion) {
        super(helper, TASTaskAlarm.class, currentVersion);
    }
}
