/*
 * SingleCenter's jobs: a server center with an enabled database and a client center started with
 * none run as peers; then a stopped gateway, and the starts that must fail.
 */
package com.zalrelia.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrelia.ConfigLoader;
import com.zalrelia.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SingleCenterTest {
	Path dir;
	Peer center, peer;

	@BeforeAll
	void start(@TempDir Path temp) throws Exception {
		dir = temp;
		int port = Peer.freePort();
		// The server center opens an in-memory H2 database named by the url.
		center = new Peer("SingleCenter", Peer.config(dir, "center", "server", port,
				"<database enable=\"true\" url=\"jdbc:h2:mem:center\"/>"));
		// The client peer gets the extra argument "none"; the fifth test expects it never to log
		// "system startup !".
		peer = new Peer("SingleCenter", Peer.config(dir, "peer", "client", port, ""), "none");
	}

	@AfterAll
	void stop() {
		center.close();
		peer.close();
	}

	@Test
	@Order(1)
	void startsWithEnabledDatabase() throws Exception {
		center.await("system startup !");
		center.await("peer connected !");
		// Any "fail" anywhere in the center's output fails the start.
		assertFalse(center.output().contains("fail"), center.output());
	}

	@Test
	@Order(2)
	void cmppSubmitIsDumpedAtPeer() throws Exception {
		center.type("cmpp_submit");
		// await returns only the output since its last match, so the checks below see just this
		// message's dump.
		String dump = peer.await("Hello World !");
		assertTrue(dump.contains("Submit\nmsgId = 1\n") && dump.contains("destTerminalIds[0] = 13800000000"), dump);
	}

	@Test
	@Order(3)
	void smppSubmitIsDumpedAtPeer() throws Exception {
		center.type("smpp_submit");
		String dump = peer.await("Hello World !");
		// Address.toString gives the bare address, so the dump shows "sourceAddr = 6666".
		assertTrue(dump.contains("SubmitSm\n") && dump.contains("sourceAddr = 6666\n")
				&& dump.contains("destAddr = 13800000000\n"), dump);
	}

	@Test
	@Order(4)
	void pressureFlowsUntilRelease() throws Exception {
		center.type("pressure");
		for (int i = 0; i < 10; i++)
			peer.await("Hello World !");
		center.type("release");
		// After the release, in-flight messages get time to land; two equal counts taken 500 ms
		// apart mean the flow has stopped.
		Thread.sleep(500);
		int count = peer.count("Hello World !");
		Thread.sleep(500);
		assertEquals(count, peer.count("Hello World !"));
	}

	@Test
	@Order(5)
	void unknownWordIsRefusedAndExitEnds() throws Exception {
		center.type("status");
		center.await("command not supported !");
		assertFalse(peer.output().contains("system startup !"), peer.output());
		center.type("exit");
		// "exit" must end the process within 10 s with status 0.
		assertTrue(center.process.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, center.process.exitValue());
	}

	@Test
	void stoppedGatewayEndsCenter() throws Exception {
		// Runs the center in this JVM with standard output captured, so its log lines can be
		// checked.
		String log = captured(() -> {
			// freePort has closed its socket again, so nothing listens on the port and the client
			// gateway cannot connect.
			SingleCenter single = center(Peer.config(dir, "alone", "client", Peer.freePort(), ""));
			assertTrue(single.startup());
			// The gateway is stopped behind the center's back; a single poll must notice it and
			// end the running.
			single.getGateway().shutdown();
			single.poll();
			assertFalse(single.isRunning());
			single.shutdown();
		});
		assertTrue(log.contains("SingleCenter(alone).routine : gateway stopped unexpectedly !"), log);
	}

	@Test
	void failedStartsLogTheirCause() throws Exception {
		// A missing file and a file that is not XML must each print just their own error line.
		assertEquals("SingleCenter.main : invalid file !\n", main(dir.resolve("none.xml")));
		assertEquals("SingleCenter.main : fail to load config file !\n",
				main(Files.writeString(dir.resolve("text.xml"), "gateway")));

		// Keeping this port bound makes the "taken" server's bind fail.
		try (ServerSocket taken = new ServerSocket(0)) {
			String log = captured(() -> {
				fails(Peer.config(dir, "", "server", 1, ""));
				fails(Peer.config(dir, "kind", "proxy", 1, ""));
				fails(Peer.config(dir, "taken", "server", taken.getLocalPort(), ""));
				// No JDBC driver accepts "jdbc:none", so DriverManager throws and the message
				// names no suitable driver.
				fails(Peer.config(dir, "base", "client", 1, "<database enable=\"\" url=\"jdbc:none\"/>"));
			});
			assertTrue(log.contains("loadGateway : invalid gateway name !"), log);
			assertTrue(log.contains("loadGateway : invalid gateway type !"), log);
			assertTrue(log.contains("Gateway(taken).startup : Address already in use"), log);
			assertTrue(log.contains("Center(base).loadDatabase : No suitable driver"), log);
		}
	}

	/**
	 * Unlike Runnable, this lets the lambdas throw checked exceptions.
	 */
	interface Action {
		void run() throws Exception;
	}

	static SingleCenter center(Path config) {
		SingleCenter single = new SingleCenter();
		single.setDirectory(config.getParent().toFile());
		single.setConfig(ConfigLoader.load(config.toFile()));
		return single;
	}

	static void fails(Path config) {
		SingleCenter single = center(config);
		assertFalse(single.startup());
		// shutdown runs even after a failed start, so anything already opened is closed.
		single.shutdown();
	}

	static String main(Path config) throws Exception {
		// The banner line is removed, so only the error text is left to compare.
		return captured(() -> SingleCenter.main(new String[] { config.toString() })).replace("Single Center 1.0\n", "");
	}

	static String captured(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Log prints through System.out, so its lines go into this buffer while the stream is
		// swapped.
		System.setOut(new PrintStream(buffer, true));
		try {
			// A mask of -1 has every bit set, so every level is written.
			Log.init(-1L);
			action.run();
		} finally {
			// Restored in finally, so a failing action cannot leave standard output redirected.
			System.setOut(out);
		}
		return buffer.toString();
	}
}
