/*
 * Runs book downloads in the background: a HandlerThread looper handles control messages (restore,
 * add, delete, save-and-quit) one at a time. A one-thread pool fetches chapters for one book
 * session at a time. Sessions live in mSessions keyed by book id and are shared by binder threads
 * reading state, the looper and the pool thread; a session's volatile state byte is how a delete
 * reaches a running download. The pool is built and shut down by event-bus messages and by doLoad
 * when online, and building it resubmits every session in the map. startWork must run first;
 * stopWork saves unfinished books and ends the looper.
 */
package com.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.api.bb.BaseBook;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.utils.AndroidUtils;
import com.ft.core.XMessage;
import com.milevia.ui.XApp;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 后台章节下载线程
 */
public class DownloadServiceThread  extends    HandlerThread {

	/**
	 * Core and maximum size of one mean chapters of only one book are fetched at a time; other
	 * sessions wait in the unbounded queue.
	 */
	private static final int        mCorePoolSize    = 1;

	private static final int        mMaximumPoolSize = 1;

	private static final long       mKeepAliveTime   = 5;

	private static ThreadPoolExecutor mPool;

	/**
	 * Touched only in the synchronized start, stop and add methods, since event-bus calls arrive
	 * on the main thread and the rest on the worker looper.
	 */
	private ThreadPoolExecutor      mThreadPool;

	private final int               MSG_LOAD         = -1;

	private final int               MSG_SAVE         = -2;

	private final int               MSG_PAUSE_BOOK   = -3;

	private final int               MSG_RESUME_BOOK  = -4;
	
	private final int               MSG_ADD_TASK  = -5;

	private final int               MSG_DELETE_TASK_BY_BOOKID  = -6;
	
	
	/**
	 * Concurrent because binder threads, the looper and the pool thread all read or change it; an
	 * entry goes away when its WorkRunnable ends or its book is deleted.
	 */
	private Map<String, DownloadSession>        mSessions    = new ConcurrentHashMap<String, DownloadSession>();

	/**
	 * Read by add and delete requests on binder threads; stopWork clears it before its save
	 * message runs.
	 */
	private boolean                 isStarted        = false;

	private Handler                 mWorkHandler     = null;

	private final byte maxWorkThreadCount = 2;

	public DownloadServiceThread(Context ctx,ContentDownloadManager manager) {
		super("t_download_service",Thread.MIN_PRIORITY);
		downloadManager = manager;
	}

	/**
	 * Target of every progress, finish and delete broadcast; stopWork nulls it, so each broadcast
	 * site checks it first.
	 */
	ContentDownloadManager downloadManager;

	/**
	 * 装载下载章节到下载器中
	 * @param session
	 * @throws UIException
	 */
	private void loadSessionDownloadChapters(DownloadSession session) throws UIException {
		// 装载新的下载内容到任务中
		List<String> downloads = new ArrayList<String>();
		List<Chapter> chapters = new ArrayList<Chapter>();
		// A directory that can be read neither from the cache nor from the net is thrown as a
		// UIException, which the session counts as an error, so the book is not reported done.
		try {
			/* 从本地加载 */
			chapters.addAll(BookContentFetcherCollection.getContentFetcher(session.book).getDirectoryFromPrimaryCacheSync(session.book));
		} catch (DirectoryNotFoundException e) {
			e.printStackTrace();
			throw new UIException("目录加载失败");
		}  catch (Exception e) {
			e.printStackTrace();
			throw new UIException("目录加载失败");
		}
		int total = 0;

		// 需要下载的章节
		for (Chapter chapter : chapters) {
			// 不处理卷
			if (chapter.isVolume()) {
				continue;
			}
			// Only non-volume entries count toward the total, and of those only uncached ones are
			// queued; e.g. 12 entries with 2 volumes and 5 cached chapters give total 10 with 5
			// queued.
			total = total + 1;
			if (!BookContentFetcherCollection.hasCached(session.book, chapter.id)) {
				downloads.add(chapter.getId());
			}
		}

		/* 已缓存的为总章节数 - 待下载的章节数 */
		int pending = downloads.size();
		
		// Replaces ids left from an earlier run of this session, so the list matches this scan.
		session.pendingChapterIds.clear();
		session.pendingChapterIds.addAll(downloads);
		/* 更新下载状态 */
		session.getDownloadStateData().downloading();
		// progress becomes total minus queued. With 10 and 7 that is 3 of 10, and the broadcast
		// below sends the same 3 of 10.
		session.updateStateData(total, pending);
		if (downloadManager != null) {
			downloadManager.doBroadcastStateChanged(session.book.getId(), session.totalChapterCount-pending, session.totalChapterCount);
		}
	}

	// 事件总线
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleMessage(XMessage msg) {
		final int what = msg.what;
		// Event 1537, or a network coming (513/514), creates the pool; event 1538, or the network
		// going (515), shuts it down.
		if (what == 1537 || what == 513 || what == 514) {
			doStartDownload();
		} else if (what == 1538 || what == 515) {
			doStopDownload();
		}
	}

	public void startWork() {
        // Registration lets handleMessage receive bus events, which may build or shut down the
        // pool independently of the looper.
        HermesEventBus.getDefault().register(this);
		
		if (isStarted) {
		} else {
			isStarted = true;
			// getLooper blocks until the new thread has prepared its looper and returns null only
			// if that thread is no longer alive.
			start();
			Looper looper = getLooper();
			if (looper != null) {
				mWorkHandler = new DownloadWorkHandler(looper,this);
				// Sent with no delay while adds and deletes wait 20 ms, so saved books are
				// restored before any later request is handled.
				mWorkHandler.sendEmptyMessage(MSG_LOAD);
			}
		}
	}

	public void stopWork() {
		if (mWorkHandler != null) {
			// Saving, pool shutdown and quitting run on the worker looper; add or delete messages
			// still pending then are removed, not run. isStarted is cleared at once, so new add
			// and delete calls are dropped.
			mWorkHandler.sendEmptyMessage(MSG_SAVE);
		}
		isStarted = false;
		downloadManager = null;
        HermesEventBus.getDefault().unregister(this);
	}

	public RemoteDownloadState getFirstTaskByBookId(String bookId){
		// Returns the session's own state object, which the pool thread keeps updating; null for a
		// null id, an unknown book or a deleted session.
		if (bookId==null) {
			return null;
		}
		DownloadSession session = null;
		try {
			session = mSessions.get(bookId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (session!=null && !session.isDelete()) {
			return session.getDownloadStateData();
		}
		return null;
	}

	public void addDownloadTask(DownloadTask task) {
		if (isStarted && mWorkHandler != null) {
			// The 20 ms delay queues the request behind the load message; before startWork or
			// after stopWork the task is dropped.
			mWorkHandler.sendMessageDelayed(Message.obtain(mWorkHandler, MSG_ADD_TASK, task), 20);
		}
	}

	public void deleteDownloadTask(String bookId) {
		if (isStarted && mWorkHandler != null) {
			// sendMessageDelayed sets this handler as the message target, so the null passed to
			// obtain is filled in.
			mWorkHandler.sendMessageDelayed(Message.obtain(null, MSG_DELETE_TASK_BY_BOOKID, bookId), 20);
		}
	}

	/**
     * 加载下载任务
     */
    private void doLoad() {
		// 加载可下载的小说
    	List<BaseBook> books = XApp.getInstance().getDBHelper().loadAllDowloadBooks();
		// Restored books wait in mSessions for the pool, which takes them when it is created. Any
		// exception ends the loop, so books after the failing one are not restored.
		if (books != null && ! books.isEmpty()) {
			try {
				for (BaseBook bbNovel : books) {
					if (bbNovel != null) {
						// Keyed by book id, so of two restored books with one id the later
						// replaces the earlier.
						mSessions.put(bbNovel.getId(), new DownloadSession(bbNovel));
						if (downloadManager != null) {
							// Restored books report 0 of 100 before their directory is scanned.
							downloadManager.doBroadcastStateChanged(bbNovel.getId(),0,100);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		// Offline, no pool is built here; the sessions wait until a network event builds it.
		if (AndroidUtils.isOnline(XApp.getInstance())) {
			doStartDownload();
		}
	}

	private synchronized void doStartDownload() {
		// A pool that is shut down would reject new work, so it is dropped and replaced.
		if (mThreadPool != null && (mThreadPool.isShutdown() || mThreadPool.isTerminating() || mThreadPool.isTerminated())) {
			mThreadPool = null;
		}
		if (mThreadPool == null) {
			// Built only when no live pool exists, so repeated start events do not resubmit
			// sessions.
			mThreadPool = new ThreadPoolExecutor(mCorePoolSize, mMaximumPoolSize, mKeepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
					Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
			// Sessions queued while there was no pool (offline) are submitted to the new one.
			for (DownloadSession s : mSessions.values()) {
				mThreadPool.submit(new WorkRunnable(s));
			}
		}
	}

	private synchronized void doStopDownload() {
		try {
			// shutdownNow interrupts the running worker and discards queued runnables, but
			// sessions stay in mSessions, so the next doStartDownload resubmits each of them.
			if (mThreadPool != null && (!mThreadPool.isShutdown() || mThreadPool.isTerminating())) {
				mThreadPool.shutdownNow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even if shutdown threw, so the next start builds a fresh pool.
		mThreadPool = null;
	}

	/**
	 * Runs on the looper; synchronized with start and stop because the main thread can swap the
	 * pool.
	 */
	private synchronized void doAddDownloadTask(DownloadTask task) {
		if (task == null || task.bbNovel == null) {
			return;
		}
		// 去除无效下载任务
		DownloadSession s = null;
		try {
			// A book already in the map keeps its existing session, and another WorkRunnable is
			// still submitted for it.
			s = mSessions.get(task.bbNovel.getId());
			if (s==null) {
				s = new DownloadSession(task.bbNovel);
				mSessions.put(task.bbNovel.getId(), s);
			}
			if (!s.isDelete()) {
				task.mConsumed = false;
				// Without a pool (offline) the session waits in the map; doStartDownload submits it.
				if (mThreadPool != null) {
					mThreadPool.submit(new WorkRunnable(s));
				}
				if (downloadManager != null) {
					// For a new session the total is still 0, so this reports 0 of 0 until the
					// directory scan sets the real count.
					downloadManager.doBroadcastStateChanged(s.book.getId(), 0, s.totalChapterCount);
				}

			} else {
				// 是删除的
				mSessions.remove(task.getBookId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		// Runs for any session found or created, including one just removed as deleted.
		if (s!=null) {
		    if (downloadManager != null) {
				downloadManager.doBroadcastStateChanged(s.book.getId(), 0, s.totalChapterCount);
		    }
		}
	}

	/**
	 * 下载结束后发广播给界面
	 * @param session 下载会话
	 * @param doBroadcast 是否进行广播通知.
	 * @param errorCount 错误发生数量.
	 * @param pendingDownloadChapterIds 待下载的.
	 */
	private boolean updateDownloadSession(final DownloadSession session, boolean doBroadcast, int errorCount, List<String> pendingDownloadChapterIds){
		// Success needs both an empty list and no error; e.g. 10 chapters with one failed fetch
		// leave the list empty but errorCount 1, so false is sent and this method keeps the
		// database record.
		if (pendingDownloadChapterIds.isEmpty()){
			if (doBroadcast){
				if (errorCount == 0){ // 没有错误
					if (downloadManager!=null) {
						downloadManager.doBroadcastFinished(session.book.getId(),true);
					}
					// Drops the saved record so doLoad does not restore a finished book at the
					// next start.
					XApp.getInstance().getDBHelper().deleteDownloadBookById(session.book.getId());
				} else if (errorCount >= session.totalChapterCount) {
					if (downloadManager!=null) {
						downloadManager.doBroadcastFinished(session.book.getId(),false);
					}
				} else {
					if (downloadManager!=null) {
						downloadManager.doBroadcastFinished(session.book.getId(),false);
					}
				}
			}
		}else{
			// A non-empty list means the loop stopped early on pause or delete, reported as a
			// failed finish.
			if (downloadManager!=null) {
				downloadManager.doBroadcastFinished(session.book.getId(),false);
			}
		}
		return true;
	}

	/**
	 * 删除某个小说的下载任务.
	 * @param bookId
	 */
	private void doDeleteTasksByBookId(String bookId) {
		if (bookId == null) {
			return;
		}
		try {
			DownloadSession s = null;
			try {
				// Removing first and then marking deleted lets a WorkRunnable holding this session
				// stop after its current chapter, and a queued one drop it when it starts.
				s = mSessions.remove(bookId);
				if (s != null) {
					s.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} finally {
		}
	}

	/**
	 * One runnable carries one session from directory scan to finish; the one-thread pool runs
	 * them one after another.
	 */
	private class WorkRunnable implements Runnable {
		DownloadSession session = null;

		WorkRunnable(DownloadSession session) {
			this.session = session;
		}

		public void run() {
			if (session == null) {
				return;
			}
			if (session.isDelete()) {
				// Deleted while queued: startDownload() below would clear the mark.
				mSessions.remove(session.getBookId());
				return;
			}
			// Marks the session as downloading; a pause set earlier is overwritten here.
			session.startDownload();

			// Only a failure counts as an error: the directory not loaded, or a chapter not fetched.
			int errorCount = 0;
			try {
				// 装载下载内容
				loadSessionDownloadChapters(session);
			} catch (UIException e) {
				// After a failed scan the session list is left as it was, empty for a fresh
				// session, so the loop ends at once and the finish reports false with one error.
				errorCount++;
				e.printStackTrace();

			}

			// 拷贝下载内容
			List<String> pendingDownloadChapterIds = new ArrayList<String>();
			// Working copy: chapters are taken from it, while session.pendingChapterIds stays as
			// scanned.
			pendingDownloadChapterIds.addAll(session.pendingChapterIds);

			//下载失败的会被记录
			int line = 0;
			while (!session.isPausing() && !session.isDelete()) {
				// 待下载的数量
				int chapterCount = pendingDownloadChapterIds.size();
				if (chapterCount==0) {
					// 全部下载完毕
					break;
				}

				// Each id is taken off before fetching, so a failed chapter is not retried in this
				// run and already counts as done in the broadcast progress.
				String chapterId = pendingDownloadChapterIds.remove(0);

				try {
					BookContentFetcherCollection.getChapterContentFromNetSync(session.book, chapterId);
					System.gc();
					// Progress becomes total minus what is left in the copy; with 12 total and 2
					// left that is 10.
					session.updateStateData(session.totalChapterCount, pendingDownloadChapterIds.size());
				} catch (UIException e) {
					// 发生错误
					errorCount++;
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					errorCount++;
					e.printStackTrace();
				} catch (ChapterContentSyncException ce) {
					errorCount++;
					ce.printStackTrace();
				} catch (BookOffLineException e) {
					e.printStackTrace();
					// Marks the session deleted, which ends the loop after this chapter and sends
					// it down the delete path below.
					session.delete();
					StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
					String bookId = session.getBookId();
					String bookName = session.book.getName();
					// 通知书籍已下架
					XMessage m = XMessage.obtain(278);
					m.obj = new String[]{bookId,bookName};
					HermesEventBus.getDefault().post(m);
				}

				line = line + 1;

				// 更新ui
				if (line > 2) {
					if (downloadManager!=null && !session.isDelete()) {
						downloadManager.doBroadcastStateChanged(session.book.getId(), session.totalChapterCount - pendingDownloadChapterIds.size(), session.totalChapterCount);
					}
				}
			}
			// Both branches remove the session, so stopWork no longer saves it; a deleted one also
			// notifies clients and drops its database record.
			if (session!=null && session.isDelete()) {
				mSessions.remove(session.getBookId());
			    if (downloadManager != null) {
				    downloadManager.doBroadcastDeleted(session.getBookId());
			    }
				try {
					XApp.getInstance().getDBHelper().deleteDownloadBookById(session.book.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mSessions.remove(session.getBookId());
			}
			// A deleted session with chapters still in the copy also gets a failed finish here.
			updateDownloadSession(session, true, errorCount, pendingDownloadChapterIds);

			pendingDownloadChapterIds.clear();
		}
	}

	/**
	 * Handles control messages one at a time on the looper, in the order they fall due.
	 */
	private final class DownloadWorkHandler extends Handler {
		public DownloadWorkHandler(Looper looper, DownloadServiceThread nvDownloadThread) {
			super(looper);
		}
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_ADD_TASK:
					doAddDownloadTask((DownloadTask) msg.obj);
					break;

				case MSG_DELETE_TASK_BY_BOOKID:
					doDeleteTasksByBookId((String)msg.obj);
					// Clients are told of the delete even when no session existed for the id.
					if (DownloadServiceThread.this.downloadManager != null) 
						DownloadServiceThread.this.downloadManager.doBroadcastDeleted((String)msg.obj);
					break;

				case MSG_LOAD:
					doLoad();
					break;
				case MSG_SAVE:
					// Only books still in the map, queued or downloading, are written back, since
					// finished ones were removed by WorkRunnable, so doLoad restores just the
					// unfinished.
					for (String key : mSessions.keySet()) {
						DownloadSession session = mSessions.get(key);
						if (session != null) {
							XApp.getInstance().getDBHelper().insertDownloadBook(session.book);
						}
					}
					// The pool is stopped before the map is cleared, so its worker is interrupted
					// and queued runnables are discarded first.
					doStopDownload();
					mSessions.clear();
					mWorkHandler.removeCallbacksAndMessages(null);
					// Nulled so addDownloadTask and deleteDownloadTask send nothing to a quitting
					// looper.
					mWorkHandler = null;
					try {
						// quitSafely exists from API 18; older releases fall back to quit.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							quitSafely();
						} else {
							quit();
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
					break;
			}
		}
	}
}
