/*
 * The SMPP SubmitSm packet: a short message from a source to a destination address.
 */
package com.zalrelia.packet.smpp;

import com.zalrelia.packet.Packet;

public class SubmitSm extends Packet {
	public String scheduleDeliveryTime, validityPeriod;
	public int registeredDelivery, dataCoding;
	public Address sourceAddr = new Address(), destAddr = new Address();
	public byte[] shortMessage;

	public SubmitSm(int sequence) {
		super(sequence);
	}
}
