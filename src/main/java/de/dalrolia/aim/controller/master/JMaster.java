/*
 * Starts the master: builds a DB connection pool from the text configuration, then reads admin
 * commands from standard input until end of input and prints each result. reconfig replaces that
 * pool when the DB settings change, and it shares the pool field with main.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.JMasterUtil;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.common.api.IDBIPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the Java Master: builds the DB pool from param/ediboss.par, constructs
 * {@link CtrlEvtAppl} and feeds each line of standard input to
 * {@link CtrlEvtAppl#execCommand(Map)} ("command key=value ...").
 */
public class JMaster implements IStarter {
	private static Log log = LogFactory.getLog("master.JMaster");

	private IDBIPool dbiPool;
	private Ediboss  ediboss;

	JMaster(Ediboss eb) throws Exception {
		ediboss = eb;
		dbiPool = createPool(eb);
	}

	/**
	 * Pool size is both configured thread pools plus 10. For example, 20 and 5 threads give 35
	 * connections.
	 */
	private static IDBIPool createPool(Ediboss eb) throws Exception {
		return JMasterUtil.createDbiPool(eb.getDbDriver(), eb.getDbUrl(), eb.getDbUser(), eb.getDbPass()
			, eb.getThreadPool() + eb.getRemoveThreadPool() + 10);
	}

	@Override
	public synchronized IDBIPool reconfig(final Ediboss eb) {
		// Only driver, URL, user and password are compared. ediboss is replaced only on such a
		// change, so later calls compare against the settings of the current pool.
		if (!Objects.equals(eb.getDbDriver(), ediboss.getDbDriver()) || !Objects.equals(eb.getDbUrl(), ediboss.getDbUrl())
				|| !Objects.equals(eb.getDbUser(), ediboss.getDbUser()) || !Objects.equals(eb.getDbPass(), ediboss.getDbPass())) {
			log.info("DB parameters changed: new pool for " + eb.getDbUrl());
			IDBIPool old = dbiPool;
			// The new pool is created before the old one is closed. If creation fails, the old
			// pool and settings stay in place.
			try {
				dbiPool = createPool(eb);
			} catch (Exception e) {
				throw new IllegalStateException("cannot create DB pool for " + eb.getDbUrl(), e);
			}
			ediboss = eb;
			old.close();
		}
		return dbiPool;
	}

	/** Splits "command key=value ..." into the map execCommand takes. */
	static Map<String, String> parseCommand(String line) {
		Map<String, String> param = new HashMap<String, String>();
		// For example, "start id=5 x =y" gives command=start and id=5. Words without '=' or
		// starting with '=' are dropped, and a repeated key keeps its last value.
		String[] words = line.trim().split("\\s+");
		param.put("command", words[0]);
		for (int i = 1; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq > 0) {
				param.put(words[i].substring(0, eq), words[i].substring(eq + 1));
			}
		}
		return param;
	}

	public static void main(String[] args) {
		final CtrlEvtAppl appl;
		try {
			JMaster starter = new JMaster(new TextEdiboss());
			appl = new CtrlEvtAppl(starter.dbiPool, starter);
		} catch (Throwable e) {
			log.fatal("Java Master start failed", e);
			System.exit(1);
			return;
		}
		// Calls shutdown when the JVM exits, including after standard input ends.
		Runtime.getRuntime().addShutdownHook(new Thread(appl::shutdown, "shutdown"));
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					System.out.println(appl.execCommand(parseCommand(line)));
				}
			}
		} catch (Exception e) {
			log.error("admin input", e);
		}
	}
}
