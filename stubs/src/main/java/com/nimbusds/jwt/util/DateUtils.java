/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt.util;


import java.util.Date;


/**
 * Date utilities for the JWT date-time claims, which are in seconds
 * since the Unix epoch (RFC 7519, section 2).
 */
public class DateUtils {


	/**
	 * Returns the current time, with the milliseconds dropped.
	 *
	 * @return The current time, in seconds precision.
	 */
	public static Date nowWithSecondsPrecision() {
		return fromSecondsSinceEpoch(toSecondsSinceEpoch(new Date()));
	}


	/**
	 * Converts the specified date to seconds since the Unix epoch.
	 *
	 * @param date The date. Must not be {@code null}.
	 *
	 * @return The seconds since the epoch.
	 */
	public static long toSecondsSinceEpoch(final Date date) {
		// Floors, so -1500 ms gives -2; the library uses plain division here, giving -1.
		return Math.floorDiv(date.getTime(), 1000L);
	}


	/**
	 * Converts the specified seconds since the Unix epoch to a date.
	 *
	 * @param time The seconds since the epoch.
	 *
	 * @return The date.
	 */
	public static Date fromSecondsSinceEpoch(final long time) {
		return new Date(time * 1000L);
	}


	/**
	 * Checks if a date is after a reference date, with a clock skew.
	 *
	 * @param date          The date to check.
	 * @param reference     The reference date.
	 * @param maxClockSkew  The maximum clock skew, in seconds.
	 *
	 * @return {@code true} if the date is after the reference date
	 *         minus the clock skew.
	 */
	public static boolean isAfter(final Date date, final Date reference, final long maxClockSkew) {
		return new Date(date.getTime() + maxClockSkew * 1000L).after(reference);
	}


	/**
	 * Checks if a date is before a reference date, with a clock skew.
	 *
	 * @param date          The date to check.
	 * @param reference     The reference date.
	 * @param maxClockSkew  The maximum clock skew, in seconds.
	 *
	 * @return {@code true} if the date is before the reference date
	 *         plus the clock skew.
	 */
	public static boolean isBefore(final Date date, final Date reference, final long maxClockSkew) {
		return new Date(date.getTime() - maxClockSkew * 1000L).before(reference);
	}


	/**
	 * Prevents instantiation.
	 */
	private DateUtils() {}
}
