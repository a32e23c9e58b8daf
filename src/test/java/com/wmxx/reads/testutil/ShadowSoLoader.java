package com.wmxx.reads.testutil;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host set-up: Fresco.initialize calls SoLoader.init, which fails on Robolectric's null
 * ApplicationInfo.nativeLibraryDir. SoLoader's own test mode loads nothing; the app's Fresco set-up
 * (PictureFrescoSupport) already switches Fresco's native code off.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, int flags) {
    SoLoader.setInTestMode();
  }
}
