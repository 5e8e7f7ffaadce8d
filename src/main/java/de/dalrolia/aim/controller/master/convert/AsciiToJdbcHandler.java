/*
 * Loads each table of the schema into a database table of the same name through batched inserts.
 * handleTableStart builds and prepares an insert for the table's columns, handleTableRow binds one
 * row and adds it to the batch, and handleTableEnd executes the batch and commits. Auto-commit is
 * switched off in the constructor, so each table is committed once, at its end. close does
 * nothing, so the connection stays open and remains the caller's to close.
 */
package de.dalrolia.aim.controller.master.convert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsciiToJdbcHandler implements ISchemahandler {
  protected static final Log LOG = LogFactory.getLog("de.dalrolia.aim.controller.master.convert");

  private TableDescription tableDescription;
  private PreparedStatement statement = null;
  private java.sql.Connection connection;
  private String tableName;
  private int maxBatchCount;
  private int rowIndex;
  /**
   * Appended to every target table name; it must be set before handleTableStart to apply to that
   * table.
   */
  private String tablePostFix = "";
  private final int fMaxFetchSize;

  public AsciiToJdbcHandler(Connection maxConnection, int paramMaxBatchCount, int maxFetchSize) throws ConvertException {
    this.maxBatchCount = paramMaxBatchCount;
    this.connection = maxConnection;
    fMaxFetchSize = maxFetchSize;

    try {
      maxConnection.setAutoCommit(false);
    } catch (SQLException e) {
      throw new ConvertException(e);
    }
  }

  public void close() throws ConvertException {
  }

  public void handleTableEnd(IRowset rowSet) throws ConvertException {
    try {
      statement.executeBatch();
      statement.close();
      connection.commit();
    } catch (SQLException e) {
      throw new ConvertException(e);
    }
    // rowIndex counts the rows added to the batch since handleTableStart.
    System.out.println(rowIndex + " entries");
  }

  public void handleTableRow(Object[] rowDataArray) throws ConvertException {
    List<IColumnDescription> columnDescriptions = this.tableDescription.getColumnDescriptions();
    for (int i = 0; i < columnDescriptions.size(); i++) {
      IColumnDescription columnDescription = columnDescriptions.get(i);
      Object value;
      try {
        // A row shorter than the column list fails here with an Error rather than a
        // ConvertException.
        value = rowDataArray[i];
      } catch (Throwable t) {
        t.printStackTrace();
        throw new Error(t);
      }

      try {
        // Integer columns bind a null as -1; all other columns bind their text form, or SQL null.
        if (columnDescription instanceof IntegerColumnDescription) {
          if (value == null) {
            value = -1;
          }
          // JDBC parameters are 1-based, so column i binds to parameter i + 1.
          statement.setObject(i + 1, value);
        } else {
          if (value == null) {
            statement.setString(i + 1, null);
          } else {
            statement.setString(i + 1, value.toString());
          }

        }
      } catch (SQLException e) {

        // The message names the table, column, column type, value type and value, for example
        // "error table: JOBS_NEW col: step ... valtype: java.lang.String val: x".
        throw new ConvertException("error table: " + tableName + " col: "
            + columnDescription.getName() + " type: "
            + columnDescription.getClass().getName() + " valtype: "
            + (value == null ? "null" : value.getClass().getName()) + " val: " + value);
      }
    }
    try {
      statement.addBatch();
    } catch (SQLException e) {
      throw new ConvertException(e);
    }
    rowIndex++;
  }

  public void handleTableStart(IRowset rowSet) throws ConvertException {
    rowIndex = 0;
    tableDescription = rowSet.getTableDescription();
    // The table name is upper-cased, its dots become underscores and the postfix is appended:
    // "jobs.new" with postfix "_TMP" becomes "JOBS_NEW_TMP".
    tableName = tableDescription.getName().toUpperCase().replaceAll("\\.", "_") + tablePostFix;
    String insertStatement = "insert into " + tableName;
    List<IColumnDescription> columnDescriptions = tableDescription.getColumnDescriptions();
    String colIdentifiers = "";
    String tokens = "";
    for (int i = 0; i < columnDescriptions.size(); i++) {

      if (i != 0) {
        colIdentifiers += ", ";
        tokens += ", ";
      }
      colIdentifiers += columnDescriptions.get(i).getName();
      tokens += "?";
    }
    // For columns a and b this yields "insert into JOBS_NEW(a, b) values(?, ?)".
    insertStatement += "(" + colIdentifiers + ") values("
        + tokens + ")";
    if (LOG.isDebugEnabled()) {
      LOG.debug(insertStatement);
    }
    PreparedStatementFactory preparedStatementFactory = new PreparedStatementFactory(connection, maxBatchCount, fMaxFetchSize);
    try {
      statement = preparedStatementFactory.prepareStatement(insertStatement);
    } catch (SQLException e) {
      throw new ConvertException(e);
    }
  }

  public void setTablePostFix(String paramTablePostFix) {
    this.tablePostFix = paramTablePostFix;
  }

}
