package com.milevia.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Something the tale reader shows: a title block, body nodes and tags.
 */
public interface INodeableRead extends Serializable {
    List<CommonNode> getContent();

    String getTitle();

    String getAuthor();

    String getPublishDate();

    List<String> getTagList();
}
