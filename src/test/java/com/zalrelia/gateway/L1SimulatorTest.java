/*
 * L1Simulator's jobs, two simulators on this machine as peers.
 */
package com.zalrelia.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrelia.ConfigLoader;
import com.zalrelia.message.Message;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh temporary directory for its config files.
 */
class L1SimulatorTest {
	@TempDir
	Path dir;

	@Test
	void requestsReachPeer() throws Exception {
		int port = Peer.freePort();
		// try-with-resources kills both child processes even when an assertion fails.
		try (Peer server = peer("server", port); Peer client = peer("client", port)) {
			client.await("peer connected !");
			for (String request : new String[] { "LIRequest", "LTRequest", "LCTRequest" }) {
				// Each await looks only past the previous match, so the three types must reach the
				// client in this order.
				server.type(request);
				client.await("type = " + request);
			}
			// The client must show a reference to "00000001", the first id a process hands out.
			client.await("referenceId = 00000001");
		}
	}

	@Test
	void trackingReportsUntilCancelled() throws Exception {
		int port = Peer.freePort();
		try (Peer server = peer("server", port); Peer client = peer("client", port)) {
			client.await("peer connected !");
			client.type("LTRequest");
			server.await("type = LTRequest");
			long received = System.currentTimeMillis();
			client.await("type = LTRReport");
			// The first tracking report may come no sooner than 9 s after the server got the
			// request.
			assertTrue(System.currentTimeMillis() - received > 9000);
			client.type("LCTRequest");
			server.await("type = LCTRequest");
			// Waits past the report interval; count covers the whole output, so exactly one report
			// means cancelling stopped them.
			Thread.sleep(11000);
			assertEquals(1, client.count("type = LTRReport"), client.output());
		}
	}

	@Test
	void requestsWaitingTogetherAreEachHandled() throws Exception {
		int port = Peer.freePort();
		// Runs in this JVM with no polling loop, so the test decides when each poll happens.
		L1Simulator simulator = new L1Simulator();
		simulator.setDirectory(dir.toFile());
		simulator.setConfig(ConfigLoader.load(Peer.config(dir, "together", "server", port, "").toFile()));
		assertTrue(simulator.startup());
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// The output stream is made first because the ObjectInputStream constructor blocks
			// until the peer's stream header arrives.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			for (String type : new String[] { "LIRequest", "LTRequest" }) {
				Message msg = new Message();
				msg.setRequest(true);
				msg.setType(type);
				out.writeObject(msg);
			}
			out.flush();
			// Gives the gateway thread time to queue both requests before any poll, so they wait
			// together.
			Thread.sleep(1000);
			simulator.poll();
			simulator.poll();
			socket.setSoTimeout(5000);
			// The timeout above turns a missing reply into a failure instead of a hang.
			assertTrue(((Message) in.readObject()).isType("LTRReport"));
		} finally {
			simulator.shutdown();
		}
	}

	Peer peer(String type, int port) throws Exception {
		// The config file is named after the type, so the server and the client each get their own
		// file.
		return new Peer("L1Simulator", Peer.config(dir, type, type, port, ""));
	}
}
