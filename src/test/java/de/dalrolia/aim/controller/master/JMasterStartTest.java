/*
 * Builds a copied install with a fresh Derby database and a tracking parameter file, then runs the
 * schema converter and the master as separate JVMs in it. The master must end with a nonzero exit
 * code. Its logbook, the accounting file and the trace file then show that it reached the licence
 * check only after setting up accounting and the sentinel client.
 */
package de.dalrolia.aim.controller.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The master started as JMaster starts it runs up to its licence check and stops there.
 */
public class JMasterStartTest {

	/** Runs a program of the test class path in dir with -DACTISEDI=dir; returns its exit code. */
	private static int run(File dir, String main, String... args) throws Exception {
		// The surefire class path comes first so the child JVM sees the test classes; outside
		// surefire the current class path is used.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-DACTISEDI=" + dir, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main));
		cmd.addAll(Arrays.asList(args));
		// Output and errors go to tmp/<simple class name>.out, e.g. tmp/Main.out for the
		// converter.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "tmp/" + main.substring(main.lastIndexOf('.') + 1) + ".out")).start();
		// Closing the child's input at once gives it end of stream instead of a blocking read.
		p.getOutputStream().close();
		// A child still running after 120 s is killed and fails the test, so the build does not
		// hang.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(main + " did not end");
		}
		return p.exitValue();
	}

	@Test
	public void startStopsAtLicenceCheckAfterLogbookRcbAndSentinel() throws Exception {
		File root = TestInstall.copy("jmstart");
		File db = new File("target/jmstart-db").getAbsoluteFile();
		FileUtils.deleteDirectory(db);
		int port;
		// The port is taken from a socket that is closed again before the master starts.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FileUtils.writeStringToFile(new File(root, "param/trkapi.par"),
				"JAVA_SENTINEL_CLIENT=de.dalrolia.aim.controller.master.account.TsimSentinelClient\n"
				+ "TRKIPADDR=127.0.0.1\nTRKIPPORT=" + port + "\n"
				+ "WF_TRACKED_OBJECT=WORKFLOW\nTRKTNAME=spool/trk/overflow\nTRKTSIZE=64\n"
				+ "TRKTRACE=1\nTRKTRCFILE=spool/runtime/trkapi.trc\n", StandardCharsets.ISO_8859_1);
		File par = new File(root, "param/ediboss.par");
		// (?m) lets ^ and $ match each line, so only the DB_URL line is replaced; backslashes
		// become slashes for the JDBC URL.
		String text = FileUtils.readFileToString(par, StandardCharsets.ISO_8859_1)
				.replaceAll("(?m)^DB_URL=.*$", "DB_URL=jdbc:derby:" + db.getPath().replace('\\', '/') + ";create=true");
		FileUtils.writeStringToFile(par, text + "RCBACCOUNTING_ON=y\nTRKAPIPATH=param/trkapi.par\n",
				StandardCharsets.ISO_8859_1);

		// The database must exist before the master starts.
		assertEquals("database create", 0, run(root, "de.dalrolia.aim.controller.master.convert.Main", "database", "create"));
		assertNotEquals("master exit code", 0, run(root, "de.dalrolia.aim.controller.master.JMaster"));

		String logb = FileUtils.readFileToString(new File(root, "spool/runtime/logb.9129"), StandardCharsets.ISO_8859_1);
		assertTrue(logb, logb.startsWith("Start*******|"));
		assertTrue(logb, logb.contains("jdbc:derby:" + db.getPath().replace('\\', '/')));
		// (?s) lets .* span lines; the error line must open a line and carry a nonzero RC.
		assertTrue(logb, logb.matches("(?s).*\nError\\*{7}\\|[^\n]*\\|EDIMAN License problem: Stop\\|RC: [1-9].*"));
		assertTrue(logb, !logb.contains("Master service port"));
		// the shutdown after the failed start runs to its end and lets the licence error through
		assertTrue(logb, logb.contains("|Shutting down Java Master done.|"));
		// RcbAccount made its file with the 256-byte header record, Tsim2Sentinel its client (the trace file)
		File rcb = new File(root, "spool/account/account.rcb");
		// Exactly 256 bytes means the header record and nothing more.
		assertEquals(logb, 256, rcb.length());
		assertTrue(logb, new File(root, "spool/runtime/trkapi.trc").isFile());
		assertTrue(logb, !logb.contains("Tsim2Sentinel initialization error"));
	}
}
