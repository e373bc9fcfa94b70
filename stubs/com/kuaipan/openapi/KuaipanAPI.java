package com.kuaipan.openapi;

import android.content.Context;

import com.kuaipan.openapi.exception.KuaipanAuthExpiredException;
import com.kuaipan.openapi.exception.KuaipanException;
import com.kuaipan.openapi.exception.KuaipanIOException;
import com.kuaipan.openapi.exception.KuaipanServerException;
import com.kuaipan.openapi.model.KuaipanUser;

import java.io.IOException;

import standin.cloud.CloudDriveServer;

/**
 * Stand-in for the Kuaipan open API SDK's client, on the cloud-drive stand-in's "kdrive" service:
 * the exchange of an authorized request token for an access token, and the account information.
 */
public class KuaipanAPI {

	private final Context mContext;
	private final OauthSession mSession;

	public KuaipanAPI(Context context, OauthSession session) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mSession = session;
	}

	public OauthSession getSession() {
		return mSession;
	}

	/**
	 * Exchanges the session's authorized request token for an access token; the session is
	 * authorized afterwards.
	 */
	public void accessToken() throws KuaipanException {
		if (mSession.token == null)
			throw new KuaipanException("no request token");
		try {
			mSession.auth(server().exchange(mSession.token));
		} catch (CloudDriveServer.AuthException e) {
			throw new KuaipanException("request token not authorized", e);
		} catch (IOException e) {
			throw new KuaipanIOException("exchange failed", e);
		}
	}

	/** The signed-in account's information. */
	public KuaipanUser accountInfo() throws KuaipanIOException, KuaipanServerException,
			KuaipanAuthExpiredException {
		if (!mSession.isAuth())
			throw new KuaipanAuthExpiredException("not authorized");
		try {
			KuaipanUser user = new KuaipanUser();
			user.user_name = server().getUser(mSession.token);
			return user;
		} catch (CloudDriveServer.AuthException e) {
			throw new KuaipanAuthExpiredException(e.getMessage());
		} catch (IOException e) {
			throw new KuaipanIOException("account info failed", e);
		}
	}

	private CloudDriveServer server() {
		return CloudDriveServer.get(mContext, "kdrive");
	}
}
