/*
 * Holds the subset of CIBA request parameters chosen by a set of parameter names and converts it
 * to and from a JSON object for storage. from copies each standard parameter only if its name is
 * in the set and keeps only the custom parameters that are listed. toJSONObject writes each
 * non-null field under a fixed member name and adds the custom parameters at the same top level.
 * parse reads the standard members back and treats every other member as a custom parameter with a
 * string list value, using STD_JSON_OBJECT_MEMBER_NAMES to tell the two kinds apart.
 */
package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.oauth2.sdk.util.URIUtils;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Selected CIBA request parameters. Immutable.
 */
public record SelectedCIBARequestParams(@Nullable Scope scope,
                                        @Nullable OIDCClaimsRequest claims,
                                        @Nullable List<LangTag> claimsLocales,
                                        @Nullable String purpose,
                                        @Nullable List<AuthorizationDetail> authorizationDetails,
                                        @Nullable List<URI> resources,
                                        @Nullable String bindingMessage,
                                        @Nullable Secret userCode,
                                        @Nullable JSONObject context,
                                        @Nullable Map<String, List<String>> customParams) {

    /**
     * These are the JSON member names of the standard fields, which parse strips before collecting
     * custom parameters. The resources field is stored as "resources", while from checks the
     * request parameter name "resource".
     */
    public static final Set<String> STD_JSON_OBJECT_MEMBER_NAMES = Set.of(
            "scope",
            "claims",
            "claims_locales",
            "purpose",
            "authorization_details",
            "resources",
            "binding_message",
            "user_code",
            "request_context"
    );

    /**
     * Any name not in paramNames leaves its field null. For example, with paramNames
     * {"scope","acr"} only scope is copied, and an acr custom parameter is kept if the request has
     * one.
     */
    public static SelectedCIBARequestParams from(final CIBARequest cibaRequest, final Set<String> paramNames) {
        return new SelectedCIBARequestParams(
                paramNames.contains("scope") ? cibaRequest.getScope() : null,
                paramNames.contains("claims") ? cibaRequest.getOIDCClaims() : null,
                paramNames.contains("claims_locales") ? cibaRequest.getClaimsLocales() : null,
                paramNames.contains("purpose") ? cibaRequest.getPurpose() : null,
                paramNames.contains("authorization_details") ? cibaRequest.getAuthorizationDetails() : null,
                paramNames.contains("resource") ? cibaRequest.getResources() : null,
                paramNames.contains("binding_message") ? cibaRequest.getBindingMessage() : null,
                paramNames.contains("user_code") ? cibaRequest.getUserCode() : null,
                paramNames.contains("request_context") ? cibaRequest.getContext() : null,
                filter(cibaRequest.getCustomParameters(), paramNames)
        );
    }


    /**
     * The loop goes over paramNames rather than the map, so only listed names with non-null values
     * are kept. For example, custom {"acr":["x"],"foo":["y"]} with names {"acr","scope"} gives
     * {"acr":["x"]}. An empty result becomes null, the same as a missing map.
     */
    static @Nullable Map<String, List<String>> filter(final @Nullable Map<String, List<String>> customParams,
                                                    final Set<String> paramNames) {

        if (customParams == null) {
            return null;
        }

        Map<String, List<String>> filteredParams = new HashMap<>();
        for (String paramName: paramNames) {
            if (customParams.get(paramName) != null) {
                filteredParams.put(paramName, customParams.get(paramName));
            }
        }
        return filteredParams.isEmpty() ? null : filteredParams;
    }

    /**
     * Only non-null fields are written, so parse can treat a missing member as a null field.
     */
    public JSONObject toJSONObject() {

        JSONObject o = new JSONObject();

        if (scope != null) {
            o.put("scope", scope.toStringList());
        }
        if (claims != null) {
            o.put("claims", claims.toJSONObject());
        }
        if (claimsLocales != null) {
            o.put("claims_locales", LangTagUtils.toStringList(claimsLocales));
        }
        if (purpose != null) {
            o.put("purpose", purpose);
        }
        if (authorizationDetails != null) {
            o.put("authorization_details", AuthorizationDetail.toJSONArray(authorizationDetails));
        }
        if (resources != null) {
            o.put("resources", URIUtils.toStringList(resources));
        }
        if (bindingMessage != null) {
            o.put("binding_message", bindingMessage);
        }
        if (userCode != null) {
            o.put("user_code", userCode.getValue());
        }
        if (context != null) {
            o.put("request_context", context);
        }
        if (customParams != null) {
            // Custom parameters go into the same object as the standard members, and parse
            // separates them only by STD_JSON_OBJECT_MEMBER_NAMES.
            o.putAll(customParams);
        }

        return o;
    }


    public static SelectedCIBARequestParams parse(final JSONObject jsonObject)
            throws ParseException {

        // If the scope member is missing, null is passed to Scope.parse.
        Scope scope = Scope.parse(JSONObjectUtils.getStringList(jsonObject, "scope", null));

        OIDCClaimsRequest claims = null;
        JSONObject objectValue = JSONObjectUtils.getJSONObject(jsonObject, "claims", null);
        if (objectValue != null) {
            claims = OIDCClaimsRequest.parse(objectValue);
        }

        List<LangTag> claimsLocales;
        try {
            // A malformed language tag is rethrown as the SDK ParseException, so parse declares
            // only one exception type.
            claimsLocales = LangTagUtils.parseLangTagList(JSONObjectUtils.getStringList(jsonObject, "claims_locales", null));
        } catch (LangTagException e) {
            throw new ParseException(e.getMessage(), e);
        }

        String purpose = JSONObjectUtils.getString(jsonObject, "purpose", null);

        List<AuthorizationDetail> authorizationDetails = null;
        JSONArray arrayValue = JSONObjectUtils.getJSONArray(jsonObject, "authorization_details", null);
        if (arrayValue != null) {
            authorizationDetails = AuthorizationDetail.parseList(JSONArrayUtils.toJSONObjectList(arrayValue));
        }

        List<URI> resources = null;
        List<String> stringList = JSONObjectUtils.getStringList(jsonObject, "resources", null);
        if (stringList != null) {
            resources = new LinkedList<>();
            for (String string: stringList) {
                if (string != null) {
                    try {
                        resources.add(new URI(string));
                    } catch (URISyntaxException e) {
                        throw new ParseException("Illegal resource URI", e);
                    }
                }
            }
        }

        String bindingMessage = JSONObjectUtils.getString(jsonObject, "binding_message", null);

        Secret userCode = null;
        String string = JSONObjectUtils.getString(jsonObject, "user_code", null);
        // A blank user code counts as absent and leaves userCode null.
        if (StringUtils.isNotBlank(string)) {
            userCode = new Secret(string);
        }

        JSONObject context = JSONObjectUtils.getJSONObject(jsonObject, "request_context", null);

        // Collect custom authorisation params
        JSONObject jsonObjectWithCustomParams = new JSONObject(jsonObject);
        for (String paramName: STD_JSON_OBJECT_MEMBER_NAMES) {
            jsonObjectWithCustomParams.remove(paramName);
        }

        Map<String, List<String>> customParams = null;
        // customParams stays null when no other members remain, the same as filter gives for an
        // empty selection. The LinkedHashMap keeps the order of the copy's key set.
        if (! jsonObjectWithCustomParams.isEmpty()) {
            customParams = new LinkedHashMap<>();
            for (String key: jsonObjectWithCustomParams.keySet()) {
                customParams.put(key, JSONObjectUtils.getStringList(jsonObjectWithCustomParams, key, null));
            }
        }

        return new SelectedCIBARequestParams(
                scope, claims, claimsLocales,
                purpose, authorizationDetails, resources,
                bindingMessage, userCode, context,
                customParams);
    }
}
