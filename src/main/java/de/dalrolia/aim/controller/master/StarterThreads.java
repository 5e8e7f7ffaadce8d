/*
 * Runs dispatcher newJob calls in parallel on the dispatcher's thread pool and keeps each pending
 * starter in a shared set. wait4ready blocks until that set is empty or a starter has recorded a
 * failure, and then rethrows the failure. A LockException takes precedence over an SQLException,
 * and after any failure newJob refuses to start further jobs.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class StarterThreads {

    private CtrlDispAppl disp;
    private Set<StarterThread> threads = new HashSet<StarterThread>();
    private SQLException se = null;
    private LockException le = null;

    public StarterThreads(CtrlDispAppl disp) {
        this.disp = disp;
    }

    public void newJob(IJob job) throws SQLException, LockException {
        // Fails fast with an earlier recorded error before starting anything more.
        isok();
        StarterThread st = new StarterThread(job);
        synchronized(threads) {
            threads.add(st);
        }
        disp.getThreadPool().execute(st);
    }

    public void wait4ready() throws SQLException, LockException {
        synchronized(threads) {
            // Stops waiting at the first recorded error, even while other starters are still
            // running.
            while (! threads.isEmpty() &&
                    le == null && se == null) {
                try {
                    threads.wait();
                } catch (InterruptedException e) {}
            }
        }
        isok();
    }

    private void isok() throws SQLException, LockException {
        // Only the most recent exception of each kind is kept, because each setter overwrites it.
        if (le != null)
            throw le;
        if (se != null)
            throw se;
    }

    private void setSQLException(SQLException e) {
        se = e;
    }

    private void setLockException(LockException e) {
        le = e;
    }

    class StarterThread extends WorkerThread {
        private IJob job;

        public StarterThread(IJob job) {
            super(0);
            this.job = job;
        }

        @Override
        public void doRun() {
            try {
                disp.newJob(job, true);
            } catch (SQLException e) {
                setSQLException(e);
            } catch (LockException e) {
                setLockException(e);
            } finally {
                // The set is changed and signalled under its own monitor, which wakes a thread
                // waiting in wait4ready.
                synchronized(threads) {
                    threads.remove(this);
                    threads.notify();
                }
            }
        }
    }
}
