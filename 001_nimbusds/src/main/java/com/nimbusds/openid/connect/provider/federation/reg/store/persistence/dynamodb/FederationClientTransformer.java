/*
 * Converts cached federation client registrations to items in the DynamoDB table
 * "federation_clients" and back again. The hash key "k" holds the JSON form of `EntityIDKey`, so
 * the entity ID and the rest of the cache key share one attribute. The client's other fields are
 * stored under short attribute names, with times as epoch seconds. The client ID and the misc JSON
 * are written only when present and are read back as null when missing.
 */
package com.nimbusds.openid.connect.provider.federation.reg.store.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.provider.federation.reg.store.EntityIDKey;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;

import java.time.Instant;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * DynamoDB transformer for issued OpenID Connect Federation client
 * registrations.
 */
@ThreadSafe
public class FederationClientTransformer implements DynamoDBItemTransformer<EntityIDKey, FederationClient> {


	@Override
	public String getTableName() {

		return "federation_clients";
	}


	@Override
	public String getHashKeyAttributeName() {

		return "k";
	}


	@Override
	public String resolveHashKey(EntityIDKey key) {

		// This returns the same string that `toItem` writes under "k", so key lookups match stored
		// items.
		return key.toJSONString();
	}

	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<EntityIDKey, FederationClient> infinispanEntry) {

		// `getEpochSecond` drops fractions of a second. For example, an issue time of 10:00:00.750
		// is stored as 10:00:00 and reads back that way.
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder()
			.putString("k", infinispanEntry.getKey().toJSONString())
			.putString("aid", infinispanEntry.getValue().getTrustAnchorID().getValue())
			.putString("reg", infinispanEntry.getValue().getRegistrationType().getValue())
			.putNumber("iat", infinispanEntry.getValue().getIssueTime().getEpochSecond())
			.putNumber("exp", infinispanEntry.getValue().getExpirationTime().getEpochSecond());

		if (infinispanEntry.getValue().getClientID() != null) {
			b.putString("cid", infinispanEntry.getValue().getClientID().getValue());
		}

		// A null or empty misc map is left out of the item, so an empty map comes back from
		// `toInfinispanEntry` as null.
		if (MapUtils.isNotEmpty(infinispanEntry.getValue().getMisc())) {
			b.putJson("misc", infinispanEntry.getValue().getMisc().toJSONString());
		}

		return b.build().toMap();
	}


	@Override
	public InfinispanEntry<EntityIDKey, FederationClient> toInfinispanEntry(final Map<String, AttributeValue> item) {

		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);

		try {
			// There is no separate attribute for the entity ID; it is recovered by parsing the
			// key.
			EntityIDKey key = EntityIDKey.parse(d.getString("k"));

			FederationClient client = new FederationClient(
				key.getEntityID(),
				new EntityID(d.getString("aid")),
				new ClientRegistrationType(d.getString("reg")),
				d.isPresent("cid") ? new ClientID(d.getString("cid")) : null,
				Instant.ofEpochSecond(d.getNumber("iat").longValue()),
				Instant.ofEpochSecond(d.getNumber("exp").longValue()),
				d.isPresent("misc") ? JSONObjectUtils.parse(d.getJson("misc")) : null
			);

			return new InfinispanEntry<>(key, client, null);

		} catch (ParseException e) {
			// A `ParseException` from parsing the key or the misc JSON is wrapped in the
			// Infinispan `PersistenceException`.
			throw new PersistenceException(e);
		}
	}
}
