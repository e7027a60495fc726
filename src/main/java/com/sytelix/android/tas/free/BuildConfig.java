package com.sytelix.android.tas.free;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
