package com.mojang.authlib.properties;

/** Stand-in for authlib's profile property; the signature is null when unsigned. */
public record Property(String name, String value, String signature) {
	public Property(String name, String value) {
		this(name, value, null);
	}
}
