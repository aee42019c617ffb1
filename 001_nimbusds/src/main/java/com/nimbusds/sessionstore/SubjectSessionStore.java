package com.nimbusds.sessionstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.events.SessionEndedEventListener;
import com.nimbusds.sessionstore.events.SessionExpiredEventListener;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Store of subject (end-user) sessions, keyed by session ID (SID).
 *
 * <p>A session expires when its maximum lifetime or maximum idle time is
 * reached; expired sessions are removed and reported to the
 * {@link SessionExpiredEventListener}s. Sessions removed before that are
 * reported to the {@link SessionEndedEventListener}s. Each tenant has its
 * own sessions; a lookup with a SID of another tenant, a SID with an
 * invalid HMAC or a malformed SID finds nothing.
 */
public interface SubjectSessionStore {


	/**
	 * Adds a new session. Lifetimes that the session doesn't specify are
	 * set to the tenant's defaults ({@link TenantConfiguration}).
	 *
	 * @param session   The session. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The new SID with the stored session.
	 *
	 * @throws SessionQuotaException If the subject has used up their
	 *                               quota of sessions.
	 */
	Map.Entry<SID, SubjectSession> add(final SubjectSession session, final TenantContext tenantCtx)
		throws SessionQuotaException;


	/**
	 * Gets the session with the specified SID, without counting this as a
	 * use of the session (for the idle time).
	 *
	 * @param sid       The SID, {@code null} if none.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session, {@code null} if not found or expired.
	 */
	@Nullable SubjectSession get(final @Nullable SID sid, final TenantContext tenantCtx);


	/**
	 * Gets the session with the specified SID and context.
	 *
	 * @param sid                  The SID, {@code null} if none.
	 * @param context              The required session context.
	 *                             Must not be {@code null}.
	 * @param skipLastAccessUpdate If {@code true} the lookup doesn't
	 *                             count as a use of the session, if
	 *                             {@code false} it does, resetting its
	 *                             idle time.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The session, {@code null} if not found, expired or of
	 *         another context.
	 */
	@Nullable SubjectSession get(final @Nullable SID sid,
				     final SessionContext context,
				     final boolean skipLastAccessUpdate,
				     final TenantContext tenantCtx);


	/**
	 * Gets the session with the specified SID key.
	 *
	 * @param sidKey               The SID key, {@code null} if none.
	 * @param skipLastAccessUpdate If {@code true} the lookup doesn't
	 *                             count as a use of the session.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The session, {@code null} if not found or expired.
	 */
	@Nullable SubjectSession get(final @Nullable Base64URL sidKey,
				     final boolean skipLastAccessUpdate,
				     final TenantContext tenantCtx);


	/**
	 * Gets the session with the specified SID key and context.
	 *
	 * @param sidKey               The SID key, {@code null} if none.
	 * @param context              The required session context.
	 *                             Must not be {@code null}.
	 * @param skipLastAccessUpdate If {@code true} the lookup doesn't
	 *                             count as a use of the session.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The session, {@code null} if not found, expired or of
	 *         another context.
	 */
	@Nullable SubjectSession get(final @Nullable Base64URL sidKey,
				     final SessionContext context,
				     final boolean skipLastAccessUpdate,
				     final TenantContext tenantCtx);


	/**
	 * Gets the sessions of the specified subject in the specified context,
	 * without counting this as a use of them.
	 *
	 * @param subject   The subject. Must not be {@code null}.
	 * @param context   The session context. Must not be {@code null}.
	 * @param consumer  Receives each SID and session. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void get(final Subject subject,
		 final SessionContext context,
		 final BiConsumer<SID, SubjectSession> consumer,
		 final TenantContext tenantCtx);


	/**
	 * Gets the session with the specified SID, with the SID.
	 *
	 * @param sid                  The SID, {@code null} if none.
	 * @param skipLastAccessUpdate If {@code true} the lookup doesn't
	 *                             count as a use of the session.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The SID with the session, {@code null} if not found or
	 *         expired.
	 */
	Map.@Nullable Entry<SID, SubjectSession> getEntry(final @Nullable SID sid,
							  final boolean skipLastAccessUpdate,
							  final TenantContext tenantCtx);


	/**
	 * Returns the SID for the specified SID key, by applying the HMAC of
	 * the tenant to it.
	 *
	 * @param sidKey    The SID key. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The SID.
	 */
	SID applyHMAC(final Base64URL sidKey, final TenantContext tenantCtx);


	/**
	 * Updates the subject authentication of the session with the
	 * specified SID. Counts as a use of the session.
	 *
	 * @param sid         The SID. Must not be {@code null}.
	 * @param subjectAuth The new subject authentication, for the same
	 *                    subject. Must not be {@code null}.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 *
	 * @return The updated session, {@code null} if not found or
	 *         expired.
	 */
	@Nullable SubjectSession updateSubjectAuthentication(final SID sid,
							     final SubjectAuthentication subjectAuth,
							     final TenantContext tenantCtx);


	/**
	 * Updates the claims of the session with the specified SID. Counts as
	 * a use of the session.
	 *
	 * @param sid       The SID. Must not be {@code null}.
	 * @param claims    The new claims, {@code null} if none.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated session, {@code null} if not found or
	 *         expired.
	 */
	@Nullable SubjectSession updateClaims(final SID sid,
					      final @Nullable JSONObject claims,
					      final TenantContext tenantCtx);


	/**
	 * Updates the data of the session with the specified SID. Counts as a
	 * use of the session.
	 *
	 * @param sid       The SID. Must not be {@code null}.
	 * @param data      The new data, {@code null} if none.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated session, {@code null} if not found or
	 *         expired.
	 */
	@Nullable SubjectSession updateData(final SID sid,
					    final @Nullable JSONObject data,
					    final TenantContext tenantCtx);


	/**
	 * Adds a relying party to the session with the specified SID. Counts
	 * as a use of the session.
	 *
	 * @param sid       The SID. Must not be {@code null}.
	 * @param clientID  The client ID of the relying party. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated session, {@code null} if not found or
	 *         expired.
	 */
	@Nullable SubjectSession addRelyingParty(final SID sid,
						 final ClientID clientID,
						 final TenantContext tenantCtx);


	/**
	 * Ends (removes) the session with the specified SID.
	 *
	 * @param sid       The SID, {@code null} if none.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The ended session, {@code null} if not found or expired.
	 */
	@Nullable SubjectSession end(final @Nullable SID sid, final TenantContext tenantCtx);


	/**
	 * Ends (removes) the session with the specified SID if it is of the
	 * specified context.
	 *
	 * @param sid       The SID, {@code null} if none.
	 * @param context   The required session context. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The ended session, {@code null} if not found, expired or of
	 *         another context.
	 */
	@Nullable SubjectSession end(final @Nullable SID sid,
				     final SessionContext context,
				     final TenantContext tenantCtx);


	/**
	 * Adds a listener of session ended events.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void addSessionEndedEventListener(final SessionEndedEventListener listener);


	/**
	 * Adds a listener of session expired events.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void addSessionExpiredEventListener(final SessionExpiredEventListener listener);
}
