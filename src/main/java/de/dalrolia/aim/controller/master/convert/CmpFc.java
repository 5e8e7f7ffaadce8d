/*
 * Compares function calls from two database queries: ctrl_fc, and functioncall joined with
 * strings. Two Loader threads fill one JobHash each at the same time, and cmpFc waits until both
 * are ready. It then walks every job id of either side and prints jobs missing on one side, jobs
 * whose call counts differ, and call pairs whose position or cleaned text differ.
 */
package de.dalrolia.aim.controller.master.convert;

import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Vergleicht die Function Calls der Tabelle ctrl_fc mit denen aus den Tabellen functioncall und strings.
 */
public final class CmpFc {

	private CmpFc() {
		super();
	}
	
	public static void cmpFc() throws Exception {
		Ediboss ediboss = new TextEdiboss();
		// Loads and instantiates the configured driver class so the loader threads can open
		// connections through DriverManager.
		Class.forName(ediboss.getDbDriver()).newInstance();
	    JobHash jjh = new JobHash();
	    JobHash cjh = new JobHash();
	    String jsql = "select jobid, jobstep, stepretry, seqnr, seqretry, call_level, realfc from ctrl_fc";
	    String csql  = "select job_id, js_sequence_no, js_curr_retry, fc_sequence_no, fc_curr_retry, fctn_call_level, vstr from functioncall, strings where real_fc_id = string_id";
		// Each Loader starts its query thread in its constructor. Only the functioncall side
		// passes true, which adds one to its step retry.
		Loader cl = new Loader(cjh, csql, ediboss, true);
		Loader jl = new Loader(jjh, "select jobid, jobstep, stepretry, seqnr, seqretry, call_level, realfc from ctrl_fc", ediboss, false);
		// Polls every 100 ms. isReady rethrows an SQLException caught by the loader, which aborts
		// the comparison.
		while (!cl.isReady()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {}
		}
		while (!jl.isReady()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {}
		}
		// A copy of the key set is used, so adding the other side's ids leaves cjh unchanged.
		Set<Long> ids = new HashSet<Long>(cjh.keySet());
		ids.addAll(jjh.keySet());
		Iterator<Long> it = ids.iterator();
		while (it.hasNext()) {
			Long id = it.next();
			Job cjob = cjh.get(id);
			Job jjob = jjh.get(id);
			if (cjob == null) {
				System.out.println("c job " + id + " not found");
				continue;
			}
			if (jjob == null) {
				System.out.println("j job " + id + " not found");
				continue;
			}
			if (cjob.size() != jjob.size()) {
				System.out.println("job " + id + " differs: " +  cjob.size() + " != " + jjob.size());
				System.out.println("\tcjob: " + cjob.toString());
				System.out.println("\tjjob: " + jjob.toString());
				continue;
			}
			// Both jobs are sorted by position and have equal size here, so the two iterators
			// advance together and pair calls by rank.
			Iterator<Fc> jit = jjob.iterator();
			Iterator<Fc> cit = cjob.iterator();
			while (cit.hasNext()) {
				Fc cfc = cit.next(); 
				Fc jfc = jit.next(); 
				if (!cfc.equals(jfc)) {
					System.out.println(cfc.toString() + " != " + jfc.toString());
				}
			}
		}
	}

}
