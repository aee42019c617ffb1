/*
 * Maps registered client information to and from items of the DynamoDB "clients" table. On write,
 * the client's JSON form becomes the item, and a "tid" attribute is added when the key has a
 * tenant ID. On read, the item's JSON gets defaults filled in, its "tid" is split off in
 * multi-tenant mode, and the rest is parsed back into the client. Key attribute names and key
 * resolution come from the client-ID base transformer.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * OIDC client item transformer for DynamoDB persistence. Provides methods for
 * storing and retrieving registered OA2 / OIDC clients.
 */
@ThreadSafe
public class OIDCClientInformationTransformer
	extends ClientIDBasedTransformer<OIDCClientInformation> {
	
	
	@Override
	public String getTableName() {
		return "clients";
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<ClientIDWithTID, OIDCClientInformation> infinispanEntry) {
		
		// Checked only when assertions are enabled. The key and the stored client must carry the
		// same client ID, because the item's client_id attribute comes from the value's JSON and
		// not from the key.
		assert infinispanEntry.getKey().getClientID().equals(infinispanEntry.getValue().getID());
		
		JSONObject jsonObject = infinispanEntry.getValue().toJSONObject();
		
		Object data = jsonObject.get("data");
		
		// When a "data" member is present it must be a JSON object: a string or array there fails
		// the write, while a missing member is allowed.
		if (data != null && ! (data instanceof JSONObject)) {
			throw new PersistenceException("The optional \"data\" parameter must be a JSON object");
		}

		// multi-tenant
		final TID tid = infinispanEntry.getKey().getTenantID();
		// Putting the tenant ID into the JSON is what fills the "tid" range key attribute in
		// multi-tenant mode.
		if (tid != null) {
			jsonObject.put("tid", tid.getValue());
		}
		
		return DynamoDBItemTransformer.createDocumentBuilder()
			.json(JSON.toJSON(jsonObject))
			.build().toMap();
	}
	
	
	@Override
	public InfinispanEntry<ClientIDWithTID, OIDCClientInformation> toInfinispanEntry(final Map<String, AttributeValue> item) {
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			JSONObject jsonObject = JSONObjectUtils.parse(d.toJson());
			
			// Default missing grant_types and response_types to
			// empty lists
			if (! jsonObject.containsKey("grant_types")) {
				jsonObject.put("grant_types", Collections.emptyList());
			}
			if (! jsonObject.containsKey("response_types")) {
				jsonObject.put("response_types", Collections.emptyList());
			}
			
			// An empty "jwks" object such as {} becomes {"keys":[]} before parsing.
			if (jsonObject.containsKey("jwks") && JSONObjectUtils.getJSONObject(jsonObject, "jwks").isEmpty()) {
				// Replace an empty jwks object with an empty JWK set
				jsonObject.put("jwks", new JWKSet().toJSONObject(true));
			}
			
			// multi-tenant
			final TID tid = isMultiTenant ? new TID((String) jsonObject.remove("tid")) : null;
			
			// In multi-tenant mode "tid" has already been removed from the JSON, so it isn't
			// parsed as client metadata. In single-tenant mode any "tid" attribute stays in the
			// JSON.
			OIDCClientInformation clientInfo = OIDCClientInformation.parse(jsonObject);
			
			return new InfinispanEntry<>(new ClientIDWithTID(clientInfo.getID(), tid), clientInfo, null);
		
		} catch (ParseException e) {
			// Unreadable stored JSON or client metadata surfaces as a persistence error.
			throw new PersistenceException(e);
		}
	}
}
