package de.dalrolia.aim.controller.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.cfg.CfgJSelect;
import de.dalrolia.aim.controller.master.cfg.CfgSlaveEntry;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.cfg.TextCfgJSelect;
import de.dalrolia.aim.controller.master.cfg.TextCfgRc;
import de.dalrolia.aim.controller.master.cfg.TextCfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.slave.LogprotSlaveHandler;
import de.dalrolia.lib.connection.ConnectionStream;
import de.dalrolia.lib.logprot.LogProtRecvPort;
import de.dalrolia.lib.logprot.LogProtVersion;
import de.dalrolia.lib.message.Message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The master's own messages on a connection: JOSE update frames and workflow results to a
 * synchronous caller. The master port's LogProtMsgDaemon.LogProtHandler (and with it the
 * ObjectExchange check) needs a running dispatcher and is not built here.
 */
public class MessagingTest {
	private static final String NAME = "MessagingTest";
	/** the Logbook reopens only a new file name: one per test */
	private static int logbNo = 100;
	private File root;
	/** the master's end and the client's end of one connection */
	private Socket master;
	private Socket client;

	@Before
	public void setUp() throws Exception {
		root = TestInstall.copy(NAME);
		try (Connection con = DriverManager.getConnection(TestInstall.url(NAME))) {
			// ++logbNo gives every test a new logb file, since the Logbook reopens only a new
			// name.
			Logbook.configure(new File(root, "spool/runtime/logb.").getPath(), con, ++logbNo);
		}
		// Port 0 picks a free port, bound to loopback with a backlog of 1. Closing the server
		// socket leaves the accepted pair open.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			client = new Socket("127.0.0.1", server.getLocalPort());
			// A missing frame then fails the read after 5 s instead of hanging the test.
			client.setSoTimeout(5000);
			master = server.accept();
		}
	}

	@After
	public void tearDown() throws Exception {
		client.close();
		master.close();
		Logbook.close();
	}

	/** reads one JOSE frame: int length, byte type, then exactly length-1 bytes of payload */
	private static DataInputStream frame(DataInputStream in, int type) throws Exception {
		// The length counts the type byte, hence len - 1 payload bytes. DataBaseDown: 1 + 4 (int)
		// + 24 chars + NUL = 30.
		int len = in.readInt();
		assertEquals(type, in.readByte());
		byte[] payload = new byte[len - 1];
		in.readFully(payload);
		return new DataInputStream(new ByteArrayInputStream(payload));
	}

	/**
	 * Reads up to a NUL byte, each byte one char. A stream that ends before the NUL throws
	 * EOFException.
	 */
	private static String cString(DataInputStream in) throws Exception {
		StringBuilder buf = new StringBuilder();
		for (int c; (c = in.readUnsignedByte()) != 0;) {
			buf.append((char) c);
		}
		return buf.toString();
	}

	/**
	 * SlaveNew, JobUpdate and DataBaseDown frames written on the JOSE ConnectionStream read back with the
	 * length and type the code wrote, each payload ending exactly where its length says. (JobNew.send
	 * reads dispatcher.isDerby() and JoseLoader reads the database through the dispatcher: not built here.)
	 */
	@Test
	public void joseFramesReadBackWithLengthAndType() throws Exception {
		CfgSlaveEntry cfg = new CfgSlaveEntry("slave1");
		cfg.setHost("127.0.0.1");
		cfg.setPort(9125);
		cfg.setMax(3);
		LogprotSlaveHandler sh = new LogprotSlaveHandler();
		sh.slave = new CtrlSlave(cfg, null);
		// a job of the shipped job select, created as handleEvent creates it
		Ediboss eb = new TextEdiboss();
		CfgTimeWindow tw = new TextCfgTimeWindow(eb.getTimeWindowFile());
		CfgJSelect jsl = new TextCfgJSelect(eb.getJslFile(), eb.getJobFile(), tw, new TextCfgRc(eb.getRccFile()), true,
				eb, null, null, null);
		// USER_DATA2 is expected in the second of the five user fields of the JobUpdate frame.
		CtrlEvent evt = new CtrlEvent(4711, "SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST USER_DATA2=\"user two\"");
		evt.setRefNo("REF-1");
		CtrlJob job = (CtrlJob) jsl.createJob(evt, null);

		ConnectionStream cs = new ConnectionStream(master);
		new SlaveNew(sh).send(cs);
		// Each send() after a message must yield exactly one frame; the reader expects three in
		// this order.
		cs.send();
		new JobUpdate(job).send(cs);
		cs.send();
		new DataBaseDown().send(cs);
		cs.send();
		// Closing the master's end lets the final read see end of stream.
		cs.close();

		DataInputStream in = new DataInputStream(client.getInputStream());
		// The frame types are checked in the order the messages were written: SlaveNew, JobUpdate,
		// DataBaseDown.
		DataInputStream f = frame(in, 8);
		assertEquals(sh.getId(), f.readInt());
		assertEquals("slave1", cString(f));
		assertEquals("127.0.0.1", cString(f));
		assertEquals(9125, f.readInt());
		assertEquals(3, f.readInt());
		// Nothing left over: the payload ended exactly where the frame length said.
		assertEquals(0, f.available());

		f = frame(in, 2);
		assertEquals(4711, f.readInt());
		assertEquals(job.getObjectStatus(), f.readInt());
		assertEquals("ECHO", cString(f));
		assertEquals("REF-1", cString(f));
		assertEquals("", cString(f)); // no group
		assertEquals(-1, f.readInt()); // maxCalls
		assertEquals(0, f.readInt()); // slave id: no function config loaded here
		String[] user = new String[5];
		for (int i = 0; i < 5; i++) {
			user[i] = cString(f);
		}
		assertArrayEquals(new String[] { "", "user two", "", "", "" }, user);
		assertEquals(0, f.available());

		f = frame(in, 11);
		assertEquals(-15, f.readInt());
		assertEquals("ERROR: DataBase is down.", cString(f));
		assertEquals(0, f.available());
		// -1 proves no further bytes followed the three frames.
		assertEquals(-1, in.read());
	}

	/**
	 * The workflow results of a synchronous event reach the caller on the connection the event came
	 * on: a bare answer, then TEXT, FILE and a missing FILE (Logbook warning, no data), the last closing
	 * the connection; after that nothing more is sent.
	 */
	@Test
	public void workflowResultsReachSyncCaller() throws Exception {
		// The master's end speaks LogProt; the client end is read raw below.
		LogProtRecvPort lprp = new LogProtRecvPort("MasterPort.1", null,
				new LogProtVersion(Globals.getLogProtVersion()), master, master.getInputStream(), master.getOutputStream());
		CtrlEvent evt = new CtrlEvent(815, "");
		// The connection carries 815, which comes back below as both eventId and jobId.
		evt.setWFRConnection(new WorkflowResultConnection(Logbook.getLogbook(), lprp, 815));
		File file = new File(root, "spool/result.txt");
		FileUtils.writeStringToFile(file, "file result", StandardCharsets.ISO_8859_1);
		File missing = new File(root, "spool/missing.txt");

		// A bare answer of 0 with no data; the connection stays open.
		evt.sendWorkflowResult(false, 0, null);
		// One message per TEXT and FILE entry, in that order. Only the last, the missing file,
		// closes the connection.
		evt.sendWorkflowResult(true, 3, new Attributes<String>("TEXT=\"all done\" FILE=" + file.getPath()
				+ " FILE=" + missing.getPath()));
		// After the closing message the event is disconnected, so the late TEXT result is never
		// sent.
		assertFalse(evt.isWrfConnected());
		evt.sendWorkflowResult(true, 1, new Attributes<String>("TEXT=late"));

		List<Message> got = new ArrayList<Message>();
		DataInputStream in = new DataInputStream(client.getInputStream());
		try {
			// Reads until EOF, which comes because the master closed the connection after the last
			// result.
			for (;;) {
				// Each message is preceded by an int length, skipped here; Message.read parses the
				// rest.
				in.readInt(); // frame length of the LogProt stand-in
				got.add(Message.read(in));
			}
		} catch (EOFException end) {
			// the master closed the connection
		}
		assertEquals(got.toString(), 4, got.size());
		for (Message m : got) {
			assertEquals("WorkflowResult", m.getSignal());
			assertEquals(815, m.get("eventId"));
			assertEquals(815, m.get("jobId"));
		}
		assertEquals(0, got.get(0).get("answer"));
		assertNull(got.get(0).get("data"));
		assertEquals("all done", new String((byte[]) got.get(1).get("data")));
		assertEquals(file.getPath(), got.get(2).get("path"));
		assertEquals("file result", new String((byte[]) got.get(2).get("data")));
		assertEquals(missing.getPath(), got.get(3).get("path"));
		assertNull(got.get(3).get("data"));
		for (int i = 1; i < 4; i++) {
			assertEquals(3, got.get(i).get("answer"));
			assertEquals(i == 3 ? 1 : 0, got.get(i).get("closeConnection"));
		}
		assertEquals(0, got.get(0).get("closeConnection"));
		// logbNo still holds the number setUp gave this test's Logbook.
		String logb = FileUtils.readFileToString(new File(root, "spool/runtime/logb." + logbNo), StandardCharsets.ISO_8859_1);
		assertTrue(logb, logb.contains("Cannot send workflow result file data from '" + missing.getPath()));
	}
}
