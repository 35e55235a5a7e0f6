/*
 * Calls a remote security service over HTTP to fetch a user's roles and permissions, authenticate
 * a login, clear the service's authentication cache, load user details and ask whether SSL is
 * enabled. Calls made as an administrator send an "Authc" header holding Base64 "user:password",
 * while login-style calls POST an XML lunaToken body whose fields pass through escapeXml. Each
 * call builds a new RestTemplate from the superclass's createRestTemplate. Failures are handled
 * differently per call: authorization and user lookups log the error and return empty or null
 * results, authentication calls wrap it in AuthenticationException, and the SSL check rethrows it.
 */
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.publisher.common.http.PublisherHttpClient;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.permission.AllPermission;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class LunaSecurityHttpClient extends PublisherHttpClient implements LunaSecurityClient {

	/**
	 * Logger named after the runtime class, so subclasses log under their own name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	
	public LunaSecurityHttpClient(HttpClient hc) {
		super(hc);
	}

	/**
	 * Creates {@link HttpHeaders} as the super user
	 * 
	 * @param superUsername The username
	 * @param password The password
	 */
	protected HttpHeaders createSuperUserHeader(String superUsername, String password) {
		
		// Anonymous HttpHeaders subclass filled in by an instance initializer; e.g. user "a" and
		// password "b" give "a:b", sent as "Authc: YTpi". A null argument is concatenated as the
		// text "null".
		return new HttpHeaders() {
		    {
		        String authc = superUsername + ":" + password;
		        byte[] encodedAuth = Base64.getEncoder().encode(authc.getBytes(StandardCharsets.UTF_8));
		        set("Authc", new String( encodedAuth ));
		    }
		};
	}

	/**
	 * Escapes the XML special characters of a value placed in a request body.
	 */
	private static String escapeXml(String value) {
		// Null stays null and is concatenated into the body as the text "null". All five XML
		// predefined entities are escaped, e.g. "a<b" becomes "a&lt;b", so a value cannot end its
		// element early.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Fetches the user's roles and permissions with a GET; on any exception the response stays
	 * null and an info with no roles or permissions is returned instead of an error being thrown.
	 */
	@Override
	public AuthorizationInfo getLunaAuthorizationInfo(String authorizationWebServiceURL, String username,
			String authUsername, String authPassword) {

		
		if( authUsername == null || authPassword == null ) {
			logger.error("Set authUsername and authPassword.");
		}
		
		HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);
		RestTemplate restTemplate = createRestTemplate();
		
		ResponseEntity<LunaAuthorizationInfo> responseEntity = null;

		long starttime = System.currentTimeMillis();

		try {
			// The username fills the URI template variable in authorizationWebServiceURL.
			responseEntity = restTemplate.exchange(authorizationWebServiceURL, HttpMethod.GET, new HttpEntity<Object>(headers),
					LunaAuthorizationInfo.class, username);
			logger.info("username: " + username + ", authorizationWebServiceURL: " + authorizationWebServiceURL);
			if(responseEntity == null)
				logger.error("responseEntity is null");
			else
				logger.error("responseEntity status code: " + responseEntity.getStatusCode());
		} catch (Exception e) {
			logger.error("Error in getting authz info [authorizationWebServiceURL:" + authorizationWebServiceURL + ", authUsername:" + authUsername + "]", e);
			e.printStackTrace();
		}

		logger.debug("Time elapsed in getLunaAuthorizationInfo(): " + (System.currentTimeMillis() - starttime) + "ms");

		LunaAuthorizationInfo lunaAuthz = responseEntity == null ? null : responseEntity.getBody();


		logger.debug("doGetAuthorizationInfo(..): trying to get authz for user = " + username);

		Set<String> roleNames = null;
		Set<String> permissions = null;

		boolean superAdmin = false;

        if (lunaAuthz != null) {
            roleNames = lunaAuthz.getRoles();
            permissions = lunaAuthz.getPermissions();
            superAdmin = lunaAuthz.isSuperAdmin();

            if(logger.isDebugEnabled()) {
                logger.debug("Roles: ");
                
                if(roleNames != null) {
                    java.util.Iterator<String> iter = roleNames.iterator();
                    while(iter.hasNext()) {
                        String role = iter.next();
                        logger.debug(role);
                    }
                }
                logger.debug("Permissions: ");
                if(permissions != null) {
                    java.util.Iterator<String> iter = permissions.iterator();
                    while(iter.hasNext()) {
                        String perm = iter.next();
                        logger.debug(perm);
                    }
                }

                logger.debug("Is Super Admin? " + superAdmin);
            }
        }

		// Built even when the body is missing, with null role and permission sets; the credentials
		// id is copied only when a body exists.
		CredentialsAuthorizationInfo info = new CredentialsAuthorizationInfo(roleNames);
		info.setStringPermissions(permissions);

        // get credential id in web service portion
        if (lunaAuthz != null) {
            info.setCredentialsId(lunaAuthz.getCredentialsId());
        }

		// AllPermission implies every permission, so a super admin passes any Shiro permission
		// check.
		if( superAdmin ) {
			info.addObjectPermission(new AllPermission());
		}

		return info;
	}

	@Override
	public LunaAuthenticationInfo getLunaAuthenticationInfo(String authenticationWebServiceURL, AuthenticationToken token)
			throws AuthenticationException {

		// An IpAddressUsernamePasswordToken is used as is, and a plain UsernamePasswordToken is
		// copied with its host as the third argument; any other token type fails the cast with
		// ClassCastException.
		IpAddressUsernamePasswordToken ipupToken = null;

		if( token instanceof IpAddressUsernamePasswordToken ) {
			ipupToken = (IpAddressUsernamePasswordToken)token;
		}  else if( token instanceof UsernamePasswordToken ) {
			UsernamePasswordToken upToken = (UsernamePasswordToken)token;
			ipupToken = new IpAddressUsernamePasswordToken( upToken.getUsername(), upToken.getPassword(), upToken.getHost() );
		} else {
			ipupToken = (IpAddressUsernamePasswordToken)token;
		}

		String ipAddress = ipupToken.getIpAddress();
		String username = ipupToken.getUsername();
		String password = new String( ipupToken.getPassword() );

        // Refuses a null username before any request is made.
        if (username == null) {
            throw new AccountException(
                    "Null usernames are not allowed by this realm.");
        }

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_XML);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_XML));

		// Create the HttpEntity object with our headers and use it to specify the request body
		HttpEntity<String> entity = new HttpEntity<String>("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
				"<lunaToken><password>" + escapeXml(password) + "</password><username>" + 
				escapeXml(username) + "</username><ipAddress>" + escapeXml(ipAddress) + "</ipAddress></lunaToken>", headers);

		RestTemplate restTemplate = createRestTemplate();

		ResponseEntity<LunaAuthenticationInfo> response = null;

		// Any client error becomes an AuthenticationException, so Shiro treats it as a failed
		// login; the log names the URL and the username.
		try {
			response = restTemplate.postForEntity(authenticationWebServiceURL, entity, LunaAuthenticationInfo.class);

		} catch( Exception e ) {
			logger.error("Error in getting authc info [authenticationWebServiceURL:" + authenticationWebServiceURL + ", authUsername:" + username + "]", e);
			throw new AuthenticationException(e);
		} 

		LunaAuthenticationInfo lunaAuthc = response.getBody();
		
		logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());
		
		return lunaAuthc;
	}

	
	/**
	 * POSTs the admin credentials in the same lunaToken shape with an empty ipAddress, with
	 * username as the URI variable; RestTemplate exceptions are not caught here and reach the
	 * caller.
	 */
	@Override
	public void clearAuthenticationCache(String authenticationCacheWebServiceURL, String username, String authUsername, String authPassword) {

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_XML);

		// Create the HttpEntity object with our headers and use it to specify the request body
		HttpEntity<String> entity = new HttpEntity<String>("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
				"<lunaToken><password>" + escapeXml(authPassword) + "</password><username>" + 
				escapeXml(authUsername) + "</username><ipAddress></ipAddress></lunaToken>", headers);

		RestTemplate restTemplate = createRestTemplate();
		
		ResponseEntity<LunaAuthenticationInfo> response = restTemplate.
				postForEntity(authenticationCacheWebServiceURL, entity, LunaAuthenticationInfo.class, username);
		
		LunaAuthenticationInfo lunaAuthc = response.getBody();
		
		logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());
	}
	
	/**
	 * Uses the same admin header as the authorization lookup and returns null when the request
	 * fails or the body is empty.
	 */
	@Override
	public User getUserInfo(String userInfoWebServiceURL, String username, String authUsername, String authPassword) {
		
		if( authUsername == null || authPassword == null ) {
			logger.error("Set authUsername and authPassword.");
		}
		
		HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);
		RestTemplate restTemplate = createRestTemplate();
		
		ResponseEntity<User> responseEntity = null;
		
		logger.debug("username: " + username + " authUsername: " + authUsername);
		
		try {
			responseEntity = restTemplate.exchange(userInfoWebServiceURL, HttpMethod.GET, new HttpEntity<Object>(headers),
					User.class, username);
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
				
		logger.debug("responseEntity is null? " + (responseEntity == null ? "yes" : "no"));
		
		return responseEntity == null ? null : responseEntity.getBody();
	}
	
	/**
	 * True only when the body is Boolean.TRUE, so a null body gives false; client exceptions are
	 * logged and then rethrown.
	 */
	public boolean isSslEnabled(String checkSslURL, String authUsername, String authPassword) {
		
		if( authUsername == null || authPassword == null ) {
			logger.error("Set authUsername and authPassword.");
		}
		
		HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);
		RestTemplate restTemplate = createRestTemplate();
		
		ResponseEntity<Boolean> responseEntity = null;
		
		try {
			responseEntity = restTemplate.exchange(checkSslURL, HttpMethod.GET, new HttpEntity<Object>(headers),
					Boolean.class);
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			throw e;
		}
				
		return Boolean.TRUE.equals(responseEntity.getBody());
	}
	
	/**
	 * Works like getLunaAuthenticationInfo but takes the fields directly, sends no Accept header
	 * and returns the body as it is, which may be null.
	 */
	@Override
	public LunaAuthenticationInfo postLunaAuthenticationInfo(String authenticationWebServiceURL, String username,
			String password, String ipAddress) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_XML);
		
		// Create the HttpEntity object with our headers and use it to specify the request body
		HttpEntity<String> entity = new HttpEntity<String>("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
				"<lunaToken><password>" + escapeXml(password) + "</password><username>" + 
				escapeXml(username) + "</username><ipAddress>" + escapeXml(ipAddress) + "</ipAddress></lunaToken>", headers);

		RestTemplate restTemplate = createRestTemplate();
		
		ResponseEntity<LunaAuthenticationInfo> response = null;
		
		logger.debug("doGetAuthenticationInfo(..) login started. username = " + username);
		
		try {
			response = restTemplate.postForEntity(authenticationWebServiceURL, entity, LunaAuthenticationInfo.class);

		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthenticationException(e);
		}
		
		return response.getBody();
	}

	
}
