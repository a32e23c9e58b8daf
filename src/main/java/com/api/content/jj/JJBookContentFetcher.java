package com.api.content.jj;

import com.api.content.bxg.BXGBookContentFetcher;

/**
 * Page-count site: chapters 1..n at baseUrl + dirId + n + ".html", the same shape as type 4.
 */
public class JJBookContentFetcher extends BXGBookContentFetcher {

	public JJBookContentFetcher() {
		super(9);
	}
}
