/*
 * Writes the attrstrings.new table as a block-structured ASCII file in which all rows sharing a
 * string_id form one entry, with one attribute/left/right triple per row. handleTableStart finds
 * the needed columns by name and writes a header into a temp file. handleTableRow buffers rows
 * until the string_id changes and then has writeEntry write the finished group.
 * BaseAsciiWriter.handleTableEnd writes the last group, patches the entry count into the header
 * and renames the temp file into place. Rows must arrive grouped by string_id, because a string_id
 * that reappears after another one yields a second entry.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttrStringsAsciiSchemaRowWriteHandler extends BaseAsciiWriter implements ISchemahandler {
  private Object currentStringId = null;
  private ArrayList<Object[]> rowDataHashList = null;

  /**
   * Column positions found by name in handleTableStart; -1 means the column was not found.
   */
  private int stringIdIndex = -1;
  private int parentIdIndex = -1;
  private int typIndex = -1;
  private int attrIndex = -1;
  private int anykeyIndex = -1;
  private int anyvalueIndex = -1;
  private int vstringIndex = -1;

  private TableDescription fieldTableDescription;

  public AttrStringsAsciiSchemaRowWriteHandler() {
  }

  public void close() {
  }

  public void handleTableStart(IRowset rowSet) throws ConvertException {
    // Only the first start of an attrstrings.new rowset opens the file; other tables change
    // nothing, so their rows are ignored while this.rowSet is unset.
    if (!rowSet.equals(this.rowSet) && rowSet.getTableDescription().getName().equals("attrstrings.new")) {
      this.rowSet = rowSet;
      fieldTableDescription = this.rowSet.getTableDescription();
      List<IColumnDescription> columnDescriptions = fieldTableDescription.getColumnDescriptions();
      for (int i = 0; i < columnDescriptions.size(); i++) {
        if (columnDescriptions.get(i).getName().equalsIgnoreCase("string_id")) {
          stringIdIndex = i;
        } else if (columnDescriptions.get(i).getName().equalsIgnoreCase("parent_id")) {
          parentIdIndex = i;
        } else if (columnDescriptions.get(i).getName().equalsIgnoreCase("typ")) {
          typIndex = i;
        } else if (columnDescriptions.get(i).getName().equalsIgnoreCase("attr")) {
          attrIndex = i;
        } else if (columnDescriptions.get(i).getName().equalsIgnoreCase("anykey")) {
          anykeyIndex = i;
        } else if (columnDescriptions.get(i).getName().equalsIgnoreCase("anyvalue")) {
          anyvalueIndex = i;
        } else if (columnDescriptions.get(i).getName().equalsIgnoreCase("vstring")) {
          vstringIndex = i;
        }
      }

      rowIndex = 0;
      String actisedi = System.getProperty("ACTISEDI");
      String name = rowSet.getTableDescription().getName();
      file = new File(actisedi + "/spool/asciidata/" + name);
      fileTmp = new File(actisedi + "/spool/asciidata/" + name + ".tmp");

      try {
        pw = new PrintWriter(new FileWriter(fileTmp));
      } catch (IOException e) {
        throw new ConvertException(e);
      }
      String version = rowSet.getVersion();
      pw.println();
      pw.println("# ***** Creation date: " + rowSet.getCreationDate() + " *****");
      pw.println("# ***** Source: " + rowSet.getSource());
      pw.println("#");
      pw.println("#  1. ID=String_ID           (DB-Key)");
      pw.println("#  2. \tParent_ID            (DB-Ref)");
      pw.println("#  3. \tString_Typ");
      pw.println("#  4. \tNoS3                 (Number of Stringtriple)");
      pw.println("#  5. \tAttr1 Attr2 Attr3");
      pw.println("#  6. \tL<LeftString_1>      OR  l for Nil-LeftString");
      pw.println("#  7. \tR<RightString_1>     OR  r for Nil-RightString");
      pw.println("#  8. \tAttr1 Attr2 Attr3");
      pw.println("#  9. \tL    ...             OR  l     ...");
      pw.println("# 10. \tR    ...             OR  r     ...");
      pw.println("# 11. \tAttr1 Attr2 Attr3");
      pw.println("# 12. \tL<LeftString_NoS3>   OR  l for Nil-LeftString");
      pw.println("# 13. \tR<RightString_NoS3>  OR  r for Nil-RightString");
      pw.println("#");
      pw.println("# Expected Entries=");
      // A line of spaces after the count placeholder: when handleTableEnd writes the count in
      // place, its digits overwrite the start of this line rather than the VERSION line.
      pw.println("                                                       ");
      pw.println("VERSION=" + version);
      pw.println();
      pw.println();
    }
  }

  public void handleTableRow(Object[] rowDataArray) {
    if (rowSet != null) {
      Object stringId = rowDataArray[stringIdIndex];

      // A new string_id writes the previous group and starts a new one, so rowIndex counts
      // entries. Example: ids A, A, B give rowIndex 2; A is written when B arrives and B at table
      // end. On the first row the list is still null, so writeEntry writes nothing.
      if (!stringId.equals(this.currentStringId)) {
        rowIndex++;
        writeEntry();
        this.currentStringId = stringId;
        rowDataHashList = new ArrayList<Object[]>();
      }
      rowDataHashList.add(rowDataArray);
    }
  }

  protected void writeEntry() {
    if (rowDataHashList != null) {
      Iterator<Object[]> rowDataHashIterator = rowDataHashList.iterator();
      Object value;
      // The ID, parent and type come from the group's first row, and NoS3 is the number of rows in
      // the group.
      Object[] rowDataArray = rowDataHashIterator.next();
      value = rowDataArray[stringIdIndex];
      pw.println("ID=" + value);
      value = rowDataArray[parentIdIndex];
      pw.println("\t" + value);
      value = rowDataArray[typIndex];
      pw.println("\t" + value);

      int noS3 = rowDataHashList.size();
      pw.println("\t" + noS3);
      Object attr;
      Object anykey;
      Object anyvalue;
      while (true) {
        attr = rowDataArray[attrIndex];
        anykey = rowDataArray[anykeyIndex];
        anyvalue = rowDataArray[anyvalueIndex];
        pw.println("\t" + attr);
        value = rowDataArray[vstringIndex];
        // An empty anykey is written as the nil marker l; anyvalue is always written after R, even
        // when it is empty.
        if (anykey.equals("")) {
          pw.println("\tl");
        } else {
          pw.println("\tL" + anykey);
        }
        pw.println("\tR" + anyvalue);
        if (!rowDataHashIterator.hasNext()) {
          break;
        }
        rowDataArray = rowDataHashIterator.next();
      }
      pw.println();
      this.rowDataHashList = null;
    }
  }
}
