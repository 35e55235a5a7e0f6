/*
 * Shiro's SimpleAuthorizationInfo built from a role set, plus a credentials id that stays null
 * until setCredentialsId is called after construction.
 */
package com.selmevia.security;

import java.util.Set;

import org.apache.shiro.authz.SimpleAuthorizationInfo;

/**
 * Shiro authorization info that also carries the user's credentials id.
 */
public class CredentialsAuthorizationInfo extends SimpleAuthorizationInfo {

	private static final long serialVersionUID = 1L;

	private Long credentialsId;

	public CredentialsAuthorizationInfo(Set<String> roles) {
		super(roles);
	}

	public Long getCredentialsId() {
		return credentialsId;
	}

	public void setCredentialsId(Long credentialsId) {
		this.credentialsId = credentialsId;
	}
}
