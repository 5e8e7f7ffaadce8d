/*
 * Receives converted table data: start and end get the rowset description, each row arrives as
 * values in column order.
 */
package de.dalrolia.aim.controller.master.convert;

public interface ISchemahandler {
    public void handleTableStart(IRowset rowSet) throws ConvertException;
    /**
     * @param rowDataHash die Werte der Zeile in Spaltenreihenfolge.
     */
    public void handleTableRow(Object[] rowDataHash) throws ConvertException;
    public void handleTableEnd(IRowset rowSet) throws ConvertException;
    public void close() throws ConvertException;    
}
