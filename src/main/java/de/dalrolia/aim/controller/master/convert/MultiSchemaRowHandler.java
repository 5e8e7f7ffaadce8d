/*
 * Forwards each schema handler call to every registered handler, in registration order. An
 * exception from one handler stops the loop, so later handlers miss that call. With no handlers
 * registered every call does nothing.
 */
package de.dalrolia.aim.controller.master.convert;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reicht alle Aufrufe an mehrere {@link ISchemahandler} weiter.
 */
public class MultiSchemaRowHandler implements ISchemahandler {
	private ArrayList<ISchemahandler> schemaRowhandlers = new ArrayList<ISchemahandler>();
	public void handleTableEnd(IRowset rowSet)
			throws ConvertException {
		Iterator<ISchemahandler> schemaRowhandlerIterator = this.schemaRowhandlers.iterator();
		while (schemaRowhandlerIterator.hasNext()) {
			ISchemahandler schemaRowhandler = schemaRowhandlerIterator.next();
			schemaRowhandler.handleTableEnd(rowSet);
		}
	}
	public void handleTableRow(Object[] rowDataHash)
			throws ConvertException {
		Iterator<ISchemahandler> schemaRowhandlerIterator = this.schemaRowhandlers.iterator();
		while (schemaRowhandlerIterator.hasNext()) {
			ISchemahandler schemaRowhandler = schemaRowhandlerIterator.next();
			schemaRowhandler.handleTableRow(rowDataHash);
		}
	}
	public void handleTableStart(IRowset rowSet)
			throws ConvertException {
		Iterator<ISchemahandler> schemaRowhandlerIterator = this.schemaRowhandlers.iterator();
		while (schemaRowhandlerIterator.hasNext()) {
			ISchemahandler schemaRowhandler = schemaRowhandlerIterator.next();
			schemaRowhandler.handleTableStart(rowSet);
		}
	}
	/**
	 * Handlers added while a call is forwarding would break that call's iterator, so all must be
	 * registered before data flows.
	 */
	public void addSchemaRowhandler(ISchemahandler schemaHandler) {
		this.schemaRowhandlers.add(schemaHandler);
	}
	
	public void close() throws ConvertException {
		Iterator<ISchemahandler> schemaRowhandlerIterator = this.schemaRowhandlers.iterator();
		while (schemaRowhandlerIterator.hasNext()) {
			ISchemahandler schemaRowhandler = schemaRowhandlerIterator.next();
			schemaRowhandler.close();
		}
		
	}
}
