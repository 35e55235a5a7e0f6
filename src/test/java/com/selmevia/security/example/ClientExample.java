/*
 * Runs the client's calls once against a running security service, in a fixed order, and prints
 * each result on stdout. First it authenticates in both ways, then it fetches authorization and
 * the user record with the super credentials and reads the SSL flag. Clearing the user's
 * authentication cache comes last, so it drops what the earlier authentications stored.
 */
package com.selmevia.security.example;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.client.realm.LunaSecurityHttpClient;

import org.apache.http.impl.client.HttpClients;

/**
 * Runs each call of the security web services client once and prints what came back.
 * Arguments: baseUrl username password superUsername superPassword.
 */
public class ClientExample {

	public static void main(String[] args) {
		// Needs at least five arguments; with fewer, an ArrayIndexOutOfBoundsException is thrown
		// here.
		String url = args[0], username = args[1], password = args[2], superUsername = args[3], superPassword = args[4];
		LunaSecurityHttpClient client = new LunaSecurityHttpClient(HttpClients.createDefault());

		System.out.println("token authentication, authenticated: " + client.getLunaAuthenticationInfo(url + "/authentication",
				new IpAddressUsernamePasswordToken(username, password.toCharArray(), "127.0.0.1")).isAuthenticated());
		System.out.println("plain authentication, authenticated: " + client.postLunaAuthenticationInfo(url + "/authentication",
				username, password, "127.0.0.1").isAuthenticated());

		// The cast assumes the client returns a CredentialsAuthorizationInfo.
		CredentialsAuthorizationInfo authz = (CredentialsAuthorizationInfo) client.getLunaAuthorizationInfo(
				url + "/authorization/{username}", username, superUsername, superPassword);
		System.out.println("roles: " + authz.getRoles() + ", permissions: " + authz.getStringPermissions()
				+ ", all permissions: " + authz.getObjectPermissions() + ", credentials id: " + authz.getCredentialsId());

		User user = client.getUserInfo(url + "/users/{username}", username, superUsername, superPassword);
		// For an unknown user getUserInfo can give null, and then this line prints null.
		System.out.println("user: " + (user == null ? null : user.getUsername() + ", " + user.getName() + ", " + user.getEmail()));
		System.out.println("SSL enabled: " + client.isSslEnabled(url + "/ssl", superUsername, superPassword));

		client.clearAuthenticationCache(url + "/authentication/cache/{username}", username, superUsername, superPassword);
		System.out.println("authentication cache cleared for " + username);
	}
}
