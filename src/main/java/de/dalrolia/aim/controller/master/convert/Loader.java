/*
 * Thread that loads function calls into a JobHash. The constructor starts the thread, and run
 * opens its own connection from the Ediboss settings. Each result row becomes an Fc added to the
 * map. isReady reports completion and rethrows a stored SQLException, so callers must wait for
 * true before reading the map.
 */
package de.dalrolia.aim.controller.master.convert;

import de.dalrolia.aim.controller.master.cfg.Ediboss;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class Loader extends Thread {
	SQLException ex = null;
	boolean ready = false;
	JobHash jh;
	String sql;
	Ediboss ediboss;
	boolean cmaster;
	
	public Loader(JobHash jh, String sql, Ediboss ediboss, boolean cmaster) {
		this.sql = sql;
		this.jh = jh;
		this.ediboss = ediboss;
		this.cmaster = cmaster;
		start();
	}

	public void run() {
		int fc = 0;
		try {
			Connection con=DriverManager.getConnection(ediboss.getDbUrl(), ediboss.getDbUser(), ediboss.getDbPass());
			try {
				PreparedStatement stmt=con.prepareStatement(this.sql);
				try {
				    ResultSet rs=stmt.executeQuery();
				    try {
				    	while (rs.next()) {
				    		// Column order must be id, step, step retry, seq, seq retry, level,
				    		// text. With cmaster the step retry is increased by one.
				    		if (jh.addFc(new Fc(rs.getInt(1), rs.getInt(2), cmaster ? rs.getInt(3) + 1 : rs.getInt(3),rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getString(7)))) {
				    			// Counts only rows with non-empty text. A call at a position
				    			// already in its job is still counted, though the TreeSet keeps
				    			// the first.
				    			fc++;
				    		}
				    	}
				    } finally {
					    rs.close();
				    }
				} finally {
					// A failure while closing the statement is ignored, so the connection is still
					// closed.
					try {
						stmt.close();
					} catch(SQLException ignore){}
				}
			} finally {
				con.close();
			}
			System.out.println((cmaster ? "cmaster" : "jmaster") + " jobs: " + jh.size() + ", fc: " + fc);
			// Set only after the load and all closes succeed. A failure leaves it false and stores
			// the exception.
			ready = true;
		} catch (SQLException e) {
			ex = e;
		}
	}

	public boolean isReady() throws SQLException  {
		if (ex != null) {
			throw ex;
		}
		return ready;
	}
}
