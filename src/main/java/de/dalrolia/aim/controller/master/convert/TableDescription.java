/*
 * Holds the structure of one table: its name, a global id, an index list and the ordered column
 * descriptions. JAXB annotations map it to and from XML. Positions in getColumnDescriptions match
 * positions in row arrays, which the row reader and writer use to locate fields. toString renders
 * a readable listing of the columns with their types and length limits.
 */
package de.dalrolia.aim.controller.master.convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlList;

/**
 * An <code>TableDescription</code> object describes the structure of 
 * a ASCII file. It includes a list of <code>ColumnDescription</code> objects.
 * 
 */
public class TableDescription {

	private String aName;
	private String aGlobalId;
	
	private List<String> index = new ArrayList<>();
	@XmlList
	public List<String> getIndex() {
		return index;
	}
	/**
	 * Replaces the list reference itself; the passed list is kept, not copied.
	 */
	public void setIndex(List<String> paramIndex) {
		index = paramIndex;
	}

	
	/**
	 * Order matters: it is the column order in every row array.
	 */
	private List<IColumnDescription> columnDescriptions = new ArrayList<>();

	/**
	 * Creates a instance of this class.
	 */
	public TableDescription() {
	}

	/**
	 * Calls the final setName, so no subclass override can run during construction.
	 */
	public TableDescription(String tableName) {
		this.setName(tableName);
	}
	
	/**
	 * Adds a <code>ColumnDescription</code> object to the list.
	 * @param columnDescription the additional <code>ColumnDescription</code> object for the list
	 */
	public void addColumnDecription(IColumnDescription columnDescription) {
		// Appends to the end, so the call order sets each column's position.
		this.columnDescriptions.add(columnDescription);
	}
	
	/**
	 * Converts all field values of this object to <code>String</code>.
	 * @return string representation of field values of this object
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("table: " + this.getName() + "\n");
		sb.append("==================================\n");
		for(Iterator<IColumnDescription> iterator = columnDescriptions.iterator(); iterator.hasNext();) {
			IColumnDescription type = iterator.next();
			// Each branch tests one concrete type, and any description type not matched here
			// prints as unknown. A null limit prints as <unlimited>.
			if (type instanceof StringColumnDescription) {
				StringColumnDescription stringColumnDescription = (StringColumnDescription) type;
				sb.append("  " + type.getName() + ":string\n");
				Integer range = stringColumnDescription.getMaxlength();
				String rangeString;
				if(range == null) {
					rangeString = "<unlimited>";
				} else {
					rangeString = range.toString();
				}
				sb.append("    range:" + rangeString + "\n");
			} else 
				if (type instanceof CharColumnDescription) {
					CharColumnDescription charColumnDescription = (CharColumnDescription) type;
					sb.append("  " + type.getName() + ":char\n");
					Integer range = charColumnDescription.getRange();
					String rangeString;
					if(range == null) {
						rangeString = "<unlimited>";
					} else {
						rangeString = range.toString();
					}
					sb.append("    range:" + rangeString + "\n");
				} else 
					if (type instanceof IntegerColumnDescription) {
						sb.append("  " + type.getName() + ":integer\n");
					} else {
						sb.append("  " + type.getName() + ":unknown\n");
					}
		}
		return sb.toString();
	}
	
	@XmlAttribute(name="name")
	public String getName() {
		return aName;
	}
	

	/**
	 * Each element name maps to one description class, so strCol, intCol, hexCol and charCol
	 * elements become objects of the matching type, kept in document order.
	 */
	@XmlElements(
			{
				@XmlElement(name = "strCol", type = StringColumnDescription.class),
				@XmlElement(name = "intCol", type = IntegerColumnDescription.class),
				@XmlElement(name = "hexCol", type = HexColumnDescription.class),
				@XmlElement(name = "charCol", type = CharColumnDescription.class),
			}
			)
	public List<IColumnDescription> getColumnDescriptions() {
		// Returns the live list, so changes made by callers alter this description.
		return columnDescriptions;
	}
	
	public final void setName(String paramName) {
		this.aName = paramName;
	}
	public void setGlobalId(String globalId) {
		this.aGlobalId = globalId;
	}
	@XmlAttribute(name="globalId")
	public String getGlobalId() {
		return this.aGlobalId;
	}

}
