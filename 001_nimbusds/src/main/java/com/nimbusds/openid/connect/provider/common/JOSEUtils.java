package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSAlgorithm;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * General JOSE utilities.
 *
 * @see JOSEConstants
 */
public class JOSEUtils {
	
	
	/**
	 * Concatenates the allowed algorithms of the specified lists.
	 *
	 * @param target The output list of algorithms, {@code null} if not 
	 *               specified.
	 * @param src    The source lists of algorithms. May be {@code null} 
	 *               or empty.
	 */
	public static void concatAlgs(final @Nullable Collection<Algorithm> target, final Collection<? extends Algorithm> ... src) {
		
		// A null target makes the call a no-op; the sources are not read.
		if (target == null) {
			return;
		}
		
		for (Collection<? extends Algorithm> in: src) {
			
			// Null or empty sources are skipped; duplicates are kept if the target is a list.
			if (CollectionUtils.isNotEmpty(in)) {
				target.addAll(in);
			}
		}
	}
	
	
	/**
	 * Removes {@code alg:none} from the specified JSON Web Signature 
	 * algorithm set.
	 *
	 * @param jwsAlgs The JWS algorithms to process, {@code null} if 
	 *                not specified.
	 *
	 * @return The processed JWS algorithms, empty set if all algorithms 
	 *         were removed, or {@code null} if not specified.
	 */
	public static @Nullable Set<JWSAlgorithm> removeAlgNone(final @Nullable Set<JWSAlgorithm> jwsAlgs) {
	
		if (jwsAlgs == null) {
			return null;
		}
		
		// Copying into a LinkedHashSet keeps the input order and leaves the caller's set
		// untouched.
		LinkedHashSet<JWSAlgorithm> out = new LinkedHashSet<>(jwsAlgs);
		
		out.remove(JOSEConstants.NONE_JWS_ALG);
		
		// The result is unmodifiable, and may be empty if only alg:none was given.
		return Collections.unmodifiableSet(out);
	}
}
