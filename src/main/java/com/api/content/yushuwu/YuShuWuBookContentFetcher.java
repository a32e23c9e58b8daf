package com.api.content.yushuwu;

import com.api.content.d1d.Du1DuBookContentFetcher;

/**
 * Directory-page site: the directory page's links are the chapter ids, the same shape as type 3.
 */
public class YuShuWuBookContentFetcher extends Du1DuBookContentFetcher {

	public YuShuWuBookContentFetcher() {
		super(17);
	}
}
