// Stand-in for the host platform's string utility (the host is not to be had); called members only.
package com.g1.cdq.util;

public class StringUtil {
	/** True for null, empty or whitespace-only text. */
	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
