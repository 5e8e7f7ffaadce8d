// Stand-in for the maker's common API (de.dalrolia.common.api): the JDBC connection pool the master
// gets from its starter and the accounting gets from JMasterUtil.createDbiPool.
package de.dalrolia.common.api;

import javax.sql.DataSource;

/**
 * A pool of JDBC connections.
 */
public interface IDBIPool {
  /** @return the data source that hands out the pooled connections; closing one gives it back */
  DataSource getDataSource();

  /** @return the number of connections handed out and not yet given back */
  int getInUse();

  /** Shuts the pool down and closes its connections. */
  void close();
}
