/*
 * Carries whole Messages by Java serialization over TCP, to one peer at a time. A server binds
 * host and port at startup and accepts a peer; a client connects to host:port and tries again
 * every second. Its thread queues each message that arrives until the peer goes, then accepts
 * or connects again, until shutdown.
 */
package com.zalrelia.gateway;

import com.zalrelia.ConfigNode;
import com.zalrelia.Log;
import com.zalrelia.message.Message;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class Gateway implements Runnable {
	private int type;
	private String name;
	private Center center;
	private File directory;
	private String host;
	private int port;
	private ServerSocket server;
	private volatile Socket socket;
	private volatile ObjectOutputStream out;
	private volatile boolean running;
	private Thread thread;
	private Vector queue = new Vector();

	public Gateway(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCenter(Center c) {
		center = c;
	}

	public void setDirectory(File d) {
		directory = d;
	}

	public void configure(ConfigNode config) {
		host = config.getString("\\.host", "127.0.0.1");
		port = config.getInt("\\.port", 0);
	}

	public boolean startup() {
		try {
			if (type == GatewayType.SERVER)
				server = new ServerSocket(port, 1, InetAddress.getByName(host));
		} catch (IOException e) {
			Log.write("Gateway(" + name + ").startup : " + e.getMessage() + " !",
					-9223372002495037440L);
			return false;
		}
		running = true;
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
		return true;
	}

	public void run() {
		while (running) {
			try {
				Socket s = server != null ? server.accept() : new Socket(host, port);
				socket = s;
				ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
				o.flush();
				ObjectInputStream in = new ObjectInputStream(s.getInputStream());
				out = o;
				Log.write("Gateway(" + name + ").run : peer connected !", 1152921538966585344L);
				while (true)
					queue.addElement(in.readObject());
			} catch (Exception e) {
				if (out != null)
					Log.write("Gateway(" + name + ").run : peer disconnected !",
							1152921538966585344L);
				close();
				try {
					if (running && server == null)
						Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	private void close() {
		Socket s = socket;
		out = null;
		socket = null;
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
	}

	public boolean isRunning() {
		return running && thread.isAlive();
	}

	public boolean isConnected() {
		return out != null;
	}

	public boolean hasMessage() {
		return !queue.isEmpty();
	}

	/**
	 * The oldest queued message, or null when none is queued.
	 */
	public Message read() {
		return queue.isEmpty() ? null : (Message) queue.remove(0);
	}

	/**
	 * Stamps the send time and writes the message while a peer is connected; an I/O error drops
	 * that peer.
	 */
	public synchronized void send(Message msg) {
		ObjectOutputStream o = out;
		if (o == null)
			return;
		try {
			msg.setSendTime(System.currentTimeMillis());
			o.writeObject(msg);
			o.flush();
			o.reset();
		} catch (IOException e) {
			Log.write("Gateway(" + name + ").send : " + e.getMessage() + " !",
					-9223372002495037440L);
			close();
		}
	}

	public void shutdown() {
		running = false;
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
		}
		close();
		if (thread != null)
			thread.interrupt();
	}

	public void release() {
		queue.removeAllElements();
	}
}
