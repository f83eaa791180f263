/*
 * The power is how many process passes Center.poll makes per call, at least one, while
 * started; otherwise each poll makes one.
 */
package com.zalrelia;

public class PowerControl {
	private static int power = 1;
	private static boolean started;

	public static void setPower(int p) {
		power = p;
	}

	public static void start() {
		started = true;
	}

	public static void stop() {
		started = false;
	}

	public static int getPower() {
		return started ? Math.max(power, 1) : 1;
	}
}
