/*
 * Runs shelf synchronisation on a dedicated looper thread: startWork starts the thread, attaches a
 * handler and schedules the first periodic check five minutes later. Per-book requests from
 * doSyncShelfBook wait two minutes in the queue, then are handed to ShelfDataSyncService on this
 * thread. Each periodic check may resync the whole shelf and refresh the parser model, then
 * reschedules itself every fifteen minutes. stopWork ends the cycle by posting a message that
 * drops every pending message and quits the looper.
 */
package com.api.content;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.api.bb.BookModelParser;
import com.api.client.APIUtil;
import com.api.exception.NetErrorException;
import com.ft.core.XMessage;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;

import java.util.List;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class ShelfSyncWorkThread extends HandlerThread
{
    /**
     * MSG_LOAD falls through to the no-op default; the other codes drive the switch in
     * SyncWorkHandler.
     */
    private final int MSG_LOAD = -1;
    private final int MSG_SAVE = -2;
    private final int MSG_ADD_TASK = 100;
    private final int MSG_AUTO_SYNC = 101;
    /**
     * Set by startWork and cleared by stopWork on the calling thread, so new requests are refused
     * as soon as stopWork returns.
     */
    private boolean isStarted = false;

    private Handler mWorkHandler = null;

    public ShelfSyncWorkThread()
    {
        super("t_shelf_sync_service", 1);
    }

    public void doSyncShelfBook(String bookId, String dirId)
    {
        // Read once: the worker nulls the field when it handles MSG_SAVE.
        Handler handler = mWorkHandler;
        if (!isStarted || handler == null || !isAlive())
        {
            return;
        }
        Message msg = Message.obtain(null, MSG_ADD_TASK, new String[] {bookId, dirId});
        // The delay is 2 × 60 × 1000 = 120,000 ms, so a request queued at time t runs at t + 120 s
        // unless a stop message clears the queue first.
        handler.sendMessageDelayed(msg, 2 * 60 * 1000);
    }

    public void startWork()
    {
        if (isStarted)
            return;
        isStarted = true;
        start();
        // getLooper waits until the new thread has created its looper; it returns null only if the
        // thread is not alive, and then no handler is made and requests are refused.
        Looper mLooper = getLooper();
        if (mLooper != null)
        {
            mWorkHandler = new SyncWorkHandler(mLooper, this);
            mWorkHandler.sendEmptyMessageDelayed(MSG_AUTO_SYNC, 5 * 60 * 1000);
        }
    }

    public void stopWork()
    {
        if (mWorkHandler != null)
        {
            // Only the worker clears mWorkHandler, when it handles MSG_SAVE, so a second stopWork
            // before then posts another MSG_SAVE, which the first one removes.
            mWorkHandler.sendEmptyMessage(MSG_SAVE);
        }
        isStarted = false;
    }

    private final class SyncWorkHandler extends Handler
    {
        public SyncWorkHandler(Looper looper, ShelfSyncWorkThread t)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SAVE:
                {
                    try
                    {
                        // Removing every pending message first means that queued book requests and
                        // the next periodic check never run after a stop.
                        if (ShelfSyncWorkThread.this.mWorkHandler != null)
                            ShelfSyncWorkThread.this.mWorkHandler.removeCallbacksAndMessages(null);
                        ShelfSyncWorkThread.this.mWorkHandler = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            ShelfSyncWorkThread.this.quitSafely();
                        }
                        else
                        {
                            ShelfSyncWorkThread.this.quit();
                        }
                        // Returns on success; the break below is reached only if quitting throws.
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

                case MSG_ADD_TASK:
                {
                    String[] id = (String[]) msg.obj;
                    // The fetch runs on this worker thread, and does nothing if the service
                    // instance does not exist.
                    ShelfDataSyncService.syncShelfBookCallBack(id[0], id[1]);
                }
                break;

                case MSG_AUTO_SYNC:
                {
                    // Only this thread nulls the field, so the check still holds at the reschedule
                    // below.
                    if (ShelfSyncWorkThread.this.mWorkHandler != null)
                    {
                        long syncTime = AppSettings.getInstance().getLastSyncTime();
                        long elapsed = System.currentTimeMillis() - syncTime;
                        // 8 hours is 28,800,000 ms; if the last sync was 7 hours ago, this branch
                        // is skipped and the next check comes 15 minutes later.
                        if (elapsed >= 8 * 60 * 60 * 1000)
                        {
                            ShelfDataSyncService.syncShelfData();
                            AppSettings.getInstance().saveSyncTime();
                            XMessage shelfMessage = XMessage.obtain();
                            shelfMessage.what = 257;
                            HermesEventBus.getDefault().post(shelfMessage);
                        }

                        long parserSyncTime = AppSettings.getInstance().getSaveParserModelSyncTime();
                        elapsed = System.currentTimeMillis() - parserSyncTime;
                        if (elapsed >= 45 * 60 * 1000)
                        {
                            try
                            {
                                List<BookModelParser> parserArray = APIUtil.getAllParser();
                                ParserModel pm = new ParserModel();
                                // A null or empty reply leaves the current model and saved sync
                                // time untouched, as does a NetErrorException, so the fetch is
                                // retried at the next check, 15 minutes later.
                                if (parserArray != null && !parserArray.isEmpty())
                                {
                                    for (BookModelParser p : parserArray)
                                        pm.parserMap.put(p.srcType, p);
                                    XApp.getInstance().setParserModel(pm);
                                    AppSettings.getInstance().saveParserModel(pm);
                                    AppSettings.getInstance().saveParserModelSyncTime(System.currentTimeMillis());
                                }

                            }
                            catch (NetErrorException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // Rescheduled 900,000 ms ahead; the check keeps repeating until MSG_SAVE
                        // removes it.
                        ShelfSyncWorkThread.this.mWorkHandler.sendEmptyMessageDelayed(MSG_AUTO_SYNC, 15 * 60 * 1000);
                    }
                }
                break;

                case MSG_LOAD:
                default:
                break;
            }

        }
    }
}
