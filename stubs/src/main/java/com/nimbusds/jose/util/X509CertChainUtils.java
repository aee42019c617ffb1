/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;


/**
 * X.509 certificate chain utilities.
 */
public class X509CertChainUtils {


	/**
	 * Parses an X.509 certificate chain from a list of Base64-encoded
	 * DER certificates (the {@code x5c} form).
	 *
	 * @param b64List The Base64-encoded certificates, {@code null} if
	 *                none.
	 *
	 * @return The certificate chain, {@code null} if none.
	 *
	 * @throws ParseException If a certificate couldn't be parsed.
	 */
	public static List<X509Certificate> parse(final List<Base64> b64List)
		throws ParseException {

		if (b64List == null) {
			return null;
		}
		List<X509Certificate> out = new LinkedList<>();
		for (int i = 0; i < b64List.size(); i++) {
			Base64 item = b64List.get(i);
			if (item == null) {
				throw new ParseException("Missing X.509 certificate at position " + i, 0);
			}
			try {
				out.add(X509CertUtils.parseWithException(item.decode()));
			} catch (CertificateException | IllegalArgumentException e) {
				throw new ParseException("Invalid X.509 certificate at position " + i + ": " + e.getMessage(), 0);
			}
		}
		return out;
	}


	/**
	 * Prevents instantiation.
	 */
	private X509CertChainUtils() {}
}
