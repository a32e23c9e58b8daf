/* Stand-in for Firebase Analytics (com.google.firebase.analytics), which no registry here serves: records nothing. */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }
}
