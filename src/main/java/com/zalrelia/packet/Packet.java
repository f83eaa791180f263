/*
 * A protocol packet with its sequence number. dump writes the class name, then name = value for
 * each public field: arrays element by element and byte arrays as text.
 */
package com.zalrelia.packet;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class Packet implements Serializable {
	private int sequence;

	public Packet(int sequence) {
		this.sequence = sequence;
	}

	public void dump(PrintWriter pw) {
		pw.println(getClass().getSimpleName());
		for (Field f : getClass().getFields()) {
			Object value;
			try {
				value = f.get(this);
			} catch (IllegalAccessException e) {
				continue;
			}
			if (value instanceof byte[])
				pw.println(f.getName() + " = " + new String((byte[]) value));
			else if (value != null && value.getClass().isArray())
				for (int i = 0; i < Array.getLength(value); i++)
					pw.println(f.getName() + "[" + i + "] = " + Array.get(value, i));
			else
				pw.println(f.getName() + " = " + value);
		}
	}
}
