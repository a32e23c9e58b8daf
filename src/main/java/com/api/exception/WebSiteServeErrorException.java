/*
 * Checked exception that records an integer source type, readable through getSrcType, and carries
 * no message.
 */
package com.api.exception;

/**
 * 服务器错误，比如404或者500
 */
public class WebSiteServeErrorException extends Exception {

	private int srcType;
	
	
	public WebSiteServeErrorException(int type){
		srcType = type;
	}


	public int getSrcType() {
		return srcType;
	}
}
