package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.server.dataobjects.TWFFilter;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home (EJB 2.1) of the stateful element iterator bean, bound under the name of the setting
 * ElementIteratorName. Each iterator is created over one query.
 */
public interface ElementIteratorSH extends EJBHome
{
	/**
	 * @param dbObjects the tables or views of the FROM clause
	 * @param select the WHERE conditions
	 * @param project the selected columns; the first one is the row key the iterator pages by
	 * @param orderBy the sort order
	 * @param filter the client filter the query was built from
	 */
	ElementIteratorSR create(String dbObjects, CriteriaStruct[] select, String[] project,
			OrderByStruct[] orderBy, TWFFilter filter) throws CreateException, RemoteException;
}
