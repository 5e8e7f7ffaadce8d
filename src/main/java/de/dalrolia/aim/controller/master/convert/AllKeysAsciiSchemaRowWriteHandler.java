/*
 * Collects the index key values of a fixed list of tables into one combined key file. For each
 * listed table, handleTableStart opens a temp file under $ACTISEDI/spool/asciidata and writes its
 * ID line, handleTableRow appends one line of key values per row, and handleTableEnd writes the
 * COUNT trailer. close must come last: it joins the temp files in start order into all_keys.new
 * and then deletes them. A non-null fieldRowSet marks a listed table as active; rows of any other
 * table are dropped.
 */
package de.dalrolia.aim.controller.master.convert;

import de.dalrolia.lib.io.StreamCopier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class AllKeysAsciiSchemaRowWriteHandler implements ISchemahandler {
  private PrintWriter pw;
  private List<String> indexList;
  private int rowIndex;
  private IRowset fieldRowSet;
  /**
   * Names of the listed tables in start order; close uses them to find and join the temp files.
   */
  private ArrayList<String> names = new ArrayList<String>();
  private TableDescription tableDescription;

  public AllKeysAsciiSchemaRowWriteHandler() {
  }

  @Override
  public void close() throws ConvertException {
    String actisedi = System.getProperty("ACTISEDI");
    File f = new File(actisedi + "/spool/asciidata/all_keys.new");
    // ftail has the same path as the temp file of the result.new table, so this RESULTS block with
    // COUNT=0 replaces that table's output and reaches all_keys.new only if result.new was
    // started.
    File ftail = new File(actisedi + "/spool/asciidata/all_keys.new.result.new.tmp");
    try {
      FileOutputStream ostream = new FileOutputStream(f);
      PrintWriter ppw = new PrintWriter(new FileWriter(ftail));
      ppw.println("ID=RESULTS");
      ppw.println("COUNT=0");
      ppw.println();
      ppw.close();
      // concatenate the per-table temp files into the combined all_keys file
      Vector<InputStream> iarr = new Vector<InputStream>();
      for (int k = 0; k < names.size(); k++) {
        File fs = new File(actisedi + "/spool/asciidata/all_keys.new." + names.get(k) + ".tmp");
        InputStream is = new FileInputStream(fs);
        iarr.add(is);
      }
      Enumeration<? extends InputStream> istreamenum = iarr.elements();
      // With no names the sequence is empty, and all_keys.new is created with no content.
      InputStream istream = new SequenceInputStream(istreamenum);
      StreamCopier.copy(istream, ostream);
      istream.close();
      ostream.close();
    } catch (FileNotFoundException e) {
      throw new ConvertException(e);
    } catch (IOException e) {
      throw new ConvertException(e);
    }

    // Reached only after the copy succeeded; a failed copy throws first and leaves the temp files
    // in place.
    for (int i = 0; i < names.size(); i++) {
      File fs = new File(actisedi + "/spool/asciidata/all_keys.new." + names.get(i) + ".tmp");
      fs.delete();
    }

  }

  @Override
  public void handleTableStart(IRowset rowSet) throws ConvertException {

    tableDescription = rowSet.getTableDescription();
    String name = rowSet.getTableDescription().getName();
    if ("globals.new".equals(name) || "account.new".equals(name) || "applic.new".equals(name)
        || "jobs.new".equals(name)
        || "jobsteps.new".equals(name)
        || "funccall.new".equals(name)
        || "event.new".equals(name)
        || "object.new".equals(name)
        || "objcomp.new".equals(name)
        || "cfg_jselect.new".equals(name)
        || "busytime.new".equals(name)
        || "fc_tm_unit.new".equals(name)
        || "result.new".equals(name)) {
      // A repeated start for the rowset already active keeps its open writer and row count instead
      // of reopening the file.
      if (!rowSet.equals(fieldRowSet)) {
        fieldRowSet = rowSet;

        indexList = rowSet.getTableDescription().getIndex();
        this.rowIndex = 0;
        String actisedi = System.getProperty("ACTISEDI");
        File f = new File(actisedi
            + "/spool/asciidata/all_keys.new."
            + name
            + ".tmp");

        try {
          pw = new PrintWriter(new FileWriter(f));
        } catch (IOException e) {
          throw new ConvertException(e);
        }

        pw.println("ID=" + rowSet.getTableDescription().getGlobalId());
      }
      names.add(name);
    } else {
      // Clearing fieldRowSet makes handleTableRow and handleTableEnd ignore this table.
      fieldRowSet = null;
      return;
    }
  }

  @Override
  public void handleTableEnd(IRowset rowSet) {
    if (fieldRowSet != null) {
      // rowIndex counts the rows seen since the table started, so three rows give COUNT=3.
      pw.println("COUNT=" + rowIndex);
      pw.println();
      pw.close();
      fieldRowSet = null;
    }
  }

  @Override
  public void handleTableRow(Object[] rowDataArray) {
    List<IColumnDescription> columnDescriptions = tableDescription.getColumnDescriptions();
    if (fieldRowSet != null) {
      rowIndex++;
      Iterator<String> indexIterator = indexList.iterator();
      while (indexIterator.hasNext()) {
        String index = indexIterator.next();
        // Each index entry is a space-separated list of column names, matched against the columns
        // ignoring case; position j in the description is position j in the row array. The values
        // of every index go onto the same line, each followed by a space, and a column that is not
        // found prints as null. Example: indexes "JOB_ID" and "JOB_ID STEP" on a row with JOB_ID 7
        // and STEP 2 give "7 7 2 ".
        String[] indexElems = index.split(" ");
        for (int i = 0; i < indexElems.length; i++) {
          String indexElem = indexElems[i].toLowerCase();
          Object value = null;
          for (int j = 0; j < columnDescriptions.size(); j++) {
            IColumnDescription columnDescription = columnDescriptions.get(j);
            if (columnDescription.getName().equalsIgnoreCase(indexElem)) {
              value = rowDataArray[j];
              break;
            }
          }
          pw.print(value + " ");
        }
      }
      pw.println();
    }
  }
}
