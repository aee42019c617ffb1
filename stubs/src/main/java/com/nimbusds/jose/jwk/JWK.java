/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jose.util.X509CertChainUtils;
import com.nimbusds.jwt.util.DateUtils;

import net.minidev.json.JSONAware;


/**
 * The base class for JSON Web Keys (JWK, RFC 7517): the parameters
 * common to all key types, the metadata times and revocation, the JSON
 * form, thumbprints (RFC 7638) and an optional JCA key store where the
 * private key is held (e.g. PKCS#11).
 */
public abstract class JWK implements JSONAware, Serializable {


	private static final long serialVersionUID = 1L;


	private final KeyType kty;


	private final KeyUse use;


	private final Set<String> ops;


	private final Algorithm alg;


	private final String kid;


	private final URI x5u;


	private final Base64URL x5t;


	private final Base64URL x5t256;


	private final List<Base64> x5c;


	private final Date exp;


	private final Date nbf;


	private final Date iat;


	private final KeyRevocation revocation;


	private final transient KeyStore keyStore;


	/**
	 * Creates a new JWK from the common parameters of a builder.
	 *
	 * @param kty The key type. Must not be {@code null}.
	 * @param b   The builder with the common parameters.
	 */
	protected JWK(final KeyType kty, final JWKBuilderBase<?> b) {
		// This stub takes any use, key_ops and x5c. The library throws IllegalArgumentException
		// for a use inconsistent with key_ops, an empty x5c, or a certificate in x5c that won't
		// parse.
		this.kty = Objects.requireNonNull(kty);
		this.use = b.use;
		this.ops = b.ops != null ? Collections.unmodifiableSet(new LinkedHashSet<>(b.ops)) : null;
		this.alg = b.alg;
		this.kid = b.kid;
		this.x5u = b.x5u;
		this.x5t = b.x5t;
		this.x5t256 = b.x5t256;
		this.x5c = b.x5c != null ? Collections.unmodifiableList(new ArrayList<>(b.x5c)) : null;
		this.exp = b.exp;
		this.nbf = b.nbf;
		this.iat = b.iat;
		this.revocation = b.revocation;
		this.keyStore = b.keyStore;
	}


	/**
	 * Gets the key type ({@code kty}).
	 *
	 * @return The key type.
	 */
	public KeyType getKeyType() {
		return kty;
	}


	/**
	 * Gets the key use ({@code use}).
	 *
	 * @return The key use, {@code null} if not specified.
	 */
	public KeyUse getKeyUse() {
		return use;
	}


	/**
	 * Gets the key operations ({@code key_ops}).
	 *
	 * @return The key operations, {@code null} if not specified.
	 */
	public Set<String> getKeyOperations() {
		return ops;
	}


	/**
	 * Gets the intended algorithm ({@code alg}).
	 *
	 * @return The algorithm, {@code null} if not specified.
	 */
	public Algorithm getAlgorithm() {
		return alg;
	}


	/**
	 * Gets the key ID ({@code kid}).
	 *
	 * @return The key ID, {@code null} if not specified.
	 */
	public String getKeyID() {
		return kid;
	}


	/**
	 * Gets the X.509 certificate URL ({@code x5u}).
	 *
	 * @return The URL, {@code null} if not specified.
	 */
	public URI getX509CertURL() {
		return x5u;
	}


	/**
	 * Gets the X.509 certificate SHA-1 thumbprint ({@code x5t}).
	 *
	 * @return The thumbprint, {@code null} if not specified.
	 */
	public Base64URL getX509CertThumbprint() {
		return x5t;
	}


	/**
	 * Gets the X.509 certificate SHA-256 thumbprint ({@code x5t#S256}).
	 *
	 * @return The thumbprint, {@code null} if not specified.
	 */
	public Base64URL getX509CertSHA256Thumbprint() {
		return x5t256;
	}


	/**
	 * Gets the X.509 certificate chain ({@code x5c}).
	 *
	 * @return The chain, {@code null} if not specified.
	 */
	public List<Base64> getX509CertChain() {
		return x5c;
	}


	/**
	 * Gets the parsed X.509 certificate chain ({@code x5c}).
	 *
	 * @return The certificates, {@code null} if not specified or not
	 *         parseable.
	 */
	public List<X509Certificate> getParsedX509CertChain() {
		// This stub parses x5c again on every call and gives null when a certificate won't parse.
		// The library parses the chain once, when the JWK is built.
		try {
			return X509CertChainUtils.parse(x5c);
		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * Gets the expiration time ({@code exp}).
	 *
	 * @return The expiration time, {@code null} if not specified.
	 */
	public Date getExpirationTime() {
		return exp;
	}


	/**
	 * Gets the not-before time ({@code nbf}).
	 *
	 * @return The not-before time, {@code null} if not specified.
	 */
	public Date getNotBeforeTime() {
		return nbf;
	}


	/**
	 * Gets the issue time ({@code iat}).
	 *
	 * @return The issue time, {@code null} if not specified.
	 */
	public Date getIssueTime() {
		return iat;
	}


	/**
	 * Gets the key revocation ({@code revoked}).
	 *
	 * @return The key revocation, {@code null} if not revoked.
	 */
	public KeyRevocation getKeyRevocation() {
		return revocation;
	}


	/**
	 * Gets the JCA key store where the private key is held, e.g. a
	 * PKCS#11 token.
	 *
	 * @return The key store, {@code null} if none.
	 */
	public KeyStore getKeyStore() {
		return keyStore;
	}


	/**
	 * Returns {@code true} if this JWK contains private or sensitive
	 * (secret) key material.
	 *
	 * @return {@code true} if private, else {@code false}.
	 */
	public abstract boolean isPrivate();


	/**
	 * Returns a copy of this JWK with the private parts removed.
	 *
	 * @return The public JWK, {@code null} for symmetric keys.
	 */
	public abstract JWK toPublicJWK();


	/**
	 * Returns a copy of this JWK with the specified key revocation.
	 *
	 * @param keyRevocation The key revocation. Must not be {@code null}.
	 *
	 * @return The revoked JWK.
	 */
	public abstract JWK toRevokedJWK(final KeyRevocation keyRevocation);


	/**
	 * Returns the size of this JWK.
	 *
	 * @return The size, in bits.
	 */
	public abstract int size();


	/**
	 * Returns the required members of this JWK for the thumbprint (RFC
	 * 7638, section 3.2), in lexicographic order.
	 *
	 * @return The required members.
	 */
	public abstract LinkedHashMap<String,?> getRequiredParams();


	/**
	 * Computes the SHA-256 thumbprint of this JWK (RFC 7638).
	 *
	 * @return The thumbprint.
	 *
	 * @throws JOSEException If the hash algorithm isn't supported.
	 */
	public Base64URL computeThumbprint()
		throws JOSEException {

		return computeThumbprint("SHA-256");
	}


	/**
	 * Computes the thumbprint of this JWK (RFC 7638).
	 *
	 * @param hashAlg The JCA hash algorithm. Must not be {@code null}.
	 *
	 * @return The thumbprint.
	 *
	 * @throws JOSEException If the hash algorithm isn't supported.
	 */
	public Base64URL computeThumbprint(final String hashAlg)
		throws JOSEException {

		MessageDigest md;
		try {
			md = MessageDigest.getInstance(hashAlg);
		} catch (NoSuchAlgorithmException e) {
			throw new JOSEException("Unsupported hash algorithm: " + e.getMessage(), e);
		}
		String json = JSONObjectUtils.toJSONString(getRequiredParams());
		return Base64URL.encode(md.digest(json.getBytes(StandardCharsets.UTF_8)));
	}


	/**
	 * Returns the JSON object representation of this JWK.
	 *
	 * @return The JSON object.
	 */
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		o.put("kty", kty.getValue());
		if (use != null) o.put("use", use.identifier());
		if (ops != null) o.put("key_ops", new ArrayList<Object>(ops));
		if (alg != null) o.put("alg", alg.getName());
		if (kid != null) o.put("kid", kid);
		if (x5u != null) o.put("x5u", x5u.toString());
		if (x5t != null) o.put("x5t", x5t.toString());
		if (x5t256 != null) o.put("x5t#S256", x5t256.toString());
		if (x5c != null) {
			List<Object> list = new ArrayList<>();
			for (Base64 b: x5c) {
				list.add(b.toString());
			}
			o.put("x5c", list);
		}
		if (exp != null) o.put("exp", DateUtils.toSecondsSinceEpoch(exp));
		if (nbf != null) o.put("nbf", DateUtils.toSecondsSinceEpoch(nbf));
		if (iat != null) o.put("iat", DateUtils.toSecondsSinceEpoch(iat));
		if (revocation != null) o.put("revoked", revocation.toJSONObject());
		return o;
	}


	@Override
	public String toJSONString() {
		return JSONObjectUtils.toJSONString(toJSONObject());
	}


	@Override
	public String toString() {
		return toJSONString();
	}


	/**
	 * Casts this JWK to an RSA JWK.
	 *
	 * @return The RSA JWK.
	 */
	public RSAKey toRSAKey() {
		return (RSAKey) this;
	}


	/**
	 * Casts this JWK to an EC JWK.
	 *
	 * @return The EC JWK.
	 */
	public ECKey toECKey() {
		return (ECKey) this;
	}


	/**
	 * Casts this JWK to an octet sequence JWK.
	 *
	 * @return The octet sequence JWK.
	 */
	public OctetSequenceKey toOctetSequenceKey() {
		return (OctetSequenceKey) this;
	}


	/**
	 * Casts this JWK to an octet key pair JWK.
	 *
	 * @return The octet key pair JWK.
	 */
	public OctetKeyPair toOctetKeyPair() {
		return (OctetKeyPair) this;
	}


	@Override
	public boolean equals(final Object o) {
		// Comparing JSON forms here ignores the transient PrivateKey and the key store. The
		// library's equals compares those as well.
		return o instanceof JWK && getClass().equals(o.getClass()) && toJSONObject().equals(((JWK) o).toJSONObject());
	}


	@Override
	public int hashCode() {
		return toJSONObject().hashCode();
	}


	/**
	 * Parses a JWK from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWK parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}


	/**
	 * Parses a JWK from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return An {@link RSAKey}, {@link ECKey}, {@link OctetKeyPair} or
	 *         {@link OctetSequenceKey}.
	 *
	 * @throws ParseException If parsing failed or the key type isn't
	 *                        supported.
	 */
	public static JWK parse(final Map<String,Object> jsonObject)
		throws ParseException {

		String kty = JSONObjectUtils.getString(jsonObject, "kty");
		if (kty == null) {
			throw new ParseException("Missing key type \"kty\" parameter", 0);
		}
		KeyType keyType = KeyType.parse(kty);
		try {
			if (KeyType.RSA.equals(keyType)) {
				return RSAKey.parse(jsonObject);
			} else if (KeyType.EC.equals(keyType)) {
				return ECKey.parse(jsonObject);
			} else if (KeyType.OCT.equals(keyType)) {
				return OctetSequenceKey.parse(jsonObject);
			} else if (KeyType.OKP.equals(keyType)) {
				return OctetKeyPair.parse(jsonObject);
			}
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage(), 0);
		}
		throw new ParseException("Unsupported key type \"kty\" parameter: " + kty, 0);
	}


	/**
	 * Parses the common JWK parameters into the specified builder.
	 */
	static <B extends JWKBuilderBase<B>> B parseCommon(final Map<String,Object> o, final B b)
		throws ParseException {

		b.keyUse(KeyUse.parse(JSONObjectUtils.getString(o, "use")));
		List<String> ops = JSONObjectUtils.getStringList(o, "key_ops");
		if (ops != null) {
			b.keyOperations(new LinkedHashSet<>(ops));
		}
		String alg = JSONObjectUtils.getString(o, "alg");
		if (alg != null) {
			b.algorithm(Algorithm.parse(alg));
		}
		b.keyID(JSONObjectUtils.getString(o, "kid"));
		b.x509CertURL(JSONObjectUtils.getURI(o, "x5u"));
		b.x509CertThumbprint(JSONObjectUtils.getBase64URL(o, "x5t"));
		b.x509CertSHA256Thumbprint(JSONObjectUtils.getBase64URL(o, "x5t#S256"));
		List<String> x5c = JSONObjectUtils.getStringList(o, "x5c");
		if (x5c != null) {
			List<Base64> chain = new ArrayList<>();
			for (String s: x5c) {
				chain.add(new Base64(s));
			}
			b.x509CertChain(chain);
		}
		if (o.get("exp") != null) b.expirationTime(DateUtils.fromSecondsSinceEpoch(JSONObjectUtils.getLong(o, "exp")));
		if (o.get("nbf") != null) b.notBeforeTime(DateUtils.fromSecondsSinceEpoch(JSONObjectUtils.getLong(o, "nbf")));
		if (o.get("iat") != null) b.issueTime(DateUtils.fromSecondsSinceEpoch(JSONObjectUtils.getLong(o, "iat")));
		Map<String,Object> revoked = JSONObjectUtils.getJSONObject(o, "revoked");
		if (revoked != null) {
			b.keyRevocation(KeyRevocation.parse(revoked));
		}
		return b;
	}
}
