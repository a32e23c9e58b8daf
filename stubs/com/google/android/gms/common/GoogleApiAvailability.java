/*
 * Stand-in for Google Play services base (com.google.android.gms.common), which no registry here serves:
 * Play services always count as present (SUCCESS), so the pay screen goes on to billing, whose own stand-in
 * answers unpaid.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error is ever reported, so none can be resolved. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** No error is ever reported, so there is no dialog for one. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        return null;
    }
}
