/*
 * Runs one transaction under Robolectric with the vendor URL property set to the Android one. It
 * checks that the client sends the Android version string, skips reading mira.ini and writes its
 * log to the Android log under the MiraServTerm tag with the card number masked. The property and
 * mira.ini are put back in finally, so later tests in the same JVM are not affected.
 */
package RalroZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerAndroidTest {

	@Test
	public void androidLogsToLogCatMaskedAndSkipsMiraIni() throws Exception {
		String vendor = System.getProperty("java.vendor.url");
		// The client is expected to detect Android from this property; the old value, read just
		// above, is restored in finally.
		System.setProperty("java.vendor.url", "https://www.android.com/");
		// In RalroZa_2Test, Debug=0 turns logging off, so the log checks below can only pass if
		// this file is skipped.
		Files.write(Paths.get("mira.ini"), "Debug=0\n".getBytes());
		try (Peer peer = new Peer(m -> "RC000")) {
			RalroZa_2 mira = RalroZa_2Test.client(peer.port());
			mira.SetTField("Pan", "4111111111111111");
			mira.Process();
			assertEquals("MiraServAndroid_3_0_4", Peer.fields(peer.next()).get("VO"));
			StringBuilder logs = new StringBuilder();
			// ShadowLog collects the android.util.Log calls; the messages for the tag are joined
			// so the checks can search them as one text.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiraServTerm")) {
				logs.append(item.msg);
			}
			assertTrue(logs.toString().contains("Android Operating System Detected - Skipping OpenMiraIni()"));
			assertTrue(logs.toString().contains("Setting Pan To XXXXXXXXXXXXXXXX\n"));
			assertTrue(logs.toString().contains("Request:"));
			// No part of the card number may appear anywhere, including the Request line.
			assertTrue(!logs.toString().contains("4111"));
		} finally {
			System.setProperty("java.vendor.url", vendor);
			new File("mira.ini").delete();
		}
	}
}
