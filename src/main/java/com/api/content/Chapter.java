package com.api.content;

import java.io.Serializable;

/**
 * One row of a book's directory. read.dir stores it as Gson JSON, so the field names stay id and
 * name. Volume headings are rows with the id "volume".
 */
public class Chapter implements Serializable {
    public String id;
    public String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVolume() {
        return "volume".equals(id);
    }

    /** Chapters are found by id alone, so a probe holding only the id matches its row. */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Chapter)) {
            return false;
        }
        Chapter c = (Chapter) o;
        return id != null ? id.equals(c.id) : c.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
