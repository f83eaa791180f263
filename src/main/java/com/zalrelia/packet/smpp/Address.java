/*
 * An SMPP address; a packet dump shows it as its address.
 */
package com.zalrelia.packet.smpp;

import java.io.Serializable;

public class Address implements Serializable {
	public String address;

	public String toString() {
		return address;
	}
}
