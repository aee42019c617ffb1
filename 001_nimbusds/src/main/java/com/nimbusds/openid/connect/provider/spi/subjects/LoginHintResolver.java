package com.nimbusds.openid.connect.provider.spi.subjects;

import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for resolving the subject (end-user)
 * from the {@code login_hint} of a CIBA request. Implementations are
 * loaded with {@link java.util.ServiceLoader}; at most one may be
 * enabled.
 */
public interface LoginHintResolver extends Lifecycle {


	/**
	 * Resolves a login hint to a subject.
	 *
	 * @param loginHint The login hint, for example an email address.
	 *                  Must not be {@code null}.
	 * @param context   The invocation context. Must not be
	 *                  {@code null}.
	 *
	 * @return The subject.
	 *
	 * @throws LoginHintResolveException If the hint couldn't be
	 *                                   resolved.
	 */
	Subject resolveToSubject(final String loginHint, final InvocationContext context)
		throws LoginHintResolveException;
}
