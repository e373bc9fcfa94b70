package com.kuaipan.openapi.exception;

/**
 * Stand-in for the Kuaipan open API SDK's exception for a failed connection or transfer.
 */
public class KuaipanIOException extends KuaipanException {

	private static final long serialVersionUID = 1L;

	public KuaipanIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
