package com.api.content.blwenku;

import com.api.content.d1d.Du1DuBookContentFetcher;

/**
 * Directory-page site: the directory page's links are the chapter ids, the same shape as type 3.
 */
public class BLWenkuBookContentFetcher extends Du1DuBookContentFetcher {

	public BLWenkuBookContentFetcher() {
		super(18);
	}
}
