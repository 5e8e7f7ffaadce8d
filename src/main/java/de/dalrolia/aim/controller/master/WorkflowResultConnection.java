package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.lib.logprot.LogProtRecvPort;
import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageEncodingException;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of this class is created when a component starts a connection to
 * the master and sends the WorkflowResult. The existing logbook is handed over
 * the constructor. As a state variable this class holds a reference to the
 * LogProtocol connection.
 * 
 */
public class WorkflowResultConnection {
	/** log object for class */
	private static Log log = 
		LogFactory.getLog("master.WorkflowResultConnection");
	
	/**
	 * LogProtocol connection to send the data to the component
	 */
	private LogProtRecvPort lprp;
	
	/**
	 * Event id of the incoming connection
	 */
	private long eventId;
	
	/**
	 * The component's logbook handed over from the workflow
	 */
	private ILogbook logbook;
	
	/**
	 * Constructor of the class.
	 * 
	 * @param logbook Logbook, from the workflow, to send error messages to
	 * @param lprp LogProtocol connection to send the data to the component
	 * @param eventId Event id of the incoming connection.
	 */
	public WorkflowResultConnection(ILogbook logbook, LogProtRecvPort lprp, 
									long eventId) {
		this.lprp = lprp;
		this.eventId = eventId;
		this.logbook = logbook;
	}
	
	/**
	 * Creates a WorkflowResult message holding only the header fields.
	 */
	private Message getWFHead(boolean doClose, int rc) {
		Message wfr = new Message("WorkflowResult");
		// eventId is cast to int, so values outside the int range are truncated. The same value
		// fills eventId, jobId and objectId.
		wfr.set("eventId", (int) eventId);
		wfr.set("jobId", (int) eventId);
		wfr.set("objectId", (int) eventId);
		wfr.set("answer", rc);
		// The close flag travels as 1 or 0.
		wfr.set("closeConnection", doClose ? 1 : 0);
		return wfr;
	}
	
	/**
	 * Function to create a WorkflowResult message to send to a component.
	 * @param close flag, if connection should be closed
	 * @param rc return code of the workflow result
	 * @param path path of result
	 * @param compname Name of the component attribute
	 * @return workflow result message
	 */
	private Message getWfrForComp(boolean close, int rc, 
								  String path, String compname) {
		log.debug("start:");
		// The component message is the file message plus a components field.
		Message wfr = getWfrForFile(close, rc, path);
		wfr.set("components", compname);
		log.debug("end:");
		return wfr;
	}

	/**
	 * Reads data from a file on defined path and creates a workflow result for
	 * this data.
	 * 
	 * @param doClose flag, if connection should be closed
	 * @param rc Returncode of the result
	 * @param filename Filename of the file to send
	 * @return workflow result message
	 */
	private Message getWfrForFile(boolean doClose, int rc, String filename) {
		FileInputStream in = null;
		byte[] buf = null;
		Message wfr = getWFHead(doClose, rc);
		
		log.debug("start:");
		
		// The path is set before reading, so the message carries it even when the file cannot be
		// read.
		wfr.set("path", filename != null ? filename : "");
		
		try {
			in = new FileInputStream(filename);
			buf = new byte[in.available()];
			in.read(buf);
			in.close();
			in = null;
			wfr.set("data", buf);
		} catch (IOException e) {
			// On a read failure the message is still returned, only without a data field; the
			// component's logbook gets the warning as well.
			logbook.warning("Cannot send workflow result file data from '" + filename + "', " + e);
			// With debug on, the full stack trace is logged at error level; otherwise only a
			// one-line warning is written.
			if (log.isDebugEnabled()) {
				log.error("Cannot send workflow result file data from '" + filename + "' in Workflow Result!", e);
			} else {
				log.warn("Cannot send workflow result file data from '" + filename + "', " + e);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		
		log.debug("end:");
		
		return wfr;
	}

	/**
	 * Creates a WorkflowResult message holding a text.
	 * 
	 * @param doClose flag, if connection should be closed
	 * @param rc Returncode of the result
	 * @param text text to send to the workflow
	 * @return a workflow result message
	 * @throws MessageEncodingException when the message cannot be created
	 */
	private Message getWfrForText(boolean doClose, int rc, String text) throws
		MessageEncodingException {
	    if (log.isDebugEnabled()) {
	    	log.debug("start: doClose: " + doClose + ", rc: " + rc + 
			          ", text: " + text);
	    }
		
	    Message wfr = getWFHead(doClose, rc);
		
		if (text != null) {
			// getBytes() encodes with the platform default charset. A null text sends no data
			// field at all.
			wfr.set("data", text.getBytes());
		}
		
		if (log.isDebugEnabled()) {
			log.debug("end: " + wfr);
		}
		
		return wfr;
	}
	
	/**
	 * Function to create a workflow result message for sending.
	 * 
	 * @param doClose flag, if connection should be closed.
	 * @param rc result code of the message.
	 */
	private Message getWfr(boolean doClose, int rc) throws IOException,
		   MessageEncodingException {
		// A header-only result: no text means no data field.
		return getWfrForText(doClose, rc, null);
	}

	/**
	 * Sends the WorkflowResult to the component.
	 * 
	 * @param doClose Flag, if the connection should be closed. If the connection
	 * 			should not be closed right now, this can happen later on.
	 * @param rc Returncode of the result
	 * @param path Path, where the results can be found
	 * @param comp Name of the component
	 * @throws MessageEncodingException when there are errors with fields in the
	 * 									message
	 */
	public void sendWfrComp(boolean doClose, int rc, String path, String comp)
		   throws MessageEncodingException {
		Message msg;
		log.debug("start:");
		// Once close() has run, every send is silently dropped apart from a debug line.
		if (isConnected()) {
			msg = getWfrForComp(doClose, rc, path, comp);
			lprp.send(msg);
			// Closing happens after the send, so the closeConnection flag in the message matches
			// what the master does.
			if (doClose) {
				close();
			}
		} else {
			log.debug("Cannot send component. Connection already closed.");
		}
		log.debug("end:");
	}
	
	/**
	 * Sends a plain text file as workflow result to a component.
	 * 
	 * @param doClose flag, wether the connection should be closed after sending
	 * 			the file.
	 * @param rc Returncode of the result
	 * @param filename Name of file to send to the workflow
	 * @throws MessageEncodingException when errors occur with the message 
	 * 									content.
	 */
	public void sendWfrFile(boolean doClose, int rc, String filename)
		   throws MessageEncodingException {
		Message msg;
		log.debug("start:");
		if (isConnected()) {
			msg	= getWfrForFile(doClose, rc, filename);
			// Trace logs the whole message including file data; debug logs only the file name.
			if (log.isTraceEnabled()) {
				log.trace("do send WF file: " + msg);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("do send WF file: " + filename);
				} 
			}
			lprp.send(msg);
			if (doClose) {
				close();
			}
		} else {
			log.debug("Cannot send file. Connection already closed.");
		}
		log.debug("end:");
	}

	/**
	 * Sends a text as a workflow result.
	 * 
	 * @param doClose flag, if connection should be closed after sending
	 * @param rc Returncode of the result
	 * @param text text to send to the workflow
	 * @throws MessageEncodingException when the message cannot be created
	 */
	public void sendWfrText(boolean doClose, int rc, String text)
		   throws MessageEncodingException {
		Message msg;
	    if (log.isDebugEnabled()) {
	    	log.debug("start: doClose: " + doClose + ", rc: " + rc + 
			          ", text: " + text);
	    }
		
		if (isConnected()) {
			msg	= getWfrForText(doClose, rc, text);
			
			if (log.isDebugEnabled()) {
				log.debug("do send WF text: " + msg);
			} 
			
			lprp.send(msg);
			if (doClose) {
				close();
			}
		} else {
			log.debug("Cannot send text. Connection already closed.");
		}
		log.debug("end:");
	}

	/**
	 * Sends a workflow result message without data.
	 * 
	 * @param doClose flag wether this should be the last message to send
	 * @param rc return code of the message
	 * @throws MessageEncodingException when errors occur with the message 
	 * 									content.
	 */
	public void sendWfr(boolean doClose, int rc) throws IOException,
		   MessageEncodingException {
		Message msg;
		
	    if (log.isDebugEnabled()) {
	    	log.debug("start: doClose: " + doClose + ", rc: " + rc);
	    }
		
		if (isConnected()) {
			msg	= getWfr(doClose, rc);
			
			if (log.isDebugEnabled()) {
				log.debug("do send Workflow Result: " + msg);
			} 
			
			lprp.send(msg);
			if (doClose) {
				close();
			}
		} else {
			log.debug("Cannot send text. Connection already closed.");
		}
		log.debug("end:");
	}
	
	
	/**
	 * Returns true if the connection to the component is open, false otherwise.
	 * 
	 * @return true if the connection is open, false otherwise
	 */
	public boolean isConnected() {
		
		if (log.isDebugEnabled()) {
			log.debug("start: " + (lprp != null));
		}
		
		return (lprp != null);
	}
	
	/**
	 * Close the connection to the component.
	 */
	public void close() {
		log.debug("start: ");
		if (lprp != null) {
			log.debug("stopping port.");
			lprp.stopPort();
		}
		// Nulled even when already null, so close() can be called repeatedly and isConnected() is
		// false afterwards.
		lprp = null;
		
		log.debug("end: ");
	}
}
