/*
 * The kinds of gateway: a TCP server or a TCP client. Any other text parses to UNKNOWN.
 */
package com.zalrelia.gateway;

public class GatewayType {
	public static final int UNKNOWN = 0;
	public static final int SERVER = 1;
	public static final int CLIENT = 2;

	public static int parse(String text) {
		if (text.equals("server"))
			return SERVER;
		if (text.equals("client"))
			return CLIENT;
		return UNKNOWN;
	}

	public static boolean isValid(int type) {
		return type == SERVER || type == CLIENT;
	}
}
