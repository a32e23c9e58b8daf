/*
 * Represents one book on the user's shelf as an ORMLite row in table xw_favreads, keyed by the
 * book id, and serves it to list code through the IReaded and IBasicReadings views. Two factories
 * build an entry: createFromFullBook from a BBNovel with reading progress at zero, and
 * createFromReadInfo from a ReadBookInfo reading snapshot tagged with the current account's uid.
 * Some getters adjust stored values on the way out, such as the cover URL, author name and last
 * update chapter id, while the fields keep whatever was set. Equality and hashing compare book ids
 * ignoring case.
 */
package com.api.bb;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.milevia.api.beans.IBasicReadings;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.firebase.AccountSyncService;
import com.milevia.xw.util.HanZi2PinYinUtil;

import java.io.Serializable;
import java.util.Locale;

/**
 * 书籍收藏信息
 */
@DatabaseTable(tableName = "xw_favreads")
public class XWorkFavBook implements IReaded, IBasicReadings, Serializable {
    /**
     * Fixed version id used by Java serialization for this Serializable type.
     */
    private static final long serialVersionUID = -2987034679391174265L;

    @DatabaseField
    public int chapter_count = 0;
    /**
     * Primary key of xw_favreads; it starts as the empty string and is set by setBookId or by the
     * factories.
     */
    @DatabaseField(id = true)
    private String mBookId = "";
    @DatabaseField
    private String mBookName;
    @DatabaseField
    private String mCoverUrl;
    @DatabaseField
    private String brief;
    @DatabaseField
    public String category;
    @DatabaseField
    public String downloadUrl;
    @DatabaseField
    private String mLastReadChapterId;
    @DatabaseField
    private String mAuthorName;
    @DatabaseField
    private String mLastUpdateChapterId;
    @DatabaseField
    private int mNewChapterCnt = 0;
    /**
     * A boxed Long, so setLastUpdateTime can store null and getLastUpdateTime returns it
     * unchanged.
     */
    @DatabaseField
    private Long lastUpdateTime = 0l;
    @DatabaseField
    private int mReadPercent = 0;// 阅读百分比
    @DatabaseField
    private int words;

    /**
     * Defaults to the construction time, so a new entry counts as just read until setLastReadTime
     * overrides it; createFromFullBook keeps this default.
     */
    @DatabaseField
    private long mLastReadTime = System.currentTimeMillis();
    /**
     * Defaults to the literal text "null", not a null reference; createFromReadInfo replaces it
     * with the uid of AccountSyncService's app user.
     */
    @DatabaseField
    private String uid = "null";
    @DatabaseField
    private int sort = 0;
    /**
     * Has no DatabaseField annotation, so it is not stored; it only caches the result of
     * getPinYinHeadChar for this instance.
     */
    private String mNameHeadChar = null;
    @DatabaseField
    private boolean needLoadDirectory = false;

    @DatabaseField
    public String dirId;

    @DatabaseField
    private int readOffset = 0;
    @DatabaseField
    public long updateTime = 0l;

    @DatabaseField
    public String tagList;

    @DatabaseField
    public boolean isFinished = true;

    @DatabaseField
    private String mLastReadChapterName;

    public int getNewChapterCnt() {
        return mNewChapterCnt;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public XWorkFavBook setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
        return this;
    }

    public long getLastReadTime() {
        return mLastReadTime;
    }

    public void setLastReadTime(long t) {
        mLastReadTime = t;
    }

    public void setCover(String cover) {
        mCoverUrl = cover;
    }

    /**
     * Always 0 here, whatever the stored cover holds.
     */
    @Override
    public int getCoverResourceId() {
        return 0;
    }

    @Override
    public String getName() {
        return mBookName;
    }

    public void setName(String name) {
        mBookName = name;
    }

    public int getReadPercent() {
        return mReadPercent;
    }

    public void setReadPercent(int readPercent) {
        mReadPercent = readPercent;
    }

    @Override
    public String getCover() {
        if (mCoverUrl != null && (mCoverUrl.startsWith("http://") || mCoverUrl.startsWith("asset://")
                || mCoverUrl.startsWith("file:") || mCoverUrl.startsWith("assets://") || mCoverUrl.startsWith("https://")
                || mCoverUrl.startsWith("file:///android_asset/"))) {
            return mCoverUrl;
        }
        return "";
    }

    public void setAuthorName(String authorName) {
        mAuthorName = authorName;
    }

    /**
     * Falls back to a fixed placeholder string when the author is null or empty, so this getter
     * never returns null.
     */
    public String getAuthorName() {
        return mAuthorName == null || mAuthorName.length() < 1 ? "未知" : mAuthorName;
    }

    public String getBookId() {
        return mBookId;
    }

    public void setBookId(String id) {
        mBookId = id;
    }

    @Override
    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    @Override
    public long getReadTime() {
        return mLastReadTime;
    }

    /**
     * getDate, getReadTime and getLastReadTime all return the same mLastReadTime value.
     */
    @Override
    public long getDate() {
        return mLastReadTime;
    }

    @Override
    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // A book whose id is null equals only itself, because the id check fails for every other
        // instance; ids "AB1" and "ab1" compare equal.
        if (obj instanceof XWorkFavBook) {
            XWorkFavBook anotherBook = (XWorkFavBook) obj;
            return mBookId != null && mBookId.equalsIgnoreCase(anotherBook.getBookId());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Case-folded like equals(), so books that are equal hash alike.
        return mBookId != null ? mBookId.toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    /**
     * Computed from the book name on the first call and cached after that; if the util returns
     * null, the field stays null and the next call computes it again.
     */
    @Override
    public String getPinYinHeadChar() {
        if (mNameHeadChar == null) {
            mNameHeadChar =  HanZi2PinYinUtil.getPinYinHeadChar(mBookName);
        }
        return mNameHeadChar;
    }

    /**
     * A missing id reads as "0", so callers get a non-null value even before any update chapter
     * has been recorded.
     */
    public String getLastUpdateChapterId() {
        return mLastUpdateChapterId == null ? "0" : mLastUpdateChapterId;
    }

    public void setLastUpdateChapterId(String mLastUpdateChapterId) {
        this.mLastUpdateChapterId = mLastUpdateChapterId;
    }

    /**
     * Prints only some fields; the mBaoyueFlag entry is always empty.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("XWorkFavBook [");
        builder.append(", mBookName=").append(mBookName);
        builder.append(", mReadPercent=").append(mReadPercent);
        builder.append(", mAuthorName=").append(mAuthorName);
        builder.append(", mCoverUrl=").append(mCoverUrl);
        builder.append(", mNewChapterCnt=").append(mNewChapterCnt);
        builder.append(", mLastReadTime=").append(mLastReadTime);
        builder.append(", mBookId=").append(mBookId);
        builder.append(", mLastUpdateChapterId=").append(mLastUpdateChapterId);
        builder.append(", mBaoyueFlag=").append("");
        builder.append(", mNameHeadChar=").append(mNameHeadChar);
        builder.append("]");
        return builder.toString();
    }

    public void setNewChapterCount(int newChapterCount) {
        this.mNewChapterCnt = newChapterCount;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * A stored flag with no logic in this class; it defaults to false and neither factory sets it.
     */
    public boolean isNeedLoadDirectory() {
        return needLoadDirectory;
    }

    public void setNeedLoadDirectory(boolean needLoadDirectory) {
        this.needLoadDirectory = needLoadDirectory;
    }

    /**
     * Builds a new shelf entry from a BBNovel: read percent is 0, readOffset and sort stay 0, no
     * last-read chapter is set, and uid keeps its "null" default.
     */
    public static XWorkFavBook createFromFullBook(BBNovel full) {
        XWorkFavBook ret = new XWorkFavBook();

        ret.setBookId(full.id);
        ret.setName(full.title);
        ret.setCover(full.cover);
        ret.dirId = full.dirId;
        ret.chapter_count = full.chapter_count;
        ret.category = full.category;
        ret.words = full.words;
        ret.dirId = full.dirId;
        ret.setReadPercent(0);
        ret.setBrief(full.brief);
        ret.lastUpdateTime = full.lastUpdateTime;
        ret.setAuthorName(full.author);
        ret.downloadUrl = full.downloadUrl;
        // Taken from the novel's isFinished() method rather than from a field.
        ret.isFinished = full.isFinished();
        return ret;
    }
    public int getReadOffset() {
        return readOffset;
    }

    public void setReadOffset(int readOffset) {
        this.readOffset = readOffset;
    }

    public int getWords() {
        return words;
    }

    public XWorkFavBook setWords(int words) {
        this.words = words;
        return this;
    }

    public String getLastReadChapterId() {
        return mLastReadChapterId;
    }

    public XWorkFavBook setLastReadChapterId(String mLastReadChapterId) {
        this.mLastReadChapterId = mLastReadChapterId;
        return this;
    }

    public String getLastReadChapterName() {
        return mLastReadChapterName;
    }

    public XWorkFavBook setLastReadChapterName(String mLastReadChapterName) {
        this.mLastReadChapterName = mLastReadChapterName;
        return this;
    }

    /**
     * Copies the reading snapshot, including chapter id and name, offset and last-read time;
     * category, tagList and read percent are not copied. AccountSyncService.getAppUser() must
     * return a user here, since getUid is called on it directly.
     */
    public static XWorkFavBook createFromReadInfo(ReadBookInfo info) {
        XWorkFavBook ret = new XWorkFavBook();
        ret.setAuthorName(info.author);
        ret.setBookId(info.book_id);
        ret.setName(info.name);
        ret.setUid(AccountSyncService.getAppUser().getUid());
        ret.setCover(info.cover);
        ret.setLastReadChapterId(info.chapterId);
        ret.setLastReadChapterName(info.chapterName);
        ret.setLastReadTime(info.lastReadTime);
        ret.readOffset = info.readOffset;
        ret.setBrief(info.brief);
        ret.setWords(info.words);
        ret.dirId = info.dirId;
        ret.chapter_count = info.chapter_count;
        ret.lastUpdateTime = info.lastUpdateTime;
        ret.downloadUrl = info.downloadUrl;
        ret.isFinished = info.isFinished;
        return ret;
    }

}
