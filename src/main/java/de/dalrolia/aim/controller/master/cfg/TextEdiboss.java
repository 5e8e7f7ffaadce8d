/*
 * Loads the master's settings from two key=value text files into the setters inherited from
 * Ediboss, and writes them back as text. The constructor reads param/ipc.par first, where a
 * failure is only logged, and then param/ediboss.par, where an IOException reaches the caller.
 * Because both files go through the same setters, a key found in both ends up with the value from
 * ediboss.par. load reads one line at a time and maps the key through the static id table to an
 * Ident. A switch on that Ident then converts the value and calls the matching setter. toString
 * writes the stored values back in the same NAME=value form, with the passwords masked.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.lib.util.ActisFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * La classe TextEdiboss gere la lecture du fichier de parametres.
 */

@SuppressWarnings("serial")
public class TextEdiboss extends Ediboss {

  /**
   * Internal identifiers used by the switch in load. Several are spelled differently from the key
   * written in the file; the id table holds the link between the two spellings.
   */
  private enum Ident {
    WAIT_REMOVE_JOB,
    WAIT_REMOVE_EVENT,
    ON_ERROR,
    ON_RETRY_FULL,
    MASTER_EXEC_TIMEOUT,
    SLAVE_PATH,
    TIMEWINDOW_PATH,
    RCC_PATH,
    FCTN_PATH,
    JSL_PATH,
    JOB_PATH,
    LOGFILE_PATH,
    LICENSE_PATH,
    PROTPOOL_PATH,
    PROTFILE_DIR,
    SERVER_PORT,
    IPC_BACKLOG,
    IPC_RW_TIMEOUT,
    IPC_CONNECT_TIMEOUT,
    IPC_NODELAY,
    LOAD_FETCH_SIZE,
    DB_DRIVER,
    DB_URL,
    DB_USER,
    DB_PASS,
    ACCOUNTING_IN_FILE,
    ACCOUNTING_IN_DB,
    ACCOUNTING_DB_DRIVER,
    ACCOUNTING_DB_URL,
    ACCOUNTING_DB_USER,
    ACCOUNTING_DB_PASS,
    DEBFILE,
    DEBFILE_PATTERN,
    RUNTIME_THREADPOOL,
    REMOVE_JOB_THREADPOOL,
    ACCOUNTING_ON,
    ACCOUNTFILE_DIR,
    RCBACCOUNTING_ON,
    RCBACCOUNTFILEPATH,
    READ_RUNTIME_ON_RCF,
    TRKAPIPATH,
    AUTO_REMOVE_ON,
    ARCHIVE_ON,
    ARCHIVE_CMD,
    TIME_HOLDJOBRAM,
    SIZE_JOBHASH,
    MAX_JS_DISPATCH,
    DEL_DB_JOB,
    DEL_DB_EVENT,
    MAX_LOGPROT_LINES,
    KEEP_EMPTY_VARS,
    KEEP_UNKNOWN_VARS
  }

  /**
   * Maps the key text, exactly as TextCfg.getParamName returns it, to its Ident. A name with no
   * entry yields null, and load then drops that line without logging anything.
   */
  private static Map<String, Ident> id = new Hashtable<>();

  static {
    // Most keys map to an Ident of the same spelling, but some do not, for example MASTER_SERVICE
    // to SERVER_PORT, IPCLISTENQUEUEENTRIES to IPC_BACKLOG and DEBFILE_EDIMAN to DEBFILE. Renaming
    // a key here changes which file lines are recognised.
    id.put("WAIT_REMOVE_JOB", Ident.WAIT_REMOVE_JOB);
    id.put("WAIT_REMOVE_EVENT", Ident.WAIT_REMOVE_EVENT);
    id.put("ON_ERROR", Ident.ON_ERROR);
    id.put("ON_RETRY_FULL", Ident.ON_RETRY_FULL);
    id.put("MASTER_EXEC_TIMEOUT", Ident.MASTER_EXEC_TIMEOUT);
    id.put("SLAVEPATH", Ident.SLAVE_PATH);
    id.put("TWINDOWPATH", Ident.TIMEWINDOW_PATH);
    id.put("RCCPATH", Ident.RCC_PATH);
    id.put("FDECLPATH", Ident.FCTN_PATH);
    id.put("JSLPATH", Ident.JSL_PATH);
    id.put("JOBPATH", Ident.JOB_PATH);
    id.put("LOGFILEPATH", Ident.LOGFILE_PATH);
    id.put("LICENSEPATH", Ident.LICENSE_PATH);
    id.put("PROTPOOLPATH", Ident.PROTPOOL_PATH);
    id.put("PROTFILE_DIR", Ident.PROTFILE_DIR);
    id.put("MASTER_SERVICE", Ident.SERVER_PORT);
    id.put("IPCLISTENQUEUEENTRIES", Ident.IPC_BACKLOG);
    id.put("IPCRWTIMEOUT", Ident.IPC_RW_TIMEOUT);
    id.put("IPCCONNECTTIMEOUT", Ident.IPC_CONNECT_TIMEOUT);
    id.put("IPCTCPNODELAY", Ident.IPC_NODELAY);
    id.put("LOAD_FETCH_SIZE", Ident.LOAD_FETCH_SIZE);
    id.put("DB_URL", Ident.DB_URL);
    id.put("DB_USER_NAME", Ident.DB_USER);
    id.put("DB_DRIVER", Ident.DB_DRIVER);
    id.put("DB_PASSWORD", Ident.DB_PASS);
    id.put("ACCOUNTING_IN_FILE", Ident.ACCOUNTING_IN_FILE);
    id.put("ACCOUNTING_IN_DB", Ident.ACCOUNTING_IN_DB);
    id.put("ACCOUNTING_DB_URL", Ident.ACCOUNTING_DB_URL);
    id.put("ACCOUNTING_DB_USER_NAME", Ident.ACCOUNTING_DB_USER);
    id.put("ACCOUNTING_DB_DRIVER", Ident.ACCOUNTING_DB_DRIVER);
    id.put("ACCOUNTING_DB_PASSWORD", Ident.ACCOUNTING_DB_PASS);
    id.put("DEBFILE_EDIMAN", Ident.DEBFILE);
    id.put("DEBFILE_PATTERN", Ident.DEBFILE_PATTERN);
    id.put("RUNTIME_THREADPOOL", Ident.RUNTIME_THREADPOOL);
    id.put("REMOVE_JOB_THREADPOOL", Ident.REMOVE_JOB_THREADPOOL);
    id.put("ACCOUNTING_ON", Ident.ACCOUNTING_ON);
    id.put("ACCOUNTFILE_DIR", Ident.ACCOUNTFILE_DIR);
    id.put("RCBACCOUNTING_ON", Ident.RCBACCOUNTING_ON);
    id.put("RCBACCOUNTFILEPATH", Ident.RCBACCOUNTFILEPATH);
    id.put("READ_RUNTIME_ON_RCF", Ident.READ_RUNTIME_ON_RCF);
    id.put("TRKAPIPATH", Ident.TRKAPIPATH);
    id.put("AUTO_REMOVE_ON", Ident.AUTO_REMOVE_ON);
    id.put("ARCHIVE_ON", Ident.ARCHIVE_ON);
    id.put("ARCHIVE_CMD", Ident.ARCHIVE_CMD);
    id.put("TIME_HOLDJOBRAM", Ident.TIME_HOLDJOBRAM);
    id.put("SIZE_JOBHASH", Ident.SIZE_JOBHASH);
    id.put("MAX_JS_DISPATCH", Ident.MAX_JS_DISPATCH);
    id.put("DEL_DB_JOB", Ident.DEL_DB_JOB);
    id.put("DEL_DB_EVENT", Ident.DEL_DB_EVENT);
    id.put("MAX_LOGPROT_LINES", Ident.MAX_LOGPROT_LINES);
    id.put("KEEP_EMPTY_VARS", Ident.KEEP_EMPTY_VARS);
    id.put("KEEP_UNKNOWN_VARS", Ident.KEEP_UNKNOWN_VARS);
  }

  /**
   * Ecrit les parametres.
   * 
   * @return les parametres a la forme NOM=valeur, mots de passe masques
   */
  @Override
  public String toString() {
    // Emits one NAME=value line per setting. Names are separated by a leading newline, so there is
    // no newline at the end of the result.
    StringBuffer out = new StringBuffer();

    out.append("WAIT_REMOVE_JOB=");
    // The stored delays are turned back into text by TextCfg.getTime, the overload that takes the
    // numeric delay rather than the one load uses to parse.
    out.append(TextCfg.getTime(getJobRemoveDelay()));
    out.append("\nWAIT_REMOVE_EVENT=");
    out.append(TextCfg.getTime(getEventRemoveDelay()));
    out.append("\nON_ERROR=");
    out.append(getOnError());
    out.append("\nON_RETRY_FULL=");
    out.append(getOnRetryFull());
    out.append("\nMASTER_EXEC_TIMEOUT=");
    out.append(getMasterExecTimeout());
    out.append("\nSLAVEPATH=");
    out.append(getSlavePath());
    out.append("\nTWINDOWPATH=");
    out.append(getTimeWindowPath());
    out.append("\nRCCPATH=");
    out.append(getRccPath());
    out.append("\nFDECLPATH=");
    out.append(getFctnPath());
    out.append("\nJSLPATH=");
    out.append(getJslPath());
    out.append("\nJOBPATH=");
    out.append(getJobPath());
    out.append("\nLOGFILEPATH=");
    out.append(getLogfilePath());
    out.append("\nLICENSEPATH=");
    out.append(getLicensePath());
    out.append("\nPROTPOOLPATH=");
    out.append(getProtpoolPath());
    out.append("\nPROTFILE_DIR=");
    out.append(getProtfileDir());
    out.append("\nMASTER_SERVICE=");
    out.append(getServerPort());
    out.append("\nIPCLISTENQUEUEENTRIES=");
    out.append(getBacklog());
    out.append("\nIPCRWTIMEOUT=");
    out.append(getIpcRwTimeout());
    out.append("\nIPCCONNECTTIMEOUT=");
    out.append(getIpcConnectTimeout());
    out.append("\nIPCTCPNODELAY=");
    // Booleans are written in three styles: 1/0 for IPCTCPNODELAY and READ_RUNTIME_ON_RCF, y/n for
    // AUTO_REMOVE_ON, ARCHIVE_ON and the DEL_DB keys, and Java's true/false for the rest.
    out.append(getIpcNoDelay() ? '1' : '0');
    out.append("\nLOAD_FETCH_SIZE=");
    out.append(getLoadFetchSize());
    out.append("\nDB_URL=");
    out.append(getDbUrl());
    out.append("\nDB_USER_NAME=");
    out.append(getDbUser());
    out.append("\nDB_DRIVER=");
    out.append(getDbDriver());
    // The password values are never read here. A fixed *** stands in their place, so the returned
    // text can be logged without exposing them.
    out.append("\nDB_PASSWORD=***");
    out.append("\nACCOUNTING_IN_FILE=");
    out.append(getAccountingInFile());
    out.append("\nACCOUNTING_IN_DB=");
    out.append(getAccountingInDb());
    out.append("\nACCOUNTING_DB_URL=");
    out.append(getAccountingDbUrl());
    out.append("\nACCOUNTING_DB_USER_NAME=");
    out.append(getAccountingDbUser());
    out.append("\nACCOUNTING_DB_DRIVER=");
    out.append(getAccountingDbDriver());
    out.append("\nACCOUNTING_DB_PASSWORD=***");
    out.append("\nRUNTIME_THREADPOOL=");
    out.append(getThreadPool());
    out.append("\nREMOVE_JOB_THREADPOOL=");
    out.append(getRemoveThreadPool());
    out.append("\nACCOUNTING_ON=");
    out.append(getAccountingOn());
    out.append("\nACCOUNTFILE_DIR=");
    out.append(getAccountfileDir());
    out.append("\nRCBACCOUNTING_ON=");
    out.append(getRcbAccountingOn());
    out.append("\nRCBACCOUNTFILEPATH=");
    out.append(getRcbAccountfilePath());
    out.append("\nREAD_RUNTIME_ON_RCF=");
    out.append(readRuntimeOnRcf() ? '1' : '0');
    out.append("\nAUTO_REMOVE_ON=");
    out.append(getAutoRemoveOn() ? 'y' : 'n');
    out.append("\nARCHIVE_ON=");
    out.append(getArchiveOn() ? 'y' : 'n');
    out.append("\nARCHIVE_CMD=");
    out.append(getArchiveCmd());
    out.append("\nTRKAPIPATH=");
    out.append(getTrkApiPath());
    out.append("\nTIME_HOLDJOBRAM=");
    out.append(getTimeHoldJobRam());
    out.append("\nSIZE_JOBHASH=");
    out.append(getSizeJobHash());
    out.append("\nMAX_JS_DISPATCH=");
    out.append(getMaxJsDispatch());
    out.append("\nDEL_DB_JOB=");
    out.append(delDbJob() ? 'y' : 'n');
    out.append("\nDEL_DB_EVENT=");
    out.append(delDbEvent() ? 'y' : 'n');
    out.append("\nMAX_LOGPROT_LINES=");
    out.append(getMaxLogprotLines());
    out.append("\nKEEP_EMPTY_VARS=");
    out.append(isKeepEmptyVars());
    out.append("\nKEEP_UNKNOWN_VARS=");
    out.append(isKeepUnknownVars());
    return out.toString();
  }

  /**
   * Preparation de la lecture fichier parametre.
   *
   * @throws IOException si erreur fatale sur acces fichier/parsing.
   */
  public TextEdiboss() throws IOException {
    // Both files log through this one category, which is passed down into load.
    Log log = LogFactory.getLog("master.cfg.Ediboss");
    // IPC settings come first, and any IOException from this file is logged and swallowed.
    // ediboss.par is then loaded without a catch, so its failure aborts construction, and its
    // values override any duplicates from ipc.par.
    String file = "param/ipc.par";
    try {
      load(file, log);
    } catch (IOException e) {
      log.error(file + ": " + e.getMessage());
    }
    load("param/ediboss.par", log);
  }

  /**
   * Parses one parameter file into this object. A bad line never stops the read: it is logged or
   * skipped, and the previous value of the setting is kept. Only a missing name, an unresolved
   * path or an I/O failure throws.
   */
  private void load(String filename, Log log) throws IOException {
    log.info("reading " + filename);
    // The empty-name check runs after the info log. A null name therefore appears in the log as
    // "reading null" before the exception is thrown.
    if (filename == null || filename.length() <= 0) {
      throw new IOException("no filename");
    }

    // The path actually opened is the string form of an ActisFile built from the given name and 1.
    // A null or empty result is treated as no file.
    String sfile = new ActisFile(filename, 1).toString();
    if (sfile == null || sfile.length() <= 0) {
      throw new IOException("no actis file: " + filename);
    }

    File file = new File(sfile);
    int lineNo = 0;
    // The reader decodes with the platform default charset. If the file is missing,
    // FileInputStream throws before the try block is entered.
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    try {
      for (;;) {
        String line = br.readLine();
        if (line == null) {
          break;
        }
        // The counter is incremented before the blank and comment checks, so every line counts.
        // The numbers in the log messages therefore match the physical lines of the file.
        lineNo++;

        // Any line containing PASSWORD in any letter case is traced as ***. This keeps both
        // password keys, and anything else mentioning the word, out of the trace log.
        if (log.isTraceEnabled()) {
          // password lines are masked
          log.trace("ediboss line " + lineNo + ": " + (line.toUpperCase().contains("PASSWORD") ? "***" : line));
        }

        // Trimming first means an indented # line is also treated as a comment, and a line holding
        // only whitespace counts as empty.
        String tLine = line.trim();
        if (tLine.length() <= 0 || tLine.startsWith("#")) {
          if (log.isTraceEnabled()) {
            log.trace("skip line");
          }
          continue;
        }

        // A null name is the only case logged at error level before the id lookup. A non-null but
        // unknown name passes this check and is dropped silently further down.
        String paramName = TextCfg.getParamName(tLine);
        if (paramName == null) {
          log.error("no parameter found, line " + lineNo);
          continue;
        }

        // Both values are taken from the trimmed line. The value is parsed even for unknown keys,
        // so a malformed line with an unknown key still produces a warning.
        Ident ident = id.get(paramName);
        String param = null;
        try {
          param = TextCfg.getParam(tLine);
        } catch (CfgException e) {
          log.warn(e.getMessage() + " in line " + lineNo + ", ignored");
        }

        // A line reaches the switch only when the key is known and the value parsed. A
        // CfgException from getParam has already been logged as a warning at this point.
        if (ident == null || param == null) {
          continue;
        }

        switch (ident) {
          // The text is converted by TextCfg.getTime into the numeric delay. A CfgException is
          // logged with the line number and leaves the earlier delay in place.
          case WAIT_REMOVE_JOB:
            try {
              setJobRemoveDelay(TextCfg.getTime(param));
            } catch (CfgException e) {
              log.error(e.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case WAIT_REMOVE_EVENT:
            try {
              setEventRemoveDelay(TextCfg.getTime(param));
            } catch (CfgException e) {
              log.error(e.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case ON_ERROR:
            try {
              // The setter validates the value itself and reports a bad one with a
              // ParameterException. The same applies to ON_RETRY_FULL below.
              setOnError(param);
            } catch (ParameterException e) {
              log.error(e.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case ON_RETRY_FULL:
            try {
              setOnRetryFull(param);
            } catch (ParameterException e) {
              log.error(e.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case MASTER_EXEC_TIMEOUT:
            // This TextCfg.getInt call has no catch. The same holds for the port, the IPC numbers,
            // the fetch size, the thread pools, MAX_JS_DISPATCH and MAX_LOGPROT_LINES.
            setMasterExecTimeout(TextCfg.getInt(param));
            break;
          case SLAVE_PATH:
            setSlavePath(param);
            break;
          case TIMEWINDOW_PATH:
            setTimeWindowPath(param);
            break;
          case RCC_PATH:
            setRccPath(param);
            break;
          case FCTN_PATH:
            setFctnPath(param);
            break;
          case JSL_PATH:
            setJslPath(param);
            break;
          case JOB_PATH:
            setJobPath(param);
            break;
          case LOGFILE_PATH:
            setLogfilePath(param);
            break;
          case LICENSE_PATH:
            setLicensePath(param);
            break;
          case PROTPOOL_PATH:
            setProtpoolPath(param);
            break;
          case PROTFILE_DIR:
            setProtfileDir(param);
            break;
          case SERVER_PORT:
            setServerPort(TextCfg.getInt(param));
            break;
          case IPC_BACKLOG:
            setBacklog(TextCfg.getInt(param));
            break;
          case IPC_RW_TIMEOUT:
            setIpcRwTimeout(TextCfg.getInt(param));
            break;
          case IPC_CONNECT_TIMEOUT:
            setIpcConnectTimeout(TextCfg.getInt(param));
            break;
          case IPC_NODELAY:
            // Only the exact text 0 turns the option off. Any other value, such as "no" or
            // "false", turns it on.
            if (param.equals("0")) {
              setIpcNoDelay(false);
            } else {
              setIpcNoDelay(true);
            }
            break;
          case LOAD_FETCH_SIZE:
            setLoadFetchSize(TextCfg.getInt(param));
            break;
          case DB_DRIVER:
            setDbDriver(param);
            break;
          case DB_URL:
            setDbUrl(param);
            break;
          case DB_USER:
            setDbUser(param);
            break;
          case DB_PASS:
            setDbPass(param);
            break;
          case ACCOUNTING_IN_FILE:
            try {
              // A value that getBool rejects is logged with the current setting, which stays in
              // effect as the default. For example, ACCOUNTING_IN_FILE=maybe keeps whatever was
              // set before this line.
              setAccountingInFile(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + ": " + ce + ", use " + getAccountingInFile()
                  + " as default.");
            }
            break;
          case ACCOUNTING_IN_DB:
            try {
              setAccountingInDb(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + ": " + ce + ", use " + getAccountingInDb()
                  + " as default.");
            }
            break;
          case ACCOUNTING_DB_DRIVER:
            setAccountingDbDriver(param);
            break;
          case ACCOUNTING_DB_URL:
            setAccountingDbUrl(param);
            break;
          case ACCOUNTING_DB_USER:
            setAccountingDbUser(param);
            break;
          case ACCOUNTING_DB_PASS:
            setAccountingDbPass(param);
            break;
          case DEBFILE:
            setDebFile(param);
            break;
          case DEBFILE_PATTERN:
            setDebFilePattern(param);
            break;
          case RUNTIME_THREADPOOL:
            setThreadPool(TextCfg.getInt(param));
            break;
          case REMOVE_JOB_THREADPOOL:
            setRemoveThreadPool(TextCfg.getInt(param));
            break;
          case ACCOUNTING_ON:
            try {
              setAccountingOn(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + ": " + ce + ", use " + getAccountingOn()
                  + " as default.");
            }
            break;
          case ACCOUNTFILE_DIR:
            // An empty value is refused and the current directory is kept. The warning names that
            // directory.
            if (param.length() == 0) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + "! Assuming '" + getAccountfileDir() + "'");
            } else {
              setAccountfileDir(param);
            }
            break;
          case RCBACCOUNTING_ON:
            try {
              setRcbAccountingOn(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + ": " + ce + ", use " + getRcbAccountingOn()
                  + " as default.");
            }
            break;
          case RCBACCOUNTFILEPATH:
            // An empty path is refused in the same way as ACCOUNTFILE_DIR, and the earlier path is
            // kept.
            if (param == null || param.length() == 0) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + "! Assuming '" + getRcbAccountfilePath() + "'");
            } else {
              setRcbAccountfilePath(param);
            }
            break;
          case TRKAPIPATH:
            setTrkApiPath(param);
            break;
          case READ_RUNTIME_ON_RCF:
            try {
              setReadRuntimeOnRcf(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + ": " + ce + ", use " + readRuntimeOnRcf()
                  + " as default.");
            }
            break;
          case AUTO_REMOVE_ON:
            try {
              setAutoRemoveOn(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + ": " + ce + ", use " + getAutoRemoveOn()
                  + " as default.");
            }
            break;
          case ARCHIVE_ON:
            try {
              setArchiveOn(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.warn("Invalid value '" + param + "' for parameter " + paramName + ": " + ce + ", use " + getArchiveOn()
                  + " as default.");
            }
            break;
          case ARCHIVE_CMD:
            try {
              // N in either case clears the archive command to an empty string. Any other text is
              // passed to the setter, which may reject it with a ParameterException.
              if (param.equalsIgnoreCase("N")) {
                setArchiveCmd("");
              } else {
                setArchiveCmd(param);
              }
            } catch (ParameterException e) {
              log.error(e.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case TIME_HOLDJOBRAM:
            try {
              // Here the parsed number is checked by the setter. A ParameterException is logged
              // with the line number and the previous value is kept.
              setTimeHoldJobRam(TextCfg.getInt(param));
            } catch (ParameterException e) {
              log.error(e.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case SIZE_JOBHASH:
            try {
              setSizeJobHash(TextCfg.getInt(param));
            } catch (ParameterException e) {
              log.error(e.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case MAX_JS_DISPATCH:
            setMaxJsDispatch(TextCfg.getInt(param));
            break;
          case DEL_DB_JOB:
            try {
              // Unlike the accounting flags, a bad boolean here is logged as an error with the
              // line number rather than as a warning naming the default. The prior value is still
              // kept.
              setDelDbJob(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.error(ce.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case DEL_DB_EVENT:
            try {
              setDelDbEvent(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.error(ce.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case MAX_LOGPROT_LINES:
            setMaxLogprotLines(TextCfg.getInt(param));
            break;
          case KEEP_EMPTY_VARS:
            try {
              setKeepEmptyVars(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.error(ce.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          case KEEP_UNKNOWN_VARS:
            try {
              setKeepUnknownVars(TextCfg.getBool(param));
            } catch (CfgException ce) {
              log.error(ce.getMessage() + " in line: " + lineNo + ", ignored");
            }
            break;
          default:
            // Logs and skips an identifier that has no case above. The message shows the raw
            // untrimmed line instead of its number.
            log.warn("unknown identifier: " + ident + " in line " + line + ", ignored");
            break;
        }
      }
    } finally {
      // The reader is closed in the finally block whether the loop reaches end of file or an
      // exception escapes it, for example from readLine.
      br.close();
    }
  }
}
