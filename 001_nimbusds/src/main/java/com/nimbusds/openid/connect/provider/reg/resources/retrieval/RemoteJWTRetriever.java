package com.nimbusds.openid.connect.provider.reg.resources.retrieval;

import com.nimbusds.jwt.JWT;

import java.io.IOException;
import java.net.URI;

/**
 * Retriever of JSON Web Tokens (JWT) published at a URL, such as request
 * objects passed by {@code request_uri}.
 */
public interface RemoteJWTRetriever {
	
	
	/**
	 * Retrieves the JWT at the specified URL.
	 *
	 * @param uri The URL. Must not be {@code null}.
	 *
	 * @return The JWT.
	 *
	 * @throws IOException If the retrieval failed or timed out, or the
	 *                     content is not a JWT.
	 */
	JWT retrieveJWT(final URI uri)
		throws IOException;
}
