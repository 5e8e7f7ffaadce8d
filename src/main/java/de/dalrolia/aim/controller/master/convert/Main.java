/*
 * Command-line entry point. Arguments are read left to right: "mb" and "mf" each take the next
 * value as max batch count (default -1) and max fetch size (default 1000). Then a command runs:
 * convert, database, import or export each need exactly one argument after them, and cmpfc needs
 * none. For example "mb 500 import jascii" runs jAsciiDbImport with batch count 500. Any exception
 * prints its stack trace and exits with status 1.
 */
package de.dalrolia.aim.controller.master.convert;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Kommandozeilenaufruf: Optionen gefolgt von einem abschließenden Kommando.
 * :
 * <dl>
 * <dt>[mb &lt;mb&gt;]</dt>
 * <dd>max. batch command execution, -1 for unlimited</dd>
 * <dt>[mf &lt;mf&gt;]</dt>
 * <dd>max. fetch size</dd>
 * </dl>
 */
public class Main {
	private static final String COMMAND_EXPORT = "export";
	private static final String COMMAND_IMPORT = "import";
	private static final Object COMMAND_DATABASE = "database";
	private static final Object DBCOMMAND_REMOVE = "remove";
	private static final Object DBCOMMAND_CREATE = "create";
	
	public static void main(String[] args) {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(args));
		// Without arguments only the usage text is printed.
		if (list.size() == 0) {
			printUsage();
		} else {
			try {
			    Integer maxBatchCount = -1;
			    Integer maxFetchSize = 1000;
			    String option = "";
			    while (list.size() > 0) {
			        // Unknown tokens are dropped and parsing continues, so "foo import jascii"
			        // still imports.
			        option = list.remove(0);
			        // "mb" with no value after it matches no branch and is dropped. A non-numeric
			        // value throws NumberFormatException and exits with status 1.
			        if (option.equals("mb") && list.size() > 0) {
			            option = list.remove(0);
						maxBatchCount = Integer.valueOf(option);
			        } else if (option.equals("mf") && list.size() > 0) {
			            option = list.remove(0);
						maxFetchSize = Integer.valueOf(option);
			        } else if (option.equals("convert") && list.size() == 1) {
			        	String direction = list.remove(0);
			        	if (direction.equals("ascii2jdbc")) {
			    			ConverterA2J converter = new ConverterA2J(maxBatchCount, maxFetchSize);
			    			converter.convertcAsciiToJJdbc();
			    			return;
			        	} else {
			        		printUsage();
			        		return;
			        	}
			        } else if (option.equals(COMMAND_DATABASE) && list.size() == 1) {
		        		String dbCommand = list.remove(0);
			        	if (dbCommand.equals(DBCOMMAND_REMOVE)) {
			    			Converter converter = new Converter(maxBatchCount, maxFetchSize);
			    			converter.dbRemove();
			    			return;
			        	} else if (dbCommand.equals(DBCOMMAND_CREATE)) {
			    			Converter converter = new Converter(maxBatchCount, maxFetchSize);
			    			converter.dbCreate();
			    			return;
			        	} else {
			        		printUsage();
			        		return;
			        	}
			        } else if (option.equals(COMMAND_IMPORT) && list.size() == 1) {
			        	String db = list.remove(0);
			        	if (db.equals("jascii")) {
			    			Converter converter = new Converter(maxBatchCount, maxFetchSize);
			    			converter.jAsciiDbImport();
			    			return;
			        	} else {
			        		printUsage();
			        		return;
			        	}
			        } else if (option.equals(COMMAND_EXPORT) && list.size() == 1) {
			        	String db = list.remove(0);
			        	if (db.equals("jascii")) {
			    			Converter converter = new Converter(maxBatchCount, maxFetchSize);
			    			converter.jAsciiDbExport();
			    			return;
			        	} else {
			        		printUsage();
			        		return;
			        	}
			        } else if (option.equals("cmpfc")) {
			        	CmpFc.cmpFc();
			        	return;
			        }
			    }
			    // Reached when the arguments run out without a recognised command.
			    printUsage();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			} 
		}
	}

	private static void printUsage() {
		System.out.println("Usage: <options> <command>");
		System.out.println("");
		System.out.println("Options:");
		System.out.println("-mb <mb>: max. batch command execution. -1 for unlimited");
		System.out.println("");
		System.out.println("Commands:");
		System.out.println("  convert ascii2jdbc: cascii to jjdbc");
		System.out.println("  import jascii: Import javamaster database from ascii files.");
		System.out.println("  export jascii: Export javamaster database to ascii files.");
	}
}
