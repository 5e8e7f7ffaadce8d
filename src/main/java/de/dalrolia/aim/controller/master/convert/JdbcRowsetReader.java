/*
 * Reads a table's rows over JDBC. The constructor builds the select statement from the table
 * description and runs it at once, keeping the open ResultSet. Each next advances that ResultSet
 * and copies one row into a fresh array in column order. close does nothing, so the statement and
 * result set are not closed here.
 */
package de.dalrolia.aim.controller.master.convert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

public class JdbcRowsetReader implements IRowsetReader {
	private final TableDescription tableDescription;
	private Object[] rowDataHash;
	private ResultSet r;
	private JdbcRowset rowset;
	
	public JdbcRowsetReader(String version, TableDescription fieldTableDescription, String tableName, Connection connection, String postfix, String orderList) throws SQLException {
		this.tableDescription = fieldTableDescription;
		String colIdentifiers;
		connection.setAutoCommit(false);
		// The queried table comes from the description's name, upper-cased with dots as
		// underscores, plus the postfix. Example: "ctrl.job" with postfix "_X" gives "CTRL_JOB_X".
		String tName = fieldTableDescription.getName().toUpperCase().replaceAll("\\.", "_");
		if (postfix != null) {
			tName += postfix ;
		}
		colIdentifiers = "";
		List<IColumnDescription> columnDescriptions = fieldTableDescription.getColumnDescriptions();
		// Columns are listed in description order, so JDBC index 1 matches the first description
		// in next.
		for (int i = 0; i < columnDescriptions.size(); i++) {
			if (i != 0) {
				colIdentifiers += ", ";
			}
			colIdentifiers += columnDescriptions.get(i).getName(); 
		}
		String queryStatement = "select "
				 + colIdentifiers
				 + " from "
				 + tName;
		// orderList is appended as given, without the "order by" keyword.
		if (orderList != null) {
			queryStatement += " order by " + orderList;
		}
		Statement stmt = connection.createStatement();
        r = stmt.executeQuery(queryStatement);
        rowset = new JdbcRowset(version, fieldTableDescription);
	}

	public void close() throws Exception {
		// nothing to do
	}

	public Object[] getRowData() {
		return rowDataHash;
	}

	public IRowset getRowSet() {
		return rowset;
	}

	public boolean next() throws Exception {
		Object value;
		List<IColumnDescription> columnDescriptions = tableDescription.getColumnDescriptions();
		if (r.next()) {
			int index = 1;
			Iterator<IColumnDescription> iterator2 = columnDescriptions.iterator();
			IColumnDescription columnDescription;
			rowDataHash = new Object[columnDescriptions.size()];
		
			int i = 0;
			while (iterator2.hasNext()) {
				columnDescription = iterator2.next();
				// Integer columns keep the driver's object type, with NULL becoming 0. All other
				// columns are read as strings, with NULL becoming "".
				if (columnDescription instanceof IntegerColumnDescription) {
					value = r.getObject(index++);
					if (value == null) {
						value = 0;
					}
				} else {
					value = r.getString(index++);
					if (value == null) {
						value = "";
					}
				}					
				rowDataHash[i++] = value;
			}
			return true;
		} else {
			// After the last row getRowData returns null.
			rowDataHash = null;
			return false;
		}
	}
}
