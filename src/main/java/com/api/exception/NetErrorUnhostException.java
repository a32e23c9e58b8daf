/*
 * NetErrorException subtype that passes its message to the parent constructor.
 */
package com.api.exception;

public class NetErrorUnhostException extends NetErrorException {

	public NetErrorUnhostException(String detailMessage) {
		super(detailMessage);
	}

}
