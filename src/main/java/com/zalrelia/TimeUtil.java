/*
 * Formats times for logs and message timestamps, in local time.
 */
package com.zalrelia;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	public static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
	}
}
