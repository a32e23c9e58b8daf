// Stand-in for the app's in-house Fresco set-up module (com.fresco, not published): starts Fresco
// once for the whole app, decoding in Java with Fresco's native code switched off.
package com.fresco;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class PictureFrescoSupport {
    public static synchronized void getService(Context context) {
        if (Fresco.hasBeenInitialized()) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(app)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(app, config);
    }
}
