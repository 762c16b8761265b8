/*
 * Remote EJB home; its create returns a _DBTableOper or throws CreateException or RemoteException.
 */
package com.syvalor.dboperate.dbtable.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface _DBTableOperHome extends EJBHome {
    
    _DBTableOper create() throws CreateException, RemoteException;
}
