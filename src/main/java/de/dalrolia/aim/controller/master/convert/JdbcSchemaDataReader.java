/*
 * Supplies SchemaDataReader with JdbcRowsetReader instances over one shared connection. Each
 * reader gets the schema version, the current postfix and the order list registered for its table
 * name. Postfix and order entries are read only when a reader is created, so they must be set
 * before the tables are read.
 */
package de.dalrolia.aim.controller.master.convert;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Map;

public class JdbcSchemaDataReader extends SchemaDataReader {
	private final Connection fieldConnection;
    /**
     * Wird an den Tabellennamen angehängt.
     */
	private String fieldPostfix = null;
	/**
	 * Sortierspezifikationen für einzelne Tabellen: Tabellennamen -> Order-Liste
	 */
	private Map<String, String> orderHashtable = new Hashtable<String, String>();
	
    private final String version;
	
	public JdbcSchemaDataReader(SchemaDescription schemaDescription, ISchemahandler schemaRowhandler, Connection connection) {
		super(schemaDescription, schemaRowhandler);
		this.fieldConnection = connection;
		this.version = schemaDescription.getVersion();
	}

	protected IRowsetReader getRowSetReader(TableDescription tableDescription, String tableName) throws Exception {
		// Null when no order was registered for this table, which leaves the query unsorted.
		String orderList = orderHashtable.get(tableName);
		return new JdbcRowsetReader(version, tableDescription, tableName, fieldConnection, fieldPostfix, orderList);
	}

	public void setPostfix(String postfix) {
		this.fieldPostfix = postfix;
	}
	
	/**
	 * Sortierspezifikationen für einzelne Tabellen: Tabellennamen -> Order-Liste
	 * @param tableName
	 * @param orderList ohne 'order by'
	 */
	public void addOrder(String tableName, String orderList) {
		this.orderHashtable.put(tableName, orderList);
	}
}
