/*
 * Wraps a JDBC PreparedStatement so that, when the given commons-logging Log has debug enabled,
 * bound parameter values are captured and toString can show the SQL with those values filled in.
 * The constructor prepares the statement and, in debug mode, scans the SQL once to count the
 * placeholders outside quoted literals and to size the value array. Typed setters record into that
 * array through storeVar before they forward to the driver. Most other methods forward to the
 * wrapped statement unchanged. toString then splices the recorded values into the filtered SQL, or
 * returns the raw SQL when debug was off at construction.
 */
package de.dalrolia.aim.controller.master;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * PreparedStatement with debug output in commons logging
 */
public class DebPrepStmt {
    /**
     * Wrapped driver statement, created once in the constructor; every JDBC call in this class
     * ends up here.
     */
    private PreparedStatement ps;
    /**
     * Logger whose debug flag, read once in the constructor, decides whether values are captured.
     */
    private Log log;
    /**
     * SQL text as passed to the constructor, returned by getStatement and by toString when debug
     * is off; statements run through the String-taking execute methods do not replace it.
     */
    private String sql;
    /**
     * Count of '?' placeholders found outside single-quoted literals by prepareToString; also the
     * upper bound that storeVar accepts.
     */
    private int varsCount = 0;
    /**
     * Captured values, indexed by placeholder position minus one; null unless debug was on at
     * construction, which toString checks.
     */
    private Object vars[] = null;
    /**
     * Copy of sql in which every '?' inside a quoted literal is replaced by the character with
     * code 1, so that splitting at '?' only hits real placeholders.
     */
    private String filteredSql;
    /**
     * Fixed at construction; changing the log level later neither starts nor stops capturing for
     * this instance.
     */
    private boolean doDebug = false;

    /**
     * Create preparedStatement and cache parameter if debug is on
     * 
     * @param con
     *            database connection
     * @param sql
     *            statement
     * @throws SQLException
     *             in case of error
     */
    public DebPrepStmt(Connection con, String sql, Log log) throws SQLException {
        // The statement is prepared before the debug check, so a preparation failure throws
        // whatever the logging setup, and no debug state is built.
        ps = con.prepareStatement(sql);
        this.log = log;
        this.sql = sql;
        // A null log is accepted and simply leaves capturing off.
        if (log != null && log.isDebugEnabled()) {
            doDebug = true;
            // This must run before any setter is called with doDebug true, because storeVar relies
            // on varsCount and the vars array.
            prepareToString();
        }
    }

    /**
     * Walks the SQL once and toggles an in-literal flag on each single quote; a doubled quote
     * inside a literal toggles twice and leaves the flag unchanged. Example: for where a = 'x?'
     * and b = ? the first '?' lies inside quotes and is replaced, the second is counted, giving
     * varsCount 1.
     */
    private void prepareToString() {
        boolean inString = false;
        char sqlArr[] = sql.toCharArray();
        for (int i = 0; i < sqlArr.length; i++) {
            switch (sqlArr[i]) {
            case '\'':
                inString = !inString;
                break;
            case '?':
                // Replacing the character in the copy keeps the text length the same while hiding
                // it from the '?' split in toString; sql itself stays untouched.
                if (inString) sqlArr[i] = 1;
                else varsCount++;
                break;
            }
        }
        // Sized exactly to the placeholder count, so SQL without placeholders gets an empty array.
        vars = new Object[varsCount];
        filteredSql = new String(sqlArr);
    }

    /**
     * Converts the 1-based JDBC index to an array slot: with three placeholders, index 3 goes to
     * vars[2], while 0 or 4 throws. Because the setters call this before the driver, an
     * out-of-range index fails here in debug mode with this message rather than with the driver's.
     */
    private void storeVar(int i, Object o) throws SQLException {
        if (i >= 1 && i <= varsCount) {
            vars[i - 1] = o;
        } else throw new SQLException("Variable at position " + i + " exceeds maximum number of variables: " + varsCount);
    }

    /**
     * @see java.sql.PreparedStatement#addBatch()
     */
    public void addBatch() throws SQLException {
        ps.addBatch();
    }

    /**
     * @see java.sql.Statement#addBatch(java.lang.String)
     */
    public void addBatch(String sql) throws SQLException {
        ps.addBatch(sql);
    }

    /**
     * @see java.sql.Statement#cancel()
     */
    public void cancel() throws SQLException {
        ps.cancel();
    }

    /**
     * @see java.sql.Statement#clearBatch()
     */
    public void clearBatch() throws SQLException {
        ps.clearBatch();
    }

    /**
     * @see java.sql.PreparedStatement#clearParameters()
     */
    public void clearParameters() throws SQLException {
        // Clears only the driver's bindings; the captured vars keep their old values for toString.
        ps.clearParameters();
    }

    /**
     * @see java.sql.Statement#clearWarnings()
     */
    public void clearWarnings() throws SQLException {
        ps.clearWarnings();
    }

    /**
     * @see java.sql.Statement#close()
     */
    public void close() throws SQLException {
        ps.close();
    }

    /**
     * @see java.sql.PreparedStatement#execute()
     */
    public boolean execute() throws SQLException {
        return ps.execute();
    }

    /**
     * @see java.sql.Statement#execute(java.lang.String)
     */
    public boolean execute(String sql) throws SQLException {
        // Runs the given text instead of the prepared SQL, while toString and getStatement still
        // report the constructor's SQL.
        return ps.execute(sql);
    }

    // auto generated key methods
    /**
     * @see java.sql.Statement#execute(java.lang.String, java.lang.String[])
     */
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return ps.execute(sql, columnNames);
    }

    /**
     * @see java.sql.Statement#executeUpdate(java.lang.String, java.lang.String[])
     */
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return ps.executeUpdate(sql, columnNames);
    }

    /**
     * @see java.sql.Statement#execute(java.lang.String, int[])
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return ps.execute(sql, columnIndexes);
    }

    /**
     * @see java.sql.Statement#executeUpdate(java.lang.String, int[])
     */
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return ps.executeUpdate(sql, columnIndexes);
    }

    /**
     * @see java.sql.Statement#execute(java.lang.String, int)
     */
    public boolean execute(String sql, int autoGenerateKeys) throws SQLException {
        return ps.execute(sql, autoGenerateKeys);
    }

    /**
     * @see java.sql.Statement#executeUpdate(java.lang.String, int)
     */
    public int executeUpdate(String sql, int autoGenerateKeys) throws SQLException {
        return ps.executeUpdate(sql, autoGenerateKeys);
    }

    /**
     * @see java.sql.Statement#executeBatch()
     */
    public int[] executeBatch() throws SQLException {
        return ps.executeBatch();
    }

    /**
     * @see java.sql.PreparedStatement#executeQuery()
     */
    public ResultSet executeQuery() throws SQLException {
        return ps.executeQuery();
    }

    /**
     * @see java.sql.Statement#executeQuery(java.lang.String)
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        return ps.executeQuery(sql);
    }

    /**
     * @see java.sql.PreparedStatement#executeUpdate()
     */
    public int executeUpdate() throws SQLException {
        return ps.executeUpdate();
    }

    /**
     * @see java.sql.Statement#executeUpdate(java.lang.String)
     */
    public int executeUpdate(String sql) throws SQLException {
        return ps.executeUpdate(sql);
    }

    /**
     * @see java.sql.Statement#getGeneratedKeys()
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        return ps.getGeneratedKeys();
    }

    /**
     * @see java.sql.Statement#getConnection()
     */
    public Connection getConnection() throws SQLException {
        return ps.getConnection();
    }

    /**
     * @see java.sql.Statement#getFetchDirection()
     */
    public int getFetchDirection() throws SQLException {
        return ps.getFetchDirection();
    }

    /**
     * @see java.sql.Statement#getFetchSize()
     */
    public int getFetchSize() throws SQLException {
        return ps.getFetchSize();
    }

    /**
     * @see java.sql.Statement#getMaxFieldSize()
     */
    public int getMaxFieldSize() throws SQLException {
        return ps.getMaxFieldSize();
    }

    /**
     * @see java.sql.Statement#getMaxRows()
     */
    public int getMaxRows() throws SQLException {
        return ps.getMaxRows();
    }

    /**
     * @see java.sql.PreparedStatement#getParameterMetaData()
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return ps.getParameterMetaData();
    }

    /**
     * @see java.sql.PreparedStatement#getMetaData()
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return ps.getMetaData();
    }

    /**
     * @see java.sql.Statement#getQueryTimeout()
     */
    public int getQueryTimeout() throws SQLException {
        return ps.getQueryTimeout();
    }

    /**
     * @see java.sql.Statement#getResultSet()
     */
    public ResultSet getResultSet() throws SQLException {
        return ps.getResultSet();
    }

    /**
     * @see java.sql.Statement#getMoreResults()
     */
    public boolean getMoreResults() throws SQLException {
        return ps.getMoreResults();
    }

    /**
     * @see java.sql.Statement#getMoreResults(int)
     */
    public boolean getMoreResults(int current) throws SQLException {
        return ps.getMoreResults(current);
    }

    /**
     * @see java.sql.Statement#getResultSetConcurrency()
     */
    public int getResultSetConcurrency() throws SQLException {
        return ps.getResultSetConcurrency();
    }

    /**
     * @see java.sql.Statement#getResultSetType()
     */
    public int getResultSetType() throws SQLException {
        return ps.getResultSetType();
    }

    /**
     * Returns the unfiltered constructor SQL whether or not debug is on.
     */
    public String getStatement() {
        return sql;
    }

    /**
     * @see java.sql.Statement#getUpdateCount()
     */
    public int getUpdateCount() throws SQLException {
        return ps.getUpdateCount();
    }

    /**
     * @see java.sql.Statement#getWarnings()
     */
    public SQLWarning getWarnings() throws SQLException {
        return ps.getWarnings();
    }

    /**
     * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream, int)
     */
    public void setAsciiStream(int idx, InputStream x, int length) throws SQLException {
        // Stream parameters are not recorded, so toString shows null for this position unless a
        // recording setter stored a value there earlier.
        ps.setAsciiStream(idx, x, length);
    }

    /**
     * @see java.sql.PreparedStatement#setBigDecimal(int, java.math.BigDecimal)
     */
    public void setBigDecimal(int idx, BigDecimal x) throws SQLException {
        // Recording happens before the driver call, so if the driver rejects the value, the
        // captured copy still holds it.
        if (doDebug) storeVar(idx, x);
        ps.setBigDecimal(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, int)
     */
    public void setBinaryStream(int idx, InputStream x, int length) throws SQLException {
        ps.setBinaryStream(idx, x, length);
    }

    /**
     * @see java.sql.PreparedStatement#setBlob(int, java.sql.Blob)
     */
    public void setBlob(int idx, Blob x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setBlob(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setBoolean(int, boolean)
     */
    public void setBoolean(int idx, boolean x) throws SQLException {
        // The primitive is boxed for storage and printed as true or false.
        if (doDebug) storeVar(idx, x);
        ps.setBoolean(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setByte(int, byte)
     */
    public void setByte(int idx, byte x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setByte(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setBytes(int, byte[])
     */
    public void setBytes(int idx, byte[] x) throws SQLException {
        // The array itself is stored, and toString prints it through String.valueOf, which for a
        // byte array gives the type and hash text rather than the bytes.
        if (doDebug) storeVar(idx, x);
        ps.setBytes(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader, int)
     */
    public void setCharacterStream(int idx, Reader reader, int length) throws SQLException {
        ps.setCharacterStream(idx, reader, length);
    }

    /**
     * @see java.sql.PreparedStatement#setClob(int, java.sql.Clob)
     */
    public void setClob(int i, Clob x) throws SQLException {
        if (doDebug) storeVar(i, x);
        ps.setClob(i, x);
    }

    /**
     * @see java.sql.Statement#setCursorName(java.lang.String)
     */
    public void setCursorName(String name) throws SQLException {
        ps.setCursorName(name);
    }

    /**
     * @see java.sql.PreparedStatement#setDate(int, java.sql.Date)
     */
    public void setDate(int idx, Date x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setDate(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setDate(int, java.sql.Date, java.util.Calendar)
     */
    public void setDate(int idx, Date x, Calendar cal) throws SQLException {
        // Only the date is captured; the calendar affects the driver binding but not the debug
        // text.
        if (doDebug) storeVar(idx, x);
        ps.setDate(idx, x, cal);
    }

    /**
     * @see java.sql.PreparedStatement#setDouble(int, double)
     */
    public void setDouble(int idx, double x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setDouble(idx, x);
    }

    /**
     * @see java.sql.Statement#setEscapeProcessing(boolean)
     */
    public void setEscapeProcessing(boolean enable) throws SQLException {
        ps.setEscapeProcessing(enable);
    }

    /**
     * @see java.sql.Statement#setFetchDirection(int)
     */
    public void setFetchDirection(int direction) throws SQLException {
        ps.setFetchDirection(direction);
    }

    /**
     * @see java.sql.Statement#setFetchSize(int)
     */
    public void setFetchSize(int rows) throws SQLException {
        ps.setFetchSize(rows);
    }

    /**
     * @see java.sql.PreparedStatement#setFloat(int, float)
     */
    public void setFloat(int idx, float x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setFloat(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setInt(int, int)
     */
    public void setInt(int idx, int x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setInt(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setLong(int, long)
     */
    public void setLong(int idx, long x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setLong(idx, x);
    }

    /**
     * @see java.sql.Statement#setMaxFieldSize(int)
     */
    public void setMaxFieldSize(int max) throws SQLException {
        ps.setMaxFieldSize(max);
    }

    /**
     * @see java.sql.Statement#setMaxRows(int)
     */
    public void setMaxRows(int max) throws SQLException {
        ps.setMaxRows(max);
    }

    /**
     * @see java.sql.PreparedStatement#setNull(int, int)
     */
    public void setNull(int idx, int sqlType) throws SQLException {
        // Not recorded, so toString shows whatever this slot held before, or null if it was never
        // set.
        ps.setNull(idx, sqlType);
    }

    /**
     * @see java.sql.PreparedStatement#setNull(int, int, java.lang.String)
     */
    public void setNull(int idx, int sqlType, String typeName) throws SQLException {
        ps.setNull(idx, sqlType, typeName);
    }

    /**
     * @see java.sql.PreparedStatement#setObject(int, java.lang.Object)
     */
    public void setObject(int idx, Object x) throws SQLException {
        // The setObject overloads bypass capturing, so values bound this way do not appear in
        // toString.
        ps.setObject(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int)
     */
    public void setObject(int idx, Object x, int targetSqlType) throws SQLException {
        ps.setObject(idx, x, targetSqlType);
    }

    /**
     * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int, int)
     */
    public void setObject(int idx, Object x, int targetSqlType, int scale) throws SQLException {
        ps.setObject(idx, x, targetSqlType, scale);
    }

    /**
     * @see java.sql.Statement#setQueryTimeout(int)
     */
    public void setQueryTimeout(int seconds) throws SQLException {
        ps.setQueryTimeout(seconds);
    }

    public void setRef(int i, Ref x) throws SQLException {
        ps.setRef(i, x);
    }

    /**
     * @see java.sql.PreparedStatement#setShort(int, short)
     */
    public void setShort(int idx, short x) throws SQLException {
        // Unlike the other numeric setters, this one does not record its value.
        ps.setShort(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setString(int, java.lang.String)
     */
    public void setString(int idx, String x) throws SQLException {
        // Strings are the only recorded values that varAppend wraps in quotes.
        if (doDebug) storeVar(idx, x);
        ps.setString(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setTime(int, java.sql.Time)
     */
    public void setTime(int idx, Time x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setTime(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setTime(int, java.sql.Time, java.util.Calendar)
     */
    public void setTime(int idx, Time x, Calendar cal) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setTime(idx, x, cal);
    }

    /**
     * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp)
     */
    public void setTimestamp(int idx, Timestamp x) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setTimestamp(idx, x);
    }

    /**
     * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp, java.util.Calendar)
     */
    public void setTimestamp(int idx, Timestamp x, Calendar cal) throws SQLException {
        if (doDebug) storeVar(idx, x);
        ps.setTimestamp(idx, x, cal);
    }

    /**
     * @see java.sql.PreparedStatement#setUnicodeStream(int, java.io.InputStream, int)
     */
    public void setUnicodeStream(int idx, InputStream x, int length) throws SQLException {
        ps.setUnicodeStream(idx, x, length);
    }

    public void setArray(int idx, Array array) throws SQLException {
        ps.setArray(idx, array);
    }

    public void setURL(int idx, URL url) throws SQLException {
        ps.setURL(idx, url);
    }

    public int getResultSetHoldability() throws SQLException {
        return ps.getResultSetHoldability();
    }

    /**
     * Strings are wrapped in single quotes without escaping any embedded quotes; everything else
     * goes through StringBuilder.append(Object), so a null slot prints null and 42 prints as 42,
     * while the string abc prints as 'abc'.
     */
    private void varAppend(StringBuilder sb, Object o) {
        if (o instanceof String) {
            sb.append('\'');
            sb.append(o);
            sb.append('\'');
        } else {
            sb.append(o);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // vars is null exactly when debug was off; filteredSql is only set together with vars by
        // prepareToString.
        if (doDebug && vars != null) {
            int currVar = 0;
            StringBuilder sb = new StringBuilder();
            // StringTokenizer drops empty tokens, so each token is followed by at most one value.
            // Example: a = ? and b = ? with values 5 and x gives the tokens a = and and b =,
            // rendered as a = 5 and b = 'x'; the trailing '?' yields no empty token, and its value
            // still lands after the text before it.
            StringTokenizer tok = new StringTokenizer(filteredSql, "?");
            while (tok.hasMoreTokens()) {
                sb.append(tok.nextToken());
                // There is one more token than captured values when text follows the last
                // placeholder, as in a = ? order by x; that last token gets no value.
                if (currVar < vars.length) {
                    varAppend(sb, vars[currVar]);
                    currVar++;
                }
            }
            return sb.toString();
        } else return sql;
    }
}
