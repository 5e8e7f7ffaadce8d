package de.dalrolia.aim.controller.master.convert;

/**
 * Beschreibung der Daten eines {@link IRowsetReader}, z.b. aus ASCII-Dateien oder über JDBC.
 */
public interface IRowset {
	/**
	 * @return die Anzahl der erwarteten Zeilen. Kann -1 sein, wenn nicht bekannt.
	 */
	public int getExpectedEntries();
	/**
	 * Version, creation date and source may be null; JdbcRowset always returns null for the last
	 * two.
	 */
	public String getVersion();
	public String getCreationDate();
	public String getSource();
	/**
	 * @return die Beschreibung der Zeilen oder der zu erzeugenden Tabellen
	 */
	public TableDescription getTableDescription();
}
