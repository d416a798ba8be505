/*
 * Static arithmetic and string helpers, plus reading a source name from a transfer result and
 * creating a four-element array.
 */
package app.aluminum.util;

import app.belrarel.TransferResult;
import enums.ArrayFactory;

/**
 * Arithmetic and string helpers.
 */
public final class MathHelper {

	public static int[] createIndexArray () {
		return ArrayFactory.createValues(4);
	}

	public static float subtractScaledDiff (float a, float b, float scale, float base) {
		// Example: a=5, b=2, scale=3, base=10 gives 10 - 9 = 1.
		return base - (a - b) * scale;
	}

	public static String concat (String a, String b) {
		return a + b;
	}

	public static String resolveName (TransferResult tm) {
		return tm.getRequest().getSource().getName();
	}

	public static void appendQuotientWithSuffix (double n, double z, StringBuilder sb, String suffix) {
		// A zero z appends Infinity or NaN before the suffix rather than throwing.
		sb.append(n/z);
		sb.append(suffix);
	}
}
