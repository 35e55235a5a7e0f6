/*
 * Tests LunaSecurityHttpClient against one SecurityServicesStandIn HTTP server that all the tests
 * share. The server starts on a random loopback port before them and stops after them. Each test
 * calls the client with URLs on that server and checks either the returned objects or the server's
 * authentication cache. The authentication endpoint fills that cache and the cache endpoint
 * empties it. The cache lives for the whole class, so any test that reads it writes the entry
 * itself first. The accounts file path is relative to the working directory.
 */
package com.selmevia.security.client.realm;

import static org.junit.jupiter.api.Assertions.*;

import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.stub.SecurityServicesStandIn;

import java.util.Set;

import org.apache.http.impl.client.HttpClients;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.permission.AllPermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;

class LunaSecurityHttpClientTest {

	static SecurityServicesStandIn service;
	static String url;
	/**
	 * Built for each test instance on top of a default Apache HttpClient.
	 */
	final LunaSecurityHttpClient client = new LunaSecurityHttpClient(HttpClients.createDefault());

	@BeforeAll
	static void startService() throws Exception {
		service = new SecurityServicesStandIn(0, "stubs/accounts.properties");
		// The server is created with port 0, so the port actually bound is read back from it.
		url = "http://localhost:" + service.server.getAddress().getPort();
	}

	@AfterAll
	static void stopService() {
		// stop(0) closes the server without waiting for open exchanges.
		service.server.stop(0);
	}

	/**
	 * Asks for a user's authorization with portal as the auth username; the cast holds only if the
	 * client returns a CredentialsAuthorizationInfo.
	 */
	CredentialsAuthorizationInfo authorization(String username, String superPassword) {
		return (CredentialsAuthorizationInfo) client.getLunaAuthorizationInfo(url + "/authorization/{username}", username,
				"portal", superPassword);
	}

	@Test
	void tokenAuthentication() {
		assertTrue(client.getLunaAuthenticationInfo(url + "/authentication",
				new IpAddressUsernamePasswordToken("bob", "builder".toCharArray(), "10.0.0.7")).isAuthenticated());
		// The token's host is what reaches the server as ipAddress, and it is stored under the
		// username.
		assertEquals("10.0.0.7", service.authenticationCache.get("bob"));
	}

	@Test
	void plainAuthentication() {
		assertTrue(client.postLunaAuthenticationInfo(url + "/authentication", "bob", "builder", "10.0.0.8").isAuthenticated());
		// The server has no context for /missing and answers 404; the client is expected to turn
		// that into AuthenticationException.
		assertThrows(AuthenticationException.class, () -> client.postLunaAuthenticationInfo(url + "/missing", "bob", "builder", "10.0.0.8"));
	}

	@Test
	void authorizationInfo() {
		CredentialsAuthorizationInfo info = authorization("bob", "portal-secret");
		assertEquals(Set.of("viewer"), info.getRoles());
		assertEquals(Set.of("report:read"), info.getStringPermissions());
		// The literal is a Long because assertEquals(Object, Object) would compare an Integer with
		// a Long and fail.
		assertEquals(102L, info.getCredentialsId());
		// Expects no object permissions here, unlike the portal account in authorizationRules.
		assertNull(info.getObjectPermissions());
	}

	@Test
	void clearAuthenticationCache() {
		client.postLunaAuthenticationInfo(url + "/authentication", "bob", "builder", "10.0.0.9");
		client.clearAuthenticationCache(url + "/authentication/cache/{username}", "bob", "portal", "portal-secret");
		assertFalse(service.authenticationCache.containsKey("bob"));
	}

	@Test
	void userInfo() {
		assertEquals("alice@example.com", client.getUserInfo(url + "/users/{username}", "alice", "portal", "portal-secret").getEmail());
		// For an unknown user the server answers 404, and the client is expected to return null.
		assertNull(client.getUserInfo(url + "/users/{username}", "nobody", "portal", "portal-secret"));
	}

	@Test
	void sslEnabled() {
		assertTrue(client.isSslEnabled(url + "/ssl", "portal", "portal-secret"));
		// A wrong auth password makes /ssl answer 401, which is expected to surface as Spring's
		// HttpClientErrorException.
		assertThrows(HttpClientErrorException.class, () -> client.isSslEnabled(url + "/ssl", "portal", "wrong"));
	}

	@Test
	void authenticationTokenRules() {
		// A plain token's host becomes the IP address, and XML special characters are escaped.
		assertTrue(client.getLunaAuthenticationInfo(url + "/authentication",
				new UsernamePasswordToken("alice", "w<&>nderland", "10.1.2.3")).isAuthenticated());
		assertEquals("10.1.2.3", service.authenticationCache.get("alice"));
		// A null username is expected to be refused as AccountException.
		assertThrows(AccountException.class, () -> client.getLunaAuthenticationInfo(url + "/authentication",
				new UsernamePasswordToken(null, "builder")));
		assertThrows(AuthenticationException.class, () -> client.getLunaAuthenticationInfo(url + "/missing",
				new UsernamePasswordToken("bob", "builder")));
	}

	@Test
	void authorizationRules() {
		// The portal account is expected to come back with AllPermission as its first object
		// permission.
		assertInstanceOf(AllPermission.class, authorization("portal", "portal-secret").getObjectPermissions().iterator().next());
		// With a wrong auth password the server answers 401 with no body; the test expects an info
		// with null roles, not an exception.
		assertNull(authorization("alice", "wrong").getRoles());
	}
}
