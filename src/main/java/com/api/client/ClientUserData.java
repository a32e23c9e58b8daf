/*
 * Serializable ORMLite row for the client_user_data table, pairing a type code with a trimmed
 * content string, which is either raw text or a hand-built brace-delimited string. The static
 * factories fix the type codes at 2, 3, 4 and 5.
 */
package com.api.client;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "client_user_data")
public class ClientUserData implements Serializable {
    /**
     * Primary key of the table; it is separate from the unpersisted id field that getId and setId
     * expose.
     */
    @DatabaseField(id = true)
    private Integer _id;
    /**
     * Not annotated, so the value is never stored in the table.
     */
    private final String appid = "wm";
    private Integer id;
    @DatabaseField
    private String content;
    @DatabaseField
    private Integer type;

    public ClientUserData() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // Null stays null; any other value loses its surrounding whitespace before storage.
        this.content = content == null ? null : content.trim();
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public static ClientUserData instanceForBookOffline(String lastLoadData) {
        ClientUserData data = new ClientUserData();
        data.type = 2;
        data.setContent(lastLoadData);
        return data;
    }

    public static ClientUserData instanceForBookError(String bookId) {
//        {bookId:123456}
        ClientUserData data = new ClientUserData();
        data.type = 3;
        String content = "{bookId:" + bookId + "}";
        data.setContent(content);
        return data;
    }

    public static ClientUserData instanceForSearchKey(String key) {
        ClientUserData data = new ClientUserData();
        data.type = 4;
        data.setContent(key);
        return data;
    }

    /**
     * With bookId "7" and action "open", content becomes {bookId:7,action:"open"}, with the action
     * quoted and the bookId left bare.
     */
    public static ClientUserData instanceForUserReport(String bookId, String action) {
        ClientUserData data = new ClientUserData();
        data.type = 5;
        String content = "{bookId:" + bookId + ",action:\"" + action + "\"}";
        data.setContent(content);
        return data;
    }
}
