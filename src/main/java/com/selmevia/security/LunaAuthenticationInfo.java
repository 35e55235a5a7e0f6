/*
 * A single flag that stays false until set, so an answer that is never filled in reads as not
 * authenticated.
 */
package com.selmevia.security;

/**
 * The authentication web service's answer.
 */
public class LunaAuthenticationInfo {

	private boolean authenticated;

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
}
