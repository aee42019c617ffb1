/*
 * Converts OpenID Connect client registrations between their cache form and one row of the
 * "clients" SQL table. The cache form is a ClientIDWithTID key with an OIDCClientInformation
 * value. getCreateTableStatement and getTransformTableStatements produce the DDL for a new or
 * older table. toSQLRecord and toInfinispanEntry move every metadata property in and out of the
 * same named columns. The inherited sqlDialect and isMultiTenant settings are read by all four
 * methods. They decide the column types, how some values are bound, and whether a tid column joins
 * client_id in the primary key. A column added to one method has to be added to the other three as
 * well, or writes and reads stop matching the table.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.val;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.common.PKCEUtils;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TID;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.SQLDataType;

/**
 * OpenID Connect client information to / from SQL transformer.
 */
@ThreadSafe
public class OIDCClientInformationTransformer extends ClientIDKeyBasedTransformer<OIDCClientInformation>
	implements SQLTableTransformer {


	/**
	 * The name of the table for storing the OpenID Connect client
	 * information.
	 */
	public static final String TABLE_NAME = "clients";


	/**
	 * Returns one CREATE TABLE statement for the configured dialect. H2, MySQL and PostgreSQL are
	 * matched against the SQLDialect constants. SQL Server 2016 and Oracle 18c are matched by the
	 * enum's name() string. Every branch declares the same column names as toSQLRecord writes,
	 * though the column order differs between branches. That order has no effect on reads or
	 * writes, since values are bound and read by column name.
	 */
	@Override
	public String getCreateTableStatement() {

		// H2 keeps every multi-valued property (grant types, scopes, URIs, contacts, ACRs) in a
		// native ARRAY column. The language-tagged values, the JWK set and the data blob go into
		// large VARCHAR columns.
		if (SQLDialect.H2.equals(sqlDialect)) {

			// With isMultiTenant set, a tid column follows client_id and the key becomes
			// (client_id, tid). The same client ID can then exist once per tenant. The boolean
			// columns are NOT NULL, and toSQLRecord puts an entry for each of them in every
			// record.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					"client_id VARCHAR(100) NOT NULL," +
					(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
					"client_id_issued_at TIMESTAMP NULL," +
					"registration_access_token VARCHAR(1000)," +
					"client_secret VARCHAR(500)," +
					"client_secret_expires_at TIMESTAMP NULL," +
					"grant_types VARCHAR(100) ARRAY," +
					"response_types VARCHAR(50) ARRAY," +
					"redirect_uris VARCHAR(500) ARRAY," +
					"scope VARCHAR(500) ARRAY," +
					"token_endpoint_auth_method VARCHAR(100)," +
					"token_endpoint_auth_signing_alg VARCHAR(10)," +
					"jwks_uri VARCHAR(1000)," +
					"jwks VARCHAR(50000)," +
					"contacts VARCHAR(500) ARRAY," +
					"client_name VARCHAR(7500)," +
					"client_uri VARCHAR(7500)," +
					"logo_uri VARCHAR(7500)," +
					"policy_uri VARCHAR(7500)," +
					"tos_uri VARCHAR(7500)," +
					"software_id VARCHAR(500)," +
					"software_version VARCHAR(500)," +
					"application_type VARCHAR(20)," +
					"subject_type VARCHAR(20)," +
					"sector_identifier_uri VARCHAR(1000)," +
					"request_uris VARCHAR(500) ARRAY," +
					"request_object_signing_alg VARCHAR(10)," +
					"request_object_encryption_alg VARCHAR(50)," +
					"request_object_encryption_enc VARCHAR(50)," +
					"authorization_signed_response_alg VARCHAR(10)," +
					"authorization_encrypted_response_alg VARCHAR(50)," +
					"authorization_encrypted_response_enc VARCHAR(50)," +
					"require_pushed_authorization_requests BOOLEAN NOT NULL," +
					"tls_client_auth_subject_dn VARCHAR(200)," +
					"tls_client_auth_san_dns VARCHAR(100)," +
					"tls_client_auth_san_uri VARCHAR(100)," +
					"tls_client_auth_san_ip VARCHAR(45)," + // supports IPv6
					"tls_client_auth_san_email VARCHAR(100)," +
					"tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL," +
					"dpop_bound_access_tokens BOOLEAN NOT NULL," +
					"code_challenge_method VARCHAR(10)," +
					"id_token_signed_response_alg VARCHAR(10)," +
					"id_token_encrypted_response_alg VARCHAR(50)," +
					"id_token_encrypted_response_enc VARCHAR(50)," +
					"userinfo_signed_response_alg VARCHAR(10)," +
					"userinfo_encrypted_response_alg VARCHAR(50)," +
					"userinfo_encrypted_response_enc VARCHAR(50)," +
					"default_max_age BIGINT DEFAULT -1," +
					"require_auth_time BOOLEAN NOT NULL," +
					"default_acr_values VARCHAR(100) ARRAY," +
					"initiate_login_uri VARCHAR(1000)," +
					"frontchannel_logout_uri VARCHAR(1000)," +
					"frontchannel_logout_session_required BOOLEAN NOT NULL," +
					"backchannel_logout_uri VARCHAR(1000)," +
					"backchannel_logout_session_required BOOLEAN NOT NULL," +
					"post_logout_redirect_uris VARCHAR(500) ARRAY," +
					"backchannel_token_delivery_mode VARCHAR(4), " +
					"backchannel_client_notification_endpoint VARCHAR(1000)," +
					"backchannel_authentication_request_signing_alg VARCHAR(10)," +
					"backchannel_user_code_parameter BOOLEAN NOT NULL," +
					"data VARCHAR(10000),PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
		}

		// MySQL stores the lists, the language-tagged maps, jwks and data in JSON columns. The
		// table is declared with the utf8 character set so client names in any script fit.
		if (SQLDialect.MYSQL.equals(sqlDialect)) {

			// Native document field support with JSON
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					"client_id VARCHAR(100) NOT NULL," +
					(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
					"client_id_issued_at TIMESTAMP NULL," +
					"registration_access_token VARCHAR(1000)," +
					"client_secret VARCHAR(500)," +
					"client_secret_expires_at TIMESTAMP NULL," +
					"grant_types JSON," +
					"response_types JSON," +
					"redirect_uris JSON," +
					"scope JSON," +
					"token_endpoint_auth_method VARCHAR(100)," +
					"token_endpoint_auth_signing_alg VARCHAR(10)," +
					"jwks_uri VARCHAR(1000)," +
					"jwks JSON," +
					"contacts JSON," +
					"client_name JSON," +
					"client_uri JSON," +
					"logo_uri JSON," +
					"policy_uri JSON," +
					"tos_uri JSON," +
					"software_id VARCHAR(500)," +
					"software_version VARCHAR(500)," +
					"application_type VARCHAR(20)," +
					"subject_type VARCHAR(20)," +
					"sector_identifier_uri VARCHAR(1000)," +
					"request_uris JSON," +
					"request_object_signing_alg VARCHAR(10)," +
					"request_object_encryption_alg VARCHAR(50)," +
					"request_object_encryption_enc VARCHAR(50)," +
					"authorization_signed_response_alg VARCHAR(10)," +
					"authorization_encrypted_response_alg VARCHAR(50)," +
					"authorization_encrypted_response_enc VARCHAR(50)," +
					"require_pushed_authorization_requests BOOLEAN NOT NULL," +
					"tls_client_auth_subject_dn VARCHAR(200)," +
					"tls_client_auth_san_dns VARCHAR(100)," +
					"tls_client_auth_san_uri VARCHAR(100)," +
					"tls_client_auth_san_ip VARCHAR(45)," + // supports IPv6
					"tls_client_auth_san_email VARCHAR(100)," +
					"tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL," +
					"dpop_bound_access_tokens BOOLEAN NOT NULL," +
					"code_challenge_method VARCHAR(10)," +
					"id_token_signed_response_alg VARCHAR(10)," +
					"id_token_encrypted_response_alg VARCHAR(50)," +
					"id_token_encrypted_response_enc VARCHAR(50)," +
					"userinfo_signed_response_alg VARCHAR(10)," +
					"userinfo_encrypted_response_alg VARCHAR(50)," +
					"userinfo_encrypted_response_enc VARCHAR(50)," +
					"default_max_age BIGINT DEFAULT -1," +
					"require_auth_time BOOLEAN NOT NULL," +
					"default_acr_values JSON," +
					"initiate_login_uri VARCHAR(1000)," +
					"frontchannel_logout_uri VARCHAR(1000)," +
					"frontchannel_logout_session_required BOOLEAN NOT NULL," +
					"backchannel_logout_uri VARCHAR(1000)," +
					"backchannel_logout_session_required BOOLEAN NOT NULL," +
					"post_logout_redirect_uris JSON," +
					"backchannel_token_delivery_mode VARCHAR(4), " +
					"backchannel_client_notification_endpoint VARCHAR(1000)," +
					"backchannel_authentication_request_signing_alg VARCHAR(10)," +
					"backchannel_user_code_parameter BOOLEAN NOT NULL," +
					"data JSON," +
					"PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ") CHARACTER SET utf8";
		}

		// PostgreSQL uses TEXT[] arrays for the lists and JSON for the language-tagged maps and
		// the data blob. jwks stays TEXT, and the key constraint is named pk_clients.
		if (SQLDialect.POSTGRES.equals(sqlDialect)) {

			// Native document field support with JSON
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					"client_id TEXT NOT NULL," +
					(isMultiTenant ? "tid TEXT NOT NULL," : "") +
					"client_id_issued_at TIMESTAMP NULL," +
					"registration_access_token TEXT," +
					"client_secret TEXT," +
					"client_secret_expires_at TIMESTAMP NULL," +
					"grant_types TEXT[]," +
					"response_types TEXT[]," +
					"redirect_uris TEXT[]," +
					"scope TEXT[]," +
					"token_endpoint_auth_method TEXT," +
					"token_endpoint_auth_signing_alg TEXT," +
					"jwks_uri TEXT," +
					"jwks TEXT," +
					"contacts TEXT[]," +
					"client_name JSON," +
					"client_uri JSON," +
					"logo_uri JSON," +
					"policy_uri JSON," +
					"tos_uri JSON," +
					"software_id TEXT," +
					"software_version TEXT," +
					"application_type TEXT," +
					"subject_type TEXT," +
					"sector_identifier_uri TEXT," +
					"request_uris TEXT[]," +
					"request_object_signing_alg TEXT," +
					"request_object_encryption_alg TEXT," +
					"request_object_encryption_enc TEXT," +
					"authorization_signed_response_alg TEXT," +
					"authorization_encrypted_response_alg TEXT," +
					"authorization_encrypted_response_enc TEXT," +
					"require_pushed_authorization_requests BOOLEAN NOT NULL," +
					"tls_client_auth_subject_dn TEXT," +
					"tls_client_auth_san_dns TEXT," +
					"tls_client_auth_san_uri TEXT," +
					"tls_client_auth_san_ip TEXT," +
					"tls_client_auth_san_email TEXT," +
					"tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL," +
					"dpop_bound_access_tokens BOOLEAN NOT NULL," +
					"code_challenge_method TEXT," +
					"id_token_signed_response_alg TEXT," +
					"id_token_encrypted_response_alg TEXT," +
					"id_token_encrypted_response_enc TEXT," +
					"userinfo_signed_response_alg TEXT," +
					"userinfo_encrypted_response_alg TEXT," +
					"userinfo_encrypted_response_enc TEXT," +
					"default_max_age BIGINT DEFAULT -1," +
					"require_auth_time BOOLEAN NOT NULL," +
					"default_acr_values TEXT[]," +
					"initiate_login_uri TEXT," +
					"frontchannel_logout_uri TEXT," +
					"frontchannel_logout_session_required BOOLEAN NOT NULL," +
					"backchannel_logout_uri TEXT," +
					"backchannel_logout_session_required BOOLEAN NOT NULL," +
					"backchannel_token_delivery_mode TEXT, " +
					"backchannel_client_notification_endpoint TEXT," +
					"backchannel_authentication_request_signing_alg TEXT," +
					"backchannel_user_code_parameter BOOLEAN NOT NULL," +
					"post_logout_redirect_uris TEXT[]," +
					"data JSON," +
					"CONSTRAINT pk_clients PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
		}

		// The SQL Server branch wraps CREATE TABLE in a sysobjects lookup for a user table (xtype
		// 'U') of this name. This gives it the same run-again behaviour as the IF NOT EXISTS forms
		// above. Lists are plain VARCHAR columns here. Only client_name and data are NVARCHAR, for
		// non-Latin text.
		if ("SQLSERVER2016".equals(sqlDialect.name())) {

			// The constraint name is built from TABLE_NAME, so it reads pk_clients. That matches
			// the PostgreSQL branch.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
					"CREATE TABLE " + TABLE_NAME + " (" +
					"client_id VARCHAR(80) NOT NULL," +
					(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
					"client_id_issued_at DATETIME NULL," +
					"registration_access_token VARCHAR(200)," +
					"client_secret VARCHAR(200)," +
					"client_secret_expires_at DATETIME NULL," +
					"grant_types VARCHAR(200)," +
					"response_types VARCHAR(200)," +
					"redirect_uris VARCHAR(1000)," +
					"scope VARCHAR(2000)," +
					"token_endpoint_auth_method VARCHAR(100)," +
					"token_endpoint_auth_signing_alg VARCHAR(20)," +
					"jwks_uri VARCHAR(200)," +
					"jwks VARCHAR(4000)," +
					"contacts VARCHAR(200)," +
					"client_name NVARCHAR(2000)," +
					"client_uri VARCHAR(1000)," +
					"logo_uri VARCHAR(1000)," +
					"policy_uri VARCHAR(1000)," +
					"tos_uri VARCHAR(1000)," +
					"software_id VARCHAR(100)," +
					"software_version VARCHAR(100)," +
					"application_type VARCHAR(20)," +
					"subject_type VARCHAR(20)," +
					"sector_identifier_uri VARCHAR(200)," +
					"request_uris VARCHAR(1000)," +
					"request_object_signing_alg VARCHAR(10)," +
					"request_object_encryption_alg VARCHAR(50)," +
					"request_object_encryption_enc VARCHAR(50)," +
					"authorization_signed_response_alg VARCHAR(10)," +
					"authorization_encrypted_response_alg VARCHAR(50)," +
					"authorization_encrypted_response_enc VARCHAR(50)," +
					"require_pushed_authorization_requests BIT NOT NULL," +
					"tls_client_auth_subject_dn VARCHAR(200)," +
					"tls_client_auth_san_dns VARCHAR(100)," +
					"tls_client_auth_san_uri VARCHAR(100)," +
					"tls_client_auth_san_ip VARCHAR(45)," + // supports IPv6
					"tls_client_auth_san_email VARCHAR(100)," +
					"tls_client_certificate_bound_access_tokens BIT NOT NULL," +
					"dpop_bound_access_tokens BIT NOT NULL," +
					"code_challenge_method VARCHAR(10)," +
					"id_token_signed_response_alg VARCHAR(10)," +
					"id_token_encrypted_response_alg VARCHAR(50)," +
					"id_token_encrypted_response_enc VARCHAR(50)," +
					"userinfo_signed_response_alg VARCHAR(10)," +
					"userinfo_encrypted_response_alg VARCHAR(50)," +
					"userinfo_encrypted_response_enc VARCHAR(50)," +
					"default_max_age BIGINT DEFAULT -1," +
					"require_auth_time BIT NOT NULL," +
					"default_acr_values VARCHAR(200)," +
					"initiate_login_uri VARCHAR(200)," +
					"frontchannel_logout_uri VARCHAR(200)," +
					"frontchannel_logout_session_required BIT NOT NULL," +
					"backchannel_logout_uri VARCHAR(200)," +
					"backchannel_logout_session_required BIT NOT NULL," +
					"backchannel_token_delivery_mode VARCHAR(4), " +
					"backchannel_client_notification_endpoint VARCHAR(1000)," +
					"backchannel_authentication_request_signing_alg VARCHAR(10)," +
					"backchannel_user_code_parameter BIT NOT NULL," +
					"post_logout_redirect_uris VARCHAR(1000)," +
					"data NVARCHAR(2000),CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
		}

		// Oracle booleans are NUMBER(1,0), redirect_uris and jwks are CLOB, and data is NCLOB. The
		// CLOB type for redirect_uris is why toSQLRecord binds that column as CLOB on the Oracle
		// family. This statement carries no existence check, so it only succeeds while the table
		// does not yet exist.
		if ("ORACLE18C".equals(sqlDialect.name())) {

			return "CREATE TABLE " + TABLE_NAME + " (" +
					"client_id VARCHAR2(80) NOT NULL," +
					(isMultiTenant ? "tid VARCHAR2(50) NOT NULL," : "") +
					"client_id_issued_at TIMESTAMP(0) NULL," +
					"registration_access_token VARCHAR2(200)," +
					"client_secret VARCHAR2(200)," +
					"client_secret_expires_at TIMESTAMP(0) NULL," +
					"grant_types VARCHAR2(200)," +
					"response_types VARCHAR2(200)," +
					"redirect_uris CLOB," +
					"scope VARCHAR2(2000)," +
					"token_endpoint_auth_method VARCHAR2(100)," +
					"token_endpoint_auth_signing_alg VARCHAR2(20)," +
					"jwks_uri VARCHAR2(200)," +
					"jwks CLOB," +
					"contacts VARCHAR2(200)," +
					"client_name NVARCHAR2(2000)," +
					"client_uri VARCHAR2(1000)," +
					"logo_uri VARCHAR2(1000)," +
					"policy_uri VARCHAR2(1000)," +
					"tos_uri VARCHAR2(1000)," +
					"software_id VARCHAR2(100)," +
					"software_version VARCHAR2(100)," +
					"application_type VARCHAR2(20)," +
					"subject_type VARCHAR2(20)," +
					"sector_identifier_uri VARCHAR2(200)," +
					"request_uris VARCHAR2(1000)," +
					"request_object_signing_alg VARCHAR2(10)," +
					"request_object_encryption_alg VARCHAR2(50)," +
					"request_object_encryption_enc VARCHAR2(50)," +
					"authorization_signed_response_alg VARCHAR2(10)," +
					"authorization_encrypted_response_alg VARCHAR2(50)," +
					"authorization_encrypted_response_enc VARCHAR2(50)," +
					"require_pushed_authorization_requests NUMBER(1,0) NOT NULL," +
					"tls_client_auth_subject_dn VARCHAR2(200)," +
					"tls_client_auth_san_dns VARCHAR2(100)," +
					"tls_client_auth_san_uri VARCHAR2(100)," +
					"tls_client_auth_san_ip VARCHAR2(45)," + // supports IPv6
					"tls_client_auth_san_email VARCHAR2(100)," +
					"tls_client_certificate_bound_access_tokens NUMBER(1,0) NOT NULL," +
					"dpop_bound_access_tokens NUMBER(1,0) NOT NULL," +
					"code_challenge_method VARCHAR2(10)," +
					"id_token_signed_response_alg VARCHAR2(10)," +
					"id_token_encrypted_response_alg VARCHAR2(50)," +
					"id_token_encrypted_response_enc VARCHAR2(50)," +
					"userinfo_signed_response_alg VARCHAR2(10)," +
					"userinfo_encrypted_response_alg VARCHAR2(50)," +
					"userinfo_encrypted_response_enc VARCHAR2(50)," +
					"default_max_age NUMBER(10,0) DEFAULT -1," +
					"require_auth_time NUMBER(1,0) NOT NULL," +
					"default_acr_values VARCHAR2(200)," +
					"initiate_login_uri VARCHAR2(200)," +
					"frontchannel_logout_uri VARCHAR2(200)," +
					"frontchannel_logout_session_required NUMBER(1,0) NOT NULL," +
					"backchannel_logout_uri VARCHAR2(200)," +
					"backchannel_logout_session_required NUMBER(1,0) NOT NULL," +
					"backchannel_token_delivery_mode VARCHAR2(4), " +
					"backchannel_client_notification_endpoint VARCHAR2(1000)," +
					"backchannel_authentication_request_signing_alg VARCHAR2(10)," +
					"backchannel_user_code_parameter NUMBER(1,0) NOT NULL," +
					"post_logout_redirect_uris VARCHAR2(1000)," +
					"data NCLOB,PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
		}

		// Any dialect not matched above, including other SQL Server or Oracle versions whose
		// name() differs, ends here. No DDL is produced.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}


	/**
	 * Builds the ALTER statements that bring an older table up to the current column set.
	 * columnNames must list the table's existing columns. List.contains is case-sensitive, so the
	 * names have to arrive in the lower case used here. Each missing column yields at most one
	 * statement, for the configured dialect only. A table that already has every column gets an
	 * empty list. The statements must run in list order: some H2 and MySQL statements place a new
	 * column AFTER a column added by an earlier entry in the same list.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {

		// A LinkedList keeps insertion order, which the AFTER clauses in later entries rely on.
		List<String> alterStatements = new LinkedList<>();

		// The first four logout columns get ALTER statements only for H2, MySQL and PostgreSQL. On
		// SQL Server or Oracle a missing column in this group adds nothing to the list.
		if (! columnNames.contains("frontchannel_logout_uri")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// IF EXISTS and IF NOT EXISTS let H2 run this even if the column appeared between
				// reading columnNames and executing. AFTER only controls where the column sits in
				// the table.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS frontchannel_logout_uri VARCHAR(1000) AFTER initiate_login_uri");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				// MySQL gets no IF NOT EXISTS guard, so running this twice fails. The contains
				// check above is what keeps it from being issued for an existing column.
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN frontchannel_logout_uri VARCHAR(1000) AFTER initiate_login_uri");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				// PostgreSQL cannot position a new column, so it is appended at the end of the
				// table. Reads are by name, so the position does not matter.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN frontchannel_logout_uri TEXT");
			}
		}

		// The session-required flags are added with DEFAULT FALSE (0 on MySQL). Rows that already
		// exist read back as false rather than null.
		if (! columnNames.contains("frontchannel_logout_session_required")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// On H2 this column and the other two added AFTER initiate_login_uri each go
				// straight after that column. So the last one added ends up closest to it.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS frontchannel_logout_session_required BOOLEAN DEFAULT FALSE AFTER initiate_login_uri");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				// MySQL expresses the boolean default as 0, its BOOLEAN being a small integer
				// type.
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN frontchannel_logout_session_required BOOLEAN DEFAULT 0 AFTER initiate_login_uri");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				// PostgreSQL accepts FALSE directly for its native BOOLEAN.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN frontchannel_logout_session_required BOOLEAN DEFAULT FALSE");
			}
		}

		// Same handling as frontchannel_logout_uri: three dialects, VARCHAR(1000) or TEXT, placed
		// after initiate_login_uri where positioning exists.
		if (! columnNames.contains("backchannel_logout_uri")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS backchannel_logout_uri VARCHAR(1000) AFTER initiate_login_uri");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN backchannel_logout_uri VARCHAR(1000) AFTER initiate_login_uri");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN backchannel_logout_uri TEXT");
			}
		}

		// Same default-false handling as frontchannel_logout_session_required, so old rows need no
		// backfill.
		if (! columnNames.contains("backchannel_logout_session_required")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS backchannel_logout_session_required BOOLEAN DEFAULT FALSE AFTER initiate_login_uri");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN backchannel_logout_session_required BOOLEAN DEFAULT 0 AFTER initiate_login_uri");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN backchannel_logout_session_required BOOLEAN DEFAULT FALSE");
			}
		}

		// From here on SQL Server also receives ALTER statements. Where NOT NULL appears, the
		// DEFAULT is what lets the column be added to a table that already holds rows. Each
		// existing row takes the default instead of violating the constraint.
		if (! columnNames.contains("require_pushed_authorization_requests")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// Later H2/MySQL statements (tls_client_auth_subject_dn) name this column in their
				// AFTER clause. So this entry has to come first in the list.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS require_pushed_authorization_requests BOOLEAN NOT NULL DEFAULT FALSE AFTER request_object_encryption_enc");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN require_pushed_authorization_requests BOOLEAN DEFAULT 0 AFTER request_object_encryption_enc");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN require_pushed_authorization_requests BOOLEAN NOT NULL DEFAULT FALSE");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				// SQL Server's syntax is ADD without the COLUMN keyword and has no AFTER. Booleans
				// are BIT with 0 as false.
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD require_pushed_authorization_requests BIT NOT NULL DEFAULT 0");
			}
		}

		// Placed after request_object_encryption_enc like the previous column.
		// code_challenge_method and dpop_bound_access_tokens later attach AFTER this one.
		if (! columnNames.contains("tls_client_certificate_bound_access_tokens")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// Added NOT NULL DEFAULT FALSE, matching the NOT NULL declaration in the H2 CREATE
				// TABLE.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL DEFAULT FALSE AFTER request_object_encryption_enc");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL DEFAULT 0 AFTER request_object_encryption_enc");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL DEFAULT FALSE");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_certificate_bound_access_tokens BIT NOT NULL DEFAULT 0");
			}
		}

		// Starts the chain of TLS client-auth columns: subject_dn goes after
		// require_pushed_authorization_requests. san_dns then goes after subject_dn, san_uri after
		// san_dns, san_ip after san_uri, and san_email after san_ip. Example: a table missing all
		// five gets five statements in that order, and each AFTER target exists by the time it
		// runs.
		if (! columnNames.contains("tls_client_auth_subject_dn")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// AFTER require_pushed_authorization_requests works even on a table that lacked
				// that column. The block above then puts its ALTER earlier in the same list.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_subject_dn VARCHAR(200) AFTER require_pushed_authorization_requests");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_subject_dn VARCHAR(200) AFTER require_pushed_authorization_requests");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN tls_client_auth_subject_dn TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_subject_dn VARCHAR(200)");
			}
		}

		// Depends on tls_client_auth_subject_dn, either already present or added by the previous
		// block.
		if (! columnNames.contains("tls_client_auth_san_dns")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_san_dns VARCHAR(100) AFTER tls_client_auth_subject_dn");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_dns VARCHAR(100) AFTER tls_client_auth_subject_dn");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_dns TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_san_dns VARCHAR(100)");
			}
		}

		// Depends on tls_client_auth_san_dns being present or added just before.
		if (! columnNames.contains("tls_client_auth_san_uri")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_san_uri VARCHAR(100) AFTER tls_client_auth_san_dns");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_uri VARCHAR(100) AFTER tls_client_auth_san_dns");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_uri TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_san_uri VARCHAR(100)");
			}
		}

		// VARCHAR(45) matches the CREATE TABLE width for this column. 45 characters fit the
		// longest textual IPv6 form, including an embedded IPv4 tail.
		if (! columnNames.contains("tls_client_auth_san_ip")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_san_ip VARCHAR(45) AFTER tls_client_auth_san_uri");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_ip VARCHAR(45) AFTER tls_client_auth_san_uri");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_ip TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_san_ip VARCHAR(45)");
			}
		}

		// Last of the TLS chain; placed after tls_client_auth_san_ip.
		if (! columnNames.contains("tls_client_auth_san_email")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_san_email VARCHAR(100) AFTER tls_client_auth_san_ip");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_email VARCHAR(100) AFTER tls_client_auth_san_ip");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_email TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_san_email VARCHAR(100)");
			}
		}

		// The three authorization response columns group after request_object_encryption_enc on H2
		// and MySQL.
		if (! columnNames.contains("authorization_signed_response_alg")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS authorization_signed_response_alg VARCHAR(10) AFTER request_object_encryption_enc");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN authorization_signed_response_alg VARCHAR(10) AFTER request_object_encryption_enc");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN authorization_signed_response_alg TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD authorization_signed_response_alg VARCHAR(10)");
			}
		}

		// Placed after authorization_signed_response_alg, which the previous block guarantees
		// exists by the time this runs.
		if (! columnNames.contains("authorization_encrypted_response_alg")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS authorization_encrypted_response_alg VARCHAR(50) AFTER authorization_signed_response_alg");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN authorization_encrypted_response_alg VARCHAR(50) AFTER authorization_signed_response_alg");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN authorization_encrypted_response_alg TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD authorization_encrypted_response_alg VARCHAR(50)");
			}
		}

		// This also targets AFTER authorization_signed_response_alg. When both encrypted columns
		// are added in one pass, this one lands between the signed and the encrypted-alg columns.
		// Only the layout changes; access is by name.
		if (! columnNames.contains("authorization_encrypted_response_enc")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS authorization_encrypted_response_enc VARCHAR(50) AFTER authorization_signed_response_alg");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN authorization_encrypted_response_enc VARCHAR(50) AFTER authorization_signed_response_alg");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN authorization_encrypted_response_enc TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD authorization_encrypted_response_enc VARCHAR(50)");
			}
		}

		// code_challenge_method follows tls_client_certificate_bound_access_tokens. That column is
		// itself added earlier in the list when missing.
		if (! columnNames.contains("code_challenge_method")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS code_challenge_method VARCHAR(10) AFTER tls_client_certificate_bound_access_tokens");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN code_challenge_method VARCHAR(10) AFTER tls_client_certificate_bound_access_tokens");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN code_challenge_method TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD code_challenge_method VARCHAR(10)");
			}
		}

		// From this column on, Oracle 18c also receives ALTER statements. Oracle has no
		// missing-column upgrade for any column before this one.
		if (! columnNames.contains("dpop_bound_access_tokens")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS dpop_bound_access_tokens BOOLEAN NOT NULL DEFAULT FALSE AFTER tls_client_certificate_bound_access_tokens");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN dpop_bound_access_tokens BOOLEAN NOT NULL DEFAULT 0 AFTER tls_client_certificate_bound_access_tokens");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN dpop_bound_access_tokens BOOLEAN NOT NULL DEFAULT FALSE");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD dpop_bound_access_tokens BIT NOT NULL DEFAULT 0");
			}

			if ("ORACLE18C".equals(sqlDialect.name())) {
				// Oracle requires DEFAULT before NOT NULL in a column clause. That is why the
				// order is reversed compared with the other dialects.
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD dpop_bound_access_tokens NUMBER(1,0) DEFAULT 0 NOT NULL");
			}
		}

		// Starts the backchannel group. delivery_mode goes after post_logout_redirect_uris, then
		// notification_endpoint after delivery_mode, signing_alg after notification_endpoint, and
		// user_code_parameter after signing_alg.
		if (! columnNames.contains("backchannel_token_delivery_mode")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS backchannel_token_delivery_mode VARCHAR(4) AFTER post_logout_redirect_uris");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				// VARCHAR(4) matches the CREATE TABLE width for this column.
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN backchannel_token_delivery_mode VARCHAR(4) AFTER post_logout_redirect_uris");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN backchannel_token_delivery_mode TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD backchannel_token_delivery_mode VARCHAR(4)");
			}

			if ("ORACLE18C".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD backchannel_token_delivery_mode VARCHAR2(4)");
			}
		}

		if (! columnNames.contains("backchannel_client_notification_endpoint")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// Depends on backchannel_token_delivery_mode being present or added by the
				// previous block.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS backchannel_client_notification_endpoint VARCHAR(1000) AFTER backchannel_token_delivery_mode");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN backchannel_client_notification_endpoint VARCHAR(1000) AFTER backchannel_token_delivery_mode");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN backchannel_client_notification_endpoint TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD backchannel_client_notification_endpoint VARCHAR(1000)");
			}

			if ("ORACLE18C".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD backchannel_client_notification_endpoint VARCHAR2(1000)");
			}
		}

		if (! columnNames.contains("backchannel_authentication_request_signing_alg")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// Depends on backchannel_client_notification_endpoint being present or added just
				// before.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS backchannel_authentication_request_signing_alg VARCHAR(10) AFTER backchannel_client_notification_endpoint");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN backchannel_authentication_request_signing_alg VARCHAR(10) AFTER backchannel_client_notification_endpoint");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN backchannel_authentication_request_signing_alg TEXT");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD backchannel_authentication_request_signing_alg VARCHAR(10)");
			}

			if ("ORACLE18C".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD backchannel_authentication_request_signing_alg VARCHAR2(10)");
			}
		}

		// The only NOT NULL column in the backchannel group. Its DEFAULT 0/FALSE fills existing
		// rows, as with the other boolean flags.
		if (! columnNames.contains("backchannel_user_code_parameter")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS backchannel_user_code_parameter BOOLEAN NOT NULL DEFAULT FALSE AFTER backchannel_authentication_request_signing_alg");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN backchannel_user_code_parameter BOOLEAN NOT NULL DEFAULT 0 AFTER backchannel_authentication_request_signing_alg");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN backchannel_user_code_parameter BOOLEAN NOT NULL DEFAULT FALSE");
			}

			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD backchannel_user_code_parameter BIT NOT NULL DEFAULT 0");
			}

			if ("ORACLE18C".equals(sqlDialect.name())) {
				// Oracle again places DEFAULT before NOT NULL.
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD backchannel_user_code_parameter NUMBER(1,0) DEFAULT 0 NOT NULL");
			}
		}

		// The caller gets the list in the order built above. Running it out of order can break the
		// AFTER references on H2 and MySQL.
		return alterStatements;
	}


	/**
	 * Gives the table name that the DDL above also uses.
	 */
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	/**
	 * Flattens one cache entry into a map from column field to value, then wraps it in an
	 * ImmutableSQLRecord keyed the same way as the table's primary key. Every column named in the
	 * CREATE TABLE statements gets an entry, apart from tid in single-tenant mode. Absent optional
	 * properties pass through the same conversion calls as present ones.
	 */
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<ClientIDWithTID, OIDCClientInformation> infinispanEntry) {

		OIDCClientInformation clientInfo = infinispanEntry.getValue();
		OIDCClientMetadata clientMeta = clientInfo.getOIDCMetadata();
		// The tenant comes from the cache key, not from the client information itself.
		TID tenantID = infinispanEntry.getKey().getTenantID();

		// A HashMap is enough because each value is keyed by its column field, so insertion order
		// is irrelevant.
		Map<Field<?>,Object> fields = new HashMap<>();

		fields.put(field("client_id"), clientInfo.getID().getValue());

		// In single-tenant mode the key carries no tenant and no tid entry is written. This
		// matches a table created without the tid column.
		if (tenantID != null) {
			fields.put(field("tid"), tenantID.getValue());
		}

		// The Date is converted with toTimestamp to fit the TIMESTAMP/DATETIME columns.
		fields.put(field("client_id_issued_at"), ExtendedSQLFieldTransformer.toTimestamp(clientInfo.getIDIssueDate()));
		fields.put(field("registration_access_token"), ExtendedSQLFieldTransformer.toSQLString(clientInfo.getRegistrationAccessToken()));
		fields.put(field("client_secret"), ExtendedSQLFieldTransformer.toSQLString(clientInfo.getSecret()));
		// The secret is split across two columns: its value above and its expiration here.
		// toInfinispanEntry rejoins them in one parseSecret call.
		fields.put(field("client_secret_expires_at"), ExtendedSQLFieldTransformer.extractExpirationTimestamp(clientInfo.getSecret()));
		// Collection-valued metadata goes through ft.toSQLCollection. The column it lands in
		// varies by dialect: ARRAY on H2, JSON on MySQL, TEXT[] on PostgreSQL, VARCHAR or CLOB on
		// the rest.
		fields.put(field("grant_types"), ft.toSQLCollection(clientMeta.getGrantTypes()));
		fields.put(field("response_types"), ft.toSQLCollection(clientMeta.getResponseTypes()));
		Object redirectURIsObj = ft.toSQLCollection(clientMeta.getRedirectionURIStrings());
		// Any dialect in the ORACLE family binds redirect_uris with an explicit CLOB type on both
		// the field and the value. This matches the CLOB column in the Oracle CREATE TABLE. Every
		// other dialect uses an untyped field.
		if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(field("redirect_uris", SQLDataType.CLOB), val(redirectURIsObj, SQLDataType.CLOB));
		} else {
			fields.put(field("redirect_uris"), redirectURIsObj);
		}
		fields.put(field("scope"), ft.toSQLCollection(clientMeta.getScope()));
		fields.put(field("token_endpoint_auth_method"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getTokenEndpointAuthMethod()));
		fields.put(field("token_endpoint_auth_signing_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getTokenEndpointAuthJWSAlg()));
		fields.put(field("jwks_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getJWKSetURI()));
		// jwks is VARCHAR(50000) on H2, JSON on MySQL, TEXT on PostgreSQL, VARCHAR(4000) on SQL
		// Server and CLOB on Oracle. It is stored through setLongStringField rather than a plain
		// put.
		setLongStringField(fields, "jwks", ExtendedSQLFieldTransformer.toSQLString(clientMeta.getJWKSet()));
		fields.put(field("contacts"), ft.toSQLCollection(clientMeta.getEmailContacts()));
		// Each language-tagged map is encoded into a single value per column. client_name uses the
		// national JSON variant, in line with its NVARCHAR/NVARCHAR2 columns on SQL Server and
		// Oracle. The four URI maps use setJSONField, matching their non-national VARCHAR columns
		// there.
		setNationalJSONField(fields, "client_name", ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getNameEntries()));
		setJSONField(fields, "client_uri", ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getURIEntries()));
		setJSONField(fields, "logo_uri", ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getLogoURIEntries()));
		setJSONField(fields, "policy_uri", ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getPolicyURIEntries()));
		setJSONField(fields, "tos_uri", ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getTermsOfServiceURIEntries()));
		fields.put(field("software_id"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getSoftwareID()));
		fields.put(field("software_version"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getSoftwareVersion()));
		fields.put(field("application_type"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getApplicationType()));
		fields.put(field("subject_type"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getSubjectType()));
		fields.put(field("sector_identifier_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getSectorIDURI()));
		fields.put(field("request_uris"), ft.toSQLCollection(clientMeta.getRequestObjectURIs()));
		fields.put(field("request_object_signing_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getRequestObjectJWSAlg()));
		fields.put(field("request_object_encryption_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getRequestObjectJWEAlg()));
		fields.put(field("request_object_encryption_enc"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getRequestObjectJWEEnc()));
		fields.put(field("authorization_signed_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getAuthorizationJWSAlg()));
		fields.put(field("authorization_encrypted_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getAuthorizationJWEAlg()));
		fields.put(field("authorization_encrypted_response_enc"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getAuthorizationJWEEnc()));
		// Boolean flags are put as returned by the metadata getters. All of them map to NOT NULL
		// columns in every CREATE TABLE branch.
		fields.put(field("require_pushed_authorization_requests"), clientMeta.requiresPushedAuthorizationRequests());
		// The TLS client-auth values are put without a toSQLString call. toInfinispanEntry reads
		// them back directly as String.
		fields.put(field("tls_client_auth_subject_dn"), clientMeta.getTLSClientAuthSubjectDN());
		fields.put(field("tls_client_auth_san_dns"), clientMeta.getTLSClientAuthSanDNS());
		fields.put(field("tls_client_auth_san_uri"), clientMeta.getTLSClientAuthSanURI());
		fields.put(field("tls_client_auth_san_ip"), clientMeta.getTLSClientAuthSanIP());
		fields.put(field("tls_client_auth_san_email"), clientMeta.getTLSClientAuthSanEmail());
		fields.put(field("tls_client_certificate_bound_access_tokens"), clientMeta.getTLSClientCertificateBoundAccessTokens());
		fields.put(field("dpop_bound_access_tokens"), clientMeta.getDPoPBoundAccessTokens());
		// The stored method is derived from the metadata by PKCEUtils rather than read from a
		// typed getter. On read it comes back only as the "code_challenge_method" custom field.
		fields.put(field("code_challenge_method"), ExtendedSQLFieldTransformer.toSQLString(PKCEUtils.getCodeChallengeMethod(clientMeta)));
		fields.put(field("id_token_signed_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getIDTokenJWSAlg()));
		fields.put(field("id_token_encrypted_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getIDTokenJWEAlg()));
		fields.put(field("id_token_encrypted_response_enc"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getIDTokenJWEEnc()));
		fields.put(field("userinfo_signed_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getUserInfoJWSAlg()));
		fields.put(field("userinfo_encrypted_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getUserInfoJWEAlg()));
		fields.put(field("userinfo_encrypted_response_enc"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getUserInfoJWEEnc()));
		// default_max_age is declared DEFAULT -1 in every CREATE TABLE. It is read back as an
		// Integer in toInfinispanEntry.
		fields.put(field("default_max_age"), clientMeta.getDefaultMaxAge());
		fields.put(field("require_auth_time"), clientMeta.requiresAuthTime());
		fields.put(field("default_acr_values"), ft.toSQLCollection(clientMeta.getDefaultACRs()));
		fields.put(field("initiate_login_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getInitiateLoginURI()));
		fields.put(field("frontchannel_logout_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getFrontChannelLogoutURI()));
		fields.put(field("frontchannel_logout_session_required"), clientMeta.requiresFrontChannelLogoutSession());
		fields.put(field("backchannel_logout_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getBackChannelLogoutURI()));
		fields.put(field("backchannel_logout_session_required"), clientMeta.requiresBackChannelLogoutSession());
		// post_logout_redirect_uris uses the same collection conversion as redirect_uris. It gets
		// no CLOB handling, since its Oracle column is VARCHAR2(1000).
		fields.put(field("post_logout_redirect_uris"), ft.toSQLCollection(clientMeta.getPostLogoutRedirectionURIs()));
		fields.put(field("backchannel_token_delivery_mode"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getBackChannelTokenDeliveryMode()));
		fields.put(field("backchannel_client_notification_endpoint"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getBackChannelClientNotificationEndpoint()));
		fields.put(field("backchannel_authentication_request_signing_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getBackChannelAuthRequestJWSAlg()));
		fields.put(field("backchannel_user_code_parameter"), clientMeta.supportsBackChannelUserCodeParam());
		// The "data" custom field is cast to JSONObject. A value of any other type there throws
		// ClassCastException. An absent field gives null, which passes the cast.
		setNationalLongJSONField(fields, "data", (JSONObject)clientMeta.getCustomField("data"));

		// In multi-tenant mode the record key is the (client_id, tid) pair, matching the composite
		// primary key. The store can then locate one tenant's row.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(Arrays.asList(field("client_id"), field("tid")), fields);
		} else {
			// Single-tenant records are keyed by client_id alone, like the single-column primary
			// key.
			return new ImmutableSQLRecord("client_id", fields);
		}
	}


	/**
	 * Rebuilds the cache key and OIDCClientInformation from a retrieved row, reading each column
	 * by the same name toSQLRecord wrote. The metadata is filled property by property from a blank
	 * OIDCClientMetadata. Custom fields are added last for the PKCE method and the data blob.
	 */
	@Override
	public InfinispanEntry<ClientIDWithTID, OIDCClientInformation> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		// client_id is NOT NULL in every table layout, so this value is always present.
		ClientID clientID = new ClientID(sqlRecord.get("client_id", String.class));
		Date iat = ExtendedSQLFieldTransformer.parseTimestampIntoDate(sqlRecord.get("client_id_issued_at", Timestamp.class));
		BearerAccessToken regToken = ExtendedSQLFieldTransformer.parseBearerAccessToken(sqlRecord.get("registration_access_token", String.class));
		// Passing both columns to parseSecret restores the secret's value together with its
		// expiration.
		Secret secret = ExtendedSQLFieldTransformer.parseSecret(sqlRecord.get("client_secret", String.class), sqlRecord.get("client_secret_expires_at", Timestamp.class));

		// Starting from a new metadata object means only what the row holds ends up on the client.
		OIDCClientMetadata clientMeta = new OIDCClientMetadata();
		// Multi-valued columns are decoded by ft from the record by column name. This mirrors
		// ft.toSQLCollection on the write side.
		clientMeta.setGrantTypes(ft.parseGrantTypes("grant_types", sqlRecord));
		clientMeta.setResponseTypes(ft.parseResponseTypes("response_types", sqlRecord));
		clientMeta.setRedirectionURIs(ft.parseURIs("redirect_uris", sqlRecord));
		clientMeta.setScope(ft.parseScope("scope", sqlRecord));
		clientMeta.setTokenEndpointAuthMethod(ClientAuthenticationMethod.parse(sqlRecord.get("token_endpoint_auth_method", String.class)));
		clientMeta.setTokenEndpointAuthJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("token_endpoint_auth_signing_alg", sqlRecord));
		clientMeta.setJWKSetURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("jwks_uri", String.class)));
		clientMeta.setJWKSet(ExtendedSQLFieldTransformer.parseJWKSet("jwks", sqlRecord));
		// Contacts are set only when the column decoded to an array. Arrays.asList on a null array
		// would throw NullPointerException.
		String[] contacts = ft.parseSQLStringCollection("contacts", sqlRecord);
		if (contacts != null) {
			clientMeta.setEmailContacts(Arrays.asList(contacts));
		}
		// The parsed map is used without a null check, so a null return here would throw. Each
		// entry is applied separately with its language tag, rebuilding the same per-language
		// names that were encoded on write.
		Map<LangTag,String> taggedStrings = ExtendedSQLFieldTransformer.parseLangTaggedStrings(sqlRecord.get("client_name", String.class));
		taggedStrings.forEach((key, value) -> clientMeta.setName(value, key));
		// taggedURIs is reused for the four URI columns. Each parse result is applied to its own
		// setter before the variable is overwritten.
		Map<LangTag, URI> taggedURIs = ExtendedSQLFieldTransformer.parseLangTaggedURIs(sqlRecord.get("client_uri", String.class));
		taggedURIs.forEach((key, value) -> clientMeta.setURI(value, key));
		taggedURIs = ExtendedSQLFieldTransformer.parseLangTaggedURIs(sqlRecord.get("logo_uri", String.class));
		taggedURIs.forEach((key, value) -> clientMeta.setLogoURI(value, key));
		taggedURIs = ExtendedSQLFieldTransformer.parseLangTaggedURIs(sqlRecord.get("policy_uri", String.class));
		taggedURIs.forEach((key, value) -> clientMeta.setPolicyURI(value, key));
		taggedURIs = ExtendedSQLFieldTransformer.parseLangTaggedURIs(sqlRecord.get("tos_uri", String.class));
		taggedURIs.forEach((key, value) -> clientMeta.setTermsOfServiceURI(value, key));
		clientMeta.setSoftwareID(ExtendedSQLFieldTransformer.parseSoftwareID(sqlRecord.get("software_id", String.class)));
		clientMeta.setSoftwareVersion(ExtendedSQLFieldTransformer.parseSoftwareVersion(sqlRecord.get("software_version", String.class)));
		clientMeta.setApplicationType(ExtendedSQLFieldTransformer.parseApplicationType(sqlRecord.get("application_type", String.class)));
		clientMeta.setSubjectType(ExtendedSQLFieldTransformer.parseSubjectType(sqlRecord.get("subject_type", String.class)));
		clientMeta.setSectorIDURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("sector_identifier_uri", String.class)));
		clientMeta.setRequestObjectURIs(ft.parseURIs("request_uris", sqlRecord));
		clientMeta.setRequestObjectJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("request_object_signing_alg", sqlRecord));
		clientMeta.setRequestObjectJWEAlg(ExtendedSQLFieldTransformer.parseJWEAlg("request_object_encryption_alg", sqlRecord));
		clientMeta.setRequestObjectJWEEnc(ExtendedSQLFieldTransformer.parseJWEEnc("request_object_encryption_enc", sqlRecord));
		clientMeta.setAuthorizationJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("authorization_signed_response_alg", sqlRecord));
		clientMeta.setAuthorizationJWEAlg(ExtendedSQLFieldTransformer.parseJWEAlg("authorization_encrypted_response_alg", sqlRecord));
		clientMeta.setAuthorizationJWEEnc(ExtendedSQLFieldTransformer.parseJWEEnc("authorization_encrypted_response_enc", sqlRecord));
		// The boolean columns are NOT NULL in every CREATE TABLE, and the ALTER statements give
		// them defaults. So rows from created or upgraded tables return a Boolean value here.
		clientMeta.requiresPushedAuthorizationRequests(sqlRecord.get("require_pushed_authorization_requests", Boolean.class));
		clientMeta.setTLSClientAuthSubjectDN(sqlRecord.get("tls_client_auth_subject_dn", String.class));
		clientMeta.setTLSClientAuthSanDNS(sqlRecord.get("tls_client_auth_san_dns", String.class));
		clientMeta.setTLSClientAuthSanURI(sqlRecord.get("tls_client_auth_san_uri", String.class));
		clientMeta.setTLSClientAuthSanIP(sqlRecord.get("tls_client_auth_san_ip", String.class));
		clientMeta.setTLSClientAuthSanEmail(sqlRecord.get("tls_client_auth_san_email", String.class));
		// Same NOT NULL boolean handling as the pushed authorization flag above.
		clientMeta.setTLSClientCertificateBoundAccessTokens(sqlRecord.get("tls_client_certificate_bound_access_tokens", Boolean.class));
		clientMeta.setDPoPBoundAccessTokens(sqlRecord.get("dpop_bound_access_tokens", Boolean.class));
		clientMeta.setIDTokenJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("id_token_signed_response_alg", sqlRecord));
		clientMeta.setIDTokenJWEAlg(ExtendedSQLFieldTransformer.parseJWEAlg("id_token_encrypted_response_alg", sqlRecord));
		clientMeta.setIDTokenJWEEnc(ExtendedSQLFieldTransformer.parseJWEEnc("id_token_encrypted_response_enc", sqlRecord));
		clientMeta.setUserInfoJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("userinfo_signed_response_alg", sqlRecord));
		clientMeta.setUserInfoJWEAlg(ExtendedSQLFieldTransformer.parseJWEAlg("userinfo_encrypted_response_alg", sqlRecord));
		clientMeta.setUserInfoJWEEnc(ExtendedSQLFieldTransformer.parseJWEEnc("userinfo_encrypted_response_enc", sqlRecord));
		// Read as Integer although the column is BIGINT or NUMBER(10,0). Rows that never had a
		// value carry the column default of -1.
		clientMeta.setDefaultMaxAge(sqlRecord.get("default_max_age", Integer.class));
		clientMeta.requiresAuthTime(sqlRecord.get("require_auth_time", Boolean.class));
		clientMeta.setDefaultACRs(ft.parseACRList("default_acr_values", sqlRecord));
		clientMeta.setInitiateLoginURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("initiate_login_uri", String.class)));
		clientMeta.setFrontChannelLogoutURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("frontchannel_logout_uri", String.class)));
		// Rows from tables upgraded by getTransformTableStatements have false here through the
		// column default.
		clientMeta.requiresFrontChannelLogoutSession(sqlRecord.get("frontchannel_logout_session_required", Boolean.class));
		clientMeta.setBackChannelLogoutURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("backchannel_logout_uri", String.class)));
		clientMeta.requiresBackChannelLogoutSession(sqlRecord.get("backchannel_logout_session_required", Boolean.class));
		clientMeta.setPostLogoutRedirectionURIs(ft.parseURIs("post_logout_redirect_uris", sqlRecord));
		clientMeta.setBackChannelTokenDeliveryMode(ExtendedSQLFieldTransformer.parseCIBATokenDeliveryMode(sqlRecord.get("backchannel_token_delivery_mode", String.class)));
		clientMeta.setBackChannelClientNotificationEndpoint(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("backchannel_client_notification_endpoint", String.class)));
		clientMeta.setBackChannelAuthRequestJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("backchannel_authentication_request_signing_alg", sqlRecord));
		// The last NOT NULL flag, backchannel_user_code_parameter, is restored the same way.
		clientMeta.setSupportsBackChannelUserCodeParam(sqlRecord.get("backchannel_user_code_parameter", Boolean.class));

		// The PKCE method has no typed setter on this path. It is restored as a custom field, and
		// only when the column is non-null, so rows without it add no custom field.
		String pkceMethod = sqlRecord.get("code_challenge_method", String.class);
		if (pkceMethod != null) {
			clientMeta.setCustomField("code_challenge_method", pkceMethod);
		}

		// The data blob is read back as a string and parsed into a JSONObject. It is attached
		// under "data", the same key toSQLRecord reads on write.
		JSONObject data = ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("data", String.class));
		if (data != null) {
			// Add the data blob
			clientMeta.setCustomField("data", data);
		}

		// tid is read only in multi-tenant mode. Otherwise the key gets a null tenant, matching
		// what toSQLRecord received for single-tenant entries.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;

		// The fifth argument to OIDCClientInformation is passed as null because no column in this
		// table stores it. Those are the only values that do not survive a write followed by a
		// read.
		return new InfinispanEntry(
			new ClientIDWithTID(clientID, tenantID),
			new OIDCClientInformation(clientID, iat, clientMeta, secret, null, regToken),
			null);
	}
}
