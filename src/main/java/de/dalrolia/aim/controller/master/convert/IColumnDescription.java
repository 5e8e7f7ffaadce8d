/*
 * Gives a column's name, used by JdbcRowsetReader as the select identifier.
 */
package de.dalrolia.aim.controller.master.convert;

public interface IColumnDescription {
	public String getName();
}
