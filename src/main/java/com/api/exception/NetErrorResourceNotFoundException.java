/*
 * NetErrorException subtype, thrown by ConnectUtil.execute with an empty message on HTTP 404.
 */
package com.api.exception;

public class NetErrorResourceNotFoundException extends NetErrorException {

	public NetErrorResourceNotFoundException(String detailMessage) {
		super(detailMessage);
	}

}
