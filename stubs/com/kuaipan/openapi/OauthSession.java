package com.kuaipan.openapi;

/**
 * Stand-in for the Kuaipan open API SDK's OAuth session. token is the request token while the
 * sign-in is under way and the access token once KuaipanAPI.accessToken() has exchanged it; the
 * session is authorized from then on, until unAuth().
 */
public class OauthSession {

	public String token;

	private boolean mAuth;

	/** A session with no token yet, or with the request token given. */
	public OauthSession(String requestToken) {
		token = requestToken;
	}

	/** A session restored from a saved access token. */
	public static OauthSession restore(String accessToken) {
		OauthSession s = new OauthSession(accessToken);
		s.mAuth = accessToken != null;
		return s;
	}

	public boolean isAuth() {
		return mAuth;
	}

	/** Forgets the authorization and the token. */
	public void unAuth() {
		mAuth = false;
		token = null;
	}

	void auth(String accessToken) {
		token = accessToken;
		mAuth = true;
	}
}
