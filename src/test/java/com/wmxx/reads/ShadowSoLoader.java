package com.wmxx.reads;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Fresco.initialize -> SoLoader.init NPEs on Robolectric (ApplicationInfo.nativeLibraryDir is null). */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, int flags) {
    SoLoader.setInTestMode(); // SoLoader's own test switch: a NoopSoSource, nothing is unpacked or loaded
  }
}
