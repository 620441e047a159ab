/*
 * Plays the server side of a loopback TCP connection for tests. The constructor starts an accept
 * thread, and each accepted socket is read on its own daemon thread. Every thread adds to one
 * shared queue, which tests drain in arrival order with next(). The connections counter lets a
 * test check whether the client reused one socket. fields() parses the comma-separated
 * two-letter-code format that both sides use.
 */
package RalroZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Loopback peer that plays the transaction server in tests: it records each \r-ended message
 * it reads ("closed" when the client closes) and writes back what the answer function gives.
 */
class Peer implements AutoCloseable {
	final ServerSocket server;
	/**
	 * Messages from all connections go into this one queue, so their order across connections
	 * depends on thread timing.
	 */
	final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	final AtomicInteger connections = new AtomicInteger();

	Peer(Function<String, String> answer) throws IOException {
		// Port 0 lets the system pick a free port, which port() reads back.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			try {
				// The loop ends only when accept throws, which happens once close() shuts the
				// listening socket.
				while (true) {
					Socket sock = server.accept();
					connections.incrementAndGet();
					Thread serve = new Thread(() -> serve(sock, answer));
					// Daemon threads keep a connection that never closes from holding the JVM open
					// after the tests.
					serve.setDaemon(true);
					serve.start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket sock, Function<String, String> answer) {
		try (Socket s = sock) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder message = new StringBuilder();
			int c;
			// Each byte is cast to one char. Text left without a closing \r at end of stream is
			// never queued.
			while ((c = in.read()) != -1) {
				if (c != '\r') {
					message.append((char) c);
					continue;
				}
				// The message is queued before the answer is computed, so a test sees it even when
				// answer returns null and nothing is written back.
				messages.add(message.toString());
				String reply = answer.apply(message.toString());
				message.setLength(0);
				if (reply != null) {
					out.write((reply + "\r").getBytes("ISO-8859-1"));
					out.flush();
				}
			}
			// "closed" is queued both on end of stream and on an I/O error, so a test cannot tell
			// them apart.
			messages.add("closed");
		} catch (IOException e) {
			messages.add("closed");
		}
	}

	int port() {
		return server.getLocalPort();
	}

	/**
	 * Gives null after 5 seconds with nothing queued, so a missing message shows up as a failure
	 * instead of a hang.
	 */
	String next() throws InterruptedException {
		return messages.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * Splits on commas into a two-char code and the rest, e.g. "RC000,TH9" gives RC=000 and TH=9.
	 * A repeated code keeps its last value, and a field under two chars throws.
	 */
	static Map<String, String> fields(String message) {
		Map<String, String> fields = new HashMap<>();
		for (String field : message.split(",")) {
			fields.put(field.substring(0, 2), field.substring(2));
		}
		return fields;
	}

	/** A port on this machine where nothing listens. */
	static int deadPort() throws IOException {
		// The socket is closed on return, so nothing listens on the port afterwards, though the
		// system may hand it out again.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@Override
	public void close() throws IOException {
		// Ends the accept loop only; connections already open keep running on their threads.
		server.close();
	}
}
