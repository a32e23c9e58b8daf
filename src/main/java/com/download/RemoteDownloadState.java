/*
 * Carries three ints across the binder, state, max and progress; a new one is waiting with zero
 * progress, and downloading() switches it to downloading.
 */
package com.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book's download state as the service reports it: progress of max chapters are cached.
 */
public class RemoteDownloadState implements Parcelable {
    private static final int STATE_WAITING = 0;
    private static final int STATE_DOWNLOADING = 1;

    int state = STATE_WAITING;
    int max;
    int progress;

    public RemoteDownloadState() {
    }

    /**
     * Reads the ints in the order writeToParcel writes them; changing one order without the other
     * swaps fields silently.
     */
    protected RemoteDownloadState(Parcel in) {
        state = in.readInt();
        max = in.readInt();
        progress = in.readInt();
    }

    public void downloading() {
        state = STATE_DOWNLOADING;
    }

    public boolean isDownloading() {
        return state == STATE_DOWNLOADING;
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order state, max, progress must match the Parcel constructor.
        dest.writeInt(state);
        dest.writeInt(max);
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcelable machinery uses this field to rebuild the state on the receiving side.
     */
    public static final Creator<RemoteDownloadState> CREATOR = new Creator<RemoteDownloadState>() {
        @Override
        public RemoteDownloadState createFromParcel(Parcel in) {
            return new RemoteDownloadState(in);
        }

        @Override
        public RemoteDownloadState[] newArray(int size) {
            return new RemoteDownloadState[size];
        }
    };
}
