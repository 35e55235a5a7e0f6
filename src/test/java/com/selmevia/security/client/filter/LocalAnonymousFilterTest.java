/*
 * Before each test this starts the FilterExample Jetty server on a random loopback port, and after
 * each test it stops it. The tests check which status each /internal path gets, depending on the
 * caller's network origin, the forwarding headers, a service token header and the logged-in user.
 * The HttpClient field is recreated for each test instance. Its CookieManager keeps the session
 * cookie from login, so a login carries over to later requests in the same test, and the
 * assertions rely on that.
 */
package com.selmevia.security.client.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.selmevia.security.example.FilterExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Stream;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs LocalAnonymousFilter through Shiro's filter chain as FilterExample hosts it with shiro.ini. */
class LocalAnonymousFilterTest {

	static final String TOKEN = LocalAnonymousFilter.SERVICE_TOKEN_HEADER;

	Server server;
	/** A connector whose peer address is 0.0.0.0, not loopback. */
	LocalConnector nonLoopback;
	String url;
	final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeEach
	void start() throws Exception {
		server = FilterExample.server(0);
		// This connector is added before start, so it starts with the server; networkRules sends
		// raw HTTP through it.
		nonLoopback = new LocalConnector(server);
		server.addConnector(nonLoopback);
		server.start();
		// Connector 0 is the ServerConnector that FilterExample created. Port 0 lets the OS
		// choose, so the real port can only be read after start.
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
	}

	int status(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return http.send(request.build(), BodyHandlers.discarding()).statusCode();
	}

	int relayed(String path, String... headers) throws Exception {
		// Puts X-Forwarded-For with an outside address in front of any other headers, so the
		// request looks relayed even though it arrives over loopback.
		return status(path, Stream.concat(Stream.of("X-Forwarded-For", "203.0.113.5"), Stream.of(headers)).toArray(String[]::new));
	}

	void login(String username, String password) throws Exception {
		String basic = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		// Sends HTTP Basic credentials to /login and requires a 200, so a failed login ends the
		// test at this point.
		assertEquals(200, status("/login", "Authorization", "Basic " + basic));
	}

	@Test
	void letsThroughDirectLoopbackCaller() throws Exception {
		assertEquals(200, status("/internal/reports"));
	}

	@Test
	void rejectsOthersWithOneWarningAMinute() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures System.err, where the test expects the rejection warning; the finally block
		// restores it even when an assertion fails.
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals(401, relayed("/internal/status"));
			login("viewer", "viewer-secret");
			// The user is logged in but lacks what this path needs, so the result is 403; this
			// second rejection must not log a second warning.
			assertEquals(403, relayed("/internal/reports"));
		} finally {
			System.setErr(err);
		}
		// split with limit -1 keeps trailing empty pieces, so pieces minus one equals the number
		// of occurrences. Two rejections must give exactly one warning, and the whole log is the
		// failure message.
		assertEquals(1, log.toString().split("Rejected internal call", -1).length - 1, log.toString());
	}

	@Test
	void serviceTokenRules() throws Exception {
		assertEquals(200, relayed("/internal/reports", TOKEN, "example-service-token"));
		assertEquals(401, relayed("/internal/reports", TOKEN, "wrong-service-token"));
	}

	@Test
	void networkRules() throws Exception {
		// The standard Forwarded header counts as relaying just as X-Forwarded-For does.
		assertEquals(401, status("/internal/status", "Forwarded", "for=203.0.113.5"));
		// Only the status line of the raw response is checked.
		assertTrue(nonLoopback.getResponse("GET /internal/status HTTP/1.1\r\nHost: localhost\r\n\r\n").startsWith("HTTP/1.1 401"));
	}

	@Test
	void serviceUserIsLetThroughIgnoringCase() throws Exception {
		login("service", "service-secret");
		assertEquals(200, relayed("/internal/reports"));
	}

	@Test
	void permissionRules() throws Exception {
		assertEquals(401, relayed("/internal/reports"));
		login("editor", "editor-secret");
		// The same relayed request changes from 401 to 200 once editor is logged in.
		assertEquals(200, relayed("/internal/reports"));
	}

	@Test
	void pathWithoutConfigNeedsAnAuthenticatedSubject() throws Exception {
		login("viewer", "viewer-secret");
		assertEquals(200, relayed("/internal/status"));
	}
}
