/*
 * Gates requests with Shiro, letting a caller through if it presents the configured service token
 * header, connects straight from a loopback address with no proxy headers, or is logged in as the
 * configured service user. Otherwise it requires every mapped permission, or leaves the decision
 * to the form-authentication superclass when no permissions are mapped. isAccessAllowed stores a
 * rejection reason as a request attribute, and onAccessDenied reads it to log the rejection and
 * send 401 or 403. Rejection warnings are limited to one per minute, and the two atomic fields
 * that do this are shared by all request threads.
 */
package com.selmevia.security.client.filter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAnonymousFilter extends FormAuthenticationFilter {
	
	public static final String SERVICE_TOKEN_HEADER = "X-Luna-Service-Token";
	/**
	 * Key of the request attribute that carries the rejection reason from isAccessAllowed to
	 * onAccessDenied; the class-name prefix keeps it apart from other attributes.
	 */
	private static final String REJECTION_REASON_ATTRIBUTE = LocalAnonymousFilter.class.getName() + ".rejectionReason";
	/**
	 * If any one of these headers is present, whatever its value, the loopback path is refused,
	 * since the remote address may then be a proxy's rather than the caller's.
	 */
	private static final String[] PROXY_HEADERS = { "X-Forwarded-For", "Forwarded", "X-Real-IP", "X-Forwarded-Host", 
			"X-Forwarded-Server", "X-Client-IP", "True-Client-IP", "CF-Connecting-IP" };	
	private static final long WARN_INTERVAL_MILLIS = 60_000L;
	
	private static final Logger logger = LoggerFactory.getLogger(LocalAnonymousFilter.class);
	
	/**
	 * Time of the last warning written, where 0 means none yet; suppressedRejections counts the
	 * rejections dropped since then.
	 */
	private final AtomicLong lastWarnMillis = new AtomicLong();
	private final AtomicLong suppressedRejections = new AtomicLong();
			
	/**
	 * Volatile so values set at configuration time are seen by request threads; a null or blank
	 * value turns the matching check off.
	 */
	private volatile String serviceToken; 
	private volatile String serviceUsername; 
	
	public LocalAnonymousFilter() {
		super();
	}
	
	public void setServiceToken(String serviceToken) {
		this.serviceToken = serviceToken == null ? null : serviceToken.trim();
	}
	
	public void setServiceUsername(String serviceUsername) {
		this.serviceUsername = serviceUsername == null ? null : serviceUsername.trim();
	}
		
	/**
	 * Allows access to local resources for requests that carry the configured service token,
	 * come directly from the loopback address, or are made by the configured service user.
	 * Otherwise:
	 * <ul>
	 *   <li> When mappedValue is present, an authenticated subject needs all listed permissions.</li>
	 *   <li> When mappedValue is not present or is empty, the superclass decides.</li>
	 * </ul>
	 */
	@Override
	protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, 
			Object mappedValue) {
		
		final HttpServletRequest httpRequest = (request instanceof HttpServletRequest) ?
				(HttpServletRequest)request : null;
		
		// Reads the volatile field once so the blank check and the comparison see the same value.
		final String token = serviceToken;
		if (httpRequest != null && token != null && !token.trim().isEmpty()) {
			String suppliedToken = httpRequest.getHeader(SERVICE_TOKEN_HEADER);
			// The configured token was trimmed by its setter but the supplied one is not, so "
			// abc" does not match "abc"; MessageDigest.isEqual compares the whole byte arrays, and
			// its running time does not depend on where they first differ.
			if (suppliedToken != null 
					&& !suppliedToken.trim().isEmpty()
					&& suppliedToken.length() <= 256
					&& MessageDigest.isEqual(
							token.getBytes(StandardCharsets.UTF_8), suppliedToken.getBytes(StandardCharsets.UTF_8))) {
				
				return true;
			}
		}
		
		// A null result means a direct loopback call; otherwise the reason is kept for the log.
		String networkReason = loopbackFailureReason(request, httpRequest);
		if (networkReason == null) {
			return true;
		}
		
		Subject subject = getSubject(request, response);
		
		String username = serviceUsername;
		// The principal must be a String equal to the service username, ignoring case, e.g. "Svc"
		// matches "svc".
		if (username != null && !username.trim().isEmpty() && 
				subject.isAuthenticated()) {
			
			Object principal = subject.getPrincipal();
			if (principal instanceof String  
					&& username.equalsIgnoreCase((String)principal)) {
				
				return true;
			}
		}
		
		// mappedValue is cast to String[], and an authenticated subject needs all of the listed
		// permissions; a logged-in subject that lacks them is logged as "insufficient permission"
		// rather than with the network reason.
		if (mappedValue != null && ((String[])mappedValue).length != 0) {
			if (subject.isAuthenticated() 
					&& subject.isPermittedAll((String[])mappedValue)) {
				return true;
			}
			
			request.setAttribute(REJECTION_REASON_ATTRIBUTE, 
					(subject.isAuthenticated() ? "insufficient permission" : networkReason));
			return false;
				
		} else if (super.isAccessAllowed(request, response, mappedValue)) {
			// Access permitted by the superclass.
			return true;
		}
		
		// Reached only when no permissions are mapped and the superclass also refuses.
		request.setAttribute(REJECTION_REASON_ATTRIBUTE, networkReason);
		return false;
	}
	
	/**
	 * Chooses 401 when the subject has no principal and 403 otherwise, and returning false stops
	 * the filter chain for this request.
	 */
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response)
			throws Exception {
		
		Subject subject = getSubject(request, response);
		
		int status = (subject.getPrincipal() == null) ?
				HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN;	
		
		Object reason = request.getAttribute(REJECTION_REASON_ATTRIBUTE);
		String uri = (request instanceof HttpServletRequest) ? 
					((HttpServletRequest)request).getRequestURI() : null;
		logRejection(uri, request.getRemoteAddr(), 
				(reason instanceof String) ? (String)reason : "access denied");	
		
		if (response instanceof HttpServletResponse) {
			HttpServletResponse httpResponse = (HttpServletResponse)response;
			// sendError is skipped once the response is committed, because the servlet API throws
			// IllegalStateException in that case.
			if (!httpResponse.isCommitted()) {
				httpResponse.sendError(status);
			}
		}
		
		return false;
	}
		
	/**
	 * Returns null only for an HTTP request with none of the proxy headers whose remote address is
	 * an IP literal that resolves as loopback; every other case returns a reason string.
	 */
	private String loopbackFailureReason(ServletRequest request, HttpServletRequest httpRequest) {
		
		if (httpRequest == null) {
			return "not loopback";
		}
		
		for (String header : PROXY_HEADERS) {
			if (httpRequest.getHeader(header) != null) {
				return "proxy header " + header;
			}
		}
		
		String remoteAddr = request.getRemoteAddr();
		if (remoteAddr == null) {
			return "not loopback";
		}
		
		// An IPv6 zone suffix is removed first, e.g. "0:0:0:0:0:0:0:1%1" becomes
		// "0:0:0:0:0:0:0:1", which then counts as loopback.
		if (remoteAddr.indexOf(':') >= 0) { // IPv6
			int zoneIndex = remoteAddr.indexOf('%');
			if (zoneIndex >= 0) {
				remoteAddr = remoteAddr.substring(0, zoneIndex);
			}
		}
		
		try {
			// isIpLiteral runs first so getByName is given only literals and never looks up a host
			// name such as "localhost".
			if (isIpLiteral(remoteAddr) && 
					InetAddress.getByName(remoteAddr).isLoopbackAddress()) {
				
				return null;
			}
			
		} catch (UnknownHostException ex) {
			 // If we get here, the address is not a valid literal
			 // and must be rejected.
			return "not loopback";
		}
		
		return "not loopback";
	}
	
	/**
	 * The compare-and-set loop lets exactly one thread per interval write the warning; a thread
	 * that loses the race retries, and a clock that goes backwards reopens the slot. For example,
	 * with a warning at t=0s, a rejection at t=30s is only counted, and one at t=61s logs with "(1
	 * similar suppressed)".
	 */
	private void logRejection(String uri, String remoteAddr, String reason) {
		
		long now = System.currentTimeMillis();
		
		for (;;) {
			long previous = this.lastWarnMillis.get();
			if (previous == 0L || now < previous || 
					(now - previous >= WARN_INTERVAL_MILLIS)) {
				
				if (this.lastWarnMillis.compareAndSet(previous, now)) {
					break;
				}
				continue;
			}
			
			this.suppressedRejections.incrementAndGet();
			return;	
		}
		
		// getAndSet reads the count and resets it in one step, so no rejection is counted twice.
		long suppressed = this.suppressedRejections.getAndSet(0L);
		String suffix = (suppressed == 0L) ? "" : " (" + suppressed + " similar suppressed)";
		
		logger.warn("Rejected internal call {} from {} ({}){}", 
				sanitize(uri), sanitize(remoteAddr), reason, suffix);
	}
	
	/**
	 * Turns null into "?", keeps at most 200 characters and replaces control, line-separator and
	 * paragraph-separator characters with '?', so request data cannot split or forge log lines.
	 */
	private String sanitize(String value) {
		
		if (value == null) {
			return "?";
		}
		
		StringBuilder safe = new StringBuilder(Math.min(value.length(), 200));
			
		for (int i = 0; i < value.length() && i < 200; i++) {
			char c = value.charAt(i);
			
			int type = Character.getType(c);
			safe.append(!Character.isISOControl(c) && 
					type != Character.LINE_SEPARATOR && type != Character.PARAGRAPH_SEPARATOR 
					? c : '?');
		}
		return safe.toString();
	}
	
	private boolean isIpLiteral(String address) {
		
		if (address == null) {
			return false;
		} 
		
		if (address.indexOf(':') >= 0) { // IPv6
			return address.matches("[0-9a-fA-F:.]+");
		}
		
		return address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
	}
}
