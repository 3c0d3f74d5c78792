package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.server.dataobjects.IteratorElement;

import java.rmi.RemoteException;

/**
 * Client handle of a list cursor held by the user agent on the server. The rows are fetched
 * through the user agent proxy that opened the cursor.
 */
public class ElementIteratorProxy
{
	private long _iteratorId;
	private UserAgentProxy _userAgent;

	/**
	 * The id names the cursor on the server. Every call passes it to the user agent given here, so
	 * this handle reaches the cursor only through that agent.
	 */
	public ElementIteratorProxy(long iteratorId, UserAgentProxy userAgent)
	{
		_iteratorId = iteratorId;
		_userAgent = userAgent;
	}

	/** Returns an estimate of the number of rows of the list. */
	public int estimateCount() throws RemoteException, ServerOperationFailed
	{
		Log.println(2, "ElementIteratorProxy.estimateCount");
		return _userAgent.eiEstimateCount(_iteratorId);
	}

	/** Returns the next rows, at most howMany; an empty array at the end of the list. */
	public IteratorElement[] getNextN(long howMany) throws RemoteException, ServerOperationFailed
	{
		// Continues from the cursor's current place on the server; the batch calls below page by
		// row id instead.
		Log.println(2, "ElementIteratorProxy.getNextN");
		return _userAgent.eiGetNextN(_iteratorId, howMany);
	}

	/** Returns at most howMany rows that follow the row with id batchStartId. */
	public IteratorElement[] getNextBatch(long batchStartId, int howMany) throws RemoteException, ServerOperationFailed
	{
		Log.println(2, "ElementIteratorProxy.getNextBatch");
		return _userAgent.eiGetNextBatch(_iteratorId, batchStartId, howMany);
	}

	/** Returns at most howMany rows that precede the row with id batchEndId. */
	public IteratorElement[] getPreviousBatch(long batchEndId, int howMany) throws RemoteException, ServerOperationFailed
	{
		// Rows come back for the id given, counting backwards from it, at most howMany of them.
		Log.println(2, "ElementIteratorProxy.getPreviousBatch");
		return _userAgent.eiGetPreviousBatch(_iteratorId, batchEndId, howMany);
	}

	/** Releases the cursor on the server. */
	public void closeList(String clientContext) throws RemoteException, ServerOperationFailed
	{
		Log.println(2, "ElementIteratorProxy.closeList");
		// The handle keeps its id afterwards. Call this once the list is no longer read.
		_userAgent.closeList(_iteratorId, clientContext);
	}
}
