/*
 * The CMPP Submit packet: a short message sent to one or more terminals.
 */
package com.zalrelia.packet.cmpp;

import com.zalrelia.packet.Packet;

public class Submit extends Packet {
	public long msgId;
	public int pkTotal, pkNumber, registeredDelivery, destCount, tpPid, tpUdhi, msgFmt;
	public String serviceId, feeTerminalId, feeType, feeCode, validTime, atTime, srcId;
	public String[] destTerminalIds;
	public byte[] msgContent;

	public Submit(int sequence) {
		super(sequence);
	}
}
