package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.serveree.impl.serverimpl.ElementIteratorImpl;

/**
 * Makes the server-side objects that the script host objects use.
 */
public class TransportFactory {

    /**
     * @return an iterator, in this process, over the rows of dbObjects that meet select; it
     *         reads them through the database service, in the caller's transaction
     */
    public static TWFElementIterator createElementIterator(String dbObjects, CriteriaStruct[] select,
            String[] project, OrderByStruct[] orderBy, TWFFilter filter) throws ServerOperationFailed {
        // The iterator is built in this process, and its ejbCreate is called directly as an
        // ordinary method to set it up. Nothing remote is involved, so it shares the caller's
        // transaction.
        ElementIteratorImpl iter = new ElementIteratorImpl();
        iter.ejbCreate(dbObjects, select, project, orderBy, filter);
        return iter;
    }
}
