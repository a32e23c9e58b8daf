/*
 * Holds one book's download state: the book, the chapter ids the loader queued, the chapter total,
 * and a state byte set by pause, resume, delete and startDownload. The byte is volatile because
 * the worker looper sets it on delete while the pool thread checks it between chapters. Progress
 * goes into one RemoteDownloadState instance that callers read directly.
 */
package com.download;

import com.api.bb.BaseBook;

import java.util.LinkedList;
import java.util.List;

/**
 * 下载指定小说的缓存会话
 */
public class DownloadSession {



	List<String>                    pendingChapterIds    = new LinkedList<String>();

    /* 下载小说 */
	BaseBook book;         

	public DownloadSession(BaseBook b){
		book = b;
	}

	/** 下载的图书ID */
	public String getBookId() {
		return book.getId();
	}

	int   totalChapterCount = 0;
	
	/**
	 * Starts at -1, which matches none of the four states, so every is check returns false until
	 * the first change.
	 */
	private volatile byte        downloadState  = -1;
	
	private final RemoteDownloadState       mStateData     = new RemoteDownloadState();

	public boolean isWaiting() {
		return downloadState == WAITING;
	}

	public boolean isPausing() {
		return downloadState == PAUSING;
	}
	
	public boolean isDownloading() {
		return downloadState == DOWNLOADING;
	}
	
	public void startDownload() {
		downloadState = DOWNLOADING;
	}
	
	public boolean pause() {
		downloadState = PAUSING;
		return true;
	}
	public boolean resume() {
		downloadState = WAITING;
		return true;
	}
	
	public boolean delete() {
		downloadState = DELETED;
		return true;
	}

	public boolean isDelete() {
		return downloadState == DELETED;
	}
	
	public RemoteDownloadState getDownloadStateData() {
		return mStateData;
	}
	
	/**
	 * max is the chapter total and pending the count still to fetch, so the stored progress is max
	 * - pending. For example, 10 and 4 give 6.
	 */
	public void updateStateData(int max, int pending) {
		totalChapterCount = max;
		mStateData.max = max;
		mStateData.progress = max - pending;
	}

	private static final byte PAUSING = 2;
	
	private static final byte WAITING = 0;
	
	private static final byte DOWNLOADING = 1;
	
	private static final byte DELETED = 3;
	
	/**
	 * Sessions are equal when their books are equal, matching hashCode below.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof DownloadSession) {
			DownloadSession session = (DownloadSession)o;
			if (session!=null && session.book != null) {
				return session.book.equals(this.book);
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		if (book != null) {
			return book.hashCode();
		}
		// Without a book the identity hash is used.
		return super.hashCode();
	}
}
