package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.master.CtrlJob;

import java.util.Hashtable;

public class CfgJob {

    protected CfgTimeWindow timeWindow;

    private Hashtable<String, CfgJobEntry> entries = new Hashtable<String, CfgJobEntry>();

    public CfgJob(CfgTimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    public CfgJobEntry get(String name) {
        return entries.get(name);
    }

    public java.util.Hashtable<String, CfgJobEntry> getEntries() {
        return entries;
    }

    /**
     * create a job from the configured job entry with the given name
     * @param jobName name of job
     * @param evt
     * @param jslEntry job select entry the job is created for
     * @return job created
     * @throws CfgException if the name is not set or the job is not found
     */
    protected CtrlJob createJob(String jobName, Event evt, CfgJSelectEntry jslEntry) throws CfgException {
        // Hashtable rejects a null key, so a missing name is reported as a CfgException here
        // rather than as a NullPointerException from the lookup.
        if (jobName == null) {
            throw new CfgException("job name not set");
        }
        CfgJobEntry entry = entries.get(jobName);
        if (entry == null) {
            throw new CfgException("job " + jobName + " not found");
        }
        return entry.createJob(evt, jslEntry);
    }

    protected void newEntry(CfgJobEntry e) throws CfgException {
        // On a duplicate name the first entry is put back before throwing, so the earlier
        // definition stays in effect.
        CfgJobEntry old = entries.put(e.getName(), e);
        if (old != null) {
            entries.put(e.getName(), old);
            throw new CfgException("job " + e.getName()
                    + " already in jobs, ignored");
        }
    }
}
