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
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern));
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getBestRowIdentifier(catalog, schema, table, scope, nullable));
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
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getColumnPrivileges(catalog, schema, table, columnNamePattern));
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getCrossReference(primaryCatalog, primarySchema, primaryTable, foreignCatalog, foreignSchema, foreignTable));
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getExportedKeys(catalog, schema, table));
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getFunctions(catalog, schemaPattern, functionNamePattern));
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getImportedKeys(catalog, schema, table));
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getIndexInfo(catalog, schema, table, unique, approximate));
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getPrimaryKeys(catalog, schema, table));
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getProcedures(catalog, schemaPattern, procedureNamePattern));
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return new RemoteSerResultSet(this, origObj.getSchemas());
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getSchemas(catalog, schemaPattern));
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getSuperTables(catalog, schemaPattern, tableNamePattern));
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getSuperTypes(catalog, schemaPattern, typeNamePattern));
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return new RemoteSerResultSet(this, origObj.getTableTypes());
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getTables(catalog, schemaPattern, tableNamePattern, types));
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        return new RemoteSerResultSet(this, origObj.getTypeInfo());
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getUDTs(catalog, schemaPattern, typeNamePattern, types));
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return new RemoteSerResultSet(this, origObj.getVersionColumns(catalog, schema, table));
    }
}
