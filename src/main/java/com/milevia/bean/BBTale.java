package com.milevia.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobObject;

/**
 * A short work (tale): a row of the Bmob table "BBTale", and locally a favourite (xw_fav_tale).
 * The body (content) comes only from Bmob; a favourite row keeps the header and reloads it.
 */
@DatabaseTable(tableName = "xw_fav_tale")
public class BBTale extends BmobObject implements INodeableRead {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String author;
    @DatabaseField
    public String publishDate;
    @DatabaseField
    public String coverUrl;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> tagList = new ArrayList<>();
    @DatabaseField
    public long readTime;

    public ArrayList<CommonNode> content;

    public BBTale() {
    }

    public static BBTale createFromRecord(BBTaleRecord record) {
        BBTale t = new BBTale();
        t.id = record.id;
        t.title = record.title;
        t.author = record.author;
        t.publishDate = record.publishDate;
        t.coverUrl = record.coverUrl;
        if (record.tagList != null) {
            t.tagList = new ArrayList<>(record.tagList);
        }
        t.readTime = record.readTime;
        return t;
    }

    /** True when the body is present. */
    public boolean loaded() {
        return content != null && !content.isEmpty();
    }

    @Override
    public List<CommonNode> getContent() {
        return content;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getPublishDate() {
        return publishDate;
    }

    @Override
    public List<String> getTagList() {
        return tagList;
    }
}
