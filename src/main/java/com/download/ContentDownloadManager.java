/*
 * Runs a bound download service whose AIDL stub lets clients query, add and delete book downloads
 * and register state callbacks. The work itself runs in a DownloadServiceThread that is created in
 * onCreate and stopped in onDestroy. Binder calls arrive on binder threads and are handed to that
 * thread, which queues them on its own looper. Progress, completion and deletion come back from
 * the thread through the three doBroadcast methods. Each of those posts to the main looper and
 * walks the registered callbacks.
 */
package com.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.api.bb.BaseBook;

/**
 * 下载服务
 */
public class ContentDownloadManager extends Service {
    /**
     * Holds remote listeners; RemoteCallbackList drops a callback whose process dies, so clients
     * that vanish without unregistering stop receiving broadcasts.
     */
    private final RemoteCallbackList<com.download.IDownloadStateCallBack> callBackList = new RemoteCallbackList<IDownloadStateCallBack>();
    /**
     * Each method runs on a binder thread; adds and deletes return once the request is queued on
     * the worker looper, so no download happens inside the call.
     */
    private final IBinder mBinder = new com.download.IContentDownloadManager.Stub(){

    @Override
    public RemoteDownloadState getDownloadState(String bookId) throws RemoteException {
        // Null when the service has no worker thread, or the book has no session or only a deleted
        // one.
        return getDownloadTaskByBookId(bookId);
    }

    @Override
    public void deleteDownloadTask(String bookId) throws RemoteException {
        doDeleteDownloadTask(bookId);
    }

    @Override
    public void addNewTask(String bookId, String name, String dirId, int count) throws RemoteException {
        // Only these four fields are set; the session's chapter total is recomputed from the
        // directory when the download runs.
        BaseBook baseBook = new BaseBook();
        baseBook.chapterCount = count;
        baseBook.bookId = bookId;
        baseBook.dirId = dirId;
        baseBook.name = name;
        doAddTask(new DownloadTask(baseBook));
    }

    @Override
    public void registerCallBack(com.download.IDownloadStateCallBack callBack) throws RemoteException {
        // Null callbacks are ignored; RemoteCallbackList keys entries by binder, so registering
        // the same callback twice leaves one entry.
        if (callBack != null) {
            callBackList.register(callBack);
        }
    }

    @Override
    public void unregisterCallBack(com.download.IDownloadStateCallBack callBack) throws RemoteException {
        if (callBack != null) {
            callBackList.unregister(callBack);
        }
    }
};

    private DownloadServiceThread mServiceThread;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action is this class's full name gets the binder; any other action,
        // or none, returns null.
        if (ContentDownloadManager.class.getName().equals(intent.getAction())) {
            return mBinder;
        }
        return null;
    }

    public void doBroadcastStateChanged(final String bookId, final int progress, final int max) {
        // Called from worker threads; posting to the main looper keeps each
        // beginBroadcast/finishBroadcast pair on one thread, so two broadcasts never overlap,
        // which RemoteCallbackList does not allow. The values pass through unchanged, e.g. 6 and
        // 10 mean six of ten chapters.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    int N = callBackList.beginBroadcast();
                    for (int index = 0; index < N; index++) {
                        IDownloadStateCallBack callBack = callBackList.getBroadcastItem(index);
                        try {
                            // A callback that fails is skipped so the remaining ones still get the
                            // update.
                            callBack.onDownloadStateChanged(bookId,progress,max);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when an unchecked exception ends the loop, so the list is released
                    // for the next broadcast.
                    callBackList.finishBroadcast();
                }
            }
        });
    }

    public void doBroadcastFinished(final String bookId, final boolean isSuccess) {
        // isSuccess is true only when the worker left no chapter pending and counted no error.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    int N = callBackList.beginBroadcast();
                    for (int index = 0; index < N; index++) {
                        IDownloadStateCallBack callBack = callBackList.getBroadcastItem(index);
                        try {
                            callBack.onDownloadStateFinished(bookId,isSuccess);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    callBackList.finishBroadcast();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread starts at once; its first queued job restores saved downloads from the
        // database.
        mServiceThread = new DownloadServiceThread(getApplicationContext(), this);
        mServiceThread.startWork();
    }

    private RemoteDownloadState getDownloadTaskByBookId(String bookId){
        // Read once: onDestroy may clear the field on the main thread during a binder call.
        DownloadServiceThread thread = mServiceThread;
        if (thread!=null) {
           return thread.getFirstTaskByBookId(bookId);
        }
        return  null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // kill unregisters every callback, so broadcasts still waiting on the main looper find an
        // empty list.
        callBackList.kill();

        if (mServiceThread != null) {
            mServiceThread.stopWork();
        }
        // Cleared so later binder calls find no thread and do nothing.
        mServiceThread = null;
    }

    private void doAddTask(DownloadTask task) {
        DownloadServiceThread thread = mServiceThread;
        // A null task, or a call after onDestroy, drops the request without notice.
        if (thread != null && task != null) {
            thread.addDownloadTask(task);
        }
    }

    /**
     * 删除指定下载任务.
     *
     * @param bookId 下载任务ID
     */
    public void doDeleteDownloadTask(String bookId) {
        DownloadServiceThread thread = mServiceThread;
        // Null or empty ids are ignored.
        if (thread != null &&  ! TextUtils.isEmpty(bookId)) {
            thread.deleteDownloadTask(bookId);
        }
    }

    /**
     * Called when a delete request is handled and when a download loop ends because its book was
     * deleted or went offline.
     */
    protected void doBroadcastDeleted(final String bookId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    int N = callBackList.beginBroadcast();
                    for (int index = 0; index < N; index++) {
                        IDownloadStateCallBack callBack = callBackList.getBroadcastItem(index);
                        try {
                            callBack.onDownloadDeleted(bookId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    callBackList.finishBroadcast();
                }
            }
        });
    }
}
