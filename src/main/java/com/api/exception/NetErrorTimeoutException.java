/*
 * NetErrorException subtype that passes its message to the parent constructor.
 */
package com.api.exception;

public class NetErrorTimeoutException extends NetErrorException {

	public NetErrorTimeoutException(String detailMessage) {
		super(detailMessage);
	}

}
