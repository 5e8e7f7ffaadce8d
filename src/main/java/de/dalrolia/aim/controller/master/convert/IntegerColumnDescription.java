/*
 * Marks a column that JdbcRowsetReader reads with getObject, turning SQL NULL into 0.
 */
package de.dalrolia.aim.controller.master.convert;

/**
 * Spalte mit ganzzahligem Wert.
 */
public class IntegerColumnDescription extends AbstractColumnDescription {
	
    public IntegerColumnDescription() {
		super();
	}

	public IntegerColumnDescription(String name) {
		super(name);
	}

	public String toString() {
		return "Integer";
	}

}
