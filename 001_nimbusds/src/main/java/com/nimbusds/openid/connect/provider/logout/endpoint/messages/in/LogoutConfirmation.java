package com.nimbusds.openid.connect.provider.logout.endpoint.messages.in;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Logout confirmation. Indicates whether the whole OpenID Connect session
 * at this OP should be logged out, or only the subject session of the
 * requesting client.
 *
 * <p>Example:
 *
 * <pre>
 * {
 *   "confirm_logout" : true
 * }
 * </pre>
 */
@Immutable
public final class LogoutConfirmation extends WebAPIMessage {
    
    
    /**
     * {@code true} to log out the whole OpenID Connect session at this OP,
     * {@code false} to log out only the subject session of the requesting
     * client.
     */
    private final boolean opLogout;


    /**
     * Creates a new message with the specified OpenID Connect logout 
     * intent.
     *
     * @param opLogout {@code true} to log out the whole OpenID Connect 
     *                 session at this OP, {@code false} to log out only the 
     *                 subject session of the requesting client.
     */
    public LogoutConfirmation(final boolean opLogout) {

        this.opLogout = opLogout;
    }


    /**
     * Returns {@code true} if the whole OpenID Connect session at this OP
     * should be logged out, else {@code false} if only the subject session
     * of the requesting client should be logged out.
     *
     * @return {@code true} to log out the whole OpenID Connect session at
     *         this OP, {@code false} to log out only the subject session
     *         of the requesting client.
     */
    public boolean isOPLogoutRequested() {

        return opLogout;
    }


    @Override
    public JSONObject toJSONObject() {

        // Both the old and the new tag are written with the same value, so a reader that knows
        // only one of them still gets the intent. Parsing accepts either tag, so output from this
        // method round-trips.
        final JSONObject o = new JSONObject();

        // Old tag
        o.put("op_logout", opLogout);

        // New tag
        o.put("confirm_logout", opLogout);

        return o;
    }


    /**
     * Creates a new logout confirmation message from the specified JSON
     * object.
     *
     * @param jsonObject The JSON object to parse. Must not be {@code null}.
     *
     * @return The confirmation message.
     *
     * @throws ParseException If JSON object parsing failed.
     */
    public static LogoutConfirmation parse(final JSONObject jsonObject)
        throws ParseException {

        // Support older tag
        boolean opLogout = JSONObjectUtils.getBoolean(jsonObject, "op_logout", false);

        // When both tags are present, "confirm_logout" wins over "op_logout"; when only the old
        // tag is present its value is used, and when neither is present the result is false. A
        // present but non-boolean "confirm_logout" fails parsing, with no fallback to the old tag.
        if (jsonObject.containsKey("confirm_logout")) {
            opLogout = JSONObjectUtils.getBoolean(jsonObject, "confirm_logout");
        }

        return new LogoutConfirmation(opLogout);
    }


    /**
     * Creates a new logout confirmation message from the specified JSON
     * object string representation.
     *
     * @param jsonObjectString The JSON object string to parse. Must not
     *                         be {@code null}.
     *
     * @return The confirmation message.
     *
     * @throws ParseException If JSON object string parsing failed.
     */
    public static LogoutConfirmation parse(final String jsonObjectString)
        throws ParseException {

        // A string that is not a JSON object fails here with a ParseException, before any tag is
        // inspected.
        return parse(JSONObjectUtils.parse(jsonObjectString));
    }
}
