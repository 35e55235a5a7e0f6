/*
 * Runs an HTTP server on the loopback address, started by the constructor, which answers in XML
 * from accounts loaded from a properties file. A sign-in posts an XML token with username,
 * password and ipAddress; when the password matches, the username and address go into the shared
 * authenticationCache, and a cache request signed with the superuser's token removes one entry.
 * Authorization, user and ssl requests need an Authc header holding the superuser's Base64
 * credentials, else 401 with no body; a username without a password key gives 404.
 */
package com.selmevia.security.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the security web services, a sign-in server that can't be had here. It serves on
 * localhost, reads its accounts from a properties file (stubs/accounts.properties) and answers in
 * XML:
 * POST /authentication, POST /authentication/cache/{username}, GET /authorization/{username},
 * GET /users/{username} and GET /ssl. Start: SecurityServicesStandIn port [accounts file].
 */
public class SecurityServicesStandIn {

	private final XmlMapper xml = new XmlMapper();
	private final Properties accounts = new Properties();
	/** Authenticated usernames and the IP address they came from. */
	public final Map<String, String> authenticationCache = new ConcurrentHashMap<>();
	public final HttpServer server;

	public SecurityServicesStandIn(int port, String accountsFile) throws IOException {
		try (Reader in = Files.newBufferedReader(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
			accounts.load(in);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/authentication", this::authenticate);
		server.createContext("/authentication/cache/", this::clearCache);
		server.createContext("/authorization/", exchange -> answerForUser(exchange, this::authorization));
		server.createContext("/users/", exchange -> answerForUser(exchange, this::user));
		server.createContext("/ssl", exchange -> answer(exchange, superUserSent(exchange) ? 200 : 401,
				Boolean.valueOf(accounts.getProperty("ssl"))));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SecurityServicesStandIn standIn = new SecurityServicesStandIn(Integer.parseInt(args[0]),
				args.length > 1 ? args[1] : "stubs/accounts.properties");
		System.out.println("Security web services stand-in on http://localhost:" + standIn.server.getAddress().getPort());
	}

	private void authenticate(HttpExchange exchange) throws IOException {
		JsonNode token = xml.readTree(exchange.getRequestBody());
		String username = token.path("username").asText();
		boolean authenticated = passwordMatches(username, token.path("password").asText());
		if (authenticated) {
			authenticationCache.put(username, token.path("ipAddress").asText());
		}
		answer(exchange, 200, authenticationInfo(authenticated));
	}

	private void clearCache(HttpExchange exchange) throws IOException {
		JsonNode token = xml.readTree(exchange.getRequestBody());
		boolean superUser = isSuperUser(token.path("username").asText(), token.path("password").asText());
		if (superUser) {
			String username = usernameInPath(exchange);
			System.out.println("Dropped from the authentication cache: " + username + " (IP address "
					+ authenticationCache.remove(username) + ")");
		}
		answer(exchange, 200, authenticationInfo(superUser));
	}

	private Object authorization(String username) {
		LunaAuthorizationInfo info = new LunaAuthorizationInfo();
		info.setRoles(set(username + ".roles"));
		info.setPermissions(set(username + ".permissions"));
		info.setSuperAdmin(Boolean.parseBoolean(accounts.getProperty(username + ".superAdmin")));
		info.setCredentialsId(Long.valueOf(accounts.getProperty(username + ".credentialsId")));
		return info;
	}

	private Object user(String username) {
		User user = new User();
		user.setUsername(username);
		user.setName(accounts.getProperty(username + ".name"));
		user.setEmail(accounts.getProperty(username + ".email"));
		return user;
	}

	private void answerForUser(HttpExchange exchange, Function<String, Object> lookup) throws IOException {
		String username = usernameInPath(exchange);
		if (!superUserSent(exchange)) {
			answer(exchange, 401, null);
		} else if (accounts.getProperty(username + ".password") == null) {
			answer(exchange, 404, null);
		} else {
			answer(exchange, 200, lookup.apply(username));
		}
	}

	/** The header Authc holds Base64 of "superuser:password". */
	private boolean superUserSent(HttpExchange exchange) {
		String authc = exchange.getRequestHeaders().getFirst("Authc");
		if (authc == null) {
			return false;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authc), StandardCharsets.UTF_8).split(":", 2);
		return credentials.length == 2 && isSuperUser(credentials[0], credentials[1]);
	}

	private boolean isSuperUser(String username, String password) {
		return username.equals(accounts.getProperty("superuser")) && passwordMatches(username, password);
	}

	private boolean passwordMatches(String username, String password) {
		return password.equals(accounts.getProperty(username + ".password"));
	}

	private static String usernameInPath(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static LunaAuthenticationInfo authenticationInfo(boolean authenticated) {
		LunaAuthenticationInfo info = new LunaAuthenticationInfo();
		info.setAuthenticated(authenticated);
		return info;
	}

	private Set<String> set(String key) {
		String value = accounts.getProperty(key, "");
		return value.isEmpty() ? new TreeSet<>() : new TreeSet<>(Arrays.asList(value.split(",")));
	}

	private void answer(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = status != 200 ? new byte[0] : xml.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
