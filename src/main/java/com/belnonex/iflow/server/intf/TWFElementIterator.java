package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.IteratorElement;

/**
 * A server-side cursor over the rows of one list.
 */
public interface TWFElementIterator
{
	/** The next rows, at most howmany; none at the end. */
	IteratorElement[] getNextN(long howmany) throws ServerOperationFailed;
}
