/*
 * Buffers ClientUserData records in a local ORMLite table and uploads them in batches through
 * APIUtil.reportBookError. sendLog and sendLogNow place records on a bounded save queue. A save
 * thread writes each record to the table and then queues a string token on the post queue. A post
 * thread reads each token and either uploads one full batch of LIMIT_SIZE rows or flushes every
 * stored row. init must run first, since all sends before it are dropped. One second after init, a
 * crash token and an action token are queued, so rows left in the table from before are handled.
 */
package com.api.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.api.exception.NetErrorException;
import com.api.exception.UIException;
import com.j256.ormlite.dao.Dao;
import com.milevia.ui.XApp;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

public class StaticsLogService {
    private static final String TAG = "StaticsLogService";
    private static StaticsLogService sInstance;
    /**
     * Tokens take the form "Action:<millis>", "Action:<millis>:true" or "Crash:<millis>". Only the
     * prefix and the ":true" suffix affect how a token is handled.
     */
    private static final String TYPE_ACTION = "Action:";
    private static final String TYPE_CRASH = "Crash:";
    private static final String END_TRUE = ":true";
    public static final int LIMIT_SIZE_DEFAULT = 10;
    /**
     * Static, so setLimitSize changes the batch size for both posting paths; the post thread reads
     * it on every pass.
     */
    private static int LIMIT_SIZE = LIMIT_SIZE_DEFAULT;
    private static Handler mMainHandler;
    private boolean mIsInited = false;
    private Context mContext;
    private boolean mRunning = false;
    private Dao<ClientUserData, Integer> mLogDao;
    private ExecutorService mPostService;
    private ExecutorService mSaveService;
    private BlockingQueue<Object> mSaveQueue;
    private BlockingQueue<String> mPostQueue;
    /**
     * Holds only the most recent record given to sendLogNow. The save thread compares by identity,
     * so if a second urgent record arrives before the first is saved, the first gets an ordinary
     * token.
     */
    private ClientUserData mPostNowItem;

    private StaticsLogService() {
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized StaticsLogService getInstance() {
        if (sInstance == null) {
            sInstance = new StaticsLogService();
        }
        return sInstance;
    }

    public void setLimitSize(int num) {
        LIMIT_SIZE = num;
    }

    public int getLimitSize() {
        return LIMIT_SIZE;
    }

    /**
     * A second call returns at once. The flag is set only at the end, so sends and token offers
     * are ignored until the queues and threads exist.
     */
    public void init(Context context) {
        if (mIsInited) {
            return;
        }
        mContext = context.getApplicationContext();
        mLogDao = XApp.getInstance().getDBHelper().getLogDao();
        mRunning = true;
        // Capacity 10; offer on a full queue returns false, and sendTheLog ignores that, so the
        // record is lost.
        mSaveQueue = new ArrayBlockingQueue<>(10);
        mSaveService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "static-log-service#save");
                t.setPriority(4);
                return t;
            }
        });
        mSaveService.execute(saveRunnable);
        mPostQueue = new ArrayBlockingQueue<>(30);
        mPostService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "static-log-service#post");
                t.setPriority(4);
                return t;
            }
        });
        mPostService.execute(postRunnable);
        // Runs on the main looper one second later; by then mIsInited is true, so both offers go
        // through.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                offerCrash();
                offerAction();
            }
        }, 1000);
        mIsInited = true;
    }

    private void offerCrash() {
        if (mIsInited) {
            mPostQueue.offer(TYPE_CRASH + System.currentTimeMillis());
        }
    }

    private void offerAction() {
        offerAction(false);
    }

    /**
     * With now true, the token "Action:123" becomes "Action:123:true", which makes the post thread
     * flush everything.
     */
    private void offerAction(boolean now) {
        if (mIsInited) {
            String content = TYPE_ACTION + System.currentTimeMillis();
            String data = now ? content + END_TRUE : content;
            mPostQueue.offer(data);
        }
    }

    private boolean isAction(String data) {
        return data != null && data.startsWith(TYPE_ACTION);
    }

    /**
     * Only queues the record; the database write and the upload happen on the worker threads.
     */
    public void sendTheLog(ClientUserData data) {
        if (data == null || !mIsInited) {
            return;
        }
        mSaveQueue.offer(data);
    }

    public void sendTheLog(ClientUserData data, boolean now) {
        if (data == null || !mIsInited) {
            return;
        }
        if (now) {
            mPostNowItem = data;
        }
        mSaveQueue.offer(data);
    }

    /**
     * Queues a flush token without saving any record first.
     */
    private void postLogNow() {
        offerAction(true);
    }

    /**
     * Rows are deleted only after the server accepts them, so a failed upload leaves them in the
     * table for a later token.
     */
    private boolean postLogs(List<ClientUserData> logs) throws JSONException,
            UnsupportedEncodingException, UIException {
        boolean result = APIUtil.reportBookError(logs);
        if (result) {
            deleteClientBookDatas(logs);
        }
        return result;
    }

    /**
     * With LIMIT_SIZE 10 and 23 stored rows, the loop posts two batches of 10 and the remaining 3
     * go in a final post. The result of each post is ignored, but a thrown exception skips the
     * remaining batches and leaves their rows stored.
     */
    private void postAllLogs() {
        List<ClientUserData> saved = null;
        try {
            saved = getClientBookDatas();
            if (saved != null) {
                List<ClientUserData> logs = new ArrayList<>();
                while (saved.size() >= LIMIT_SIZE) {
                    logs.clear();
                    for (int i = 0; i < LIMIT_SIZE; i++) {
                        logs.add(saved.remove(0));
                    }
                    postLogs(logs);
                }
                if (saved.size() > 0 && saved.size() < LIMIT_SIZE) {
                    postLogs(saved);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NetErrorException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (UIException e) {
            e.printStackTrace();
        } finally {
            if (saved != null) {
                saved.clear();
            }
        }

    }

    /**
     * The non-flush path reads at most LIMIT_SIZE rows and posts only when exactly that many
     * exist. With a limit of 10 and 7 rows, nothing is sent until more arrive. A successful post
     * queues another action token, so the queue drains batch by batch until fewer than LIMIT_SIZE
     * rows remain.
     */
    private void postClientBookDatas(boolean now) {
        if (now) {
            postAllLogs();
        } else {
            List<ClientUserData> saved = null;
            try {
                saved = getClientBookDatas(LIMIT_SIZE);
                if (saved != null && saved.size() == LIMIT_SIZE) {
                    boolean result = postLogs(saved);
                    if (result) {
                        offerAction();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NetErrorException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (UIException e) {
                e.printStackTrace();
            } finally {
                if (saved != null) {
                    saved.clear();
                }
            }
        }
    }

    /**
     * getInstance creates the singleton when needed, but unless init has run, sendTheLog drops the
     * record.
     */
    public static void sendLog(final ClientUserData data) {
        if (data == null) {
            return;
        }
        StaticsLogService.getInstance().sendTheLog(data);
    }

    public static void sendLogNow(final ClientUserData data) {
        if (data == null) {
            return;
        }
        StaticsLogService.getInstance().sendTheLog(data, true);
    }

    /**
     * Single consumer, so records are written to the database one at a time and in queue order.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            while (mRunning) {
                Object item = null;
                try {
                    item = mSaveQueue.take();
                    if (item instanceof ClientUserData) {
                        saveClientBookData((ClientUserData) item);
                        // Reference comparison, not equals, so only the exact object passed to
                        // sendLogNow causes a flush.
                        if (mPostNowItem == item) {
                            offerAction(true);
                        } else {
                            offerAction();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (item != null) {
                        mSaveQueue.remove(item);
                    }
                }


            }
        }
    };

    /**
     * One thread handles every token in turn, so uploads never overlap and batches go out in queue
     * order.
     */
    private Runnable postRunnable = new Runnable() {
        @Override
        public void run() {
            while (mRunning) {
                String task = null;
                try {
                    task = mPostQueue.take();
                    // A crash token or an Action:...:true token flushes all stored logs; a plain
                    // action token posts only a full batch of LIMIT_SIZE.
                    postClientBookDatas(!isAction(task) || task.endsWith(END_TRUE));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (task != null) {
                        mPostQueue.remove(task);
                    }
                }
            }
        }
    };

    /**
     * createOrUpdate keys on the _id column. On an SQLException the trace is printed and the
     * record is not stored.
     */
    private void saveClientBookData(final ClientUserData data) {
        if (mLogDao == null || data == null) {
            return;
        }
        try {
            mLogDao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the DAO is missing or the query fails; callers then treat it as nothing to
     * send.
     */
    private List<ClientUserData> getClientBookDatas(long limit) {
        if (mLogDao == null) {
            return null;
        }
        List<ClientUserData> result = null;
        try {
            result = mLogDao.queryBuilder().limit(limit).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private List<ClientUserData> getClientBookDatas() {
        if (mLogDao == null) {
            return null;
        }
        List<ClientUserData> result = null;
        try {
            result = mLogDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * An empty or null list is a no-op, so failed or empty batches never reach the DAO.
     */
    private void deleteClientBookDatas(List<ClientUserData> logs) {
        if (mLogDao == null || logs == null || logs.isEmpty()) {
            return;
        }
        try {
            mLogDao.delete(logs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups a mutable list of records into one object.
     */
    private static class DumpPackData {
        List<ClientUserData> logs = new ArrayList<>();
    }
}
