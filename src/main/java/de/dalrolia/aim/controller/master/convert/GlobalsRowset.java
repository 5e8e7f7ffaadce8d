/*
 * Reads a single record from an ASCII file named after the table, inside the given directory. The
 * constructor reads header lines up to the VERSION line and records expected entries, source and
 * creation date on a SimpleRowset. next then looks for an "ID=" line and takes the following lines
 * as the remaining column values, one per line. After that record, or at end of file, next returns
 * false.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest eine ASCII-Datei, deren Header Version, Anzahl der Einträge, Quelle und Erstellungsdatum enthält
 * und deren Daten ab einer Zeile "ID=..." je Spalte eine Zeile umfassen, gemäß einer {@link TableDescription} ein.
 * Es wird genau eine Zeile gelesen.
 */
public class GlobalsRowset implements IRowsetReader {
	private static final Log LOG = LogFactory.getLog("de.dalrolia.Controller");
	private BufferedReader br;
	private boolean isHeader;
	/**
	 * Counts lines read, for log messages only.
	 */
	private int lineNr = 0;
	private File file;
	private SimpleRowset rs;
	private Object[] rowDataHash;
	private boolean hasAlreadyRead = false;

	
	public GlobalsRowset(TableDescription tableDescription, File dirAsciiData) throws Exception {
		rs = new SimpleRowset(tableDescription);
		isHeader = true;
		String tableName = tableDescription.getName();
		file = new File(dirAsciiData, tableName);
		br = new BufferedReader(new FileReader(file));
		// Stays -1 unless the header has an "Expected Entries" line.
		rs.setExpectedEntries(-1);
		
		Pattern patternVersion = Pattern.compile("VERSION=(.*)");
		Pattern patternExpectedEntries = Pattern.compile("# Expected Entries=(.*)");
		Pattern patternCreationDate = Pattern.compile("# \\*\\*\\*\\*\\* Creation date: (.*) \\*\\*\\*\\*\\*");
		Pattern patternSource = Pattern.compile("# \\*\\*\\*\\*\\* Source: (.*)");
		String line = br.readLine();
		while (line != null) {
			Matcher versionMatcher = patternVersion.matcher(line);
			Matcher matcherExpectedEntries = patternExpectedEntries.matcher(line);
			Matcher matcherSource = patternSource.matcher(line);
			Matcher matcherCreationDate = patternCreationDate.matcher(line);
			// The expected-entries pattern is tried first. A VERSION line ends the header scan,
			// and the reader stays on the line after it for next.
			if (matcherExpectedEntries.matches()) {
				rs.setExpectedEntries(Integer.parseInt(matcherExpectedEntries.group(1)));
			} else if (versionMatcher.matches()) {
				rs.setVersion(versionMatcher.group(1));
				break;
			} else if (matcherSource.matches()) {
				rs.source = matcherSource.group(1);
			} else if (matcherCreationDate.matches()) {
				rs.creationDate = matcherCreationDate.group(1);
			}
			line = br.readLine();
			lineNr++;
		}		
	}

	public Object[] getRowData() {
		return rowDataHash;
	}

	public boolean next() throws Exception {
		// Only one record is ever produced. Later calls return false without reading.
		if (hasAlreadyRead) {
			return false;
		} else {
			Pattern idPattern = Pattern.compile("\\s*ID\\s*=(.*)");
			Object value;
			String valueString;
			int fieldCount = 0;
			String line = br.readLine();
			while (line != null) {
				Matcher idMatcher = idPattern.matcher(line);
				// Lines before the first ID line are skipped unchecked. From then on isHeader is
				// false, and only blank or comment lines may appear between records.
				if (idMatcher.matches()) {
					isHeader = false;
					// When expected entries is 0 or -1, ID lines are passed over and the scan
					// continues to end of file, returning false.
					if (rs.getExpectedEntries() > 0) {
						List<IColumnDescription> columnDescriptions = rs.tableDescription.getColumnDescriptions();
						Iterator<IColumnDescription> iterator2 = columnDescriptions.iterator();
						IColumnDescription columnDescription = iterator2.next();
						// Trims the value and strips one pair of surrounding quotes: '"abc"'
						// becomes abc. The ID value stays a string whatever type the first column
						// has.
						value = idMatcher.group(1).trim().replaceFirst("^\"(.*)\"", "$1");
						fieldCount++;
						
						rowDataHash = new Object[columnDescriptions.size()];
						int i = 0;
						rowDataHash[i++] = value;
						// Each remaining column takes the next line, in the order of the column
						// descriptions.
						while (iterator2.hasNext()) {
							columnDescription = iterator2.next();
							line = br.readLine();
							lineNr++;
							valueString = line.trim().replaceFirst("^\"(.*)\"", "$1");
							if (columnDescription instanceof HexColumnDescription) {
								// Hex columns are parsed base 16, so "1F" becomes Integer 31. A
								// non-hex value throws NumberFormatException.
								value = Integer.valueOf(valueString, 16);
							} else {
								value = valueString;
							}
							fieldCount++;
							
							rowDataHash[i++] = value;
						}
						
						hasAlreadyRead = true;
						
						return true;
					}
				} else if (!isHeader) {
					// Matches lines that are empty, all whitespace, or a comment starting with
					// '#'.
					if (line.matches("^\\s*(#.*)?$")) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("ignore line " + lineNr + ": " + line);
						}
					} else {
						if (LOG.isErrorEnabled()) {
							LOG.error("error at line " + lineNr + ": " + line + " " + file.getAbsolutePath() + ")");
						}
						throw new Exception("parse error");
					}
				}
				line = br.readLine();
				lineNr++;
			} // end while
			return false;
		}
	}

	public void close() throws Exception {
		br.close();
	}

	public IRowset getRowSet() {
		return rs;
	}
}
