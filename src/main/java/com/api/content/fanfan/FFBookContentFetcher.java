package com.api.content.fanfan;

import com.api.content.bxg.BXGBookContentFetcher;

/**
 * Page-count site: chapters 1..n at baseUrl + dirId + n + ".html", the same shape as type 4.
 */
public class FFBookContentFetcher extends BXGBookContentFetcher {

	public FFBookContentFetcher() {
		super(5);
	}
}
