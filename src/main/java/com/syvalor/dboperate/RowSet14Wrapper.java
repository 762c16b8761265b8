/*
 * Creates each row set as a CachedRowSetImpl, for the RowSetWrapper base class. Both factory
 * methods follow the same order: make an empty RowSetMetaDataImpl, attach it to a new cached row
 * set, and then let an inherited helper fill it in. getRowSet also loads the rows from the
 * context. Any SQLException is rethrown as DBException.
 */
package com.syvalor.dboperate;

import com.sun.rowset.CachedRowSetImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.RowSet;
import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;

public class RowSet14Wrapper extends RowSetWrapper {

    @Override
    public int getCount(RowSet rs){
        // The cast assumes the row set came from one of this class's factory methods. Any RowSet
        // that does not implement CachedRowSet throws ClassCastException here.
        CachedRowSet crst=(CachedRowSet)rs;
        return crst.size();
    }

    @Override
    public RowSet getRowSet_OnlyMeta(ResultSet resultSet){
    	try {
	    	RowSetMetaData rowSetMetaData=new RowSetMetaDataImpl();
	        CachedRowSet crst=new CachedRowSetImpl();
	        // The metadata object is attached first and filled afterwards by initMetaData, so the
	        // row set ends up with column definitions but no rows.
	        crst.setMetaData(rowSetMetaData);
	        initMetaData(rowSetMetaData,resultSet.getMetaData());
	        return crst;
    	}catch (SQLException e) {
        	throw new DBException(e);
        }
    }

    @Override
    public RowSet getRowSet(ResultSetWrapperContext context){
        try{
            RowSetMetaData rowSetMetaData=new RowSetMetaDataImpl();
            CachedRowSet crst=new CachedRowSetImpl();
            crst.setMetaData(rowSetMetaData);
            // The same metadata instance that is attached to crst is passed in, so the helper
            // fills columns and rows against one shared object.
            fillRowSetAndMeta(crst, rowSetMetaData, context);
            return crst;
        }catch (SQLException e) {
        	throw new DBException(e);
        }
    }

}
