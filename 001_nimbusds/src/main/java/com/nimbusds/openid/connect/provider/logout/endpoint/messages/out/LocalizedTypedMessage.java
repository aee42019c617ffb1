package com.nimbusds.openid.connect.provider.logout.endpoint.messages.out;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.TypedMessage;

import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Localised typed message.
 */
abstract class LocalizedTypedMessage extends TypedMessage {


    /**
     * The suggested locales for the human-readable details.
     */
    private final @Nullable List<LangTag> uiLocales;


    /**
     * Creates a new localised typed message.
     *
     * @param type      The message type.
     * @param uiLocales The suggested locales of the human-readable
     *                  details, {@code null} if not specified.
     */
    public LocalizedTypedMessage(final String type,
                                 final @Nullable List<LangTag> uiLocales) {

        super(type);
        this.uiLocales = uiLocales;
    }


    /**
     * Returns the suggested locales for the human-readable details.
     *
     * @return The suggested locales, {@code null} if not specified.
     */
    public @Nullable List<LangTag> getUILocales() {

        return uiLocales;
    }


    @Override
    public JSONObject toJSONObject() {

        JSONObject o = super.toJSONObject();

        // The "ui_locales" member is written only when locales are set, so null and absent
        // round-trip. An empty list is written as an empty array.
        if (getUILocales() != null)
            o.put("ui_locales", LangTagUtils.toStringList(getUILocales()));

        return o;
    }


    /**
     * Extracts the suggested locales from the specified JSON object.
     *
     * @param jsonObject The JSON object representing the message. Must
     *                   not be {@code null}.
     *
     * @return The suggested locales, {@code null} if not specified.
     *
     * @throws ParseException If JSON object parsing failed.
     */
    protected static @Nullable List<LangTag> parseUILocales(final JSONObject jsonObject)
        throws ParseException {

        try {
            // An absent "ui_locales" member gives a null list here. A malformed language tag fails
            // the whole message parse.
            return LangTagUtils.parseLangTagList(JSONObjectUtils.getStringList(jsonObject, "ui_locales", null));

        } catch (LangTagException e) {

            // The tag error is rethrown as ParseException, so callers handle only one exception
            // type.
            throw new ParseException(e.getMessage(), e);
        }
    }
}
