/*
 * A message that gateways carry whole by Java serialization. Each new message takes the next
 * eight-digit id of this process, 00000001 first; a deserialized or copied message keeps its id.
 */
package com.zalrelia.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serializable so that Gateway can write a whole message to its peer and copyOf can clone it; the
 * Body and any Packet it holds are written along with it.
 */
public class Message implements Serializable {
	/**
	 * Shared by every message in this process and atomic, so messages built on different threads
	 * still get distinct ids; as a static field it is never serialized.
	 */
	private static final AtomicInteger counter = new AtomicInteger();

	private String id;
	private String type;
	private boolean request;
	private String source;
	/**
	 * Starts empty rather than null, so dump prints no target lines and needs no null check.
	 */
	private String[] targets = new String[0];
	private String referenceId;
	private String timestamp;
	private long sendTime;
	private Body body = new Body();

	public Message() {
		// Zero-padded to eight digits, so the third message is "00000003"; deserialization does
		// not run this constructor, so a received or copied message keeps its id.
		id = String.format("%08d", counter.incrementAndGet());
	}

	public String getId() {
		return id;
	}

	public void setType(String t) {
		type = t;
	}

	public boolean isType(String t) {
		// Comparing from t means a message with no type gives false; a null t throws.
		return t.equals(type);
	}

	public void setRequest(boolean r) {
		request = r;
	}

	/**
	 * Any message not flagged as a request counts as a reply, including a new one.
	 */
	public boolean isReply() {
		return !request;
	}

	public void setSource(String s) {
		source = s;
	}

	public void setTargetCount(int count) {
		// Replaces the whole array, so targets set earlier are lost; the empty strings make unset
		// targets print as blank rather than null.
		targets = new String[count];
		Arrays.fill(targets, "");
	}

	public void setTarget(int index, String target) {
		targets[index] = target;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String id) {
		referenceId = id;
	}

	public void setTimestamp(String t) {
		timestamp = t;
	}

	public long getSendTime() {
		return sendTime;
	}

	/**
	 * Gateway.send sets this just before it writes the message.
	 */
	public void setSendTime(long t) {
		sendTime = t;
	}

	public Body getBody() {
		return body;
	}

	public void dump(PrintWriter pw) {
		pw.println("id = " + id);
		pw.println("type = " + type);
		pw.println("request = " + request);
		pw.println("source = " + source);
		for (int i = 0; i < targets.length; i++)
			pw.println("target[" + i + "] = " + targets[i]);
		pw.println("referenceId = " + referenceId);
		pw.println("timestamp = " + timestamp);
		pw.println("sendTime = " + sendTime);
		// The packet is optional; Packet.dump lists its public fields.
		if (body.getPacket() != null)
			body.getPacket().dump(pw);
	}

	/**
	 * A deep copy, made by serialization, that keeps the id.
	 */
	public static Message copyOf(Message msg) {
		// Writes the message into a byte buffer and reads it back; closing the stream first makes
		// sure the buffer holds every byte.
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			out.writeObject(msg);
			out.close();
			return (Message) new ObjectInputStream(new ByteArrayInputStream(buffer.toByteArray()))
					.readObject();
		} catch (Exception e) {
			// Any failure, such as a packet field that cannot be serialized, surfaces as an
			// unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
