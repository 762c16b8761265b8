/*
 * Local EJB component interface that joins the DBTableOper methods with EJBLocalObject.
 */
package com.syvalor.dboperate.dbtable.ejb;

import com.syvalor.dboperate.dbtable.DBTableOper;

import javax.ejb.EJBLocalObject;

public interface _DBTableOperLocal extends DBTableOper, EJBLocalObject {

    
}
