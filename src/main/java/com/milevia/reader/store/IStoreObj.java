package com.milevia.reader.store;

/** What the store shows of an item. */
public interface IStoreObj {
    String getId();

    String getName();

    String getCover();

    String getDesc();
}
