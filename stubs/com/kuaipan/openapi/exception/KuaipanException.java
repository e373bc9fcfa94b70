package com.kuaipan.openapi.exception;

/**
 * Stand-in for the Kuaipan open API SDK's base exception: a call to the service failed.
 */
public class KuaipanException extends Exception {

	private static final long serialVersionUID = 1L;

	public KuaipanException(String message) {
		super(message);
	}

	public KuaipanException(String message, Throwable cause) {
		super(message, cause);
	}
}
