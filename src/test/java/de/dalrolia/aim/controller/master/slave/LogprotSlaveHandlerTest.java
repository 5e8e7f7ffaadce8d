package de.dalrolia.aim.controller.master.slave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.CtrlSlave;
import de.dalrolia.aim.controller.master.Globals;
import de.dalrolia.aim.controller.master.SlaveHandler.FcStat;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.cfg.CfgSlaveEntry;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.slave.SlaveStandIn;
import de.dalrolia.lib.logprot.LogProtSendPort;
import de.dalrolia.lib.logprot.LogProtVersion;
import de.dalrolia.lib.message.Message;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * LogprotSlaveHandler against the slave stand-in. A CtrlDispAppl cannot be built behind
 * the licence check, so the handler is given its slave and the settings (getEdiboss) directly.
 */
public class LogprotSlaveHandlerTest {
	private static final String NAME = "LogprotSlaveHandlerTest";
	private File root;
	private Ediboss ediboss;
	private ServerSocket slavePort;
	/** the Logbook reopens only a new file name: one per test */
	private static int logbNo = 0;

	@Before
	public void setUp() throws Exception {
		root = TestInstall.copy(NAME);
		ediboss = new TextEdiboss();
		try (Connection con = DriverManager.getConnection(TestInstall.url(NAME))) {
			// Logbook files are named logb.<n>, e.g. logb.1 for the first test; logbook() reads
			// the same file.
			Logbook.configure(new File(root, "spool/runtime/logb.").getPath(), con, ++logbNo);
		}
	}

	@After
	public void tearDown() throws Exception {
		if (slavePort != null) {
			slavePort.close();
		}
		// Closed after each test so the next configure opens its own file.
		Logbook.close();
	}

	/** starts the slave stand-in in-process and returns its port */
	private int startSlave() throws Exception {
		slavePort = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket listen = slavePort;
		Thread t = new Thread("SlaveStandIn") {
			@Override
			public void run() {
				new SlaveStandIn(freePort()).serve(listen);
			}
		};
		t.setDaemon(true);
		t.start();
		return listen.getLocalPort();
	}

	/**
	 * The socket is closed before the port is returned, so nothing listens on it;
	 * unreachableSlaveKeepsCallsWaiting uses such a port for a slave that cannot be reached.
	 */
	private static int freePort() {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** the handler as SlaveHandler.createSlaveHandler makes it for a LOGPROT slave of slavedcl.cfg */
	private LogprotSlaveHandler handler(int port) throws Exception {
		CfgSlaveEntry cfg = new CfgSlaveEntry("slave1");
		cfg.setHost("127.0.0.1");
		cfg.setPort(port);
		final CtrlSlave cs = new CtrlSlave(cfg, null);
		return new LogprotSlaveHandler() {
			{
				slave = cs;
			}

			// The settings come straight from the test, as no CtrlDispAppl is built.
			@Override
			protected Ediboss getEdiboss() {
				return ediboss;
			}
		};
	}

	/** a function call of job step 2, retry 1, of job 1234567890 with one EDI component */
	private static CtrlFunctionCall functionCall(String cmd) throws Exception {
		// Event id 1234567890, step 2, retry 1 and the function call numbers give the instance
		// name 1234567890.2.1.1.1.0 seen in the Logbook.
		CtrlJob job = new CtrlJob(new CtrlEvent(1234567890L, ""), null);
		EdiComp comp = new EdiComp(job, 1, "IN", "/data/in.edi", 3);
		comp.setSize(42);
		// Seconds since the epoch; the FCP carries them as Date, so 1700000000 becomes
		// 1700000000000 ms.
		comp.setCreationDate(1700000000);
		comp.setModificationDate(1700000060);
		job.addComp(comp);
		CtrlJobStep step = new CtrlJobStep(job, null, 2);
		step.setRetry(1);
		return new CtrlFunctionCall(cmd, step, 1, 1, 0);
	}

	/**
	 * Ping, FCP from getLogProtFC, then CHECK_FCALL / KILL_PROCESS find the running call by
	 * its instance name, kill it, and afterwards know it no longer.
	 */
	@Test
	public void pingRunCheckAndKillFunctionCall() throws Exception {
		LogprotSlaveHandler h = handler(startSlave());
		assertTrue(h.ping());

		CtrlFunctionCall fc = functionCall("sleep 10");
		Message fcp = h.getLogProtFC(fc);
		assertEquals("1234567890.2.1.1", fcp.get("initiator")); // 16 characters of 1234567890.2.1.1.1.0
		Message obj = (Message) fcp.get("ediObjects");
		assertEquals(1, fcp.get("noOfObjects"));
		assertEquals("localhost", obj.get("slaveHost"));
		Message comp = ((Message[]) obj.get("components"))[0];
		assertEquals("/data/in.edi", comp.get("path"));
		assertEquals(42, comp.get("size"));
		assertEquals(3, comp.get("compNumber"));
		assertEquals(new Date(1700000000 * 1000L), comp.get("creationDate"));
		assertEquals(new Date(1700000060 * 1000L), comp.get("modificationDate"));

		// sent as sendFc sends it
		Socket line = h.getSlave().connect(ediboss);
		// stopPort runs in finally so a failed send does not leave the port running.
		LogProtSendPort lpsp = new LogProtSendPort("TestLPSP", h, new LogProtVersion(Globals.getLogProtVersion()),
				line.getInputStream(), line.getOutputStream(), line);
		Message answer;
		try {
			lpsp.startPort();
			answer = lpsp.send(fcp);
		} finally {
			lpsp.stopPort();
		}
		assertEquals(0, answer.get("answer"));
		assertArrayEquals(new String[] { "sleep", "10" }, (String[]) answer.get("realFunctionCall"));

		assertEquals(FcStat.WAIT4RESULT, h.checkFc(fc));
		assertEquals(FcStat.KILLED, h.killFc(fc));
		assertEquals(FcStat.ZOMBIE, h.checkFc(fc));
		assertEquals(FcStat.WAIT4RESULT, h.killFc(fc)); // unknown: not killed

		String logb = logbook();
		assertTrue(logb, logb.contains("1234567890.2.1.1.1.0:WAIT4RESULT"));
		assertTrue(logb, logb.contains("1234567890.2.1.1.1.0:ZOMBIE"));
		assertTrue(logb, logb.contains("1234567890.2.1.1.1.0:KILLED"));
	}

	/**
	 * A slave that cannot be reached: ping fails and marks the handler disconnected with one Logbook error,
	 * and neither CHECK_FCALL nor KILL_PROCESS turns the call into a zombie or a killed call.
	 */
	@Test
	public void unreachableSlaveKeepsCallsWaiting() throws Exception {
		LogprotSlaveHandler h = handler(freePort());
		// Pinged twice, yet only one Logbook error may follow, as checked below.
		assertFalse(h.ping());
		assertFalse(h.ping());
		assertFalse(h.isConnected());
		CtrlFunctionCall fc = functionCall("true");
		assertEquals(FcStat.WAIT4RESULT, h.checkFc(fc));
		assertEquals(FcStat.WAIT4RESULT, h.killFc(fc));
		// Nothing reaches the slave, so no file is reported removed.
		assertEquals("no return code, no file reported removed", 0, h.rmFiles(new String[] { "/tmp/x" }).length);
		String logb = logbook();
		// Equal first and last index means at most one occurrence; the next line rules out none.
		assertEquals(logb, logb.indexOf("slave1: ping failed"), logb.lastIndexOf("slave1: ping failed"));
		assertTrue(logb, logb.contains("slave1: ping failed"));
	}

	/** the remote file of a WORKFLOW_RESULT FILE=: fetched into $ACTISEDI/tmp, a missing one fails */
	@Test
	public void remoteFileFetchedByObjectExchange() throws Exception {
		LogprotSlaveHandler h = handler(startSlave());
		File remote = new File(root, "spool/remote.txt");
		FileUtils.writeStringToFile(remote, "result data", StandardCharsets.ISO_8859_1);
		File local = h.getRemoteFile(remote.getPath());
		// Canonical files, so relative or linked forms of the same tmp directory still compare
		// equal.
		assertEquals(new File(root, "tmp").getCanonicalFile(), local.getParentFile().getCanonicalFile());
		assertTrue(local.getName().startsWith("shtmp.127.0.0.1."));
		assertEquals("result data", FileUtils.readFileToString(local, StandardCharsets.ISO_8859_1));
		try {
			h.getRemoteFile(new File(root, "spool/missing.txt").getPath());
			fail("missing remote file fetched");
		} catch (Exception expected) {
			assertTrue(logbook(), logbook().contains("Receiving file " + new File(root, "spool/missing.txt").getPath()));
		}
	}

	private String logbook() throws Exception {
		return FileUtils.readFileToString(new File(root, "spool/runtime/logb." + logbNo), StandardCharsets.ISO_8859_1);
	}
}
