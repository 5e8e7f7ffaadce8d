package de.dalrolia.aim.controller.master.convert;

/**
 * Liest die Zeilen eines {@link IRowset} nacheinander.
 */
public interface IRowsetReader {
	/**
	 * Hol die nächste Zeile.
	 * @return true, falls es eine nächste Zeile gab.
	 */
	public boolean next() throws Exception;
	/**
	 * @return die Werte der aktuellen Zeile in Spaltenreihenfolge
	 */
	public Object[] getRowData();
    /**
     * Mach alles sauber, z.b. Filehandles schließen.
     */
	public void close() throws Exception;
    /**
     * Describes the rows read; the readers shown set it in their constructor, before any next().
     */
    public IRowset getRowSet();
}
