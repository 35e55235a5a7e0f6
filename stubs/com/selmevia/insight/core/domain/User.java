package com.selmevia.insight.core.domain;

/**
 * Stand-in for the user record of the insight domain, which no registry serves: the fields
 * that the security web services stand-in keeps for a user.
 */
public class User {

	private String username;
	private String name;
	private String email;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
