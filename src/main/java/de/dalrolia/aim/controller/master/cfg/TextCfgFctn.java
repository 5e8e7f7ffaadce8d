/*
 * Reads a function config file line by line into function entries. Each entry is opened by
 * FCTNCLASS and split into sequences by SEQUENCE; the slaves, limits, command and return-code
 * reactions of a sequence follow as KEY=value lines. load runs from both constructors once the
 * file, logbook and one slave source are set, which is either a TreeSlave of handlers or a plain
 * list of slave entries. Local variables carry the current entry, sequence and return-code chain
 * from line to line, so the order of the lines decides where each value goes. Faulty lines are
 * logged and skipped rather than ending the read, and a lock file is created before reading and
 * deleted after it.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.master.SlaveHandler;
import de.dalrolia.aim.controller.master.TreeSlave;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class loads all functions which should be executed.
 * The executed functions are read from the given config file.
 */

public class TextCfgFctn extends CfgFctn {
    /**
     * Only passed to checkSetLock for its debug and warn output about the lock wait; parse
     * messages go to logbook.
     */
    private static Log log = LogFactory.getLog("master.cfg.TextCfgFctn");
    
    /**
     * Known keys: FCTNCLASS, SEQUENCE and COMMENT are handled at entry level, the rest only while
     * a sequence is open.
     */
    private enum Ident {
        FCTNCLASS,
        COMMENT,

        SEQUENCE,
        USED_CF,
        FCTNCALL,
        SLAVE,
        MAX_CALLS,
        GROUP_NAME,

        MAXSLAVELOAD,
        NICE_PRIO,
        MAX_RETRY,
        CREATE_RESULT,
        HOSTID,

        IN_RCCLASS,
        RCC_REACTION,
        EXC_IN_RCCLASS,
        EXC_RCC_REACTION,
        PRIO
    };

    /**
     * Keys are looked up with the name upper-cased by getParamName, so key names in the file are
     * case-insensitive; filled once by the static block below.
     */
    private static Map<String, Ident> identifier = new Hashtable<String, Ident>(); /* all available commands */
 
    private File file;

    /**
     * Receives info, warnings and errors for skipped or faulty lines; each constructor sets it
     * before load.
     */
    private ILogbook logbook = null;

    /**
     * Null when built from a slave entry list, which switches SLAVE lookup to slaveEntryList.
     */
    private TreeSlave slaves = null;

    /**
     * Set only by the list constructor and searched by name when slaves is null.
     */
    private List<CfgSlaveEntry> slaveEntryList = null;

    
    /* --- set identifiers ------------------------------------------------- */
    static {
        identifier.put("FCTNCLASS", Ident.FCTNCLASS );
        identifier.put("COMMENT", Ident.COMMENT );
        
        identifier.put("SEQUENCE", Ident.SEQUENCE );
        identifier.put("USED_CF", Ident.USED_CF );
        identifier.put("FCTNCALL", Ident.FCTNCALL );
        identifier.put("SLAVE", Ident.SLAVE );
        identifier.put("MAX_CALLS", Ident.MAX_CALLS );
        identifier.put("GROUP_NAME", Ident.GROUP_NAME );
        
        identifier.put("MAXSLAVELOAD", Ident.MAXSLAVELOAD );
        identifier.put("NICE_PRIO", Ident.NICE_PRIO );
        identifier.put("MAX_RETRY", Ident.MAX_RETRY );
        identifier.put("CREATE_RESULT", Ident.CREATE_RESULT );
        identifier.put("HOSTID", Ident.HOSTID );
        
        identifier.put("IN_RCCLASS", Ident.IN_RCCLASS );
        identifier.put("RCC_REACTION", Ident.RCC_REACTION );
        identifier.put("EXC_IN_RCCLASS", Ident.EXC_IN_RCCLASS );
        identifier.put("EXC_RCC_REACTION", Ident.EXC_RCC_REACTION );

        identifier.put("PRIO", Ident.PRIO );
    }

    /**
     * checkSetLock waits while the lock exists, up to 60 attempts of 2 seconds, then creates it
     * and returns it.
     */
    private void load() throws IOException {
        File fctnLock = TextCfg.checkSetLock(logbook, log, Ediboss.fctnPath+".lock");     
        
    	logbook.info("reading " + file.getAbsolutePath());
        // The lock is released before throwing, so a later load does not wait up to 2 minutes for
        // it.
        if (!file.canRead()) {
            if (fctnLock.exists())
                fctnLock.delete();
        	throw new IOException("Can not read " + file.getAbsolutePath());
        }
        // count holds the entries accepted by newEntry and is reported at the end; lineNo also
        // counts blank and comment lines so messages match the file.
        int count=0;
        int  lineNo = 0;
        // Parser state carried across lines; the return-code chain runs IN_RCCLASS, RCC_REACTION,
        // EXC_IN_RCCLASS, EXC_RCC_REACTION, and each step needs the earlier one still set.
        CfgFctnEntry entry = null;
        CfgFctnSequence seq = null;
        CfgRcEntry inRcclass = null;
        CfgFctnRcReaction rcReaction = null;
        CfgRcEntry excInRcclass = null;
        
        // Decodes with the platform default charset; closed in the finally block.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        try {
	        // read lines
	        for(String line = br.readLine(); line != null; line=br.readLine()) {
	            lineNo++; 
	            String tLine = line.trim();
	            
	            // Remove empty or comment line
	            if (tLine.length() <= 0 || tLine.startsWith("#")) {
	                continue;
	            }
	            
	            // check parameter
	            String paramName = TextCfg.getParamName(tLine);
	            // Lines without '=' or starting with '=' give null here, e.g. 'FCTNCALL' or '=x'.
	            if (paramName == null) {
	                logbook.error("no parameter found, line "+ lineNo);
	                continue;
	            }
	            
	            // get identifier
	            Ident id = identifier.get(paramName);
	            
	            // get param
	            String param = null;
	            // The upper-cased value is used for return-code class lookups, so those names
	            // match regardless of case.
	            String uParam = null;
				try {
					param = TextCfg.getParam(tLine);
		            uParam = param.toUpperCase();
				} catch (CfgException e1) {
					logbook.warning(e1.getMessage()+" in line "+ lineNo+", ignored");
				}
	            
	            // check identifier
	            if (id == null) {
	                // An unknown key drops its value after the warning.
	                logbook.warning("unknown parameter" + " " + tLine + " in line " + lineNo);
	                continue;
	            }
	            
	            
	            // A key with an empty value, such as 'SLAVE=', is skipped without a message.
	            if (param != null && param.length() > 0) {
	                // every parameter except FCTNCLASS needs a preceding FCTNCLASS entry
	                if (id != Ident.FCTNCLASS && entry == null) {
	                    // Also reached after a FCTNCLASS that newEntry rejected, so every line up
	                    // to the next FCTNCLASS is dropped.
	                    logbook.error("no FCTNCLASS defined, line: "+ lineNo);
	                    continue;
	                }
	                
	                // The default case of the next switch resets this flag, so FCTNCLASS, SEQUENCE
	                // and COMMENT inside a sequence fall through to the entry-level switch.
	                boolean seqParameter = false;
	                if (seq != null) {
		                seqParameter = true;
	                	switch (id) {
		                	
		                	case SLAVE: {
			                	// Comma-separated list with trimmed names, e.g. 'a, $(BOMSLAVE),
			                	// b' adds slaves a and b and marks the sequence for the BOM slave.
			                	String[] slave = param.split(",");
			                	
			                	for (int x=0; x < slave.length; x++) {
			                		String sl = slave[x].trim();
			                		
			                		if (sl.equals("$(BOMSLAVE)")) {
			                			seq.setBomSlave();
			                			continue;
			                		}

			                		// List mode: the first entry whose name equals the token
			                		// exactly, case included, is added.
			                		if (slaves==null) {
			                			boolean isSlaveEntryFound=false;
			                			Iterator<CfgSlaveEntry> slaveEntryIterator=slaveEntryList.iterator();
			                			while (slaveEntryIterator.hasNext()) {
			                				CfgSlaveEntry slaveEntry=slaveEntryIterator.next();
			                				if (slaveEntry.getName().equals(sl)) {
			                					seq.addSlaveEntry(slaveEntry);
			                					isSlaveEntryFound=true;
			                					break;
			                				}
			                			}
			                			if (!isSlaveEntryFound)
			                				logbook.error("slave "+ sl + " not found, ignored, line " + lineNo);
			                		}
			                		else {
				                		// Tree mode: an unknown name is logged and skipped while
				                		// the remaining names are still added.
				                		SlaveHandler sh = slaves.get(sl);	                		
				                		if (sh == null) {
				    		                logbook.error("slave "+ sl + " not found, ignored, line " + lineNo);
				                		}
				                		else {
				                			seq.addSlave(sh);
				                		}
			                		}
			                		
			                	}
			                	break;
			                }
			                
		                	case MAX_CALLS: {
		                		// getInt reads an optional sign and the leading digits only, so
		                		// '5x' gives 5 and a value without leading digits gives 0.
		                		seq.setMaxCalls(TextCfg.getInt(param));
		                		break;
		                	}
		                	
			                case MAX_RETRY: {
			                	seq.setMaxRetry(TextCfg.getInt(param));
			                	break;
			                }

			                case GROUP_NAME: {
			                	seq.setGroupName(param);
			                	break;
			                }
			                
			                case PRIO: {
			                	seq.setPrio(TextCfg.getInt(param));
			                	break;
			                }
	                		
		                	case FCTNCALL: {
		                		try {
		                			// A CfgException from setCmd is logged and parsing goes on
		                			// with the next line.
		                			seq.setCmd(param);
		                		} catch (CfgException e) {
				                    logbook.error(""+e.getMessage()+", ignored, line "+ lineNo);
		                		}
		                		break;
		                	}		                
		                	
		                	case IN_RCCLASS: {
			                	// An unknown class leaves inRcclass null, so the next RCC_REACTION
			                	// is rejected; earlier reaction state is cleared so it cannot
			                	// attach to this class.
			                	inRcclass = cfgRc.getValue(uParam);
			                	if (inRcclass == null) {
			    	                logbook.error("rcc_name "+ uParam + " not defined, ignored, line " + lineNo);
			                	}
			                	
			                	rcReaction=null;
			                	excInRcclass=null;
			                	break;
		                	}

		                	case RCC_REACTION: {
			                	// RCC_REACTION needs an accepted IN_RCCLASS that no earlier
			                	// RCC_REACTION has used yet.
			                	if (inRcclass == null) {
			    	                logbook.error("no in_rcclass defined, line: "+ lineNo);
			    	                break;
			                	}
			                	
			                	try {
				                	// The reaction stays in rcReaction for later EXC lines, while
				                	// inRcclass is cleared below, so each IN_RCCLASS serves one
				                	// RCC_REACTION.
				                	rcReaction = new CfgFctnRcReaction(param);
				                	seq.addRcClass(inRcclass, rcReaction);
			                	} catch (CfgException e) {
				                    logbook.error(e.getMessage()+", line "+ lineNo);
				                    rcReaction=null;
			                	}
			                	inRcclass=null;
			                	break;
		                	}

		                	case EXC_IN_RCCLASS: {
		                		// rcReaction stays set after use, so IN_RCCLASS=A, RCC_REACTION=r,
		                		// EXC_IN_RCCLASS=B, EXC_RCC_REACTION=s, EXC_IN_RCCLASS=C,
		                		// EXC_RCC_REACTION=t adds both B and C as exceptions to r.
		                		if (rcReaction == null) {
		                			logbook.error("no rcc_reaction defined, line "+ lineNo);
		                			break;
		                		}
		                		
		                		excInRcclass = cfgRc.getValue(uParam);
			                	if (excInRcclass == null) {
		                			logbook.error("exc_in_rcclass "+ uParam + " not defined, ignored, line " + lineNo);
			                	}
			                	break;
		                	}

		                	
		                	case EXC_RCC_REACTION: {
		                		if (excInRcclass == null) {
		            			    	                			logbook.error("no exc_in_rcclass defined, line "+ lineNo);
		                			break;
		                		}
			                	try {
		                			// rcReaction is set here because excInRcclass is only assigned
		                			// after the rcReaction check, and IN_RCCLASS and SEQUENCE
		                			// clear both together.
		                			rcReaction.addReaction(excInRcclass, param);
			                	} catch (CfgException e) {
			                		logbook.error(e.getMessage()+", line "+ lineNo);
			                	}
			                	excInRcclass=null;
			                	break;
		                	}
		                	
		                	// These keys count as sequence parameters, so inside a sequence they
		                	// never reach the entry-level warning.
		                	case CREATE_RESULT: {
		                		// not implemented
		                		break;
		                	}
		                	
		                	case USED_CF: {
		                		// not implemented
		                		break;
		                	}
		                	
		                	case MAXSLAVELOAD: {
		                		// not implemented
		                		break;
		                	}

		                	case NICE_PRIO: {
		                		// not implemented
		                		break;
		                	}

		                	// HOSTID is the only one of these keys that logs a warning.
		                	case HOSTID: {
		                		// not implemented
		                		logbook.warning("parameter "+tLine + " in line " + lineNo + " not implemented");
		                		break;
		                	}

		                	default : seqParameter = false;
		                }
	                }
	                
                	// Reached for entry-level keys, and for every key while no sequence is open;
                	// sequence keys then end in the 'not for FctnClass' warning.
                	if (!seqParameter) {
		                switch (id) {
		                	case FCTNCLASS: {
		                		// Clearing entry when newEntry rejects it makes later lines fail
		                		// the FCTNCLASS check.
		                		entry = new CfgFctnEntry(param, slaves, cfgRc);
		                		
		                		try {
		                			newEntry(entry);
		                			count++;
		                		} catch (CfgException e) {
		                			entry=null;
				                    logbook.error(e.getMessage()+", ignored, line "+ lineNo);
		                		}
		                		// Sequence keys after a FCTNCLASS need a new SEQUENCE line first.
		                		seq=null;
		                		break;
		                	}
		                	
		                	case SEQUENCE: {
		                		seq = new CfgFctnSequence(param, cfgRc);
		                		// entry is set here because the check above skips every
		                		// non-FCTNCLASS key while entry is null.
		                		entry.newSeq(seq);
		                		// Resetting the chain keeps reactions of one sequence from
		                		// attaching to the next.
		                		inRcclass=null;
		                		rcReaction=null;
		                		excInRcclass=null;
		                		break;
		                	}
		                	
		                	case COMMENT: {
		                		break;
		                	}
		                	
		                	default: {
		                		logbook.warning("parameter "+tLine + " in line " + lineNo + " not for FctnClass");
		                	}
		                }
                	}
	            }
	        }
        }
        finally {
	        // Runs even when reading throws, so the reader is always closed.
	        br.close();
        }
        // Releases the lock taken at the start once the reader is closed.
        if (fctnLock.exists())
            fctnLock.delete();
        logbook.info(file.getName()+": "+count+" entries");
        
    }

    /**
     * create new configuration fctn entries using the slave handlers
     * @param slaves
     * @param cfgRc
     * @param file
     */
    public TextCfgFctn(TreeSlave slaves, CfgRc cfgRc, File file) throws IOException, CfgException  {
        // load reads file, slaves and logbook, so they are assigned first; the whole file is
        // parsed inside the constructor.
        super(cfgRc);
        this.file = file;
        this.slaves = slaves;
        logbook = Logbook.getLogbook();
        load();
    }

    /**
     * create new cfg entry for one single slave, a list or many slaves are necessary
     * to read slavename, description and hostid
     * SlaveHandler are not used because this is a master call (and not import for slave)
     * @param slaveEntryList
     * @param cfgRc
     * @param file
     */
    public TextCfgFctn(List<CfgSlaveEntry> slaveEntryList, CfgRc cfgRc, File file) throws IOException  {
        super(cfgRc);
        this.file = file;
        // slaves stays null here, which makes SLAVE lines search this list instead of handlers.
        this.slaveEntryList = slaveEntryList;
        // Parse messages from this constructor go to a DummyLogbook instead of the shared
        // Logbook.getLogbook().
        logbook = new DummyLogbook();
        load();
    }
}
