/*
 * Expires once the given number of milliseconds has passed since it was made.
 */
package com.zalrelia;

public class Deadline {
	private long end;

	public Deadline(long ms) {
		end = System.currentTimeMillis() + ms;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= end;
	}
}
