package com.kuaipan.openapi.exception;

/**
 * Stand-in for the Kuaipan open API SDK's exception for a session the service no longer accepts
 * (never authorized, signed out or expired).
 */
public class KuaipanAuthExpiredException extends KuaipanException {

	private static final long serialVersionUID = 1L;

	public KuaipanAuthExpiredException(String message) {
		super(message);
	}
}
