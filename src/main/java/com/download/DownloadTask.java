package com.download;

import com.api.bb.BaseBook;

import java.io.Serializable;

public class DownloadTask implements Serializable{

	private static final long serialVersionUID = 1L;

	public long id;

	public long createTime;

	/** 总的章节数 */
	public int totalNeedChapterCount;

	/**
	 * doAddDownloadTask sets this to false when it submits the task.
	 */
	public boolean mConsumed = false;

	public BaseBook bbNovel;

	public DownloadTask() {
	}

	public DownloadTask(BaseBook bb) {
		bbNovel = bb;
	}

	/**
	 * Tasks are equal when their books are equal and their ids match. bbNovel must be non-null on
	 * this side, also for hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || ! (o instanceof DownloadTask)) {
			return false;
		}
		DownloadTask task = (DownloadTask)o;
		if (bbNovel.equals(task.bbNovel) && id == task.id) {
			return true;
		}
		return false;
	}

	/**
	 * Matches equals: the book's hash and the id.
	 */
	@Override
	public int hashCode() {
		return bbNovel.hashCode() * 31 + (int) (id ^ (id >>> 32));
	}
	
	/**
	 * bbNovel must be set before this is called.
	 */
	public String getBookId() {
		return bbNovel.getId();
	}
}
