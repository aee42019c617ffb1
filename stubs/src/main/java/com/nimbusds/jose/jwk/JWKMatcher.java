/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;

import net.jcip.annotations.Immutable;


/**
 * JSON Web Key (JWK) matcher. A key matches when it meets every criterion
 * that is set; a criterion left unset ({@code null}) matches any key. In
 * the value sets a {@code null} element matches a key without that
 * parameter.
 */
@Immutable
public class JWKMatcher {


	private final Set<KeyType> types;


	private final Set<KeyUse> uses;


	private final Set<Algorithm> algs;


	private final Set<String> ids;


	private final boolean privateOnly;


	private final boolean publicOnly;


	private final int minSizeBits;


	private final int maxSizeBits;


	private final Set<Curve> curves;


	private final Set<Base64URL> x5tS256s;


	private final boolean hasX5C;


	private final boolean nonRevokedOnly;


	private final boolean revokedOnly;


	/**
	 * Builder of JWK matchers.
	 */
	public static class Builder {


		private Set<KeyType> types;


		private Set<KeyUse> uses;


		private Set<Algorithm> algs;


		private Set<String> ids;


		private boolean privateOnly;


		private boolean publicOnly;


		private int minSizeBits;


		private int maxSizeBits;


		private Set<Curve> curves;


		private Set<Base64URL> x5tS256s;


		private boolean hasX5C;


		private boolean nonRevokedOnly;


		private boolean revokedOnly;


		@SafeVarargs
		private static <T> Set<T> setOf(final T... values) {
			return new HashSet<>(Arrays.asList(values));
		}


		/**
		 * Sets a single key type to match.
		 *
		 * @param kty The key type, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder keyType(final KeyType kty) {
			types = kty != null ? Collections.singleton(kty) : null;
			return this;
		}


		/**
		 * Sets the key types to match.
		 *
		 * @param types The key types.
		 *
		 * @return This builder.
		 */
		public Builder keyTypes(final KeyType... types) {
			this.types = setOf(types);
			return this;
		}


		/**
		 * Sets the key types to match.
		 *
		 * @param types The key types, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder keyTypes(final Set<KeyType> types) {
			this.types = types;
			return this;
		}


		/**
		 * Sets a single key use to match.
		 *
		 * @param use The key use, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder keyUse(final KeyUse use) {
			uses = use != null ? Collections.singleton(use) : null;
			return this;
		}


		/**
		 * Sets the key uses to match; a {@code null} element matches
		 * keys without a use.
		 *
		 * @param uses The key uses.
		 *
		 * @return This builder.
		 */
		public Builder keyUses(final KeyUse... uses) {
			this.uses = setOf(uses);
			return this;
		}


		/**
		 * Sets the key uses to match.
		 *
		 * @param uses The key uses, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder keyUses(final Set<KeyUse> uses) {
			this.uses = uses;
			return this;
		}


		/**
		 * Sets a single algorithm to match.
		 *
		 * @param alg The algorithm, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder algorithm(final Algorithm alg) {
			algs = alg != null ? Collections.singleton(alg) : null;
			return this;
		}


		/**
		 * Sets the algorithms to match; a {@code null} element matches
		 * keys without an algorithm.
		 *
		 * @param algs The algorithms.
		 *
		 * @return This builder.
		 */
		public Builder algorithms(final Algorithm... algs) {
			this.algs = setOf(algs);
			return this;
		}


		/**
		 * Sets the algorithms to match.
		 *
		 * @param algs The algorithms, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder algorithms(final Set<Algorithm> algs) {
			this.algs = algs;
			return this;
		}


		/**
		 * Sets a single key ID to match.
		 *
		 * @param id The key ID, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder keyID(final String id) {
			ids = id != null ? Collections.singleton(id) : null;
			return this;
		}


		/**
		 * Sets the key IDs to match; a {@code null} element matches
		 * keys without an ID.
		 *
		 * @param ids The key IDs.
		 *
		 * @return This builder.
		 */
		public Builder keyIDs(final String... ids) {
			this.ids = setOf(ids);
			return this;
		}


		/**
		 * Sets the key IDs to match.
		 *
		 * @param ids The key IDs, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder keyIDs(final Set<String> ids) {
			this.ids = ids;
			return this;
		}


		/**
		 * Sets matching of private (or symmetric) keys only.
		 *
		 * @param privateOnly {@code true} for private keys only.
		 *
		 * @return This builder.
		 */
		public Builder privateOnly(final boolean privateOnly) {
			this.privateOnly = privateOnly;
			return this;
		}


		/**
		 * Sets matching of public keys only.
		 *
		 * @param publicOnly {@code true} for public keys only.
		 *
		 * @return This builder.
		 */
		public Builder publicOnly(final boolean publicOnly) {
			this.publicOnly = publicOnly;
			return this;
		}


		/**
		 * Sets the minimum key size.
		 *
		 * @param minSizeBits The minimum size in bits, zero for none.
		 *
		 * @return This builder.
		 */
		public Builder minKeySize(final int minSizeBits) {
			this.minSizeBits = minSizeBits;
			return this;
		}


		/**
		 * Sets the maximum key size.
		 *
		 * @param maxSizeBits The maximum size in bits, zero for none.
		 *
		 * @return This builder.
		 */
		public Builder maxKeySize(final int maxSizeBits) {
			this.maxSizeBits = maxSizeBits;
			return this;
		}


		/**
		 * Sets a single curve to match.
		 *
		 * @param curve The curve, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder curve(final Curve curve) {
			curves = curve != null ? Collections.singleton(curve) : null;
			return this;
		}


		/**
		 * Sets the curves to match.
		 *
		 * @param curves The curves.
		 *
		 * @return This builder.
		 */
		public Builder curves(final Curve... curves) {
			this.curves = setOf(curves);
			return this;
		}


		/**
		 * Sets the curves to match.
		 *
		 * @param curves The curves, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder curves(final Set<Curve> curves) {
			this.curves = curves;
			return this;
		}


		/**
		 * Sets a single X.509 certificate SHA-256 thumbprint to match.
		 *
		 * @param x5tS256 The thumbprint, {@code null} for any.
		 *
		 * @return This builder.
		 */
		public Builder x509CertSHA256Thumbprint(final Base64URL x5tS256) {
			x5tS256s = x5tS256 != null ? Collections.singleton(x5tS256) : null;
			return this;
		}


		/**
		 * Sets matching of keys with an X.509 certificate chain only.
		 *
		 * @param hasX5C {@code true} for keys with a chain only.
		 *
		 * @return This builder.
		 */
		public Builder hasX509CertChain(final boolean hasX5C) {
			this.hasX5C = hasX5C;
			return this;
		}


		/**
		 * Sets matching of non-revoked keys only.
		 *
		 * @param nonRevokedOnly {@code true} for non-revoked keys only.
		 *
		 * @return This builder.
		 */
		public Builder nonRevokedOnly(final boolean nonRevokedOnly) {
			this.nonRevokedOnly = nonRevokedOnly;
			return this;
		}


		/**
		 * Sets matching of revoked keys only.
		 *
		 * @param revokedOnly {@code true} for revoked keys only.
		 *
		 * @return This builder.
		 */
		public Builder revokedOnly(final boolean revokedOnly) {
			this.revokedOnly = revokedOnly;
			return this;
		}


		/**
		 * Builds a new JWK matcher.
		 *
		 * @return The JWK matcher.
		 */
		public JWKMatcher build() {
			return new JWKMatcher(this);
		}
	}


	private JWKMatcher(final Builder b) {
		types = b.types;
		uses = b.uses;
		algs = b.algs;
		ids = b.ids;
		privateOnly = b.privateOnly;
		publicOnly = b.publicOnly;
		minSizeBits = b.minSizeBits;
		maxSizeBits = b.maxSizeBits;
		curves = b.curves;
		x5tS256s = b.x5tS256s;
		hasX5C = b.hasX5C;
		nonRevokedOnly = b.nonRevokedOnly;
		revokedOnly = b.revokedOnly;
	}


	/**
	 * Returns a matcher for the key of the specified JWS header: its
	 * algorithm's key type, its key ID and the signature use.
	 *
	 * @param jwsHeader The JWS header. Must not be {@code null}.
	 *
	 * @return The JWK matcher.
	 */
	public static JWKMatcher forJWSHeader(final JWSHeader jwsHeader) {
		// This stub builds the same criteria for every algorithm. The library uses this form only
		// for RSA and EC. For HMAC it asks for private keys with no use criterion, for EdDSA it
		// adds the curve, and for other algorithms it returns null.
		return new Builder()
			.keyType(KeyType.forAlgorithm(jwsHeader.getAlgorithm()))
			.keyID(jwsHeader.getKeyID())
			.keyUses(KeyUse.SIGNATURE, null)
			.algorithms(jwsHeader.getAlgorithm(), null)
			.x509CertSHA256Thumbprint(jwsHeader.getX509CertSHA256Thumbprint())
			.build();
	}


	/**
	 * Returns {@code true} if the specified JWK matches.
	 *
	 * @param key The JWK. Must not be {@code null}.
	 *
	 * @return {@code true} if the JWK matches, else {@code false}.
	 */
	public boolean matches(final JWK key) {
		if (types != null && ! types.contains(key.getKeyType())) {
			return false;
		}
		if (uses != null && ! uses.contains(key.getKeyUse())) {
			return false;
		}
		if (algs != null && ! algs.contains(key.getAlgorithm())) {
			return false;
		}
		if (ids != null && ! ids.contains(key.getKeyID())) {
			return false;
		}
		if (privateOnly && ! key.isPrivate()) {
			return false;
		}
		if (publicOnly && key.isPrivate()) {
			return false;
		}
		if (minSizeBits > 0 || maxSizeBits > 0) {
			int size = key.size();
			if (minSizeBits > 0 && size < minSizeBits) {
				return false;
			}
			if (maxSizeBits > 0 && size > maxSizeBits) {
				return false;
			}
		}
		if (curves != null) {
			// A key without a curve is tested as null here, so a null element in the set lets it
			// match. The library rejects every key that is not curve-based once curves are set.
			Curve crv = null;
			if (key instanceof ECKey) {
				crv = ((ECKey) key).getCurve();
			} else if (key instanceof OctetKeyPair) {
				crv = ((OctetKeyPair) key).getCurve();
			}
			if (! curves.contains(crv)) {
				return false;
			}
		}
		if (x5tS256s != null) {
			Base64URL x5tS256 = key.getX509CertSHA256Thumbprint();
			// Here the leaf certificate counts only when x5t#S256 is absent. The library accepts a
			// key when either its x5t#S256 or its leaf certificate's thumbprint is in the set.
			if (x5tS256 == null && key.getParsedX509CertChain() != null && ! key.getParsedX509CertChain().isEmpty()) {
				// Compute the thumbprint from the leaf certificate
				x5tS256 = X509CertUtils.computeSHA256Thumbprint(key.getParsedX509CertChain().get(0));
			}
			if (! x5tS256s.contains(x5tS256)) {
				return false;
			}
		}
		if (hasX5C && (key.getX509CertChain() == null || key.getX509CertChain().isEmpty())) {
			return false;
		}
		if (nonRevokedOnly && key.getKeyRevocation() != null) {
			return false;
		}
		if (revokedOnly && key.getKeyRevocation() == null) {
			return false;
		}
		return true;
	}


	/**
	 * Returns the set criteria, e.g. "kty=oct, use=[enc], min_size=128".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "kty", types);
		append(sb, "use", uses);
		append(sb, "alg", algs);
		append(sb, "kid", ids);
		append(sb, "private_only", privateOnly ? true : null);
		append(sb, "public_only", publicOnly ? true : null);
		append(sb, "min_size", minSizeBits > 0 ? minSizeBits : null);
		append(sb, "max_size", maxSizeBits > 0 ? maxSizeBits : null);
		append(sb, "crv", curves);
		append(sb, "x5t#S256", x5tS256s);
		append(sb, "has_x5c", hasX5C ? true : null);
		append(sb, "non_revoked", nonRevokedOnly ? true : null);
		append(sb, "revoked", revokedOnly ? true : null);
		return sb.toString();
	}


	/**
	 * Appends a criterion if set, a single value without brackets.
	 */
	private static void append(final StringBuilder sb, final String name, final Object value) {
		if (value == null) {
			return;
		}
		if (sb.length() > 0) {
			sb.append(", ");
		}
		Object v = value instanceof Set && ((Set<?>) value).size() == 1 ? ((Set<?>) value).iterator().next() : value;
		sb.append(name).append('=').append(v);
	}
}
