/*
 * Reads an ASCII strings file and yields one row per string pair, each row holding the string id,
 * the 1-based pair position, the name, the value and a type marker. Each call to next first serves
 * rows buffered from the last parsed entry. Otherwise it reads lines up to an ID line, parses that
 * whole entry into the buffer and returns its first row.
 */
package de.dalrolia.aim.controller.master.convert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A <code>StringsRowset</code> object provides the data 
 * of a ASCII string file.
 * 
 */
public class StringsRowset extends Rowset {
	
	/**
	 * Matches an ID line such as ID = "abc"; group 1 is the id without the surrounding whitespace.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("\\s*ID\\s*=\\s*(\\S+)\\s*");
	/**
	 * Group 1 is greedy and may contain '=' but no '(', so Rk=v=w splits into Rk=v and w.
	 */
	private static final Pattern R_NAME_VALUE_PATTERN = Pattern.compile("([^(]*)=(.*)");
	private List<Object[]> rowDataBuffer = new ArrayList<>();
	private TableDescription fieldTableDescription;
	
	/**
	 * Creates a instance of this class. 
	 * @param tableDescription the description of this rowset's table
	 * @param dataDir the directory containing the data files
	 * @throws Exception any error
	 */
	public StringsRowset(TableDescription tableDescription, File dataDir) throws Exception {
		super(tableDescription, dataDir);
		this.fieldTableDescription = tableDescription;
	}

	@Override
	public boolean next() throws Exception {
		if (this.rowDataBuffer.size() > 0) {
			this.rowDataHash = rowDataBuffer.remove(0);
			return true;
		}
		// lineNr counts from zero within this call, not from the start of the file.
		int lineNr = 0;
		String line = br.readLine();

		while (line != null) {
			Matcher idMatcher = ID_PATTERN.matcher(line);
			if (idMatcher.matches()) {
				this.isHeader = false;
				// When the expected-entries count is not positive, the ID line is passed over and
				// reading continues.
				if (this.rs.getExpectedEntries() > 0) {
					String stringIdValue = idMatcher.group(1).trim();
					// Surrounding double quotes are removed, so "abc" becomes abc.
					stringIdValue = stringIdValue.replaceFirst("^\"(.*)\"", "$1");
					line = br.readLine();
					// The line after the ID holds the number of pairs; a missing line or a
					// non-numeric one throws from trim or parseInt.
					int noS = Integer.parseInt(line.trim());
					int pairIndex = 0;
					int index = 0;
					while (pairIndex < noS) {
						pairIndex++;
						String name, left, right, value, jType;
						
						// Arrays are sized to the column count but filled in a fixed order: id,
						// position, name, value, type.
						Object[] rowDataHash = new Object[this.fieldTableDescription.getColumnDescriptions().size()];
						int i = 0;
						rowDataHash[i++] = stringIdValue;
						index++;
						rowDataHash[i++] = index;
						line = br.readLine();
						left = line.trim();
						line = br.readLine();
						right = line.trim();
						name = null;
						value = null;
						jType = "";
						// A Nil left side with an R name=value line gives type EA; for example l
						// and Rk=v give name k and value v. In every other case the first
						// character of each side is dropped.
						if (left.equals("l")) {
							Matcher rNameValueMatcher = R_NAME_VALUE_PATTERN.matcher(right);
							if (rNameValueMatcher.matches()) {
								// name=value pair on the right side
								name = rNameValueMatcher.group(1).substring(1);
								value = rNameValueMatcher.group(2);
								jType = "EA";
							} else {
								value = right.substring(1);
							}
						} else {
							name = left.substring(1);
							value = right.substring(1);
						}
						rowDataHash[i++] = name;
						rowDataHash[i++] = value;
						rowDataHash[i++] = jType;
						rowDataBuffer.add(rowDataHash);
					}
					int size = this.rowDataBuffer.size();
					// An entry with a pair count of zero makes next return false at once.
					if (size == 0) {
						return false;
					} else {
						this.rowDataHash = rowDataBuffer.remove(0);

						return true;
					}
				}
			} else {

				// Before the first ID line every line is skipped; after it, only blank and # lines
				// are allowed, and anything else aborts with a parse error.
				if (isHeader) {
					// skip header lines, incl. # comments
				} else if (line.matches("^\\s*(#.*)?$")) {
					if (LOG.isDebugEnabled()) LOG.debug("ignore line " + lineNr + ": " + line);
				} else {
					if (LOG.isErrorEnabled()) LOG.error("error at line " + lineNr + ": " + line);
					throw new Exception("parse error");
				}
			}
			line = br.readLine();
			lineNr++;
		}
		return false;
	}
	
}
