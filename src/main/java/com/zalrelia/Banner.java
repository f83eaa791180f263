/*
 * Shows a program's title when it starts.
 */
package com.zalrelia;

public class Banner {
	public static void show(String title) {
		System.out.println(title);
	}
}
