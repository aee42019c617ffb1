/*
 * Maps consent sessions, keyed by a session ID string, between Infinispan cache entries and rows
 * of their own SQL table. The superclass supplies the table layout and the dialect-specific
 * session column. Writes go through the shared record builder. Reads take sid as the key, parse
 * the session column as a JSON object into a consent session, and restore created time and
 * lifespan from iat and asl.
 */
package com.nimbusds.openid.connect.provider.authz.session.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;

/**
 * Consent session record transformer. Used by Infinispan's JDBC cache store
 * implementations for the {@code consent_sessions} table.
 */
@ThreadSafe
public class ConsentSessionTransformer
	extends AuthorizationSessionTransformer<ConsentSession> {


	/**
	 * The database table name.
	 */
	public static final String TABLE_NAME = "consent_sessions";


	@Override
	public String getTableName() {

		return TABLE_NAME;
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<String, ConsentSession> infinispanEntry) {

		return createSQLRecord(infinispanEntry);
	}


	@Override
	public InfinispanEntry<String, ConsentSession> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		String key = sqlRecord.get("sid", String.class);

		ConsentSession session;

		try {
			// Reads the same dialect-dependent column the write side used; bad JSON or session
			// content raises ParseException.
			session = ConsentSession.parse(JSONObjectUtils.parse(sqlRecord.get(resolveSessionFieldName(), String.class)));
		} catch (ParseException e) {
			// Converted to the unchecked persistence error the cache store expects, with the parse
			// error as cause.
			throw new PersistenceException(e.getMessage(), e);
		}

		InternalMetadata ispnMetadata = parseInfinispanEntryMetadata(sqlRecord);

		return new InfinispanEntry<>(
			key,
			session,
			ispnMetadata);
	}
}
