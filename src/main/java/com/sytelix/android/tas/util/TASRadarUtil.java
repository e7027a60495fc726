/*
 * Supplies the label for a radar time range and scaled pin bitmaps. A pin bitmap is built from its
 * drawable resource, scaled by the factor in the pin_scale string resource, and kept in a static
 * cache keyed by the drawable id. Later calls with the same id return the cached bitmap without
 * scaling it again.
 */
package com.sytelix.android.tas.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.free.R;

import nz.co.meldavia.android.util.JSABitmapUtil;

public class TASRadarUtil {

  public static final int RADAR_RANGE_ID_HOURS = 0;
  public static final int RADAR_RANGE_ID_DAYS = 1;

  /**
   * Entries are only ever added, so each cached bitmap stays for as long as the class is loaded.
   */
  private static final SparseArray<Bitmap> PIN_BITMAP_MAP = new SparseArray<Bitmap>();

  public static String getRadarRangeString(int radarRangeId) {
    Context context = TASApplication.getInstance().getApplicationContext();
    // Any id other than the hours id, not just the days id, gets the eight-days label.
    return radarRangeId == RADAR_RANGE_ID_HOURS ? context.getString(R.string._eight_hours) : context.getString(R.string._eight_days);
  }

  public static Bitmap getPinBitmap(int pinBitmapDrawableId) {
    Bitmap pinBitmap;
    // A cache hit returns the stored bitmap, which is the same instance every time.
    if (PIN_BITMAP_MAP.get(pinBitmapDrawableId) != null) {
      // bitmap already scaled & converted
      pinBitmap = PIN_BITMAP_MAP.get(pinBitmapDrawableId);
    } else {
      // The resource must be a bitmap drawable, or the cast below throws ClassCastException.
      Context context = TASApplication.getInstance().getApplicationContext();

      // get original bitmap
      BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(pinBitmapDrawableId);
      Bitmap originalBitmap = bitmapDrawable.getBitmap();

      // scale
      float scale = Float.parseFloat(context.getString(R.string.pin_scale));
      // pin_scale must parse as a float. The int casts truncate, so a scale of 0.75 on a 25x30
      // bitmap gives 18x22.
      pinBitmap = JSABitmapUtil.scaleBitmap(originalBitmap, (int) (originalBitmap.getWidth() * scale), (int) (originalBitmap.getHeight() * scale));

      // store
      PIN_BITMAP_MAP.put(pinBitmapDrawableId, pinBitmap);
    }

    return pinBitmap;
  }

}
