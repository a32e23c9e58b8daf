package com.api.content.blnovel;

import com.api.content.d1d.Du1DuBookContentFetcher;

/**
 * Directory-page site: the directory page's links are the chapter ids, the same shape as type 3.
 */
public class BLNovelBookContentFetcher extends Du1DuBookContentFetcher {

	public BLNovelBookContentFetcher() {
		super(16);
	}
}
