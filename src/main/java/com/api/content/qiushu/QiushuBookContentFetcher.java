package com.api.content.qiushu;

import com.api.content.d1d.Du1DuBookContentFetcher;

/**
 * Directory-page site: the directory page's links are the chapter ids, the same shape as type 3.
 */
public class QiushuBookContentFetcher extends Du1DuBookContentFetcher {

	public QiushuBookContentFetcher() {
		super(19);
	}
}
