/*
 * Contract for the calls to the security web services: checking a token or plain credentials, and
 * fetching or clearing data about one user. The calls other than authentication also take a
 * separate auth username and password besides the user they concern.
 */
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.LunaAuthenticationInfo;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;

/**
 * Client of the security web services. Each URL may hold a URI template variable that the
 * username fills.
 */
public interface LunaSecurityClient {

	AuthorizationInfo getLunaAuthorizationInfo(String authorizationWebServiceURL, String username,
			String authUsername, String authPassword);

	/**
	 * This is the only method here that declares AuthenticationException, so its callers should be
	 * ready for that failure.
	 */
	LunaAuthenticationInfo getLunaAuthenticationInfo(String authenticationWebServiceURL, AuthenticationToken token)
			throws AuthenticationException;

	void clearAuthenticationCache(String authenticationCacheWebServiceURL, String username, String authUsername, String authPassword);

	User getUserInfo(String userInfoWebServiceURL, String username, String authUsername, String authPassword);

	LunaAuthenticationInfo postLunaAuthenticationInfo(String authenticationWebServiceURL, String username,
			String password, String ipAddress);
}
