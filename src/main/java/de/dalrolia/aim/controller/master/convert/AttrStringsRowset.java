/*
 * Reads the attrstrings.new block file back as flat rows, one row per triple. next() first hands
 * out rows buffered from the last block. Otherwise it scans to the next ID line, reads that whole
 * block and buffers one row per triple. Each row holds string_id, part number, parent_id, typ,
 * attr, anykey, anyvalue and the left string again, in that order.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttrStringsRowset extends Rowset {
  private ArrayList<Object[]> rowDataBuffer = new ArrayList<Object[]>();
  private TableDescription fieldTableDescription;

  public AttrStringsRowset(TableDescription tableDescription, File dataDir) throws Exception {
    super(tableDescription, dataDir);
    this.rowDataHash = null;
    this.fieldTableDescription = tableDescription;
  }

  public boolean next() throws Exception {
    Pattern idPattern = Pattern.compile("\\s*ID\\s*=\\s*(\\S+)\\s*");
    if (this.rowDataBuffer.size() > 0) {
      this.rowDataHash = rowDataBuffer.remove(0);
      return true;
    }
    int lineNr = 0;
    String line = this.br.readLine();
    Matcher idMatcher;
    while (line != null) {
      idMatcher = idPattern.matcher(line);
      if (idMatcher.matches()) {
        isHeader = false;
        // When getExpectedEntries() is not positive, the block is not parsed here.
        if (this.rs.getExpectedEntries() > 0) {
          // Surrounding double quotes are stripped, so "\"42\"" becomes 42.
          String stringId = idMatcher.group(1).trim().replaceFirst("^\"(.*)\"", "$1");
          line = br.readLine();
          String parentId = line.trim().replaceFirst("^\"(.*)\"", "$1");
          line = br.readLine();
          String typ = line.trim().replaceFirst("^\"(.*)\"", "$1");
          line = br.readLine();
          int noS = Integer.parseInt(line.trim());
          for (int i = 0, part = 0; i < noS; i++) {
            line = br.readLine();
            String attr = line.trim();
            line = br.readLine();
            // substring(2) drops the tab and the L/l or R/r marker, so "\tl" yields an empty
            // string.
            String valueL = line.substring(2);
            String anykey = valueL;
            line = br.readLine();
            String valueR = line.substring(2);
            String anyvalue = valueR;
            Object[] lRowDataHash = new Object[fieldTableDescription.getColumnDescriptions().size()];
            int x = 0;
            lRowDataHash[x++] = stringId;
            // part numbers the triples of one entry starting from 1.
            lRowDataHash[x++] = ++part;
            lRowDataHash[x++] = parentId;
            lRowDataHash[x++] = typ;
            lRowDataHash[x++] = attr;
            lRowDataHash[x++] = anykey;
            lRowDataHash[x++] = anyvalue;
            lRowDataHash[x++] = valueL;
            rowDataBuffer.add(lRowDataHash);
          }
          int size = this.rowDataBuffer.size();
          // An entry with zero triples gives no row, and next() returns false.
          if (size == 0) {
            return false;
          } else {
            this.rowDataHash = rowDataBuffer.remove(0);
            return true;
          }
        }
      } else {
        // Once an ID line has been seen, only comments and blank lines may appear between blocks;
        // any other line stops reading with a parse error.
        if (!isHeader) {
          // Ignore comments and empty lines but nothing else.
          if (!line.matches("^\\s*(#.*)?$")) {
            if (LOG.isErrorEnabled()) {
              LOG.error("error at line " + lineNr + ": " + line);
            }
            throw new Exception("parse error");
          } else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("ignore line " + lineNr + ": " + line);
            }
          }
        }
      }
      line = this.br.readLine();
      lineNr++;
    }
    return false;
  }
}
