/*
 * Writes timestamped lines on standard output. A line is written when its level shares a bit
 * with the mask; gateway threads write too, so every call is synchronized.
 */
package com.zalrelia;

public class Log {
	private static long mask;

	public static synchronized boolean init(long m) {
		mask = m;
		return true;
	}

	public static synchronized void setMask(long m) {
		mask = m;
	}

	public static synchronized void write(String text, long level) {
		if ((level & mask) != 0)
			System.out.println(TimeUtil.format(System.currentTimeMillis()) + " " + text);
	}

	public static synchronized void close() {
		System.out.flush();
	}
}
