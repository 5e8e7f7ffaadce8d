/*
 * Reads schema data from ASCII files and picks a rowset reader for each table by its name,
 * ignoring case: strings.new, globals.new and attrstrings.new each get their own reader, and every
 * other table gets the generic Rowset.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.File;

public class AsciiFileSchemaDataReader extends SchemaDataReader {

  private File fieldDataDir;

  public void setDataDir(File dataDir) {
    this.fieldDataDir = dataDir;
  }

  public AsciiFileSchemaDataReader(SchemaDescription schemaDescription, ISchemahandler schemaRowhandler) {
    super(schemaDescription, schemaRowhandler);
    String actisedi = System.getProperty("ACTISEDI");
    // The default data directory is $ACTISEDI/spool/asciidata; setDataDir replaces it for readers
    // created afterwards.
    this.fieldDataDir = new File(actisedi + "/spool/asciidata");
  }

  @Override
  protected IRowsetReader getRowSetReader(
      TableDescription tableDescription, String tableName) throws Exception {

    IRowsetReader rowSet;
    if (tableName.equalsIgnoreCase("strings.new")) {
      rowSet = new StringsRowset(tableDescription, fieldDataDir);
    } else if (tableName.equalsIgnoreCase("globals.new")) {
      rowSet = new GlobalsRowset(tableDescription, fieldDataDir);
    } else if (tableName.equalsIgnoreCase("attrstrings.new")) {
      rowSet = new AttrStringsRowset(tableDescription, fieldDataDir);
    } else {
      rowSet = new Rowset(tableDescription, fieldDataDir);

    }
    return rowSet;
  }

}
