package com.velveria.tdlink.po.util;

import java.text.DecimalFormat;

public class MathUtils {

	/**
	 * @param pattern
	 *            a DecimalFormat pattern, e.g. "#0.0"
	 * @return value formatted by pattern
	 */
	public static String convertValueToString(double value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}

	/**
	 * @return part as a percentage of total, e.g. 1 of 3 gives 33.33...
	 */
	public static double calcPercent(double part, double total) {
		// A total of 0 gives Infinity, or NaN when part is 0 too.
		return part * 100 / total;
	}

	/**
	 * @param digits
	 *            decimals kept; the result is the percentage times 10^digits, so 0 gives the whole
	 *            percent
	 * @return the rounded percentage, e.g. 33.4 with 0 digits gives 33
	 */
	public static int convertPercentToInt(double percent, int digits) {
		// For example, 33.456 with 2 digits gives 3346; the long from Math.round is narrowed to
		// int.
		return (int) Math.round(percent * Math.pow(10, digits));
	}
}
