/*
 * Reconfigures from an Ediboss configuration and returns a database pool. It may fail with
 * configuration, SQL or I/O errors.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.common.api.IDBIPool;

import java.io.IOException;
import java.sql.SQLException;

public interface IStarter {
	IDBIPool reconfig (final Ediboss eb) throws CfgException, SQLException, IOException;
}
