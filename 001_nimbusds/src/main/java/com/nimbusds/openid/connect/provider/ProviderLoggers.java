package com.nimbusds.openid.connect.provider;

import org.apache.logging.log4j.LogManager;

/**
 * Provider loggers.
 */
public final class ProviderLoggers {
	
	
	/**
	 * The main logger.
	 */
	public static final org.apache.logging.log4j.Logger MAIN = LogManager.getLogger("MAIN");
	
	
	/**
	 * The config logger.
	 */
	public static final org.apache.logging.log4j.Logger CONFIG = LogManager.getLogger("CONFIG");
	
	
	/**
	 * The OpenID Connect provider discovery logger.
	 */
	public static final org.apache.logging.log4j.Logger DISCOVERY = LogManager.getLogger("DISCOVERY");
	
	
	/**
	 * The OpenID Connect dynamic client registration logger.
	 */
	public static final org.apache.logging.log4j.Logger REGISTRATION = LogManager.getLogger("CLIENT-REG");
	
	
	/**
	 * The OpenID Federation-based client registration logger.
	 */
	public static final org.apache.logging.log4j.Logger FED_REGISTRATION = LogManager.getLogger("FED-REG");
	
	
	/**
	 * The OAuth 2.0 Pushed Authorization Request (PAR) logger.
	 */
	public static final org.apache.logging.log4j.Logger PAR = LogManager.getLogger("PAR");
	
	
	/**
	 * The OAuth 2.0 (OIDC) indirect authorisation (session creation) logger.
	 */
	public static final org.apache.logging.log4j.Logger AUTHZ = LogManager.getLogger("AUTHZ-SESSION");
	
	
	/**
	 * The OAuth 2.0 (OIDC) direct authorisation endpoint logger.
	 */
	public static final org.apache.logging.log4j.Logger DIRECT_AUTHZ = LogManager.getLogger("DIRECT-AUTHZ");
	
	
	/**
	 * The OAuth 2.0 (OIDC) token endpoint logger.
	 */
	public static final org.apache.logging.log4j.Logger TOKEN = LogManager.getLogger("TOKEN");
	
	
	/**
	 * The OAuth 2.0 (OIDC) token introspection logger.
	 */
	public static final org.apache.logging.log4j.Logger TOKEN_INTROSPECTION = LogManager.getLogger("TOKEN-INTROSPECT");
	
	
	/**
	 * The OAuth 2.0 (OIDC) token revocation logger.
	 */
	public static final org.apache.logging.log4j.Logger TOKEN_REVOCATION = LogManager.getLogger("TOKEN-REVOKE");
	
	
	/**
	 * The OpenID Connect UserInfo endpoint logger.
	 */
	public static final org.apache.logging.log4j.Logger USERINFO = LogManager.getLogger("USERINFO");
	
	
	/**
	 * The RP-initiated logout logger.
	 */
	public static final org.apache.logging.log4j.Logger LOGOUT = LogManager.getLogger("LOGOUT");
	
	
	/**
	 * The OpenID Front-Channel Logout 1.0 request and post-logout
	 * redirect logger.
	 */
	public static final org.apache.logging.log4j.Logger FRONT_CHANNEL_LOGOUT = LogManager.getLogger("FC-LOGOUT");
	
	
	/**
	 * The OpenID Connect Back-Channel Logout 1.0 logger.
	 */
	public static final org.apache.logging.log4j.Logger BACK_CHANNEL_LOGOUT = LogManager.getLogger("BC-LOGOUT");
	
	
	/**
	 * The OpenID Connect Session Management 1.0 logger.
	 */
	public static final org.apache.logging.log4j.Logger CHECK_SESSION = LogManager.getLogger("CHECK-SESSION");
	
	
	/**
	 * The CIBA logger.
	 */
	public static final org.apache.logging.log4j.Logger CIBA = LogManager.getLogger("CIBA");
	
	
	/**
	 * The Security Token Service (STS) logger.
	 */
	public static final org.apache.logging.log4j.Logger STS = LogManager.getLogger("STS");
	
	
	/**
	 * The Web Service Bearer (WSB) Token logger.
	 */
	public static final org.apache.logging.log4j.Logger WSB = LogManager.getLogger("WSB");
}
