package com.milevia.store;

import java.io.Serializable;

/**
 * The user's data-state cache that AppSettings keeps as JSON under "user_data_cache". No state is
 * kept in it yet.
 */
public class UserDataStateCacheObject implements Serializable {
}
