/*
 * Writes each table's rows to a text file under ACTISEDI/spool/asciidata, named after the table
 * with a .tmp suffix, in the layout Rowset reads back: comment header, column list, VERSION line,
 * then one ID record per row. handleTableStart opens the writer and writes the header, and
 * handleTableRow appends records. The file, writer and row counter fields come from
 * BaseAsciiWriter.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class StandardAsciiSchemaRowWriteHandler extends BaseAsciiWriter {
    private static final int HEX_RADIX = 16;
    private List<IColumnDescription> columnDescriptions;
    private File dataDir;

    public StandardAsciiSchemaRowWriteHandler() throws IOException {
        String actisedi = System.getProperty("ACTISEDI");
        dataDir = new File(actisedi + "/spool/asciidata/");
    }

    @Override
    public void close() {
    	// NOP
    }

    @Override
    public void handleTableStart(IRowset rowSet) throws ConvertException {
        // Starting the same rowset twice writes no second header, and tables named attrstrings.new
        // or strings.new get no file.
        if (!rowSet.equals(this.rowSet) && !rowSet.getTableDescription().getName().equals("attrstrings.new")
                && !rowSet.getTableDescription().getName().equals("strings.new")) { //$NON-NLS-1$ //$NON-NLS-2$
            this.rowSet = rowSet;
            columnDescriptions = rowSet.getTableDescription().getColumnDescriptions();

            rowIndex = 0;

            String name = rowSet.getTableDescription().getName();
            file = new File(dataDir, name);
            fileTmp = new File(dataDir, name + ".tmp"); //$NON-NLS-1$
            try {
                pw = new PrintWriter(new FileWriter(fileTmp));
            } catch (IOException e) {
                throw new ConvertException(e);
            }

            String version = rowSet.getVersion();

            pw.println();
            pw.println("# ***** Creation date: " + rowSet.getCreationDate() + " *****"); //$NON-NLS-1$ //$NON-NLS-2$
            pw.println("# ***** Source: " + rowSet.getSource()); //$NON-NLS-1$
            pw.println("#"); //$NON-NLS-1$

            Iterator<IColumnDescription> columnDescriptionIterator = columnDescriptions.iterator();
            IColumnDescription columnDescription = columnDescriptionIterator.next();
            String paramId = columnDescription.getName();

            int parIndex = 0;
            // Numbers columns from 1, padded to width 2, so the first line reads "#  1. ID="
            // followed by the ID column name.
            pw.println(String.format("# %2s. ID=%s", ++parIndex, paramId)); //$NON-NLS-1$
            while (columnDescriptionIterator.hasNext()) {
                columnDescription = columnDescriptionIterator.next();
                paramId = columnDescription.getName();
                pw.println(String.format("# %2s. \t%s", ++parIndex, paramId)); //$NON-NLS-1$
            }
            pw.println("#"); //$NON-NLS-1$
            pw.println("# Expected Entries="); //$NON-NLS-1$
            pw.println("                                                                "); //$NON-NLS-1$
            pw.println("VERSION=" + version); //$NON-NLS-1$

            pw.println();
            pw.println();
        }
    }

    @Override
    protected void writeEntry() {

    }

    @Override
    public void handleTableRow(Object[] rowDataHash) {
        // Rows are ignored until handleTableStart has accepted a rowset.
        if (rowSet != null) {
            rowIndex++;
            Iterator<IColumnDescription> columnDescriptionIterator = columnDescriptions.iterator();
            IColumnDescription columnDescription = columnDescriptionIterator.next();
            int pIndex = 0;

            // Slot 0 is the ID, matching the first column description taken from the iterator
            // above.
            Object value = rowDataHash[pIndex++];
            pw.println("ID=" + value); //$NON-NLS-1$

            while (columnDescriptionIterator.hasNext()) {
                columnDescription = columnDescriptionIterator.next();
                value = rowDataHash[pIndex++];

                if (columnDescription instanceof StringColumnDescription) {
                    // Quoting lets a value that contains newlines span several lines, which Rowset
                    // joins again. For example, a, newline, b is written as the lines "a and b".
                    value = "\"" + value + "\""; //$NON-NLS-1$ //$NON-NLS-2$
                } else if (columnDescription instanceof HexColumnDescription) {
                    Integer i;
                    if (value instanceof String) {
                        // A String is parsed as decimal and written in base 16, so "255" becomes
                        // ff, which Rowset reads back as 255.
                        i = Integer.valueOf((String) value);
                    } else {
                        i = (Integer) value;
                    }
                    value = Integer.toString(i.intValue(), HEX_RADIX);
                }

                pw.println("\t" + value); //$NON-NLS-1$
            }

            // A blank line separates records; Rowset skips it.
            pw.println();
        }
    }
}
