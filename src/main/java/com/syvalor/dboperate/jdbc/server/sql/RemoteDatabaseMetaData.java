package com.syvalor.dboperate.jdbc.server.sql;

import com.syvalor.dboperate.jdbc.server.JdbcRemoteObj;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.dboperate.sqlwrapper.DatabaseMetaDataWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Server-side metadata of a RemoteConnection. Every method that returns a ResultSet returns it as
 * a RemoteSerResultSet, which the client reads through its service id and the serialized rows.
 */
public class RemoteDatabaseMetaData extends DatabaseMetaDataWrapper implements RemoteObject {
    private JdbcRemoteObj remoteInfo = new JdbcRemoteObj();

    public RemoteDatabaseMetaData(RemoteConnection conn, DatabaseMetaData origObj) {
        super(origObj);
        remoteInfo.setParentRemote(conn);
    }

    public String getServiceId() {
        return remoteInfo.getServiceId("dbmeta");
    }

    public RemoteObject getParentRemote() {
        return remoteInfo.getParentRemote();
    }

    public Object getRetObj() {
        return null;
    }

    /**
     * Does nothing: the metadata lives as long as its connection.
     */
    public void close() throws SQLException {
    }

    @Override
    public ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getAttributes(arg0, arg1, arg2, arg3));
    }

    @Override
    public ResultSet getBestRowIdentifier(String arg0, String arg1, String arg2, int arg3, boolean arg4) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getBestRowIdentifier(arg0, arg1, arg2, arg3, arg4));
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        return new RemoteSerResultSet(this, origObj.getCatalogs());
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return new RemoteSerResultSet(this, origObj.getClientInfoProperties());
    }

    @Override
    public ResultSet getColumnPrivileges(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getColumnPrivileges(arg0, arg1, arg2, arg3));
    }

    @Override
    public ResultSet getColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getColumns(arg0, arg1, arg2, arg3));
    }

    @Override
    public ResultSet getCrossReference(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getCrossReference(arg0, arg1, arg2, arg3, arg4, arg5));
    }

    @Override
    public ResultSet getExportedKeys(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getExportedKeys(arg0, arg1, arg2));
    }

    @Override
    public ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getFunctionColumns(arg0, arg1, arg2, arg3));
    }

    @Override
    public ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getFunctions(arg0, arg1, arg2));
    }

    @Override
    public ResultSet getImportedKeys(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getImportedKeys(arg0, arg1, arg2));
    }

    @Override
    public ResultSet getIndexInfo(String arg0, String arg1, String arg2, boolean arg3, boolean arg4) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getIndexInfo(arg0, arg1, arg2, arg3, arg4));
    }

    @Override
    public ResultSet getPrimaryKeys(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getPrimaryKeys(arg0, arg1, arg2));
    }

    @Override
    public ResultSet getProcedureColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getProcedureColumns(arg0, arg1, arg2, arg3));
    }

    @Override
    public ResultSet getProcedures(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getProcedures(arg0, arg1, arg2));
    }

    @Override
    public ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getPseudoColumns(arg0, arg1, arg2, arg3));
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return new RemoteSerResultSet(this, origObj.getSchemas());
    }

    @Override
    public ResultSet getSchemas(String arg0, String arg1) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getSchemas(arg0, arg1));
    }

    @Override
    public ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getSuperTables(arg0, arg1, arg2));
    }

    @Override
    public ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getSuperTypes(arg0, arg1, arg2));
    }

    @Override
    public ResultSet getTablePrivileges(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getTablePrivileges(arg0, arg1, arg2));
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return new RemoteSerResultSet(this, origObj.getTableTypes());
    }

    @Override
    public ResultSet getTables(String arg0, String arg1, String arg2, String[] arg3) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getTables(arg0, arg1, arg2, arg3));
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        return new RemoteSerResultSet(this, origObj.getTypeInfo());
    }

    @Override
    public ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getUDTs(arg0, arg1, arg2, arg3));
    }

    @Override
    public ResultSet getVersionColumns(String arg0, String arg1, String arg2) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getVersionColumns(arg0, arg1, arg2));
    }
}
