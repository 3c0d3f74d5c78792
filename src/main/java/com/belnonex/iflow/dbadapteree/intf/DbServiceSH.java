package com.belnonex.iflow.dbadapteree.intf;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the database service bean.
 */
public interface DbServiceSH extends EJBLocalHome {

  /**
   * Returns the local view through which every database call is made.
   */
  DbServiceSR create() throws CreateException;
}
