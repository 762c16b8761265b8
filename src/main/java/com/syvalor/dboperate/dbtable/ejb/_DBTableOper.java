/*
 * Remote EJB component interface that joins the DBTableOperRemote methods with EJBObject.
 */
package com.syvalor.dboperate.dbtable.ejb;

import com.syvalor.dboperate.dbtable.DBTableOperRemote;

import javax.ejb.EJBObject;

public interface _DBTableOper extends DBTableOperRemote ,EJBObject {
    
}
