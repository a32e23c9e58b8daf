/*
 * UIException subtype for network failures, built from a message string.
 */
package com.api.exception;

/** 网络相关的 */
public class NetErrorException extends UIException{

	public NetErrorException(String detailMessage) {
		super(detailMessage);
	}
}
