package com.kuaipan.openapi.exception;

/**
 * Stand-in for the Kuaipan open API SDK's exception for an error the service answered.
 */
public class KuaipanServerException extends KuaipanException {

	private static final long serialVersionUID = 1L;

	public KuaipanServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
