/*
 * A plain mutable bean that SecurityServicesStandIn fills for one user and serializes to XML; its
 * sets and id start as null and the flag starts as false until a setter runs.
 */
package com.selmevia.security;

import java.util.Set;

/**
 * The authorization web service's answer for a user.
 */
public class LunaAuthorizationInfo {

	private Set<String> roles;
	private Set<String> permissions;
	private boolean superAdmin;
	/**
	 * A boxed Long, so an answer without an id leaves it null rather than zero.
	 */
	private Long credentialsId;

	public Set<String> getRoles() {
		return roles;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}

	public boolean isSuperAdmin() {
		return superAdmin;
	}

	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}

	public Long getCredentialsId() {
		return credentialsId;
	}

	public void setCredentialsId(Long credentialsId) {
		this.credentialsId = credentialsId;
	}
}
