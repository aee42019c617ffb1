/*
 * Adapts a session-store subject session to the SPI SubjectSession interface by wrapping it in an
 * anonymous class. Each getter delegates to the wrapped session when it is called, so the view
 * shows the session's current values rather than a copy taken at conversion time. The nested
 * authentication and context are adapted in the same way.
 */
package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SessionContext;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectAuthentication;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converters for sessions, for use by the service provider interface (SPI).
 */
public final class SPIConverters {
	
	
	/**
	 * Converts a subject session to the corresponding SPI abstraction.
	 *
	 * @param session The subject session, {@code null} if not specified.
	 *
	 * @return The subject session SPI abstraction, {@code null} if
	 *         the input was none.
	 */
	public static SubjectSession toSPISubjectSession(final com.nimbusds.sessionstore.SubjectSession session) {
		
		// A null input gives a null result, so callers without a session receive no wrapper.
		if (session == null) {
			return null;
		}

		return new SubjectSession() {
			
			@Override
			public Subject getSubject() {
				return session.getSubject();
			}
			
			
			@Override
			public SubjectAuthentication getSubjectAuthentication() {
				// A new authentication adapter is built on each call. Each of its getters calls
				// session.getSubjectAuthentication() again, so it never holds its own copy of the
				// values.
				return new SubjectAuthentication() {
					@Override
					public Subject getSubject() {
						return session.getSubjectAuthentication().getSubject();
					}
					
					@Override
					public Instant getTime() {
						return session.getSubjectAuthentication().getTime();
					}
					
					@Override
					public @Nullable ACR getACR() {
						return session.getSubjectAuthentication().getACR();
					}

					@Override
					public @Nullable List<AMR> getAMRList() {
						return session.getSubjectAuthentication().getAMRList();
					}
				};
			}
			
			
			@Override
			public SessionContext getContext() {
				// The lambda works because SessionContext has a single abstract method. Its
				// value() reads the wrapped session's context each time it is invoked.
				return () -> session.getContext().value();
			}
			
			
			@Override
			public Instant getCreationTime() {
				return session.getCreationTime();
			}
			
			
			@Override
			public long getMaxLifetime() {
				return session.getMaxLifetime();
			}
			
			
			@Override
			public long getAuthLifetime() {
				return session.getAuthLifetime();
			}
			
			
			@Override
			public long getMaxIdleTime() {
				return session.getMaxIdleTime();
			}
			
			
			@Override
			public Set<ClientID> getRelyingParties() {
				return session.getRelyingParties();
			}
			
			
			@Override
			public @Nullable JSONObject getClaims() {
				return session.getClaims();
			}
			
			
			@Override
			public @Nullable JSONObject getData() {
				return session.getData();
			}
		};
	}
	
	
	private SPIConverters() {
		// prevent instantiation
	}
}
