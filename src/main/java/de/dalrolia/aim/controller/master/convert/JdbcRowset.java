/*
 * Rowset description for JDBC sources. Only the version and table description carry data. Expected
 * entries is always 0, and creation date and source are always null.
 */
package de.dalrolia.aim.controller.master.convert;

/**
 * Wird von {@link JdbcRowsetReader} verwendet.
 */
public class JdbcRowset implements IRowset {
	private final TableDescription fieldTableDescription;
	private final String fieldVersion;

	public JdbcRowset(String version, TableDescription tableDescription) {
	    fieldVersion = version;
	    fieldTableDescription = tableDescription;
	}

	public String getCreationDate() {
		return null;
	}

	public int getExpectedEntries() {
		return 0;
	}

	public String getSource() {
		return null;
	}

	public TableDescription getTableDescription() {
		return this.fieldTableDescription;
	}

	public String getVersion() {
		return this.fieldVersion;
	}
}
