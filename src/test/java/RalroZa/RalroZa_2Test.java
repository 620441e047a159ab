/*
 * Drives RalroZa_2 against Peer servers on loopback and checks the messages on the wire and the
 * log files. The tests cover settings from mira.ini, field access by name and by two-letter code,
 * connection reuse, host failover, redirect, timeout reversal, confirm, log masking, log rolling
 * and main. clean() deletes every file the client reads or writes before each test, so each one
 * starts from defaults. client() gives an initialised instance aimed at one loopback port.
 */
package RalroZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RalroZa_2Test {

	@Before
	public void clean() {
		// The rolled log is named with the day of month, as logRollsAfterInterval shows, so
		// today's rolled file is removed too.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		for (String name : new String[] {"mira.ini", "RalroZa.log", "RalroZa.log." + day, "miralog.cfg", "own.log"}) {
			new File(name).delete();
		}
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so file contents round-trip unchanged.
	 */
	static void write(String name, String text) throws IOException {
		Files.write(Paths.get(name), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String read(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The hosts are set after Init because, as settingsFromMiraIni shows, Init puts the host
	 * settings back.
	 */
	static RalroZa_2 client(int port) throws RalroZaException {
		RalroZa_2 mira = new RalroZa_2();
		mira.Init();
		mira.SetTField("HostName", "127.0.0.1");
		mira.SetTField("HostPort", Integer.toString(port));
		return mira;
	}

	@Test
	public void settingsFromMiraIni() throws Exception {
		try (Peer peer = new Peer(m -> "RC000"); Peer other = new Peer(m -> "RC000")) {
			// other exists only to show that Init drops a port given by SetTField.
			write("mira.ini", "LogFileName=own.log\nMiraServHost=127.0.0.1\nMiraServPort=" + peer.port() + "\nDebug=1\n");
			RalroZa_2 mira = new RalroZa_2();
			mira.Init();
			mira.SetTField("TransCode", "00");
			assertTrue(mira.Process());
			assertEquals("00", Peer.fields(peer.next()).get("TC"));
			String log = read("own.log");
			assertTrue(log.contains("Setting TransCode To 00"));
			assertTrue(log.contains("Request:"));
			assertFalse(log.contains("Setting MessageType"));
			// LogFileName moves the log, so the default log file is never created.
			assertFalse(new File("RalroZa.log").exists());

			// Init puts the hosts back to the ones mira.ini gave
			mira.SetTField("HostPort", Integer.toString(other.port()));
			// Init puts HostPort back to the mira.ini value, so this request reaches peer, not
			// other, and the old connection is closed.
			mira.Init();
			mira.Process();
			// the old connection's close and the new request come on two threads, in either order
			String first = peer.next(), second = peer.next();
			assertEquals("Q", Peer.fields("closed".equals(first) ? second : first).get("MT"));
			assertTrue("closed".equals(first) || "closed".equals(second));

			new File("own.log").delete();
			// Debug=0 turns logging off: neither the named file nor the default one appears.
			write("mira.ini", "Debug=0\nLogFileName=own.log\nMiraServHost=127.0.0.1\nMiraServPort=" + peer.port() + "\n");
			mira = new RalroZa_2();
			mira.Init();
			assertTrue(mira.Process());
			assertFalse(new File("own.log").exists());
			assertFalse(new File("RalroZa.log").exists());
		}
	}

	@Test
	public void fieldsByNameAndCode() throws Exception {
		RalroZa_2 mira = new RalroZa_2();
		mira.Init();
		// Init fills defaults: MessageType Q, MI 1 and a 16-char ID that changes on each Init.
		assertEquals("Q", mira.GetTField("MessageType"));
		assertEquals("1", mira.GetTField("MI"));
		String id = mira.GetTField("ID");
		assertEquals(16, id.length());
		// Commas and percent signs survive the round trip by name and by code; only on the wire is
		// a comma written as %2c.
		mira.SetTField("Display_Msg", "a,b%c");
		assertEquals("a,b%c", mira.GetTField("DM"));
		// An unknown name is ignored with a log line, and reading it gives an empty string.
		mira.SetTField("NoSuchField", "x");
		assertEquals("", mira.GetTField("NoSuchField"));
		assertTrue(read("RalroZa.log").contains("NoSuchField is not a valid field name"));

		mira.Init();
		assertEquals("", mira.GetTField("Display_Msg"));
		assertNotEquals(id, mira.GetTField("ID"));
	}

	@Test
	public void processKeepsConnectionUntilTransCode60() throws Exception {
		// The reply's DMx%2cy must come back as "x,y", so %2c is decoded on receipt.
		try (Peer peer = new Peer(m -> "RC000,DMx%2cy,TH9")) {
			RalroZa_2 mira = client(peer.port());
			mira.SetTField("VO", "POS1");
			mira.SetTField("Display_Msg", "a,b");
			assertTrue(mira.Process());
			Map<String, String> request = Peer.fields(peer.next());
			assertEquals("Q", request.get("MT"));
			// The client appends "|RalroZa_3_0_4" to the VO the caller set.
			assertEquals("POS1|RalroZa_3_0_4", request.get("VO"));
			assertEquals("a%2cb", request.get("DM"));
			assertEquals("000", mira.GetTField("Response_Code"));
			assertEquals("x,y", mira.GetTField("Display_Msg"));

			// The first Process leaves the socket open. The TransCode 60 request goes on the same
			// socket, connections stays 1, and the socket is then closed.
			mira.SetTField("TransCode", "60");
			mira.Process();
			assertEquals("60", Peer.fields(peer.next()).get("TC"));
			assertEquals("closed", peer.next());
			assertEquals(1, peer.connections.get());
		}
	}

	@Test
	public void failoverToSecondHost() throws Exception {
		try (Peer peer = new Peer(m -> "RC000")) {
			// The first host has nothing listening, so Process has to move on to
			// HostName2/HostPort2.
			RalroZa_2 mira = client(Peer.deadPort());
			mira.SetTField("HostName2", "127.0.0.1");
			mira.SetTField("HostPort2", Integer.toString(peer.port()));
			assertTrue(mira.Process());
			assertEquals("Q", Peer.fields(peer.next()).get("MT"));

			mira.Init();
			mira.SetTField("HostName", "127.0.0.1");
			mira.SetTField("HostPort", Integer.toString(Peer.deadPort()));
			mira.SetTField("HostName2", "127.0.0.1");
			mira.SetTField("HostPort2", Integer.toString(Peer.deadPort()));
			// With both hosts dead, Process throws, while ProcessNoExceptions returns false and
			// puts the same text in the builder.
			try {
				mira.Process();
				fail();
			} catch (RalroZaException e) {
				assertTrue(e.getMessage().startsWith("Cannot connect"));
			}
			StringBuilder text = new StringBuilder();
			assertFalse(mira.ProcessNoExceptions(text));
			assertTrue(text.toString().startsWith("Cannot connect"));
		}
	}

	@Test
	public void redirectResendsRequest() throws Exception {
		// first answers RC703 with 2F and 2G naming target's host and port; the client must resend
		// the identical request there and take target's reply.
		try (Peer target = new Peer(m -> "RC000"); Peer first = new Peer(m -> "RC703,2F127.0.0.1,2G" + target.port())) {
			RalroZa_2 mira = client(first.port());
			mira.SetTField("TransCode", "00");
			assertTrue(mira.Process());
			String sent = first.next();
			assertEquals(Peer.fields(sent), Peer.fields(target.next()));
			assertEquals("000", mira.GetTField("Response_Code"));
		}
		// An array lets the lambda read the port, which is known only after the Peer is built. A
		// redirect to the same host and port is refused instead of looping.
		int[] self = new int[1];
		try (Peer loop = new Peer(m -> "RC703,2F127.0.0.1,2G" + self[0])) {
			self[0] = loop.port();
			client(loop.port()).Process();
			fail();
		} catch (RalroZaException e) {
			assertEquals("Invalid redirect", e.getMessage());
		}
	}

	@Test
	public void timeoutSendsVoidAndSkipsConfirm() throws Exception {
		// A null answer means no reply, so with HostTimeout 200 the client times out.
		try (Peer peer = new Peer(m -> null)) {
			RalroZa_2 mira = client(peer.port());
			mira.SetTField("HostTimeout", "200");
			try {
				mira.Process();
				fail();
			} catch (RalroZaException e) {
				assertEquals("Response Timeout", e.getMessage());
			}
			// After the timeout the client sends a V message with RC 703 and the request's ID,
			// then closes. A later Confirm sends nothing, as the empty poll shows.
			String request = peer.next();
			Map<String, String> reversal = Peer.fields(peer.next());
			assertEquals("V", reversal.get("MT"));
			assertEquals("703", reversal.get("RC"));
			assertEquals(Peer.fields(request).get("ID"), reversal.get("ID"));
			assertEquals("closed", peer.next());
			mira.Confirm();
			assertNull(peer.messages.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
		}
	}

	@Test
	public void confirmSendsHandleAndCloses() throws Exception {
		// Only the Q request gets RC000,TH77. The confirm is a C message carrying TH 77, the
		// station ID, the request's ID and RC 000, and the socket closes after it.
		try (Peer peer = new Peer(m -> m.contains("MTQ") ? "RC000,TH77" : "RC999")) {
			RalroZa_2 mira = client(peer.port());
			mira.SetTField("StationID", "st1");
			mira.Process();
			String id = Peer.fields(peer.next()).get("ID");
			mira.Confirm();
			Map<String, String> confirm = Peer.fields(peer.next());
			assertEquals("C", confirm.get("MT"));
			assertEquals("77", confirm.get("TH"));
			assertEquals("st1", confirm.get("SI"));
			assertEquals(id, confirm.get("ID"));
			assertEquals("000", confirm.get("RC"));
			assertEquals("closed", peer.next());
		}
		// Reverse with both hosts dead fails with the same Cannot connect text as Process.
		RalroZa_2 mira = client(Peer.deadPort());
		mira.SetTField("HostPort2", Integer.toString(Peer.deadPort()));
		try {
			mira.Reverse();
			fail();
		} catch (RalroZaException e) {
			assertTrue(e.getMessage().startsWith("Cannot connect"));
		}
	}

	@Test
	public void fileLogMasksCardData() throws Exception {
		// The reply also carries the card number under PA, so the Response line must be masked as
		// well.
		try (Peer peer = new Peer(m -> "RC000,PA4111111111111111")) {
			RalroZa_2 mira = client(peer.port());
			mira.SetTField("Pan", "4111111111111111");
			mira.SetTField("T2", ";4111111111111111=2512101?");
			mira.SetTField("Invoice_num", "123456789012");
			mira.SetTField("PINBlock", "ABCDEF0123456789");
			mira.SetTField("SecondExpiryDate", "2612");
			mira.Process();
			String log = read("RalroZa.log");
			assertFalse(log.contains("4111"));
			assertFalse(log.contains("123456789012"));
			// Masks keep the length: 16 X for the 16-digit Pan and 26 X for the 26-char T2, while
			// Invoice_num gets 12 lowercase x.
			assertTrue(log.contains("Setting Pan To XXXXXXXXXXXXXXXX\n"));
			assertTrue(log.contains("Setting Invoice_num To xxxxxxxxxxxx\n"));
			assertTrue(log.contains("Setting T2 To XXXXXXXXXXXXXXXXXXXXXXXXXX\n"));
			assertTrue(log.contains("Setting SecondExpiryDate To XXXX\n"));
			assertFalse(log.contains("ABCDEF"));
			assertFalse(log.contains("E22612"));
			assertTrue(log.matches("(?s).*Response: RC000,PAXXXXXXXXXXXXXXXX\n.*"));
			// Request lines carry the thread name in brackets and a number in parentheses.
			assertTrue(log.matches("(?s).*\\[main\\]\\(\\d+\\) Request:.*"));
		}
	}

	@Test
	public void logRollsAfterInterval() throws Exception {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// miralog.cfg holds the last roll time in epoch seconds. Setting it a day and 10 seconds
		// back makes the constructor roll: the old log moves to RalroZa.log.<day>, a fresh log
		// starts with Roll Log Complete, and the cfg gets the current time.
		long now = System.currentTimeMillis() / 1000;
		write("RalroZa.log", "old\n");
		write("miralog.cfg", Long.toString(now - 86400 - 10));
		new RalroZa_2();
		assertTrue(read("RalroZa.log." + day).startsWith("old\n"));
		assertTrue(read("RalroZa.log").contains("Roll Log Complete"));
		assertFalse(read("RalroZa.log").contains("old"));
		assertTrue(Long.parseLong(read("miralog.cfg")) >= now);

		// 100 seconds back is under a day, so no roll happens.
		write("miralog.cfg", Long.toString(now - 100));
		new File("RalroZa.log." + day).delete();
		new RalroZa_2();
		assertFalse(new File("RalroZa.log." + day).exists());
	}

	@Test
	public void mainRunsOneTransaction() throws Exception {
		// Q requests are echoed with RC000,TH5 added; other messages get no reply, so the confirm
		// waits for nothing.
		try (Peer peer = new Peer(m -> m.contains("MTQ") ? m + ",RC000,TH5" : null)) {
			write("mira.ini", "MiraServHost=127.0.0.1\nMiraServPort=" + peer.port() + "\n");
			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				// Arguments with = set fields, and bare names are printed as name=value after the
				// transaction, one per line; main also sends the confirm.
				RalroZa_2.main(new String[] {"TransCode=00", "Amount_1=1.00", "Response_Code", "TranHandle"});
			} finally {
				System.setOut(out);
			}
			// \r is stripped so the check passes whatever line separator println uses.
			assertEquals("Response_Code=000\nTranHandle=5\n", printed.toString().replace("\r", ""));
			Map<String, String> request = Peer.fields(peer.next());
			assertEquals("1.00", request.get("A1"));
			Map<String, String> confirm = Peer.fields(peer.next());
			assertEquals("C", confirm.get("MT"));
			assertEquals("5", confirm.get("TH"));
		}
	}
}
