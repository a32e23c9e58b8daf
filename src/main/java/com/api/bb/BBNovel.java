/*
 * Book record for favourites, downloads and reading history, stored in the wm_book_cache table
 * with the id as primary key and also exposed through the cache and store interfaces. Factory
 * methods copy the same basic fields from favourite, read-record and reader-info objects. The id
 * starts with a numeric source type before a double underscore. Update detection compares this
 * copy with a fresh copy from the same source and writes the result into newChapterCount.
 */
package com.api.bb;

import com.ft.core.utils.ACache;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.reader.store.IStoreObj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户搜藏，下载,阅读 这些都是BBNovel
 */
@DatabaseTable(tableName = "wm_book_cache")
public class BBNovel implements ACache.IACacheSupport , IStoreObj, Serializable{
    @DatabaseField
    public String downloadUrl;
    @DatabaseField(id = true)
    public String id;
    /**
     * 采集的源地址
     */
    @DatabaseField
    public String dirId;
    @DatabaseField
    public String cover;
    @DatabaseField
    public String title;
    @DatabaseField
    public String category;
    @DatabaseField
    public String author;
    @DatabaseField
    public String brief;
    @DatabaseField
    public int words;
    @DatabaseField
    public boolean isFinished = false;

    @DatabaseField()
    public String updateDate;
    @DatabaseField()
    public int chapter_count;
    @DatabaseField()
    public int categoryId;
    @DatabaseField()
    public int rateUp;
    @DatabaseField()
    public int newChapterCount;//最近的更新章节数量
    @DatabaseField()
    public String latestChapterId;//最新章节id
    @DatabaseField()
    public String latestChapterName;//最新章节名称
    public String subCategory;
    // 检查本地缓存
    @DatabaseField()
    public long lastCacheTime;
    /**
     * 上级目录序号
     */
    public int order=-1;
    //是否找得到章节来源
    public boolean onLine;
    //是否支持离线
    public boolean offLine;
    public long lastUpdateTime;
    public List<String> tagList=new ArrayList<>();

    /**
     * Any nonzero count flags an update, including the -1 that syncBookUpdateState writes when it
     * only knows the copies differ; a finished book never reports one.
     */
    public boolean isUpdate(){
        return newChapterCount!=0&&!isFinished;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getCover() {
        return cover;
    }

    @Override
    public String getDesc() {
        return brief;
    }

    @Override
    public String getId() {
        return id;
    }


    @Override
    public String getCacheKey() {
        return id;
    }

    /**
     * Equality uses only the id and ignores case, so two records whose ids differ only in letter
     * case are equal; a null id on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof BBNovel) {
            BBNovel c = (BBNovel) o;
            return (this.id.equalsIgnoreCase(c.getId()));
        }
        return false;
    }

    @Override
    public long getLastCacheTime() {
        return lastCacheTime;
    }

    /**
     * Fields that are not copied, such as updateDate, newChapterCount and lastCacheTime, keep
     * their defaults; the same holds for the two factories below.
     */
    public static BBNovel createFavBook(XWorkFavBook favBook){
        BBNovel novel = new BBNovel();
        novel.dirId = favBook.dirId;
        novel.chapter_count = favBook.chapter_count;
        novel.id = favBook.getBookId();
        novel.title = favBook.getName();
        novel.brief = favBook.getBrief();
        novel.cover = favBook.getCover();
        novel.words = favBook.getWords();
        novel.author = favBook.getAuthorName();
        novel.category = favBook.category;
        novel.downloadUrl = favBook.downloadUrl;
        novel.isFinished = favBook.isFinished;
        return novel;
    }

    public static BBNovel createHistoryBook(XNovelReadRecord record){
        BBNovel novel = new BBNovel();
        novel.id = record.bookId;
        novel.title = record.name;
        novel.dirId = record.dirId;
        novel.chapter_count = record.chapter_count;
        novel.brief = record.brief;
        novel.cover = record.cover;
        novel.words = record.words;
        novel.author = record.author;
        novel.category = record.category;
        novel.downloadUrl = record.downloadUrl;
        novel.isFinished = record.isFinished;
        return novel;
    }

    public static BBNovel createFromReadInfo(ReadBookInfo readBookInfo){
        BBNovel novel = new BBNovel();
        novel.id = readBookInfo.book_id;
        novel.dirId = readBookInfo.dirId;
        novel.chapter_count = readBookInfo.chapter_count;
        novel.title = readBookInfo.name;
        novel.brief = readBookInfo.brief;
        novel.cover = readBookInfo.cover;
        novel.words = readBookInfo.words;
        novel.author = readBookInfo.author;
        novel.category = readBookInfo.category;
        novel.downloadUrl = readBookInfo.downloadUrl;
        novel.isFinished = readBookInfo.isFinished;
        return novel;
    }

    /**
     * Parses the text before the first "__", so "19__abc" gives 19. An id without "__", a
     * non-numeric prefix or a null id throws; the exception is caught and -1 is returned.
     */
    public int getSrcType(){
        int srcType = -1;
        try {
            srcType = Integer.parseInt(id.substring(0,id.indexOf("__")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcType;
    }

    public void resetUpdateFlag(){
        newChapterCount = 0;
    }

    /**
     * Acts only when both books share a source type and this one is not already flagged, so an
     * existing flag stays until resetUpdateFlag clears it. Types 9, 4 and 5 compare chapter
     * counts, so 120 versus 121 sets -1. Types 3 and 19 compare updateDate, where null matches
     * only null. Other types leave the count unchanged.
     */
    public void syncBookUpdateState(BBNovel sBook){
        int srcType = getSrcType();
        if(sBook.getSrcType()==srcType){
            if(!isUpdate()){
                if(srcType == 9 || srcType==4
                        || srcType==5){
                    newChapterCount = chapter_count==sBook.chapter_count?0:-1;
                }
                else if(srcType==3 || srcType==19){
                    newChapterCount = (updateDate==null||updateDate.equals(sBook.updateDate))
                            &&(sBook.updateDate==null||sBook.updateDate.equals(updateDate))?0:-1;
                }
            }
        }
    }

    public boolean isFinished() {
        return isFinished;
    }
}
