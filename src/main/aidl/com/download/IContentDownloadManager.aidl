package com.download;

import com.download.IDownloadStateCallBack;
import com.download.RemoteDownloadState;

// The download service's binder (ContentDownloadManager).
interface IContentDownloadManager {
    RemoteDownloadState getDownloadState(String bookId);
    void deleteDownloadTask(String bookId);
    void addNewTask(String bookId, String name, String dirId, int count);
    void registerCallBack(IDownloadStateCallBack callBack);
    void unregisterCallBack(IDownloadStateCallBack callBack);
}
