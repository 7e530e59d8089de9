package com.quanolor.freetime;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
