/*
 * Turns category ids into localized labels and turns category and impact names into integer ids;
 * the labels come from the application-wide context, so the application instance must already
 * exist.
 */
package com.sytelix.android.tas.util;

import android.content.Context;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;

public class TASCategoryUtil {

  public static final int CATEGORY_ID_HOME = 0;
  public static final int CATEGORY_ID_WORK = 1;
  public static final int CATEGORY_ID_ALL = 2;

  public static String getCategoryString(int categoryId) {
    Context context = TASApplication.getInstance().getApplicationContext();
    // Any id other than home or work, e.g. 5 or -1, yields the "all" label.
    return categoryId == CATEGORY_ID_HOME ? context.getString(R.string.home) : categoryId == CATEGORY_ID_WORK ? context.getString(R.string.work) : context
        .getString(R.string.all);
  }

  public static int getCategoryId(String categoryName) {
    if (categoryName == null) {
      throw new IllegalArgumentException();
    }
    // Category matching ignores case, so "Work" gives 1, while an unknown name such as "garden"
    // falls back to the all id.
    String categoryNameLowercase = categoryName.toLowerCase();
    return categoryNameLowercase.equals("home") ? CATEGORY_ID_HOME : categoryNameLowercase.equals("work") ? CATEGORY_ID_WORK : CATEGORY_ID_ALL;
  }

  public static int getImpactId(String impactName) {
    if (impactName == null) {
      throw new IllegalArgumentException();
    }
    // Impact matching is case-sensitive: "high" maps to the high index, but "High" or an empty
    // string falls through to the none index.
    return impactName.equals("high") ? TASTask.IMPACT_HIGH_INDEX : impactName.equals("medium") ? TASTask.IMPACT_MEDIUM_INDEX : impactName.equals("low") ? TASTask.IMPACT_LOW_INDEX : TASTask.IMPACT_NONE_INDEX;
  }

}
