/*
 * JAXB-bound schema model holding a version, a type and the ordered table descriptions, each
 * marshalled as a repeated tableDescription element. toString lists each table's text followed by
 * a blank line.
 */
package de.dalrolia.aim.controller.master.convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SchemaDescription {

	private String type;

	private String version;

	/**
	 * Starts empty, so addTableDescription works without a prior setter call.
	 */
	private List<TableDescription> tableDescriptions = new ArrayList<TableDescription>();

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	@XmlElement(name = "tableDescription")
	public List<TableDescription> getTableDescriptions() {
		return tableDescriptions;
	}

	/**
	 * Stores the given list itself, so later changes by the caller show up here.
	 */
	public void setTableDescriptions(ArrayList<TableDescription> tableDescriptions) {
		this.tableDescriptions = tableDescriptions;
	}

	public void addTableDescription(TableDescription tableDescription) {
		tableDescriptions.add(tableDescription);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator<TableDescription> iterator = tableDescriptions.iterator();
		while (iterator.hasNext()) {
			TableDescription type = iterator.next();
			sb.append(type.toString() + "\n\n"); //$NON-NLS-1$
		}
		return sb.toString();
	}

}
