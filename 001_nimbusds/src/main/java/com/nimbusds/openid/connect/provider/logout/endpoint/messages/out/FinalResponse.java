package com.nimbusds.openid.connect.provider.logout.endpoint.messages.out;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.logout.endpoint.PostLogoutRedirectURIUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Final response. Indicates whether the subject session has been closed.
 *
 * <p>Example:
 *
 * <pre>
 * {
 *   "type": "end",
 *   "sub_session_closed": true
 * }
 * </pre>
 */
@Immutable
public final class FinalResponse extends LocalizedTypedMessage {
    
    
    /**
     * The type of this message.
     */
    public static final String TYPE = "end";


    /**
     * {@code true} if the subject session has been closed, {@code false}
     * if not.
     */
    private final boolean subjectSessionClosed;


    /**
     * The post-logout redirection URI, {@code null} if not specified.
     */
    private final @Nullable URI postLogoutRedirectURI;


    /**
     * The opaque post-logout state, {@code null} if not specified.
     */
    private final @Nullable State postLogoutState;


    /**
     * The registered front-channel logout URIs of the relying parties 
     * involved in the session, empty set if none.
     */
    private final Set<URI> frontChannelLogoutURIs;
    
    
    /**
     * Creates a new final response with the specified subject session 
     * close status and no front-channel logout URIs.
     *
     * @param subjectSessionClosed {@code true} if the subject session has
     *                             been closed, {@code false} if not.
     * @param uiLocales            The suggested locales, {@code null} if
     *                             not specified.
     */
    public FinalResponse(final boolean subjectSessionClosed,
                         final @Nullable List<LangTag> uiLocales) {

        this(subjectSessionClosed, uiLocales, null, null, Collections.emptySet());
    }


    /**
     * Creates a new final response.
     *
     * @param subjectSessionClosed    {@code true} if the subject session
     *                                has been closed, {@code false} if
     *                                not.
     * @param uiLocales               The suggested locales, {@code null}
     *                                if not specified.
     * @param postLogoutRedirectURI   The post-logout redirection URI,
     *                                {@code null} if not specified.
     * @param postLogoutState         The post-logout state, {@code null}
     *                                if not specified. Ignored if no
     *                                post-logout redirection URI is set.
     * @param frontChannelLogoutURIs  The front-channel logout URIs of the
     *                                session relying parties, empty set if
     *                                none are registered, {@code null} if
     *                                not specified.
     */
    public FinalResponse(final boolean subjectSessionClosed,
                         final @Nullable List<LangTag> uiLocales,
                         final @Nullable URI postLogoutRedirectURI,
                         final @Nullable State postLogoutState,
                         final @Nullable Set<URI> frontChannelLogoutURIs) {

        super(TYPE, uiLocales);
        this.subjectSessionClosed = subjectSessionClosed;

        this.postLogoutRedirectURI = postLogoutRedirectURI;

        // State is meaningful only together with a redirection URI. Without a URI any given state
        // is dropped, so getPostLogoutState is always null when getPostLogoutRedirectURI is null.
        this.postLogoutState = postLogoutRedirectURI != null ? postLogoutState : null;

        // Null is normalised to an empty set, so the getter never returns null. A non-null set is
        // stored as given, not copied.
        this.frontChannelLogoutURIs = frontChannelLogoutURIs != null ? frontChannelLogoutURIs : Collections.emptySet();
    }


    /**
     * Returns the subject session closed status.
     *
     * @return {@code true} if the subject session has been closed,
     *         {@code false} if not.
     */
    public boolean isSubjectSessionClosed() {

        return subjectSessionClosed;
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


    /**
     * Returns the opaque post-logout state.
     *
     * @return The post-logout state, {@code null} if not specified.
     */
    public @Nullable State getPostLogoutState() {

        return postLogoutState;
    }


    /**
     * Returns the final post-logout redirection URI, which includes the
     * state, if specified.
     *
     * @return The final post-logout redirection URI, {@code null} if 
     *         not specified.
     */
    public @Nullable URI getFinalPostLogoutRedirectURI() {

        // The state is folded into the URI as a query parameter. The result is null whenever the
        // plain URI is null.
        return PostLogoutRedirectURIUtils.composeFinal(postLogoutRedirectURI, postLogoutState);
    }


    /**
     * Returns the front-channel logout URIs of the OpenID Connect session 
     * relying parties.
     *
     * @return The URIs, empty set if none.
     */
    public Set<URI> getFrontChannelLogoutURIs() {

        return frontChannelLogoutURIs;
    }


    @Override
    public JSONObject toJSONObject() {

        final JSONObject o = super.toJSONObject();
        o.put("sub_session_closed", subjectSessionClosed);

        // The serialised form carries the final URI with the state already merged in. Parsing
        // splits the state back out, so the state has no separate JSON member.
        if (getFinalPostLogoutRedirectURI() != null) {
            o.put("post_logout_redirect_uri", getFinalPostLogoutRedirectURI().toString());
        }

        // The member is omitted when the set is empty, and parsing then yields an empty set. Set
        // order is not preserved in the list.
        if (CollectionUtils.isNotEmpty(frontChannelLogoutURIs)) {
            final List<String> stringList = new LinkedList<>();
            frontChannelLogoutURIs.forEach(uri -> stringList.add(uri.toString()));
            o.put("frontchannel_logout_uris", stringList);
        }

        return o;
    }

    
    /**
     * Creates a new logout final response from the specified JSON object.
     *
     * @param jsonObject The JSON object to parse. Must not be {@code null}.
     *
     * @return The final response.
     *
     * @throws ParseException If JSON object parsing failed.
     */
    public static FinalResponse parse(final JSONObject jsonObject)
        throws ParseException {
        
        if (! TYPE.equals(jsonObject.get("type"))) {
            throw new ParseException("Invalid / missing message type");
        }
        
        final boolean subjectSessionClosed = JSONObjectUtils.getBoolean(jsonObject, "sub_session_closed");

        final List<LangTag> uiLocales = parseUILocales(jsonObject);

        URI postLogoutRedirectURI = null;
        State postLogoutState = null;

        // A JSON null value is treated the same as an absent member, leaving both the URI and the
        // state null.
        if (jsonObject.get("post_logout_redirect_uri") != null) {

            URI finalURI = JSONObjectUtils.getURI(jsonObject, "post_logout_redirect_uri");

            Map<String, List<String>> params = URLUtils.parseParameters(finalURI.getQuery());

            List<String> stateParams = params.get("state");

            // Only a URI with a "state" query parameter is split into a base URI and a state. Any
            // other query parameters stay on the base URI.
            if (CollectionUtils.isNotEmpty(stateParams)) {
                // Additionally provided state param
                postLogoutRedirectURI = PostLogoutRedirectURIUtils.withRemovedState(finalURI);
                postLogoutState = PostLogoutRedirectURIUtils.getState(finalURI);
            } else {
                postLogoutRedirectURI = finalURI;
            }
        }

        // Duplicate URI strings collapse into one set entry. The first invalid URI aborts the
        // whole parse.
        Set<URI> frontChannelLogoutURIs = new HashSet<>();

        if (jsonObject.containsKey("frontchannel_logout_uris")) {

            final List<String> stringList = JSONObjectUtils.getStringList(jsonObject, "frontchannel_logout_uris");

            for (String uriString : stringList) {
                try {
                    frontChannelLogoutURIs.add(new URI(uriString));
                } catch (URISyntaxException e) {
                    // The URISyntaxException is rewrapped with only its message, and its cause is
                    // not kept.
                    throw new ParseException(e.getMessage());
                }
            }
        }
        
        return new FinalResponse(subjectSessionClosed, uiLocales, postLogoutRedirectURI, postLogoutState, frontChannelLogoutURIs);
    }


    /**
     * Creates a new logout final response from the specified JSON object
     * string representation.
     *
     * @param jsonObjectString The JSON object string to parse. Must not
     *                         be {@code null}.
     *
     * @return The final response.
     *
     * @throws ParseException If JSON object string parsing failed.
     */
    public static FinalResponse parse(final String jsonObjectString)
        throws ParseException {

        return parse(JSONObjectUtils.parse(jsonObjectString));
    }
}
