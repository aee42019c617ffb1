/*
 * Holds one pending CIBA request as a record that can be built from an incoming request and its
 * signed callback token, stored as JSON and read back, or turned into a JSON view for an API
 * caller. from takes the key and expiry time from the callback token's claims and works out the
 * creation time from the lifetime. toJSONObject writes the members key, hint_type, hint_data,
 * sub_sid_key, request, client, iat and ttl, and parse reads the same members back.
 * toJSONObjectForAPI starts from the stored form, drops the members meant for storage and rewrites
 * scope, claims and custom parameters into a display form. The selected request parameters are
 * handled by SelectedCIBARequestParams.
 */
package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.ciba.CIBAHintType;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.authz.messages.out.ConsentPrompt;
import com.nimbusds.openid.connect.provider.authz.messages.out.OIDCClientInformationDigest;
import com.nimbusds.openid.connect.provider.authz.resolvers.ResolvedScopeRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsRequestResolver;
import com.nimbusds.openid.connect.provider.ciba.codecs.CallbackTokenCodec;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.text.ParseException;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Pending CIBA request. Immutable.
 */
public record PendingCIBARequest(Base64URL key, CIBAHintType hintType, @Nullable JSONObject loginHintTokenData, @Nullable Base64URL niaSubjectSIDKey, SelectedCIBARequestParams requestParams, JSONObject clientDigest, Instant created, int expiresIn) {

    /**
     * Compact constructor checks that the non-nullable parts are set and that the lifetime is
     * positive, but Java only runs these asserts when assertions are enabled, so otherwise nothing
     * is checked.
     */
    public PendingCIBARequest {
        assert key != null;
        assert hintType != null;
        assert requestParams != null;
        assert clientDigest != null;
        assert created != null;
        assert expiresIn > 0;
    }

    public static PendingCIBARequest from(final CIBARequest cibaRequest,
                                          final @Nullable JSONObject loginHintTokenData,
                                          final @Nullable Base64URL niaSubjectSIDKey,
                                          final OIDCClientInformation clientInfo,
                                          final int expiresIn,
                                          final AccessToken callbackToken,
                                          final Set<String> paramNames) {

        Base64URL key;
        Instant exp;

        try {
            // The callback token is a signed JWT whose claims carry the queue key and the expiry
            // time that this request reuses.
            SignedJWT jwt = SignedJWT.parse(callbackToken.getValue());
            var tokenClaims = CallbackTokenCodec.Claims.parse(jwt.getJWTClaimsSet());

            key = tokenClaims.key();
            exp = tokenClaims.exp();
        } catch (ParseException | com.nimbusds.oauth2.sdk.ParseException e) {
            // Both the JWT parse error and the SDK claims parse error become an unchecked
            // ProviderException, so from declares no checked exception.
            throw new ProviderException(e.getMessage(), e);
        }

        // The creation time is counted back from the token expiry, for example exp 12:10:00 with
        // expiresIn 600 gives created 12:00:00.
        Instant created = exp.minusSeconds(expiresIn);

        return new PendingCIBARequest(
                key,
                cibaRequest.getHintType(),
                loginHintTokenData,
                niaSubjectSIDKey,
                SelectedCIBARequestParams.from(cibaRequest, paramNames),
                OIDCClientInformationDigest.format(clientInfo),
                created,
                expiresIn);
    }

    public ClientID getClientID() {

        try {
            // client_id comes from the stored client digest; if it is missing or not a string, the
            // SDK ParseException is rethrown as a ProviderException.
            return new ClientID(JSONObjectUtils.getString(clientDigest, "client_id"));
        } catch (com.nimbusds.oauth2.sdk.ParseException e) {
            throw new ProviderException(e.getMessage(), e);
        }
    }

    public JSONObject toJSONObject() {

        JSONObject o = new JSONObject();

        o.put("key", key.toString());
        o.put("hint_type", hintType.toString());

        // Null or empty hint data is not written, so parse gives back null for it.
        if (MapUtils.isNotEmpty(loginHintTokenData)) {
            o.put("hint_data", loginHintTokenData);
        }

        if (niaSubjectSIDKey != null) {
            o.put("sub_sid_key", niaSubjectSIDKey.toString());
        }

        o.put("request", requestParams.toJSONObject());

        // Put a copy of the client digest
        JSONObject clientJSONObject = new JSONObject(clientDigest);
        o.put("client", clientJSONObject);

        // iat is written in whole epoch seconds, so any fraction of a second in created is lost on
        // a round trip through parse. ttl holds the lifetime in seconds.
        o.put("iat", created.getEpochSecond());
        o.put("ttl", expiresIn);

        return o;
    }

    public JSONObject toJSONObjectForAPI(final Subject subject,
                                         final ClaimsRequestResolver claimsRequestResolver,
                                         final SignedJWT callbackToken) {

        // toJSONObject builds new objects on each call, so the removals and overwrites below do
        // not touch this record.
        JSONObject o = toJSONObject();

        // Members used only for storage are removed, and iat and ttl are replaced by expires_in,
        // which holds the full lifetime and not the time left.
        o.remove("key");
        o.remove("sub_sid_key");
        o.remove("iat");
        o.remove("ttl");
        o.put("sub", subject.getValue());
        o.put("callback_token", callbackToken.serialize());
        o.put("expires_in", expiresIn);

        // This is the JSONObject that toJSONObject built from requestParams, so changes made to it
        // appear in the returned object.
        JSONObject requestJSONObject = (JSONObject)o.get("request");

        // Overwrite 'scope'
        requestJSONObject.put("scope",
                ConsentPrompt.formatScopeRequest(
                        ResolvedScopeRequest.resolve(
                                requestParams.scope(),
                                new Scope()
                        ),
                        false
                ));

        // Overwrite 'claims'
        requestJSONObject.put("claims",
                ConsentPrompt.formatClaimsRequest(
                        claimsRequestResolver.resolve(
                                ResponseType.CODE,
                                requestParams.scope(),
                                requestParams.claims(),
                                requestParams.claimsLocales(),
                                Collections.emptySet()
                        ),
                        null,
                        false
                ));

        // Merge all at 'claims'
        requestJSONObject.remove("claims_locales");

        // Overwrite other params with simplified values for flat key-value JSON object
        if (requestParams.customParams() != null) {
            // Each non-empty custom parameter list is replaced by its first value, for example acr
            // ["a","b"] becomes "a". Entries that are null or empty keep the list written by
            // toJSONObject.
            for (Map.Entry<String, List<String>> en: requestParams.customParams().entrySet()) {
                if (en.getValue() != null && !en.getValue().isEmpty()) {
                    requestJSONObject.put(en.getKey(), en.getValue().get(0));
                }
            }
        }

        return o;
    }

    public static PendingCIBARequest parse(final JSONObject jsonObject)
            throws com.nimbusds.oauth2.sdk.ParseException {

        // Members read without a default (key, hint_type, client, iat, ttl) must be present, or
        // the SDK ParseException is thrown.
        Base64URL key = new Base64URL(JSONObjectUtils.getString(jsonObject, "key"));

        CIBAHintType hintType = JSONObjectUtils.getEnum(jsonObject, "hint_type", CIBAHintType.class);

        JSONObject loginHintData = JSONObjectUtils.getJSONObject(jsonObject, "hint_data", null);
        Base64URL niaSubjectSIDKey = null;
        // sub_sid_key is optional and stays null when it is absent, as toJSONObject leaves it out
        // when null.
        String value = JSONObjectUtils.getString(jsonObject, "sub_sid_key", null);
        if (value != null) {
            niaSubjectSIDKey = new Base64URL(value);
        }

        JSONObject paramsObject = JSONObjectUtils.getJSONObject(jsonObject, "request", null);
        SelectedCIBARequestParams requestParams = SelectedCIBARequestParams.parse(paramsObject);

        JSONObject clientDigest = JSONObjectUtils.getJSONObject(jsonObject, "client");

        Instant created = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "iat"));
        int expiresIn = JSONObjectUtils.getInt(jsonObject, "ttl");

        // When assertions are enabled, the constructor checks again that the parsed ttl is
        // positive.
        return new PendingCIBARequest(key, hintType, loginHintData, niaSubjectSIDKey, requestParams, clientDigest, created, expiresIn);
    }
}
