/*
 * Writes the rows of the table named strings.new into an ASCII spool file, grouping consecutive
 * rows that share a string id into one entry. handleTableStart finds the id, type, name and value
 * columns, opens a .tmp writer and prints a commented header. handleTableRow collects rows for the
 * current id and, when the id changes, has writeEntry print the previous group. The column
 * indexes, the writer, the row list and the current id are state shared between these calls, and
 * handleTableRow only acts once rowSet is set.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringsAsciiSchemaRowWriteHandler extends BaseAsciiWriter {

	/**
	 * Id of the group being collected; it is null until the first row, so the first row always
	 * counts as a new id.
	 */
	private Object currentStringId = null;
	/**
	 * Rows collected for currentStringId in arrival order; it is null when no group is pending,
	 * which makes writeEntry do nothing.
	 */
	private ArrayList<Object[]> rowDataHashList = null;
	
	/**
	 * Positions of the columns in each row array, found by name in handleTableStart; they stay -1
	 * if a column is absent, so row lookups need all four columns present.
	 */
	private int stringIdIndex = -1;
	private int jTypeIndex = -1;
	private int nameIndex = -1;
	private int valueIndex = -1;
	
	
	@Override
	public void close() {
		// nothing to do
	}

	
	@Override
	public void handleTableStart(IRowset rowSet) throws ConvertException {
		// Only a rowset different from the current one and named strings.new is taken up; any
		// other table leaves the writer untouched.
		if (!rowSet.equals(this.rowSet))
			if (rowSet.getTableDescription().getName().equals("strings.new")) {
				this.rowSet = rowSet;
				TableDescription tableDescription = this.rowSet.getTableDescription();
				List<IColumnDescription> columnDescriptions = tableDescription.getColumnDescriptions();
				for (int i = 0; i < columnDescriptions.size(); i++) {
					// Names are compared ignoring case, so STRING_ID or String_Id also match; if a
					// name repeats, the later column wins.
					if (columnDescriptions.get(i).getName().equalsIgnoreCase("string_id"))
					{
						stringIdIndex = i;						
					} else 					
						if (columnDescriptions.get(i).getName().equalsIgnoreCase("j_type"))
						{
							jTypeIndex = i;							
						} else
							if (columnDescriptions.get(i).getName().equalsIgnoreCase("name"))
							{
								nameIndex = i;								
							} else
								if (columnDescriptions.get(i).getName().equalsIgnoreCase("value"))
								{
									valueIndex = i;									
								}
				}
		        // rowIndex restarts here and is raised once per distinct id group in
		        // handleTableRow.
		        rowIndex = 0;

		        String actisedi = System.getProperty("ACTISEDI");
			    String name = rowSet.getTableDescription().getName();
			    
			    // Output goes to $ACTISEDI/spool/asciidata/<table name> and is written first to a
			    // sibling .tmp file; if the property is unset, string concatenation makes the path
			    // begin with the text null.
			    this.file = new File(actisedi + "/spool/asciidata/" + name);
			    this.fileTmp = new File(actisedi + "/spool/asciidata/" + name + ".tmp");
			    
			    try {
					this.pw = new PrintWriter(new FileWriter(this.fileTmp));
				} catch (IOException e) {
					throw new ConvertException(e);
				}
			    
				String version = rowSet.getVersion();

				// The header describes one entry as an ID line, a pair count and then an L/l line
				// and an R/r line per pair; writeEntry prints entries in this layout.
				pw.println();
				pw.println("# ***** Creation date: " + rowSet.getCreationDate() + " *****");
				pw.println("# ***** Source: " + rowSet.getSource());
				pw.println("#");
				pw.println("#  1. ID=String_ID         (DB-Key)");
			    pw.println("#  2. \tNoS (Number of Stringpairs)\t\t\t\t\t\t(since v1202)");
			    pw.println("#  3. \tL<LeftString_1>\t\tOR\tl for Nil-LeftString\t(since v1202)");
			    pw.println("#  4. \tR<RightString_1>\tOR\tr for Nil-RightString\t(since v1202)");
			    pw.println("#  5. \tL\t...\t\t\t\tOR\tl\t\t...");
			    pw.println("#  6. \tR\t...\t\t\t\tOR\tr\t\t...");
			    pw.println("#  7. \tL<LeftString_NoS>\tOR\tl for Nil-LeftString\t(since v1202)");
			    pw.println("#  8. \tR<RightString_NoS>\tOR\tr for Nil-RightString\t(since v1202)");
			    pw.println("#");
				pw.println("# Expected Entries=");
	            pw.println("                                                                     ");
				pw.println("VERSION=" + version);
				pw.println();
				pw.println();
			}
	}

	@Override
	public void handleTableRow(Object[] rowDataArray) {
		
		if (this.rowSet != null) {				
			
				// Grouping relies on rows with the same id arriving one after another: an id seen
				// again after a different id starts a second entry.
				Object stringId = rowDataArray[stringIdIndex];
				
				// For the very first row the pending list is null, so writeEntry prints nothing
				// and only the new group is opened. The last group is not printed here; it stays
				// pending until writeEntry is called again.
				if (!stringId.equals(this.currentStringId)) {
					this.rowIndex ++;
					
                    writeEntry();
                    this.currentStringId = stringId;
                    this.rowDataHashList = new ArrayList<>();

                    
                }			
		        this.rowDataHashList.add(rowDataArray);
		}		
        
	}


	@Override
    protected void writeEntry() {
        if (this.rowDataHashList != null) {
            Iterator<Object[]> rowDataHashIterator = this.rowDataHashList.iterator();
            // The list cannot be empty here, because every new list receives a row right after it
            // is created, so the first next() has an element.
            Object[] rowDataArray = rowDataHashIterator.next();
            String left;
            String right;
            Object id = rowDataArray[stringIdIndex];
            pw.println("ID=" + id);

            // The count printed is the number of rows in the group, one string pair per row.
            int rowCount = this.rowDataHashList.size();
            pw.println("\t" + rowCount);
            while (true) {
                Object jType = rowDataArray[jTypeIndex];
                Object rName = rowDataArray[nameIndex];
                Object rValue = rowDataArray[valueIndex];
				// For EA and SA rows the name travels inside the R line. Example: rows (7, EA, k,
				// v) and (7, null, "", x) print ID=7, a count of 2, then l, Rk=v, l and Rx, each
				// indented by a tab.
				if ("EA".equals(jType) || "SA".equals(jType)) {
                    left = "l";
                    right = "R" + rName + "=" + rValue;
                } else {
                	// A null or empty name gives the Nil marker l; a null value is still printed,
                	// as Rnull.
                	if (rName == null || rName.equals("")) {
                		left = "l";
                	} else {
                		left = "L" + rName;
                	}
                    right = "R" + rValue;
                }
                pw.println("\t" + left);
                pw.println("\t" + right);
                if (!rowDataHashIterator.hasNext()) {
                    break;
                }
                rowDataArray = rowDataHashIterator.next();
            }
            pw.println();
            // Clearing the list marks the group as written, so a repeated call does not print it
            // twice.
            this.rowDataHashList = null;
        }
    }

}
