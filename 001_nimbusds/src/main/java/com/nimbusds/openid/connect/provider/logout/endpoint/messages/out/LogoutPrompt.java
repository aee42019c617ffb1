package com.nimbusds.openid.connect.provider.logout.endpoint.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.messages.out.OIDCClientInformationDigest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.net.URI;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout prompt: Indicates the subject session to be terminated, confirms
 * whether an OpenID Connect ID token hint was presented with the request, 
 * requests the user to select whether to log out the subject only, or their
 * whole OpenID Connect session.
 *
 * <p>Example:
 *
 * <pre>
 * {
 *   "type": "confirm",
 *   "sid": "AQAAAAEAAAD w.ADNlha...FS8_aRVU1",
 *   "sub_session": {
 *     "iat": 1533816230,
 *     "jti": "AQAAAAEAAAA UPZAyHtY...MmcHdZKd0",
 *     "sub": "alice",
 *     "acr": "c2id.loa.hisec",
 *     "amr": [ "pwd" ],
 *     "auth_time": 1533816230
 *   },
 *   "id_token_hint_presented": true,
 *   "logout_hint": "en",
 *   "post_logout_redirect_uri": "https://client.example/logout"
 * }
 * </pre>
 */
@Immutable
public final class LogoutPrompt extends LocalizedTypedMessage {
    
    
    /**
     * The type of this message.
     */
    public static final String TYPE = "confirm";
    
    
    /**
     * The session ID (SID).
     */
    private final SID sid;


    /**
     * The user subject session.
     */
    private final SubjectSession subjectSession;


    /**
     * {@code true} if an OpenID Connect ID token hint was presented with
     * the logout request.
     */
    private final boolean idTokenHintPresented;

    
    /**
     * Optional string identifying the OpenID Connect session to be
     * terminated, {@code null} if not specified.
     */
    private final @Nullable String logoutHint;
    
    
    /**
     * The OpenID Connect client information that issued an ID token hint,
     * {@code null} if not registered, or if no ID token hint was included.
     */
    private final @Nullable OIDCClientInformation clientInfo;


    /**
     * The post-logout redirection URI, {@code null} if not specified.
     */
    private final @Nullable URI postLogoutRedirectURI;


    /**
     * Creates a new logout prompt.
     *
     * @param sid                    The session ID (SID). Must not be
     *                               {@code null}.
     * @param subjectSession         The user subject session. Must not be
     *                               {@code null}.
     * @param idTokenHintPresented   {@code true} if an OpenID Connect ID
     *                               token hint was presented with the
     *                               logout request.
     * @param logoutHint             Optional string identifying the 
     *                               OpenID Connect session to be
     *                               terminated, {@code null} if not
     *                               specified.
     * @param clientInfo             The OpenID Connect client information 
     *                               that issued an ID token hint, 
     *                               {@code null} if not registered, or if 
     *                               no ID token hint was included.
     * @param uiLocales              The suggested locales, {@code null} if 
     *                               not specified.
     * @param postLogoutRedirectURI  The post-logout redirection URI,
     *                               {@code null} if not specified.
     */
    public LogoutPrompt(final SID sid,
                        final SubjectSession subjectSession,
                        final boolean idTokenHintPresented,
                        final @Nullable String logoutHint,
                        final @Nullable OIDCClientInformation clientInfo,
                        final @Nullable List<LangTag> uiLocales,
                        final @Nullable URI postLogoutRedirectURI) {

        super(TYPE, uiLocales);

        // SID and subject session are the mandatory fields and are checked eagerly here. Every
        // other field may be null.
        if (sid == null) {
            throw new IllegalArgumentException("The SID must not be null");
        }
        this.sid = sid;
        
        if (subjectSession == null) {
            throw new IllegalArgumentException("The subject session must not be null");
        }
        this.subjectSession = subjectSession;
        
        this.idTokenHintPresented = idTokenHintPresented;
        
        this.logoutHint = logoutHint;
        
        this.clientInfo = clientInfo;

        this.postLogoutRedirectURI = postLogoutRedirectURI;
    }
    
    
    /**
     * Returns the session ID (SID).
     *
     * @return The SID.
     */
    public SID getSID() {
        
        return sid;
    }


    /**
     * Returns the user subject session.
     *
     * @return The subject session.
     */
    public SubjectSession getSubjectSession() {
        
        return subjectSession;
    }


    /**
     * Returns {@code true} if an OpenID Connect ID token hint was
     * presented with the logout request.
     *
     * @return {@code true} if an ID token hint was presented, 
     *         {@code false} otherwise.
     */
    public boolean idTokenHintPresented() {
        
        return idTokenHintPresented;
    }
    
    
    /**
     * Returns the optional string identifying the OpenID Connect session
     * to be terminated.
     *
     * @return The logout hint, {@code null} if not specified.
     */
    public @Nullable String getLogoutHint() {
        
        return logoutHint;
    }
    
    
    /**
     * Returns the OpenID Connect client information that issued an ID 
     * token hint.
     *
     * @return The OpenID Connect client information that issued an ID token 
     *         hint, {@code null} if not registered, or if no ID token 
     *         hint was included.
     */
    public @Nullable OIDCClientInformation getOIDCClientInformation() {
        
        return clientInfo;
    }


    /**
     * Returns the post-logout redirection URI.
     *
     * @return The post-logout redirection URI, {@code null} if not 
     *         specified.
     */
    public @Nullable URI getPostLogoutRedirectURI() {

        return postLogoutRedirectURI;
    }


    @Override
    public JSONObject toJSONObject() {

        final JSONObject o = super.toJSONObject();
        
        o.put("sid", getSID().toString());
        o.put("sub_session", getSubjectSession().toJSONObject());
        o.put("id_token_hint_presented", idTokenHintPresented());
        
        if (getLogoutHint() != null) {
            o.put("logout_hint", getLogoutHint());
        }

        if (getOIDCClientInformation() != null) {
            // Only a digest of the client information is written, not the full registration. For
            // that reason parse cannot rebuild it and always passes a null client.
            o.put("client", OIDCClientInformationDigest.format(getOIDCClientInformation()));
        }

        if (postLogoutRedirectURI != null) {
            o.put("post_logout_redirect_uri", postLogoutRedirectURI.toString());
        }
        
        return o;
    }

    
    /**
     * Creates a new logout prompt from the specified JSON object. The
     * client information is not parsed.
     *
     * @param jsonObject The JSON object to parse. Must not be 
     *                   {@code null}.
     *
     * @return The logout prompt.
     *
     * @throws ParseException If JSON object parsing failed.
     */
    public static LogoutPrompt parse(final JSONObject jsonObject)
        throws ParseException {
        
        if (! TYPE.equals(jsonObject.get("type"))) {
            throw new ParseException("Invalid / missing message type");
        }
        
        // "sid", "sub_session" and "id_token_hint_presented" are required. When any of them is
        // missing, parsing fails.
        SID sid = new SID(JSONObjectUtils.getString(jsonObject, "sid"));
        
        JSONObject sessionObject = JSONObjectUtils.getJSONObject(jsonObject, "sub_session");
        SubjectSession subjectSession = SubjectSession.parse(sessionObject);
        
        boolean idTokenHintPresented = JSONObjectUtils.getBoolean(jsonObject, "id_token_hint_presented");

        // An absent "logout_hint" gives null, matching toJSONObject, which omits the member when
        // the hint is null.
        String logoutHint = JSONObjectUtils.getString(jsonObject, "logout_hint", null);
        
        final List<LangTag> uiLocales = parseUILocales(jsonObject);

        URI postLogoutRedirectURI = null;
        // Unlike FinalResponse, this URI is taken as it is, with no state extracted. A JSON null
        // value under this key is passed to getURI rather than being skipped.
        if (jsonObject.containsKey("post_logout_redirect_uri")) {
            postLogoutRedirectURI = JSONObjectUtils.getURI(jsonObject, "post_logout_redirect_uri");
        }

        return new LogoutPrompt(sid, subjectSession, idTokenHintPresented, logoutHint, null, uiLocales, postLogoutRedirectURI);
    }


    /**
     * Creates a new logout prompt from the specified JSON object string
     * representation.
     *
     * @param jsonObjectString The JSON object string to parse. Must not
     *                         be {@code null}.
     *
     * @return The logout prompt.
     *
     * @throws ParseException If JSON object string parsing failed.
     */
    public static LogoutPrompt parse(final String jsonObjectString)
        throws ParseException {

        return parse(JSONObjectUtils.parse(jsonObjectString));
    }
}
