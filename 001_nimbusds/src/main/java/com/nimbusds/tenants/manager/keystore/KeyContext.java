package com.nimbusds.tenants.manager.keystore;

/**
 * Key contexts of a tenant key store.
 */
public enum KeyContext {


	/**
	 * OpenID Provider / Authorisation Server keys.
	 */
	OP,


	/**
	 * OpenID Federation keys.
	 */
	FEDERATION
}
