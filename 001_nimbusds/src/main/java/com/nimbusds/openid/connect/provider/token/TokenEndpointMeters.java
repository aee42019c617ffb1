package com.nimbusds.openid.connect.provider.token;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.device.DeviceAuthorizationGrantError;

/**
 * Token endpoint passive meters.
 */
public class TokenEndpointMeters {


	/**
	 * Rate meters by grant type.
	 */
	public static class MetersByGrant {


		/**
		 * The successful token requests.
		 */
		public final Meter successfulRequests = new Meter();


		/**
		 * The invalid client errors.
		 */
		public final Meter invalidClientErrors = new Meter();


		/**
		 * The unauthorised client errors.
		 */
		public final Meter unauthorizedClientErrors = new Meter();


		/**
		 * The invalid authorisation grant request errors.
		 */
		public final Meter invalidGrantErrors = new Meter();


		/**
		 * The invalid scope errors.
		 */
		public final Meter invalidScopeErrors = new Meter();


		/**
		 * The server errors.
		 */
		public final Meter serverErrors = new Meter();


		/**
		 * Timer for the token request handler.
		 */
		public final Timer handlerTimer = new Timer();


		/**
		 * Creates a new set of meters by grant type.
		 *
		 * @param nameSpace The name space for the meters.
		 */
		public MetersByGrant(final String nameSpace) {

			// Each meter is registered under the grant's name space prefix, e.g.
			// "tokenEndpoint.code." + "successfulRequests" gives
			// "tokenEndpoint.code.successfulRequests".
			MonitorRegistries.register(nameSpace + "successfulRequests", successfulRequests);
			MonitorRegistries.register(nameSpace + "invalidClientErrors", invalidClientErrors);
			MonitorRegistries.register(nameSpace + "unauthorizedClientErrors", unauthorizedClientErrors);
			MonitorRegistries.register(nameSpace + "invalidGrantErrors", invalidGrantErrors);
			MonitorRegistries.register(nameSpace + "invalidScopeErrors", invalidScopeErrors);
			MonitorRegistries.register(nameSpace + "serverErrors", serverErrors);
			MonitorRegistries.register(nameSpace + "handlerTimer", handlerTimer);
		}
	}


	/**
	 * The authorisation code grants.
	 */
	public final MetersByGrant code = new MetersByGrant("tokenEndpoint.code.");


	/**
	 * The refresh token grants.
	 */
	public final MetersByGrant refreshToken = new MetersByGrant("tokenEndpoint.refreshToken.");


	/**
	 * The resource owner password credentials grants.
	 */
	public final MetersByGrant passwordGrant = new MetersByGrant("tokenEndpoint.password.");


	/**
	 * The client credentials grants.
	 */
	public final MetersByGrant clientCredentials = new MetersByGrant("tokenEndpoint.clientCredentials.");


	/**
	 * The JWT Bearer grants.
	 */
	public final MetersByGrant jwtBearer = new MetersByGrant("tokenEndpoint.jwtBearer.");


	/**
	 * The SAML 2.0 Bearer grants.
	 */
	public final MetersByGrant saml2Bearer = new MetersByGrant("tokenEndpoint.saml2Bearer.");


	/**
	 * The token exchange grants.
	 */
	public final MetersByGrant tokenExchange = new MetersByGrant("tokenEndpoint.tokenExchange.");


	/**
	 * The CIBA grants.
	 */
	public final MetersByGrant ciba = new MetersByGrant("tokenEndpoint.ciba.");


	/**
	 * The invalid requests meter.
	 */
	public final Meter invalidRequests = new Meter();


	/**
	 * The unsupported grant requests meter.
	 */
	public final Meter unsupportedGrantRequests = new Meter();


	/**
	 * Creates a new token endpoint meters set.
	 */
	public TokenEndpointMeters() {

		// These two meters are not tied to a grant type, so they are registered without a grant
		// prefix.
		MonitorRegistries.register("tokenEndpoint.invalidRequests", invalidRequests);
		MonitorRegistries.register("tokenEndpoint.unsupportedGrantRequests", unsupportedGrantRequests);
	}


	/**
	 * Meters the token request and response in the appropriate meters.
	 *
	 * @param tokenRequest  The token request. Must not be {@code null}.
	 * @param tokenResponse The token response. Must not be {@code null}.
	 */
	public void meter(final TokenRequest tokenRequest, final TokenResponse tokenResponse) {

		// Any response other than an AccessTokenResponse is cast to TokenErrorResponse, so other
		// TokenResponse subtypes would fail with a ClassCastException.
		if (tokenResponse instanceof AccessTokenResponse) {

			meterSuccess(tokenRequest);

		} else {
			TokenErrorResponse errorResponse = (TokenErrorResponse) tokenResponse;

			meterError(tokenRequest, errorResponse.getErrorObject());
		}
	}


	/**
	 * Meters a successful response.
	 *
	 * @param tokenRequest The token request. Must not be {@code null}.
	 */
	public void meterSuccess(final TokenRequest tokenRequest) {

		// Grant types without a branch below are not counted as successes.
		GrantType grantType = tokenRequest.getAuthorizationGrant().getType();

		if (grantType.equals(GrantType.AUTHORIZATION_CODE)) {

			code.successfulRequests.mark();

		} else if (grantType.equals(GrantType.REFRESH_TOKEN)) {

			refreshToken.successfulRequests.mark();

		} else if (grantType.equals(GrantType.PASSWORD)) {

			passwordGrant.successfulRequests.mark();

		} else if (grantType.equals(GrantType.CLIENT_CREDENTIALS)) {

			clientCredentials.successfulRequests.mark();

		} else if (grantType.equals(GrantType.JWT_BEARER)) {

			jwtBearer.successfulRequests.mark();

		} else if (grantType.equals(GrantType.SAML2_BEARER)) {

			saml2Bearer.successfulRequests.mark();

		} else if (grantType.equals(GrantType.TOKEN_EXCHANGE)) {

			tokenExchange.successfulRequests.mark();

		} else if (grantType.equals(GrantType.CIBA)) {

			ciba.successfulRequests.mark();
		}
	}


	/**
	 * Meters an error response.
	 *
	 * @param tokenRequest The token request. Must not be {@code null}.
	 * @param error        The error, {@code null} if none.
	 */
	public void meterError(final TokenRequest tokenRequest, final ErrorObject error) {

		if (error == null) {
			return;
		}

		// invalid_authorization_details is counted as an invalid request, and the per-grant meters
		// below may count it again.
		if (OAuth2Error.INVALID_AUTHORIZATION_DETAILS.equals(error)) {
			invalidRequests.mark();
		}

		GrantType grantType = tokenRequest.getAuthorizationGrant().getType();

		MetersByGrant metersByGrant;

		if (GrantType.AUTHORIZATION_CODE.equals(grantType)) {
			metersByGrant = code;
		} else if (GrantType.REFRESH_TOKEN.equals(grantType)) {
			metersByGrant = refreshToken;
		} else if (GrantType.PASSWORD.equals(grantType)) {
			metersByGrant = passwordGrant;
		} else if (GrantType.CLIENT_CREDENTIALS.equals(grantType)) {
			metersByGrant = clientCredentials;
		} else if (GrantType.JWT_BEARER.equals(grantType)) {
			metersByGrant = jwtBearer;
		} else if (GrantType.SAML2_BEARER.equals(grantType)) {
			metersByGrant = saml2Bearer;
		} else if (GrantType.TOKEN_EXCHANGE.equals(grantType)) {
			metersByGrant = tokenExchange;
		} else if (GrantType.CIBA.equals(grantType)) {
			metersByGrant = ciba;
		} else {
			// For an unknown grant type only unsupported_grant_type is counted; any other error
			// goes unrecorded.
			if (OAuth2Error.UNSUPPORTED_GRANT_TYPE.equals(error)) {
				unsupportedGrantRequests.mark();
			}
			return;
		}

		// The first match wins, and errors not listed here, such as invalid_request, are not
		// counted per grant.
		if (OAuth2Error.INVALID_CLIENT.equals(error))
			metersByGrant.invalidClientErrors.mark();
		else if (OAuth2Error.UNAUTHORIZED_CLIENT.equals(error))
			metersByGrant.unauthorizedClientErrors.mark();
		else if (OAuth2Error.INVALID_GRANT.equals(error))
			metersByGrant.invalidGrantErrors.mark();
		else if (GrantType.CIBA.equals(grantType) && (DeviceAuthorizationGrantError.AUTHORIZATION_PENDING.equals(error) || DeviceAuthorizationGrantError.EXPIRED_TOKEN.equals(error) || OAuth2Error.ACCESS_DENIED.equals(error)))
			metersByGrant.invalidGrantErrors.mark();
		else if (OAuth2Error.INVALID_SCOPE.equals(error))
			metersByGrant.invalidScopeErrors.mark();
		else if (OAuth2Error.SERVER_ERROR.equals(error))
			metersByGrant.serverErrors.mark();
	}
}
