/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.nimbusds.jose.JWSAlgorithm;

import net.jcip.annotations.Immutable;


/**
 * Cryptographic curve, the {@code crv} JWK parameter (RFC 7518 section
 * 6.2.1.1, RFC 8037, RFC 8812). The EC parameters are taken from the
 * JDK; secp256k1 has none in the JDK since version 16.
 */
@Immutable
public final class Curve implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * P-256 (secp256r1).
	 */
	public static final Curve P_256 = new Curve("P-256", "secp256r1", "1.2.840.10045.3.1.7");


	/**
	 * secp256k1.
	 */
	public static final Curve SECP256K1 = new Curve("secp256k1", "secp256k1", "1.3.132.0.10");


	/**
	 * P-384 (secp384r1).
	 */
	public static final Curve P_384 = new Curve("P-384", "secp384r1", "1.3.132.0.34");


	/**
	 * P-521 (secp521r1).
	 */
	public static final Curve P_521 = new Curve("P-521", "secp521r1", "1.3.132.0.35");


	/**
	 * Ed25519, for EdDSA signatures.
	 */
	public static final Curve Ed25519 = new Curve("Ed25519", "Ed25519", null);


	/**
	 * Ed448, for EdDSA signatures.
	 */
	public static final Curve Ed448 = new Curve("Ed448", "Ed448", null);


	/**
	 * X25519, for ECDH key agreement.
	 */
	public static final Curve X25519 = new Curve("X25519", "X25519", null);


	/**
	 * X448, for ECDH key agreement.
	 */
	public static final Curve X448 = new Curve("X448", "X448", null);


	private static final List<Curve> REGISTERED = List.of(P_256, SECP256K1, P_384, P_521, Ed25519, Ed448, X25519, X448);


	/**
	 * The JOSE curve name.
	 */
	private final String name;


	/**
	 * The standard (JCA) curve name, {@code null} if not known.
	 */
	private final String stdName;


	/**
	 * The object identifier, {@code null} if not known.
	 */
	private final String oid;


	/**
	 * Creates a new curve.
	 *
	 * @param name    The JOSE curve name. Must not be {@code null}.
	 * @param stdName The standard curve name, {@code null} if not known.
	 * @param oid     The object identifier, {@code null} if not known.
	 */
	public Curve(final String name, final String stdName, final String oid) {
		if (name == null) {
			throw new IllegalArgumentException("The JOSE cryptographic curve name must not be null");
		}
		this.name = name;
		this.stdName = stdName;
		this.oid = oid;
	}


	/**
	 * Creates a new curve with only a name.
	 *
	 * @param name The JOSE curve name. Must not be {@code null}.
	 */
	public Curve(final String name) {
		this(name, null, null);
	}


	/**
	 * Gets the JOSE curve name.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}


	/**
	 * Gets the standard (JCA) curve name.
	 *
	 * @return The standard name, {@code null} if not known.
	 */
	public String getStdName() {
		return stdName;
	}


	/**
	 * Gets the object identifier.
	 *
	 * @return The OID, {@code null} if not known.
	 */
	public String getOID() {
		return oid;
	}


	/**
	 * Returns the JCA parameters of this elliptic curve.
	 *
	 * @return The EC parameters, {@code null} if this isn't a curve that
	 *         the JDK knows for EC keys.
	 */
	public ECParameterSpec toECParameterSpec() {
		if (stdName == null || oid == null) {
			return null;
		}
		try {
			// The parameters come from the JDK, so secp256k1 gives null where the JDK lacks it,
			// and forECParameterSpec then never matches it; the library keeps its own table and
			// returns them.
			AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
			params.init(new ECGenParameterSpec(stdName));
			return params.getParameterSpec(ECParameterSpec.class);
		} catch (Exception e) {
			return null;
		}
	}


	@Override
	public String toString() {
		return name;
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof Curve && name.equals(((Curve) object).name);
	}


	@Override
	public int hashCode() {
		return name.hashCode();
	}


	/**
	 * Parses a curve from its JOSE name.
	 *
	 * @param s The JOSE curve name. Must not be {@code null} or empty.
	 *
	 * @return The curve, a constant if registered.
	 */
	public static Curve parse(final String s) {
		if (s == null || s.trim().isEmpty()) {
			throw new IllegalArgumentException("The cryptographic curve string must not be null or empty");
		}
		for (Curve crv: REGISTERED) {
			if (crv.name.equals(s)) {
				return crv;
			}
		}
		return new Curve(s);
	}


	/**
	 * Returns the curves for the specified JWS algorithm.
	 *
	 * @param alg The JWS algorithm, {@code null} if not known.
	 *
	 * @return The curves, {@code null} if the algorithm isn't an EC or
	 *         EdDSA one.
	 */
	public static Set<Curve> forJWSAlgorithm(final JWSAlgorithm alg) {
		if (JWSAlgorithm.ES256.equals(alg)) {
			return Collections.singleton(P_256);
		} else if (JWSAlgorithm.ES256K.equals(alg)) {
			return Collections.singleton(SECP256K1);
		} else if (JWSAlgorithm.ES384.equals(alg)) {
			return Collections.singleton(P_384);
		} else if (JWSAlgorithm.ES512.equals(alg)) {
			return Collections.singleton(P_521);
		} else if (JWSAlgorithm.EdDSA.equals(alg)) {
			return Collections.unmodifiableSet(new LinkedHashSet<>(List.of(Ed25519, Ed448)));
		}
		return null;
	}


	/**
	 * Returns the curve for the specified JCA EC parameters.
	 *
	 * @param spec The EC parameters, {@code null} if not known.
	 *
	 * @return The curve, {@code null} if not matched.
	 */
	public static Curve forECParameterSpec(final ECParameterSpec spec) {
		if (spec == null) {
			return null;
		}
		for (Curve crv: List.of(P_256, SECP256K1, P_384, P_521)) {
			ECParameterSpec s = crv.toECParameterSpec();
			if (s != null
				&& s.getCurve().getField().getFieldSize() == spec.getCurve().getField().getFieldSize()
				&& s.getCurve().getA().equals(spec.getCurve().getA())
				&& s.getCurve().getB().equals(spec.getCurve().getB())
				&& s.getGenerator().equals(spec.getGenerator())
				&& s.getOrder().equals(spec.getOrder())) {
				return crv;
			}
		}
		return null;
	}
}
