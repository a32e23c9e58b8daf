package com.wmxx.reads;

import com.facebook.imagepipeline.core.ImagePipelineExperiments;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** libimagepipeline.so cannot load on the JVM: use Fresco's Java BufferMemoryChunk instead of NativeMemoryChunk. */
@Implements(ImagePipelineExperiments.class)
public class ShadowImagePipelineExperiments {
  @Implementation
  protected boolean isNativeCodeDisabled() {
    return true;
  }
}
