package com.api.content.d1dla;

import com.api.content.d1d.Du1DuBookContentFetcher;

/**
 * Directory-page site: the directory page's links are the chapter ids, the same shape as type 3.
 */
public class Du1DuLaBookContentFetcher extends Du1DuBookContentFetcher {

	public Du1DuLaBookContentFetcher() {
		super(21);
	}
}
