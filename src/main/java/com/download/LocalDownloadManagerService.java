/*
 * Keeps one instance per process: Init creates it and starts the binding, Instance returns it, and
 * Destroy unregisters from the service, unbinds and drops it. Listener registration is static, so
 * listeners stay registered across Destroy and a later Init. startDownloadBook and
 * deleteDownloadTask go through call, which queues them in mPending until onServiceConnected sets
 * mService, registers mStateCallBack and runs the queue. Progress flows back the other way, from
 * the service through mStateCallBack to each registered listener.
 */
package com.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.api.bb.BaseBook;
import com.milevia.ui.XApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of the download service: binds to ContentDownloadManager, forwards requests to it
 * (requests made before the binding is up wait for it) and hands its progress reports to the
 * registered listeners. Not an Android Service itself.
 */
public class LocalDownloadManagerService {

    /** Reports for one book: done of total chapters are cached. They may arrive on any thread. */
    public interface LocalDownloadCallBack {
        void onDownloadStateChanged(String bookId, int done, int total);

        void onDownloadStateFinished(String bookId, boolean success);

        void onDownloadDeleted(String bookId);
    }

    /**
     * Read and written only inside the class-locked Init, Instance and Destroy.
     */
    private static LocalDownloadManagerService sInstance;
    /**
     * Copy-on-write, so a listener may register or unregister while a report is being fanned out
     * on a binder thread; each loop walks a snapshot.
     */
    private static final List<LocalDownloadCallBack> sCallBacks = new CopyOnWriteArrayList<>();

    private final Context mContext;
    /**
     * Set on connect and cleared on disconnect under this object's lock; while null, call queues
     * requests instead of running them.
     */
    private IContentDownloadManager mService;
    private final List<Runnable> mPending = new ArrayList<>();

    /**
     * The binder object the service calls; each report goes to the listeners in the order they
     * registered.
     */
    private final IDownloadStateCallBack.Stub mStateCallBack = new IDownloadStateCallBack.Stub() {
        @Override
        public void onDownloadStateChanged(String bookId, int progress, int max) {
            for (LocalDownloadCallBack c : sCallBacks) {
                c.onDownloadStateChanged(bookId, progress, max);
            }
        }

        @Override
        public void onDownloadStateFinished(String bookId, boolean isSuccess) {
            for (LocalDownloadCallBack c : sCallBacks) {
                c.onDownloadStateFinished(bookId, isSuccess);
            }
        }

        @Override
        public void onDownloadDeleted(String bookId) {
            for (LocalDownloadCallBack c : sCallBacks) {
                c.onDownloadDeleted(bookId);
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            List<Runnable> pending;
            // Swapping under the same lock call checks means a request either lands in the queue
            // copied here or sees mService set and runs itself, so none is lost.
            synchronized (LocalDownloadManagerService.this) {
                mService = IContentDownloadManager.Stub.asInterface(binder);
                // Copied and cleared inside the lock but run outside it, so the queued binder
                // calls do not hold the lock.
                pending = new ArrayList<>(mPending);
                mPending.clear();
            }
            // Registered before the queue runs, so reports for downloads started by queued
            // requests can already reach listeners.
            try {
                mService.registerCallBack(mStateCallBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            for (Runnable r : pending) {
                r.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (LocalDownloadManagerService.this) {
                // Later requests queue again until onServiceConnected runs once more.
                mService = null;
            }
        }
    };

    private LocalDownloadManagerService(Context context) {
        mContext = context;
    }

    /** Creates the instance and binds to the service; does nothing when already done. */
    public static synchronized void Init() {
        if (sInstance != null) {
            return;
        }
        // The application context keeps the binding independent of any single activity.
        sInstance = new LocalDownloadManagerService(XApp.getInstance().getApplicationContext());
        Intent intent = new Intent(sInstance.mContext, ContentDownloadManager.class);
        // The service hands out its binder only for this action.
        intent.setAction(ContentDownloadManager.class.getName());
        sInstance.mContext.bindService(intent, sInstance.mConnection, Context.BIND_AUTO_CREATE);
    }

    /** null before Init and after Destroy. */
    public static synchronized LocalDownloadManagerService Instance() {
        return sInstance;
    }

    /** Unbinds, which lets the service save its unfinished downloads and stop. */
    public static synchronized void Destroy() {
        if (sInstance == null) {
            return;
        }
        // Unregistered while still bound, since the binder may be gone after unbinding.
        IContentDownloadManager service = sInstance.mService;
        if (service != null) {
            try {
                service.unregisterCallBack(sInstance.mStateCallBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // unbindService throws when the connection is not bound; that is caught so Destroy still
        // clears the instance.
        try {
            sInstance.mContext.unbindService(sInstance.mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Requests still waiting in mPending are dropped with the instance.
        sInstance = null;
    }

    public static void register(LocalDownloadCallBack callBack) {
        // Null is ignored and a listener already in the list is not added twice, so it gets each
        // report once.
        if (callBack != null && !sCallBacks.contains(callBack)) {
            sCallBacks.add(callBack);
        }
    }

    public static void unregister(LocalDownloadCallBack callBack) {
        sCallBacks.remove(callBack);
    }

    /** null while unbound or when the service fails. */
    public RemoteDownloadState getDownloadState(String bookId) {
        // Read once into a local, so a disconnect between the check and the call cannot null it.
        IContentDownloadManager service = mService;
        if (service == null) {
            return null;
        }
        try {
            return service.getDownloadState(bookId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends dirId and chapterCount along with the id and name, the metadata page-count sites need.
     */
    public void startDownloadBook(final BaseBook book) {
        call(new Runnable() {
            @Override
            public void run() {
                try {
                    mService.addNewTask(book.getId(), book.getName(), book.dirId, book.chapterCount);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void deleteDownloadTask(final String bookId) {
        call(new Runnable() {
            @Override
            public void run() {
                try {
                    mService.deleteDownloadTask(bookId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Runs the call now when bound, else once the binding is up. */
    private void call(Runnable r) {
        synchronized (this) {
            if (mService == null) {
                mPending.add(r);
                return;
            }
        }
        // Runs on the caller's thread, outside the lock.
        r.run();
    }
}
