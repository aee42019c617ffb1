package com.nimbusds.openid.connect.provider.logout.endpoint.messages.out;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.List;
import java.util.Objects;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout error message.
 *
 * <p>Example:
 *
 * <pre>
 * {
 *   "type"             : "error",
 *   "error"            : "invalid_request",
 *   "error_description": "Invalid request"
 * }
 * </pre>
 */
public class ErrorMessage extends LocalizedTypedMessage {
    
    
    /**
     * The type of this message.
     */
    public static final String TYPE = "error";


    /**
     * The relying party initiated logout is refused, the RP-initiated 
     * logout endpoint is disabled.
     */
    public static final ErrorMessage RP_INITIATED_LOGOUT_REFUSED =
        new ErrorMessage(new ErrorObject(
        "rp_initiated_logout_refused",
        "Relying party initiated logout refused, the OpenID Connect logout (end-session) endpoint is disabled"));


    /**
     * Invalid logout request.
     */
    public static final ErrorMessage INVALID_REQUEST =
        new ErrorMessage(new ErrorObject(
        "invalid_request",
        "Invalid request"));


    /**
     * Invalid OpenID Connect ID token hint or client ID.
     */
    public static final ErrorMessage INVALID_ID_TOKEN_HINT_OR_CLIENT_ID =
        new ErrorMessage(new ErrorObject(
        "invalid_id_token_hint",
        "Invalid id_token_hint or client ID"));


    /**
     * The OpenID Connect ID token hint does not match the current session
     * subject.
     */
    public static final ErrorMessage ID_TOKEN_HINT_SUB_MISMATCH =
        new ErrorMessage(new ErrorObject(
        "id_token_hint_sub_mismatch",
        "The ID token hint does not match the current session subject"));


    /**
     * Post-logout redirection requires an OpenID Connect ID token hint.
     */
    public static final ErrorMessage POST_LOGOUT_REQUIRES_ID_TOKEN_HINT =
        new ErrorMessage(new ErrorObject(
        "post_logout_requires_id_token_hint",
        "Post-logout redirection requires id_token_hint"));


    /**
     * The post-logout redirection URI is not registered.
     */
    public static final ErrorMessage POST_LOGOUT_REDIRECT_URI_NOT_REGISTERED =
        new ErrorMessage(new ErrorObject(
        "post_logout_redirect_uri_not_registered",
        "Post-logout redirection URI not registered"));
    
    
    /**
     * The OAuth 2.0 error object.
     */
    private final ErrorObject errorObject;


    /**
     * Creates a new error message with the specified OAuth 2.0 error 
     * object and no suggested locales.
     *
     * @param errorObject The OAuth 2.0 error object. Must not be 
     *                    {@code null}.
     */
    private ErrorMessage(final ErrorObject errorObject) {
        // The predefined constants use this constructor, so they carry no locales. Use
        // withUILocales to get a localised copy rather than changing a shared constant.
        this(errorObject, null);
    }


    /**
     * Creates a new error message with the specified error details.
     *
     * @param errorObject The OAuth 2.0 error object. Must not be 
     *                    {@code null}.
     * @param uiLocales   The suggested locales for the human-readable 
     *                    error details, {@code null} if not specified.
     */
    private ErrorMessage(final ErrorObject errorObject,
                         final @Nullable List<LangTag> uiLocales) {

        super(TYPE, uiLocales);
        // The error object is required. A null fails here with NullPointerException, not later
        // during serialisation.
        this.errorObject = Objects.requireNonNull(errorObject);
    }


    /**
     * Returns a new instance of this error message with the specified
     * suggested locales for the human-readable error details.
     *
     * @param uiLocales The suggested locales for the human-readable error
     *                  details, {@code null} if not specified.
     *
     * @return The new error message.
     */
    public ErrorMessage withUILocales(final @Nullable List<LangTag> uiLocales) {
        
        // Returns a fresh instance and leaves this one unchanged, which keeps the shared static
        // constants stable. Passing null drops the locales.
        return new ErrorMessage(getErrorObject(), uiLocales);
    }
    
    
    /**
     * Returns the OAuth 2.0 error object.
     *
     * @return The OAuth 2.0 error object.
     */
    public ErrorObject getErrorObject() {

        return errorObject;
    }


    @Override
    public JSONObject toJSONObject() {

        final JSONObject o = super.toJSONObject();
        // The error fields are merged after the type and locales. If the error object's JSON had a
        // "type" or "ui_locales" key, it would overwrite the value already set.
        o.putAll(errorObject.toJSONObject());
        return o;
    }
    
    
    /**
     * Creates a new logout error message from the specified JSON object.
     *
     * @param jsonObject The JSON object to parse. Must not be {@code null}.
     *
     * @return The error message.
     *
     * @throws ParseException If JSON object parsing failed.
     */
    public static ErrorMessage parse(final JSONObject jsonObject)
        throws ParseException {
        
        // The type is checked first, so a message of another type, for example "end" or "confirm",
        // is rejected before any error fields are read.
        if (! TYPE.equals(jsonObject.get("type"))) {
            throw new ParseException("Invalid / missing message type");
        }
        
        final ErrorObject errorObject = ErrorObject.parse(jsonObject);
        
        // Locales are optional here. When "ui_locales" is absent the result is null, not an empty
        // list.
        final List<LangTag> uiLocales = parseUILocales(jsonObject);
        
        return new ErrorMessage(errorObject, uiLocales);
    }


    /**
     * Creates a new logout error message from the specified JSON object
     * string representation.
     *
     * @param jsonObjectString The JSON string to parse. Must not be 
     *                         {@code null}.
     *
     * @return The error message.
     *
     * @throws ParseException If JSON object string parsing failed.
     */
    public static ErrorMessage parse(final String jsonObjectString)
        throws ParseException {

        return parse(JSONObjectUtils.parse(jsonObjectString));
    }
}
