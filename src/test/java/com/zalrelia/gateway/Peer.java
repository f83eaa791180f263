/*
 * Test helper: one program started as a user starts it, in a child java process, with typed
 * commands on its input and its output kept for the test to read.
 */
package com.zalrelia.gateway;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class Peer implements AutoCloseable {
	final Process process;
	private final StringBuffer output = new StringBuffer();
	private final PrintWriter input;
	private int seen;

	Peer(String program, Path config, String... more) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.zalrelia.gateway." + program, config.toString()));
		command.addAll(List.of(more));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		input = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;)
					output.append(line).append('\n');
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Path config(Path dir, String name, String type, int port, String children) throws IOException {
		return Files.writeString(dir.resolve(name + ".xml"), "<gateway name=\"" + name + "\" type=\"" + type
				+ "\" host=\"127.0.0.1\" port=\"" + port + "\">" + children + "</gateway>");
	}

	void type(String command) {
		input.println(command);
	}

	String output() {
		return output.toString();
	}

	int count(String text) {
		return output().split(text, -1).length - 1;
	}

	/**
	 * Waits up to 15 s for the text after what earlier calls saw; returns the output up to it.
	 */
	String await(String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			int at = output.indexOf(text, seen);
			if (at >= 0) {
				String part = output.substring(seen, at + text.length());
				seen = at + text.length();
				return part;
			}
		}
		return fail("no '" + text + "' in:\n" + output);
	}

	public void close() {
		process.destroyForcibly();
	}
}
