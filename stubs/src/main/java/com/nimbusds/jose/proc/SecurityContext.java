/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.proc;


/**
 * Security context of a JOSE processing run, passed to the key
 * selectors and claims verifiers; {@code null} where not used.
 */
public interface SecurityContext {
}
