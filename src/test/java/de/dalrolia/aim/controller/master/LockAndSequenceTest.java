package de.dalrolia.aim.controller.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrolia.aim.controller.master.cfg.CfgSlaveEntry;
import de.dalrolia.lockDaemon.LockTimeoutException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lock rules the dispatcher rests on (slave slots, job locks) through CtrlLockDaemon, and the
 * EVENT sequence in CTRL_GLOBALS, as the CtrlDispAppl constructor creates them.
 */
public class LockAndSequenceTest {
	private static TestMaster m;

	@BeforeClass
	public static void setUp() throws Exception {
		m = new TestMaster("t3lock");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		m.close();
	}

	/**
	 * A slave with MAX_PROCESSES=2 gives two slots (SyncSlave), the third addRunningJob waits until a
	 * slot is freed; RunQueue's non-blocking LockJob answers false on a held job; the timed lock of
	 * LogProtMsgDaemon.handleResult times out.
	 */
	@Test
	public void lockRules() throws Exception {
		CfgSlaveEntry cse = new CfgSlaveEntry("s2");
		cse.setHost("127.0.0.1");
		cse.setMax(2);
		final CtrlSlave slave = new CtrlSlave(cse, m.ld);
		slave.addRunningJob();
		slave.addRunningJob();
		Thread third = new Thread() {
			public void run() {
				try {
					slave.addRunningJob();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		third.start();
		// join only waits up to 300 ms. A thread still alive afterwards is the proof that the
		// third addRunningJob blocks while both slots are held.
		third.join(300);
		assertTrue("third slot must wait", third.isAlive());
		// The waiting thread holds no slot yet, so the count stays at the maximum of 2.
		assertEquals(2, slave.size());
		slave.delRunningJob();
		// Freeing one slot wakes the waiting thread, which takes it. The count is back at 2, not
		// 1.
		third.join(2000);
		assertFalse(third.isAlive());
		assertEquals(2, slave.size());
		slave.delRunningJob();
		slave.delRunningJob();
		assertEquals(0, slave.size());

		LockJob held = new LockJob(4711);
		assertTrue(m.ld.globalLock(held));
		// An array, because the anonymous thread can only reach final locals; it writes its answer
		// into the single element.
		final boolean[] got = new boolean[1];
		Thread other = new Thread() {
			public void run() {
				try {
					// Asked from a second thread while the test thread holds 4711. The false
					// argument makes this the non-blocking form, which answers at once instead of
					// waiting.
					got[0] = m.ld.globalLock(new LockJob(4711, false));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		other.start();
		other.join(2000);
		assertFalse("non-blocking lock on a held job", got[0]);
		// Locks are per job id: 4712 is free while 4711 is held.
		assertTrue("other jobs stay free", m.ld.globalLock(new LockJob(4712, false)));
		m.ld.globalUnLock(new LockJob(4712));
		long start = System.currentTimeMillis();
		try {
			// The timed form does not answer false. It throws LockTimeoutException once the 200 ms
			// have passed.
			m.ld.globalLock(new LockJob(4711), 200);
			fail("timed lock on a held job");
		} catch (LockTimeoutException e) {
			assertTrue(System.currentTimeMillis() - start >= 200);
		}
		m.ld.globalUnLock(held);
		// After the release 4711 can be taken again. It is then released through held, another
		// LockJob of the same id.
		assertTrue(m.ld.globalLock(new LockJob(4711, false)));
		m.ld.globalUnLock(held);
	}

	/**
	 * EventSequence hands out increasing, unique ids (also to parallel callers), stores the last one in
	 * CTRL_GLOBALS and goes on from there after a restart.
	 */
	@Test
	public void eventSequence() throws Exception {
		Connection con = m.ds.getConnection();
		EventSequence seq;
		try {
			seq = new EventSequence(m.ld, con);
			con.commit();
		} finally {
			con.close();
		}
		int first = seq.getNextId(m.ds);
		// A fresh database starts the EVENT sequence at 1.
		assertEquals(1, first);
		assertEquals(2, seq.getNextId(m.ds));

		final EventSequence shared = seq;
		final Set<Integer> ids = Collections.synchronizedSet(new TreeSet<Integer>());
		Thread[] t = new Thread[4];
		for (int x = 0; x < t.length; x++) {
			t[x] = new Thread() {
				public void run() {
					try {
						for (int n = 0; n < 10; n++) {
							ids.add(shared.getNextId(m.ds));
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			t[x].start();
		}
		for (Thread th : t) {
			// Each join is bounded; a thread that hangs leaves fewer than 40 ids and fails the
			// size check.
			th.join(10000);
		}
		// 40 calls giving 40 set entries means no id was handed out twice.
		assertEquals(40, ids.size());
		// Two ids were taken before and 40 in parallel, so the last is first + 1 + 40; with first
		// 1 that is 42.
		assertEquals(first + 41, (int) new TreeSet<Integer>(ids).last());

		con = m.ds.getConnection();
		try {
			ResultSet rs = con.createStatement().executeQuery("select seq_value from ctrl_globals where sequence=1");
			assertTrue(rs.next());
			assertEquals(first + 41, rs.getInt(1));
			// restart: a new sequence object on the same database
			seq = new EventSequence(m.ld, con);
			con.commit();
		} finally {
			con.close();
		}
		assertEquals(first + 42, seq.getNextId(m.ds));
	}
}
