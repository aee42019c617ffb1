package com.nimbusds.keystore.impl;

import com.nimbusds.keystore.Context;

/**
 * Unknown context exception.
 */
public class UnknownContextException extends IllegalArgumentException {


    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Creates a new unknown context exception.
     *
     * @param ctx The context. Must not be {@code null}.
     */
    public UnknownContextException(final Context ctx) {

        // The message includes the context's string form for diagnostics.
        super("Unknown JWK set context: " + ctx);
    }
}
