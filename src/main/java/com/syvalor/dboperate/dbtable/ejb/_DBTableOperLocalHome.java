/*
 * Local EJB home; its create returns a _DBTableOperLocal and declares only CreateException.
 */
package com.syvalor.dboperate.dbtable.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface _DBTableOperLocalHome extends EJBLocalHome {
    
    _DBTableOperLocal create() throws CreateException;
}
