/*
 * The body of a Message: the one packet it carries, if any.
 */
package com.zalrelia.message;

import com.zalrelia.packet.Packet;

import java.io.Serializable;

public class Body implements Serializable {
	private Packet packet;

	public Packet getPacket() {
		return packet;
	}

	public void setPacket(Packet p) {
		packet = p;
	}
}
