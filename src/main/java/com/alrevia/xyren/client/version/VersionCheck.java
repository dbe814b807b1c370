/*
 * Decides whether one dotted numeric version string is newer than another, parsing each part as a
 * BigInteger so part size is unbounded.
 */
package com.alrevia.xyren.client.version;

import java.math.BigInteger;

public final class VersionCheck {
	private VersionCheck() {
	}
	
	/**
	 * Returns false when either string fails to parse. More parts always counts as newer, e.g.
	 * 1.0.0 over 2.0; equal-length versions compare part by part, and equal versions are not
	 * newer.
	 */
	public static boolean isNewerVersion(String latest, String current) {
		BigInteger[] latestParts = parseVersion(latest),
				currentParts = parseVersion(current);
		
		if (latestParts == null || currentParts == null)
			return false;
		
		if (latestParts.length != currentParts.length)
			return latestParts.length > currentParts.length;
		
		for (int i=0; i < latestParts.length; i++) {
			int cmp = latestParts[i].compareTo(currentParts[i]);
			if (cmp != 0)
				return cmp > 0;
		}
		
		return false;
	}

	/**
	 * Returns null for empty input, any non-digit part (the -1 limit keeps a trailing empty part,
	 * so "1." fails), or all-zero parts.
	 */
	private static BigInteger[] parseVersion(String latest) {
		if (latest == null || latest.isEmpty())
			return null;
		
		String[] split = latest.split("\\.", -1);
		BigInteger[] ret = new BigInteger[split.length];
		
		boolean nonZero = false;
		
		for (int i=0; i < ret.length; i++) {
			if (!split[i].matches("[0-9]+"))
				return null;
			ret[i] = new BigInteger(split[i]);
			nonZero |= ret[i].signum() != 0;
		}
		
		return nonZero ? ret : null;
	}

}
