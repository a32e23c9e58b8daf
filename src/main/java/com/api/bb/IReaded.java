package com.api.bb;

/** Something the user has read, ordered by when it was last read. */
public interface IReaded {
    long getReadTime();
}
