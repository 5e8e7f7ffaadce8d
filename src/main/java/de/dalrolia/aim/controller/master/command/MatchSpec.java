/*
 * Parses the argument strings of a match command into job filter criteria. The constructor walks
 * each KEY=values argument and splits its values on blanks. It marks a value prefixed with '!' as
 * excluded and adds it to the MatchCmdParam for that key. IDs become single numbers or ranges,
 * status words become numeric codes through strStat2Status, and FROM/TO become dates through
 * str2Date. All state is filled during construction; afterwards the getters hand out the criteria
 * and toString lists the non-empty ones for logging.
 */
package de.dalrolia.aim.controller.master.command;

import de.dalrolia.lib.util.StringOp;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MatchSpec {
  /**
   * Logger named after the package rather than the class; the constructor builds its debug
   * messages only when debug logging is enabled.
   */
  protected static Log log = LogFactory.getLog("de.dalrolia.aim.controller.master.command");

  /**
   * Keys recognised before the '=' of an argument; matching is exact and case-sensitive, and the
   * values of any other key are parsed but dropped.
   */
  private static final String PARTNER = "PARTNER";
  private static final String SENDER = "SENDER";
  private static final String RECEIVER = "RECEIVER";
  private static final String OBJ_CLASS = "OBJ_CLASS";
  private static final String JOBNAME = "JOBNAME";
  /**
   * OBJECT_ID is accepted next to JOB_ID, and the values of both go into jobIdSpec.
   */
  private static final String OBJECT_ID = "OBJECT_ID";
  private static final String JOB_ID = "JOB_ID";
  private static final String REFNO = "REFNO";
  private static final String STATUS = "STATUS";
  /**
   * FROM and TO each take one date-time value whose blanks are kept, unlike every other key.
   */
  private static final String FROM_TIME = "FROM";
  private static final String TO_TIME = "TO";
  /**
   * Status words accepted after STATUS=; UNDEFINED and * stand for every status, and SUSPEND sets
   * the suspended flag instead of yielding a code.
   */
  private static final String STRSTAT_UNDEFINED = "UNDEFINED";
  private static final String STRSTAT_ALL = "*";
  private static final String STRSTAT_OK = "OK";
  private static final String STRSTAT_ERROR = "ERROR";
  private static final String STRSTAT_RETRY = "RETRY";
  private static final String STRSTAT_STOPPED = "STOPPED";
  private static final String STRSTAT_SUSPEND = "SUSPEND";
  private static final String STRSTAT_READY = "READYTORUN";
  private static final String STRSTAT_ACTIVE = "ACTIVE";

  /**
   * One criterion list per key, filled in argument order by the constructor and never reassigned,
   * so callers can call size() without a null check.
   */
  private MatchCmdParam partnerSpec = new MatchCmdParam(PARTNER);
  private MatchCmdParam senderSpec = new MatchCmdParam(SENDER);
  private MatchCmdParam receiverSpec = new MatchCmdParam(RECEIVER);
  private MatchCmdParam objClassSpec = new MatchCmdParam(OBJ_CLASS);
  private MatchCmdParam jobNameSpec = new MatchCmdParam(JOBNAME);
  private MatchCmdParam jobIdSpec = new MatchCmdParam(MatchSpec.JOB_ID);
  private MatchCmdParam refNoSpec = new MatchCmdParam(MatchSpec.REFNO);
  private MatchCmdParam jobStatus = new MatchCmdParam(MatchSpec.STATUS);
  /**
   * Unlike the lists, the date bounds stay null unless FROM or TO is given, and a repeated FROM or
   * TO replaces the earlier value instead of adding to it.
   */
  private MatchCmdValue<Date> fromDate = null;
  private MatchCmdValue<Date> toDate = null;
  /**
   * Set by any STATUS value SUSPEND, with or without '!', since the include flag is not used for
   * it; such a value adds nothing to jobStatus.
   */
  private boolean suspended = false;


  /**
   * Chooses what str2Date puts into hour, minute and second fields that are absent from the input:
   * zero, their maximum, or the current clock value.
   */
  private enum COMPLETE_TIME_OPTION { COMPLETE_TIME_TO_LOWER, COMPLETE_TIME_TO_UPPER, COMPLETE_TIME_TO_CURRENT };

  /**
   * converts a date time string to a Date.
   * 
   * @param strDate's format: "day[. month[. year]] [hours[:min[:sec]]]"
   * @param opt - how to complete time fields missing in strDate
   * @return the converted date
   */
  private Date str2Date( String strDate, COMPLETE_TIME_OPTION opt)
  {
    // The calendar starts at the current moment, so a missing month or year falls back to the
    // current one.
    Calendar cal = Calendar.getInstance();
    int day, mon, year, hour, min, sec;
    // Quotes are removed first, and then dot, blank and colon all act as separators, so tokens
    // count purely by position: day, month, year, hour, minute, second. A value with only day,
    // month and year gives three tokens, so hour, minute and second come from completeTime. A
    // token that is not a number makes Integer.parseInt throw NumberFormatException.
    String[] ar = strDate.replace( "\"", "").split( "[. :]");

    day = ar.length > 0 ? Integer.parseInt( ar[0]) : cal.get( Calendar.DATE);
    // Calendar months count from 0, so the month the user gives is reduced by one.
    mon = ar.length > 1 ? Integer.parseInt( ar[1]) - 1 : cal.get( Calendar.MONTH);  // 0 - 11
    year = ar.length > 2 ? Integer.parseInt( ar[2]) : cal.get( Calendar.YEAR);
    // With COMPLETE_TIME_TO_UPPER a value without a time ends at 23:59:59; with
    // COMPLETE_TIME_TO_LOWER it starts at 00:00:00.
    hour = ar.length > 3 ? Integer.parseInt( ar[3]) : completeTime( Calendar.HOUR_OF_DAY, opt, cal);
    min = ar.length > 4 ? Integer.parseInt( ar[4]) : completeTime( Calendar.MINUTE, opt, cal);
    sec = ar.length > 5 ? Integer.parseInt( ar[5]) : completeTime( Calendar.SECOND, opt, cal);

    // Calendar.set leaves the millisecond field untouched, so the result keeps the milliseconds of
    // the moment the calendar was created.
    cal.set( year, mon, day, hour, min, sec);
    return cal.getTime();
  }

  /**
   * Supplies one missing time field. The lower option gives 0. The upper option gives 23 for the
   * hour and 59 for minute or second. Any other option gives the field's value in cal, which holds
   * the current time.
   */
  private int completeTime( int field, COMPLETE_TIME_OPTION opt, Calendar cal)
  {
    if (opt == COMPLETE_TIME_OPTION.COMPLETE_TIME_TO_LOWER)
      return 0;
    else
      if (opt == COMPLETE_TIME_OPTION.COMPLETE_TIME_TO_UPPER) {
        if (field == Calendar.HOUR_OF_DAY)
          return 23;
        else
          return 59;
      } else
        return cal.get( field);
  }

  /**
   * Maps a status word to its job status code, e.g. OK gives 4 and ERROR gives 2. The result 0 for
   * UNDEFINED and * is widened by the caller to the range 0 to 6. SUSPEND only sets the field, and
   * like an unknown word it falls through to -1, which the caller treats as adding nothing.
   */
  private int strStat2Status( String strStat)
  {
    if (STRSTAT_UNDEFINED.equals( strStat) ||
        STRSTAT_ALL.equals( strStat))
      return 0;
    else if (STRSTAT_OK.equals( strStat))
      return 4;
    else if (STRSTAT_ERROR.equals( strStat))
      return 2;
    else if (STRSTAT_RETRY.equals( strStat))
      return 3;
    else if (STRSTAT_STOPPED.equals( strStat))
      return 6;
    else if (STRSTAT_SUSPEND.equals( strStat))
      suspended = true;
    else if (STRSTAT_READY.equals( strStat))
      return 1;
    else if (STRSTAT_ACTIVE.equals( strStat))
      return 5;
    return -1;
  }

  /**
   * constructor of MatchSpec: fill MatchSpec with the values of args.
   * 
   * @param args: String array similar to:
  args[0]: PARTNER=PART
  args[1]: RECEIVER=!BBAB
   */
  public MatchSpec( String[] args)
  {
    // A null array leaves every list empty, both dates null and suspended false.
    if (args == null)
      return;

    int i, j;
    for (i = 0; i < args.length; i++) {
      if (log.isDebugEnabled())
        log.debug( "MatchSpec.parsing: " + args[i]);
      // Only the text between the first and second '=' becomes the value, so anything after a
      // further '=' is dropped. An argument without '=' yields an empty value array and adds
      // nothing.
      String[] keyNVals = args[i].split( "=");
      String key = keyNVals[0];
      String[] vals;
      if (keyNVals.length < 2)
        vals = new String[0];
      else
        // dates contain blanks, so don't split them
        if (key.equals( FROM_TIME) || key.equals( TO_TIME))
          vals = new String[] { keyNVals[1] };
        else
          vals = keyNVals[1].split( " ");
      if (log.isDebugEnabled())
        log.debug( "MatchSpec.match key: " + key);
      for (j = 0; j < vals.length; j++) {
        // Consecutive blanks make split produce empty tokens, and skipping them keeps empty
        // strings out of the lists.
        if (vals[j] == null || vals[j].length() <= 0)
          // do not add null elements to requirements
          continue;
        boolean incl;
        // A leading '!' turns the value into an exclusion, and the marker is stripped, so
        // RECEIVER=!BBAB stores BBAB with incl false.
        if (vals[j].charAt( 0) == '!') {
          incl = false;
          vals[j] = vals[j].substring( 1);
        } else
          incl = true;
        if (log.isDebugEnabled()) log.debug( "MatchSpec.match value: include: " + incl + ", val:" + vals[j]);

        // Every text key stores its value unchanged as a single string criterion.
        if (key.equals( PARTNER)) {
          MatchCmdValue oneVal = new MatchCmdValue<String>(vals[j], incl);
          partnerSpec.add( oneVal);
        } else if (key.equals( SENDER)) {
          MatchCmdValue oneVal = new MatchCmdValue<String>( vals[j], incl);
          senderSpec.add( oneVal);
        } else if (key.equals( RECEIVER)) {
          MatchCmdValue oneVal = new MatchCmdValue<String>( vals[j], incl);
          receiverSpec.add( oneVal);
        } else if (key.equals( OBJ_CLASS)) {
          MatchCmdValue oneVal = new MatchCmdValue<String>( vals[j], incl);
          objClassSpec.add( oneVal);
        } else if (key.equals( JOBNAME)) {
          MatchCmdValue oneVal = new MatchCmdValue<String>( vals[j], incl);
          jobNameSpec.add( oneVal);
        }
        else if (key.equals( OBJECT_ID) || key.equals( JOB_ID)) {
          int idx;
          MatchCmdValue oneVal;

          // Surrounding quotes are stripped before parsing, and a missing closing quote is
          // tolerated, so "42 and "42" both yield 42.
          if( vals[j].startsWith("\"")) {
            int end = vals[j].length();
            if( end > 1 && vals[j].endsWith("\""))
              end--;
            vals[j] = vals[j].substring(1, end);
          }
          // "from-to" gives a range of job ids
          if ((idx = vals[j].indexOf( '-')) != -1)
            oneVal = new MatchCmdValue<Long>( Long.valueOf( vals[j].substring( 0, idx)), Long.valueOf( vals[j].substring( idx + 1)), incl);
          else
            oneVal = new MatchCmdValue<Long>( Long.valueOf( vals[j]), incl);
          // A value such as 100-200 arrives here as a Long criterion with the two bounds 100 and
          // 200, and a plain 150 as a single one. A non-numeric part makes Long.valueOf throw
          // NumberFormatException, which leaves the constructor.
          jobIdSpec.add( oneVal);
        } else if (key.equals( REFNO)) {
          MatchCmdValue oneVal = new MatchCmdValue<String>( vals[j], incl);
          refNoSpec.add( oneVal);
        } else
          if (key.equals( STATUS)) {
            // STATUS=OK ERROR adds the codes 4 and 2 as separate criteria, while STATUS=* adds the
            // single range 0 to 6.
            int jobStat = strStat2Status( vals[j]);
            if( jobStat == 0) {   // 'UNDEFINED' or '*' matches the whole status range
              MatchCmdValue oneVal = new MatchCmdValue<Integer>( 0, 6, incl);
              jobStatus.add( oneVal);
            }
            else if (jobStat != -1) {  // if defined strStat
              MatchCmdValue oneVal = new MatchCmdValue<Integer>( jobStat, incl);
              jobStatus.add( oneVal);
            }
            // else the desired state is 'suspend' indicated by the boolean itself, or unknown
          } else if (key.equals( FROM_TIME)) {
            // FROM fills missing time fields with their lowest values and TO with their highest,
            // so the same day given for both bounds covers that whole day.
            fromDate = new MatchCmdValue<Date>(str2Date( vals[j], COMPLETE_TIME_OPTION.COMPLETE_TIME_TO_LOWER), incl);
          } else if (key.equals( TO_TIME)) {
            toDate = new MatchCmdValue<Date>(str2Date( vals[j], COMPLETE_TIME_OPTION.COMPLETE_TIME_TO_UPPER), incl);
          }
      }
    }
  }

  public MatchCmdParam getPartnerSpec() {
    return partnerSpec;
  }

  public MatchCmdParam getSenderSpec() {
    return senderSpec;
  }

  public MatchCmdParam getReceiverSpec() {
    return receiverSpec;
  }

  public MatchCmdParam getObjClassSpec() {
    return objClassSpec;
  }

  public MatchCmdParam getJobNameSpec() {
    return jobNameSpec;
  }

  public MatchCmdParam getJobIdSpec() {
    return jobIdSpec;
  }

  public MatchCmdParam getRefNoSpec() {
    return refNoSpec;
  }

  public MatchCmdParam getJobStatus() {
    return jobStatus;
  }

  /**
   * Null unless a FROM argument was parsed.
   */
  public MatchCmdValue<Date> getFromDate() {
    return fromDate;
  }

  /**
   * Null unless a TO argument was parsed.
   */
  public MatchCmdValue<Date> getToDate() {
    return toDate;
  }

  public boolean getSuspended() {
    return suspended;
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    // Each non-empty list is added as its name followed by its values, with a comma before every
    // entry but the first; empty lists are left out.
    if( partnerSpec.size() > 0) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "partnerSpec: ");
      buf.append( StringOp.arrayToString( partnerSpec.toArray()));
    }
    if( senderSpec.size() > 0) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "senderSpec: ");
      buf.append( StringOp.arrayToString( senderSpec.toArray()));
    }
    if( receiverSpec.size() > 0) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "receiverSpec: ");
      buf.append( StringOp.arrayToString( receiverSpec.toArray()));
    }
    if( objClassSpec.size() > 0) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "objClassSpec: ");
      buf.append( StringOp.arrayToString( objClassSpec.toArray()));
    }
    if( jobNameSpec.size() > 0) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "jobNameSpec: ");
      buf.append( StringOp.arrayToString( jobNameSpec.toArray()));
    }
    if( jobIdSpec.size() > 0) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "jobIdSpec: ");
      buf.append( StringOp.arrayToString( jobIdSpec.toArray()));
    }
    if( refNoSpec.size() > 0) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "refNoSpec: ");
      buf.append( StringOp.arrayToString( refNoSpec.toArray()));
    }
    if( jobStatus.size() > 0) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "jobStatus: ");
      buf.append( StringOp.arrayToString( jobStatus.toArray()));
    }
    // suspended is always printed, and since the buffer is non-empty from here on, each date that
    // follows is preceded by a comma.
    buf.append( ", suspended: ");
    buf.append( suspended);

    if( fromDate != null) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "fromDate: ");
      buf.append( fromDate);
    }
    if( toDate != null) {
      if( buf.length() > 0)
        buf.append( ", ");
      buf.append( "toDate: ");
      buf.append( toDate);
    }

  return( "MatchSpec:" + buf);

  }
}
