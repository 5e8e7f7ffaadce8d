/*
 * Creates PreparedStatement proxies on one shared connection whose addBatch calls run the pending
 * batch automatically once a count limit is passed; every other call goes straight to the real
 * statement.
 */
package de.dalrolia.aim.controller.master.convert;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * PreparedStatement Factory. Creates a PreparedStatement which takes care of
 * batch count and max.
 */
public class PreparedStatementFactory {
	private final Connection connection;
	private int maxBatchCount;
	private final int maxFetchSize;

	public PreparedStatementFactory(Connection connection, int maxBatchCount, int maxFetchSize) {
		this.connection = connection;
		this.maxBatchCount = maxBatchCount;
		this.maxFetchSize = maxFetchSize;
	}

	/**
	 * The handler prepares the SQL on the connection right away, so SQL errors surface here. The
	 * returned proxy implements only PreparedStatement.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		PreparedStatementInvocationHandler preparedStatementInvocationHandler = new PreparedStatementInvocationHandler(
				connection, sql, maxBatchCount, maxFetchSize);

		PreparedStatement preparedStatement = (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class
				.getClassLoader(), new Class[] { PreparedStatement.class }, preparedStatementInvocationHandler);

		return preparedStatement;
	}
}
