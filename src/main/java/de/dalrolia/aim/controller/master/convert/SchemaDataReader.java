/*
 * Drives a conversion over every table of a schema description. For each table a subclass supplies
 * a row reader, whose header version must equal the schema version. Each row is then passed to the
 * handler between handleTableStart and handleTableEnd. Progress lines with elapsed time go to
 * standard output, and the handler is closed once after the last table.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class SchemaDataReader {
    private ISchemahandler schemaRowhandler;
    private SchemaDescription schemaDescription;

    public SchemaDataReader(SchemaDescription schemaDescription, ISchemahandler schemaRowhandler) {
        this.schemaDescription = schemaDescription;
        this.schemaRowhandler = schemaRowhandler;
    }

    public void read() throws WrongVersionException, Exception {
        PrintStream userPrintStream = System.out;
        List<TableDescription> tableDescriptionList = schemaDescription.getTableDescriptions();
        String schemaVersion = schemaDescription.getVersion();
        Iterator<TableDescription> tableDescriptionIterator = tableDescriptionList.iterator();

        while (tableDescriptionIterator.hasNext()) {
            Date start = new Date();
            TableDescription tableDescription = tableDescriptionIterator.next();
            String tableName = tableDescription.getName();
            // Subclasses choose the data source. The reader must already have parsed its header,
            // since its version is read immediately below.
            IRowsetReader rowsetReader = getRowSetReader(tableDescription, tableName);
            IRowset rowset = rowsetReader.getRowSet();
            String asciiVersion = rowset.getVersion();

            userPrintStream.println("===================================="); //$NON-NLS-1$
            userPrintStream.println("TABLE: " + tableName + " (" + asciiVersion + ") start"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // A mismatch stops the whole run before any row of this table reaches the handler.
            if (!schemaVersion.equals(asciiVersion)) {
                throw new WrongVersionException(asciiVersion, "ASCII file format (" + asciiVersion + ") differs to current schema format (" + schemaVersion + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }

            schemaRowhandler.handleTableStart(rowset);

            while (rowsetReader.next()) {
                Object[] rowDataArray = rowsetReader.getRowData();
                schemaRowhandler.handleTableRow(rowDataArray);
            }

            // The reader is closed before handleTableEnd, so the handler finishes a table only
            // after its input has been closed.
            rowsetReader.close();
            schemaRowhandler.handleTableEnd(rowset);

            Date end = new Date();
            String diff = Converter.durationString(start, end);
            userPrintStream.println(diff + " TABLE: " + tableName + " (" + asciiVersion + ") end "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        // Reached only when every table was converted without an exception.
        schemaRowhandler.close();
    }

    protected abstract IRowsetReader getRowSetReader(TableDescription tableDescription, String tableName) throws Exception;
}
