/*
 * Sits behind a PreparedStatement proxy and counts addBatch calls, running executeBatch and
 * restarting the count once the count exceeds the configured maximum. All other methods are
 * forwarded unchanged to the wrapped statement.
 */
package de.dalrolia.aim.controller.master.convert;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to call an addBatch() on a PreparedStatement.
 */
public class PreparedStatementInvocationHandler implements InvocationHandler
{
	private static final Log LOG = LogFactory.getLog("de.dalrolia.aim.controller.master.convert");

	private int fieldMaxBatchCount;

	private PreparedStatement preparedStatement;
	private int currBatchCount = 0;

	public PreparedStatementInvocationHandler(Connection connection, String insertStatement, int maxBatchCount, int maxFetchSize) throws SQLException {
		fieldMaxBatchCount = maxBatchCount;
		preparedStatement = connection.prepareStatement(insertStatement);
		preparedStatement.setFetchSize(maxFetchSize);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result;

		// Matched by name only, so any addBatch overload takes this path; since addBatch returns
		// void, the proxy ignores the returned value.
		if (method.getName().equals("addBatch")) {
			addBatch();
			result = void.class;
		} else {
			try {
				result = method.invoke(preparedStatement, args);
			} catch (InvocationTargetException e) {
				// Rethrows the statement's own exception, such as an SQLException, instead of the
				// reflection wrapper.
				throw e.getCause();
			} catch (Throwable t) {
				throw new Exception("Invocation failed: " + method.getName() + Arrays.toString(args), t);
			}
		}
		return result;
	}

	private void addBatch() throws SQLException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("addBatch count: " + currBatchCount);
		}
		preparedStatement.addBatch();
		currBatchCount++;
		// A maximum of -1 turns off automatic flushing. With a maximum of 3, the fourth addBatch
		// raises the count to 4, runs the batch and resets the count to zero.
		if (fieldMaxBatchCount != -1 && currBatchCount > fieldMaxBatchCount) {
			preparedStatement.executeBatch();
			currBatchCount = 0;
		}
	}
}
