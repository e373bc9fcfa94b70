package com.kuaipan.openapi.model;

/**
 * Stand-in for the Kuaipan open API SDK's account information.
 */
public class KuaipanUser {

	public String user_name;
}
