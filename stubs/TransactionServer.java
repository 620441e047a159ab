/*
 * A plain stand-in for the payment transaction server, for trying the client on this machine.
 * It is not the real server: no card rules, no redirect, no delay.
 * Run: java stubs/TransactionServer.java [port]   (port 2077 by default, on localhost)
 * Each connection is served on a thread of its own; every \r-ended message read is printed.
 * A MessageType (MT) Q message is answered with its own fields, Response_Code (RC) 000 and
 * TranHandle (TH) counting the requests answered; MessageType C and V get no answer.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TransactionServer {
	private static final AtomicInteger answered = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2077;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		System.out.println("TransactionServer stand-in listening on localhost:" + port);
		while (true) {
			Socket sock = server.accept();
			new Thread(() -> serve(sock)).start();
		}
	}

	private static void serve(Socket sock) {
		try (Socket s = sock) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder message = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				if (c != '\r') {
					message.append((char) c);
					continue;
				}
				System.out.println(s.getRemoteSocketAddress() + " " + message);
				String answer = answer(message.toString());
				message.setLength(0);
				if (answer != null) {
					out.write((answer + "\r").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			}
			System.out.println(s.getRemoteSocketAddress() + " closed");
		} catch (IOException e) {
			System.out.println("connection failed: " + e.getMessage());
		}
	}

	private static String answer(String message) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String field : message.split(",")) {
			if (field.length() >= 2) {
				fields.put(field.substring(0, 2).toUpperCase(), field.substring(2));
			}
		}
		if (!"Q".equals(fields.get("MT"))) {
			return null;
		}
		fields.put("RC", "000");
		fields.put("TH", Integer.toString(answered.incrementAndGet()));
		StringBuilder answer = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (answer.length() > 0) {
				answer.append(',');
			}
			answer.append(field.getKey()).append(field.getValue());
		}
		return answer.toString();
	}
}
