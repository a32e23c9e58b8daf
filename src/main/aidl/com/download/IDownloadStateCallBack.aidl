package com.download;

// Download progress sent back to the app: progress chapters of max are cached.
oneway interface IDownloadStateCallBack {
    void onDownloadStateChanged(String bookId, int progress, int max);
    void onDownloadStateFinished(String bookId, boolean isSuccess);
    void onDownloadDeleted(String bookId);
}
