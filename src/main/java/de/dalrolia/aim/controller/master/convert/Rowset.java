/*
 * Reads one table's text data file, named after the table, record by record. The constructor opens
 * the file and parses the header up to the VERSION line into a SimpleRowset. Each next() then
 * finds an ID line and reads one further line per remaining column into a fresh array that
 * getRowData() returns. Callers call next() before getRowData() and close() when done.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Rowset implements IRowsetReader {
    /**
     * Matches a record start such as "ID = 42"; group 1 is everything after the equals sign.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\\s*ID\\s*=(.*)"); //$NON-NLS-1$
    protected static final Log LOG = LogFactory.getLog("de.dalrolia.Controller");
    protected BufferedReader br;
    protected int lineNr = 0;
    private List<IColumnDescription> columnDescriptions = null;
    protected SimpleRowset rs;
    protected Object[] rowDataHash;
    /**
     * Stays true until the first ID line. Stray text before the first record is skipped silently,
     * while stray text between records is a parse error.
     */
    protected boolean isHeader;

    public Rowset(TableDescription tableDescription, File dirAsciiData) throws IOException {
        File file = new File(dirAsciiData, tableDescription.getName());
        br = new BufferedReader(new FileReader(file));
        isHeader = true;

        readHeader(tableDescription);
    }

    /**
     * Consumes lines until the VERSION line and ignores lines matching no pattern. Without a
     * VERSION line the whole file is read and the version stays null.
     */
    private void readHeader(TableDescription tableDescription) throws IOException {
        rs = new SimpleRowset(tableDescription);
        columnDescriptions = rs.tableDescription.getColumnDescriptions();
        // Stays -1 when no Expected Entries line appears, and next() then reports no rows.
        rs.setExpectedEntries(-1);

        Pattern patternVersion = Pattern.compile("VERSION=(.*)");
        Pattern patternExpectedEntries = Pattern.compile("# Expected Entries=(.*)");
        Pattern patternCreationDate = Pattern.compile("# \\*\\*\\*\\*\\* Creation date: (.*) \\*\\*\\*\\*\\*");
        Pattern patternSource = Pattern.compile("# \\*\\*\\*\\*\\* Source: (.*)");
        String line = null;

        while ((line = readLine()) != null) {
            Matcher versionMatcher = patternVersion.matcher(line);
            Matcher matcherExpectedEntries = patternExpectedEntries.matcher(line);
            Matcher matcherSource = patternSource.matcher(line);
            Matcher matcherCreationDate = patternCreationDate.matcher(line);

            if (matcherExpectedEntries.matches()) {
                rs.setExpectedEntries(Integer.parseInt(matcherExpectedEntries.group(1)));
            } else if (versionMatcher.matches()) {
                rs.setVersion(versionMatcher.group(1));
                // Breaking here leaves the first line after VERSION for next().
                break;
            } else if (matcherSource.matches()) {
                rs.source = matcherSource.group(1);
            } else if (matcherCreationDate.matches()) {
                rs.creationDate = matcherCreationDate.group(1);
            }
        }
    }

    @Override
    public Object[] getRowData() {
        return rowDataHash;
    }

    @Override
    public boolean next() throws Exception {
        // Zero or a negative count, including the -1 default, ends reading without looking at the
        // file body.
        if (rs.getExpectedEntries() <= 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No entries expected.");
            }
            return false;
        }
        String line = null;
        while ((line = readLine()) != null) {
            if (line.matches("^\\s*(#.*)?$")) { //$NON-NLS-1$
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Ignore line " + lineNr + " (empty or comment): " + line);
                }
                continue;
            }
            Matcher idMatcher = ID_PATTERN.matcher(line);
            if (idMatcher.matches()) {
                isHeader = false;
                // Trims the value and strips one enclosing pair of quotes, so ID= "abc" yields
                // abc.
                Object id = idMatcher.group(1).trim().replaceFirst("^\"(.*)\"", "$1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // A new array per row leaves rows already handed out unchanged. Slot 0 holds the
                // ID and the other slots follow column order.
                rowDataHash = new Object[columnDescriptions.size()];
                rowDataHash[0] = id;
                return readIDInfo();
            } else if (!isHeader) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Error at line " + lineNr + ": " + line);
                }
                throw new Exception("Parse error at line " + lineNr + ":" + line); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("End of file reached.");
        }
        return false;
    }

    /**
     * Skips the first column description because it belongs to the ID already stored, then reads
     * exactly one line per remaining column into slots 1 onward.
     */
    private boolean readIDInfo() throws IOException, Exception {
        Iterator<IColumnDescription> columnIterator = columnDescriptions.iterator();
        IColumnDescription columnDescription = columnIterator.next();
        int i = 1;
        while (columnIterator.hasNext()) {
            columnDescription = columnIterator.next();
            rowDataHash[i++] = readColumnValue(columnDescription);
        }
        return true;
    }

    private Object readColumnValue(IColumnDescription columnDescription) throws IOException, Exception {
        String line = readLine();
        // Greedy removal of the outer quotes turns "a" into a. A value that opens with a quote but
        // has no further quote is left as is and is treated below as a multi-line string.
        String valueString = line.trim().replaceFirst("^\"(.*)\"", "$1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Object value;

        if (columnDescription instanceof HexColumnDescription) {
            // Hex columns hold base-16 text, so ff becomes the Integer 255.
            value = Integer.valueOf(valueString, 16);
        } else {
            if (valueString.startsWith("\"") && !valueString.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
                valueString = valueString.substring(1);
                // The trim above removed a trailing blank that belongs to the string, so it is put
                // back.
                if (line.endsWith(" ")) { //$NON-NLS-1$
                    valueString = valueString.concat(" "); //$NON-NLS-1$
                }

                do {
                    line = readLine();
                    if (line == null) {
                        if (LOG.isErrorEnabled()) {
                            LOG.error("error at line " + lineNr + ": " + line + "; End of file reached.");
                        }
                        throw new Exception("parse error at line " + lineNr + ":" + line + "; End of file reached."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    }
                    Matcher idMatcher2 = ID_PATTERN.matcher(line);
                    if (idMatcher2.matches()) {
                        if (LOG.isErrorEnabled()) {
                            LOG.error("error at line " + lineNr + ": " + line);
                        }
                        throw new Exception("parse error at line " + lineNr + ":" + line); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    // Following lines are joined with newlines and kept untrimmed until one ends
                    // with a quote. An ID line or the end of file before then is a parse error.
                    valueString = valueString.concat("\n" + line); //$NON-NLS-1$

                } while (!line.endsWith("\"")); //$NON-NLS-1$

                // Drops the closing quote, so the lines "foo and bar" give foo, a newline and bar.
                valueString = valueString.substring(0, valueString.length() - 1);
            }
            value = valueString;
        }
        return value;
    }

    /**
     * Counts only lines actually read, so lineNr stays on the last line at end of file.
     */
    protected String readLine() throws IOException {
        String line = br.readLine();
        if (line != null) {
            lineNr++;
        }
        return line;
    }

    @Override
    public void close() throws Exception {
        br.close();
    }

    @Override
    public IRowset getRowSet() {
        return rs;
    }
}
