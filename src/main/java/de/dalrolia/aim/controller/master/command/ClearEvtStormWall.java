package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class <em>ClearEvtStormWall</em> is a command that executes the Storm Wall functionality by removing the
 * given list of storm wall rules. The given parameter pattern is matched to the storm wall rules. If the
 * pattern matches a storm wall, this storm wall is removed. if <b>ALL</b> is the parameter, all storm walls
 * are removed.
 * <p>
 * CLR_EvtStormWall [action [qualifier] [jobname=XXX]|ALL]
 */

public class ClearEvtStormWall extends Cmd {

    /**
     * Constructor: Create a new instance.
     *
     * @param host      Hostname of the master
     * @param cmdType   Type of the command
     * @param cmdName   Command name
     * @param ubtNr     Command ID (0 creates a new one)
     * @param initiator Name of initiator
     * @param user      UNIX or Windows user of the command.
     * @param args      Command arguments.
     * @param dispatcher  Reference to the dispatcher application.
     * @throws SQLException, may be thrown when creating the command ID.
     * @throws LockException, may be thrown when creating the command ID.
     */
    public ClearEvtStormWall(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
        super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
    }

    /**
     * Execute the command.
     *
     * @return Answer
     */
    @Override
    public CmdAnswer execute() {
        // Only the first argument is checked for ALL, with exact case, so args must hold at least
        // one element. ALL in any later position is read as an event attribute.
        if (args[0].equals("ALL")) {
            clearAllRules();
        } else {
            clearMatchingRules(convertToStormWallRule(args));
        }
        // The answer is always type 0 with code 63, whether or not any rule was removed.
        CmdAnswer answer = new CmdAnswer(0, cmdNo, 1, 63, null, null);
        return answer;
    }

    /**
     * Transform the given arguments to a storm wall rule.
     *
     * @return Storm wall rule.
     * @see StormWallRule
     */
    private StormWallRule convertToStormWallRule(String[] args) {
        StormWallRule rule = new StormWallRule();
        List<String> evtAttr = new ArrayList<>();
        String arg;
        for (String value : args) {
            arg = value;
            // Action words match with exact case. If more than one is given, the last one wins.
            if ("STOP_JOB".equals(arg) || ("SUSPEND_JOB".equals(arg))) {
                rule.setAction(arg);
            }
            else if (arg.toUpperCase().contains("JOBNAME")) {
                rule.setJobName(arg.substring(arg.indexOf("=")+1));
            }
            else {
                // All other arguments become event attributes in the given order. Order matters,
                // because rules are later compared with List.equals.
                evtAttr.add(arg);
            }
        }
        rule.setEvtAttr(evtAttr);
        return rule;
    }

    /**
     * Remove the matching storm wall rule from the list of storm wall rules.
     *
     * @param rule Storm wall rule.
     * @see StormWallRule
     */
    private void clearMatchingRules(StormWallRule rule) {
        // Each branch below calls equals on action, so an action word must be present once any
        // rule is compared.
        String action = rule.getAction();
        String jobName = rule.getJobName();
        List<String> evtAttr = rule.getEvtAttr();
        boolean wasRemoved = false;
        // The four branches are selected by whether a job name is set and whether attributes are
        // non-empty. Fields left out act as wildcards: here every rule with the action is removed,
        // whatever its job name or attributes.
        if (!((jobName != null) || (evtAttr != null && !evtAttr.isEmpty()))) {
            // only action
            Iterator iter = SetEvtStormWall.STORM_WALL_RULES.iterator();
            StormWallRule i;
            while (iter.hasNext()) {
                i = (StormWallRule) iter.next();
                if (action.equals(i.getAction())) {
                    // Removing through the iterator keeps the walk over the shared rule list
                    // valid. Removing through the list itself while iterating would break it.
                    iter.remove();
                    wasRemoved = true;
                    log.info("Removed storm wall rule: " + i.toString() + ". Storm wall rules left: " + SetEvtStormWall.STORM_WALL_RULES.size());
                }
            }
        }
        if ((jobName != null) && (evtAttr == null || evtAttr.isEmpty())) {
            // action + jobname
            Iterator iter = SetEvtStormWall.STORM_WALL_RULES.iterator();
            StormWallRule i;
            while (iter.hasNext()) {
                i = (StormWallRule) iter.next();
                if (action.equals(i.getAction()) && jobName.equals(i.getJobName())) {
                    iter.remove();
                    wasRemoved = true;
                    log.info("Removed storm wall rule: " + i.toString() + ". Storm wall rules left: " + SetEvtStormWall.STORM_WALL_RULES.size());
                }
            }
        }
        if ((evtAttr != null && !evtAttr.isEmpty()) && jobName == null) {

            // action + event attribute
            Iterator iter = SetEvtStormWall.STORM_WALL_RULES.iterator();
            StormWallRule i;
            while (iter.hasNext()) {
                i = (StormWallRule) iter.next();
                // Attributes must match exactly: same values, same order, same count.
                if (action.equals(i.getAction()) && evtAttr.equals(i.getEvtAttr())) {
                    iter.remove();
                    wasRemoved = true;
                    log.info("Removed storm wall rule: " + i.toString() + ". Storm wall rules left: " + SetEvtStormWall.STORM_WALL_RULES.size());
                }
            }
        }
        if ((evtAttr != null && !evtAttr.isEmpty()) && (jobName != null)) {
            // full pattern
            {
                Iterator iter = SetEvtStormWall.STORM_WALL_RULES.iterator();
                StormWallRule i;
                while (iter.hasNext()) {
                    i = (StormWallRule) iter.next();
                    if (action.equals(i.getAction()) && jobName.equals(i.getJobName()) && evtAttr.equals(i.getEvtAttr())) {
                        iter.remove();
                        wasRemoved = true;
                        log.info("Removed storm wall rule: " + i.toString() + ". Storm wall rules left: " + SetEvtStormWall.STORM_WALL_RULES.size());
                    }
                }
            }
        }
        // Finding no match only logs a warning; the command answer stays a success.
        if (!wasRemoved) {
            log.warn("No matching storm wall rule to remove: " + rule.toString() + ". Storm wall rules left: " + SetEvtStormWall.STORM_WALL_RULES.size());
        }
    }

    /**
     * Remove all storm wall rules from the local storm wall rules list.
     */
    private void clearAllRules() {
        // This empties the static list in SetEvtStormWall, which is shared by every user of it.
        SetEvtStormWall.STORM_WALL_RULES.clear();
    }
}
