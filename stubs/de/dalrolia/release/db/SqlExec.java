// Stand-in for the maker's release tools (de.dalrolia.release.db): runs a SQL script statement by
// statement and reports each to a protocol handler; used by the converter for the install and update
// scripts below $ACTISEDI/install/sql/<dialect>.
package de.dalrolia.release.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * SQL script runner. Script format: lines starting with "--" are comments; a statement ends with a line
 * ending in ";" (the ";" is not sent); empty lines between statements are skipped.
 */
public class SqlExec {
  /** State of a statement reported to the protocol handler. */
  public enum EState {
    START, SUCCESS, FAIL
  }

  /** Receives the progress of a script. */
  public interface IProtocolHandler {
    /** A statement starts (START) or ended well (SUCCESS). */
    void protocol(Date date, int lineNo, EState state, String sqlStatement);

    /** A statement failed (FAIL). */
    void protocol(Date date, int lineNo, EState state, String sqlStatement, SQLException e);
  }

  private SqlExec() {
  }

  /**
   * Runs the script on the connection and closes the reader. With autocommit off the work is committed
   * at the end.
   * @param h           gets START and SUCCESS or FAIL per statement, with the statement's first line
   * @param con         the connection
   * @param script      the script
   * @param failOnError true: the first failure ends the script with its SQLException; false: the failure
   *                    is reported and the next statement runs
   */
  public static void sqlExec(IProtocolHandler h, Connection con, Reader script, boolean failOnError)
      throws SQLException, IOException {
    BufferedReader in = new BufferedReader(script);
    Statement stmt = con.createStatement();
    try {
      StringBuilder sql = new StringBuilder();
      int lineNo = 0;
      int startLine = 0;
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        lineNo++;
        String t = line.trim();
        if (t.startsWith("--") || (sql.length() == 0 && t.length() == 0)) {
          continue;
        }
        if (sql.length() == 0) {
          startLine = lineNo;
        }
        if (t.endsWith(";")) {
          sql.append(line, 0, line.lastIndexOf(';'));
          run(h, stmt, startLine, sql.toString().trim(), failOnError);
          sql.setLength(0);
        } else {
          sql.append(line).append('\n');
        }
      }
      if (sql.toString().trim().length() > 0) {
        run(h, stmt, startLine, sql.toString().trim(), failOnError);
      }
      if (!con.getAutoCommit()) {
        con.commit();
      }
    } finally {
      stmt.close();
      in.close();
    }
  }

  private static void run(IProtocolHandler h, Statement stmt, int lineNo, String sql, boolean failOnError)
      throws SQLException {
    if (sql.length() == 0) {
      return;
    }
    h.protocol(new Date(), lineNo, EState.START, sql);
    try {
      stmt.execute(sql);
    } catch (SQLException e) {
      h.protocol(new Date(), lineNo, EState.FAIL, sql, e);
      if (failOnError) {
        throw e;
      }
      return;
    }
    h.protocol(new Date(), lineNo, EState.SUCCESS, sql);
  }
}
