package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * A username and password token that carries the IP address of the caller as its host.
 */
public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {

	private static final long serialVersionUID = 1L;

	public IpAddressUsernamePasswordToken(String username, char[] password, String ipAddress) {
		super(username, password, ipAddress);
	}

	public String getIpAddress() {
		return getHost();
	}
}
