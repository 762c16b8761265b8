/*
 * Implements the JDBC DatabaseMetaData interface as a pure pass-through. The constructor stores a
 * target object, and each method shown forwards its call to that target, with the same arguments
 * in the same order, and returns the target's result unchanged. Nothing is cached, converted or
 * checked, so every call reaches the target anew. Any SQLException or unchecked exception from the
 * target reaches the caller as thrown. Subclasses can override chosen methods to change single
 * answers while the rest keep forwarding through the protected field.
 */
package com.syvalor.dboperate.sqlwrapper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Holds no state besides origObj and uses no synchronization, so its behavior under concurrent
 * calls is whatever the wrapped object offers.
 */
public class DatabaseMetaDataWrapper implements DatabaseMetaData {

    /**
     * Set by the constructor and read by each method. Because it is protected and not final, a
     * subclass may read it or replace it, and a replacement takes effect on the next forwarded
     * call.
     */
    protected DatabaseMetaData origObj;

    /**
     * Accepts the target without a null check. A null stored here only surfaces as a
     * NullPointerException on the first forwarded call, not at construction time.
     */
    public DatabaseMetaDataWrapper (DatabaseMetaData _origObj) {
        origObj = _origObj;
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // Each forwarding method like this one calls origObj on every invocation, so an answer
        // that changes inside the target is seen at once.
        return origObj.allProceduresAreCallable();
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return origObj.allTablesAreSelectable();
    }

    @Override
    public String getURL() throws SQLException {
        // Under JDBC rules the target may return null when it cannot produce a URL; that null is
        // handed back as is.
        return origObj.getURL();
    }

    @Override
    public String getUserName() throws SQLException {
        return origObj.getUserName();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return origObj.isReadOnly();
    }

    /**
     * The four nullsAreSorted methods are each answered separately by the target. The wrapper does
     * not check that their answers agree with one another.
     */
    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return origObj.nullsAreSortedHigh();
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return origObj.nullsAreSortedLow();
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return origObj.nullsAreSortedAtStart();
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return origObj.nullsAreSortedAtEnd();
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return origObj.getDatabaseProductName();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return origObj.getDatabaseProductVersion();
    }

    @Override
    public String getDriverName() throws SQLException {
        return origObj.getDriverName();
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return origObj.getDriverVersion();
    }

    /**
     * Unlike most methods here, this one declares no SQLException, matching the interface, so only
     * an unchecked exception from the target can escape it.
     */
    @Override
    public int getDriverMajorVersion() {
        return origObj.getDriverMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return origObj.getDriverMinorVersion();
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return origObj.usesLocalFiles();
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return origObj.usesLocalFilePerTable();
    }

    /**
     * Each case-handling method from here through storesMixedCaseQuotedIdentifiers is answered on
     * its own by the target. Nothing here reconciles their answers or derives one from another.
     */
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return origObj.supportsMixedCaseIdentifiers();
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return origObj.storesUpperCaseIdentifiers();
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return origObj.storesLowerCaseIdentifiers();
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return origObj.storesMixedCaseIdentifiers();
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return origObj.supportsMixedCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return origObj.storesUpperCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return origObj.storesLowerCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return origObj.storesMixedCaseQuotedIdentifiers();
    }

    /**
     * When identifier quoting is unsupported, JDBC drivers return a single space. Callers building
     * SQL from this string receive that space unchanged.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return origObj.getIdentifierQuoteString();
    }

    /**
     * The result is a comma-separated list of the target's extra keywords, passed on with no
     * parsing, splitting or trimming.
     */
    @Override
    public String getSQLKeywords() throws SQLException {
        return origObj.getSQLKeywords();
    }

    /**
     * This method and the three function-list methods below return comma-separated names straight
     * from the target. Callers must split them themselves.
     */
    @Override
    public String getNumericFunctions() throws SQLException {
        return origObj.getNumericFunctions();
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return origObj.getStringFunctions();
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return origObj.getSystemFunctions();
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return origObj.getTimeDateFunctions();
    }

    /**
     * Callers use this string to escape a literal '_' or '%' in pattern arguments such as
     * tableNamePattern in getTables. For example, with a backslash escape, a table named A_B is
     * passed as A\_B so that it matches only itself.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        return origObj.getSearchStringEscape();
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return origObj.getExtraNameCharacters();
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return origObj.supportsAlterTableWithAddColumn();
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return origObj.supportsAlterTableWithDropColumn();
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return origObj.supportsColumnAliasing();
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return origObj.nullPlusNonNullIsNull();
    }

    /**
     * This overload asks about CONVERT support in general. The two-argument overload below asks
     * about one specific pair of types.
     */
    @Override
    public boolean supportsConvert() throws SQLException {
        return origObj.supportsConvert();
    }

    /**
     * Both codes are java.sql.Types constants and keep their order. For example,
     * supportsConvert(Types.INTEGER, Types.VARCHAR) reaches the target as (4, 12), and swapping
     * them asks about the reverse conversion.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return origObj.supportsConvert(fromType, toType);
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return origObj.supportsTableCorrelationNames();
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return origObj.supportsDifferentTableCorrelationNames();
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return origObj.supportsExpressionsInOrderBy();
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return origObj.supportsOrderByUnrelated();
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return origObj.supportsGroupBy();
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return origObj.supportsGroupByUnrelated();
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return origObj.supportsGroupByBeyondSelect();
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return origObj.supportsLikeEscapeClause();
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return origObj.supportsMultipleResultSets();
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return origObj.supportsMultipleTransactions();
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return origObj.supportsNonNullableColumns();
    }

    /**
     * The grammar and ANSI92 levels are separate calls. The wrapper does not infer a lower level
     * from a higher one, so a true from supportsANSI92FullSQL leaves what
     * supportsANSI92EntryLevelSQL reports up to the target.
     */
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return origObj.supportsMinimumSQLGrammar();
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return origObj.supportsCoreSQLGrammar();
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return origObj.supportsExtendedSQLGrammar();
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return origObj.supportsANSI92EntryLevelSQL();
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return origObj.supportsANSI92IntermediateSQL();
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return origObj.supportsANSI92FullSQL();
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return origObj.supportsIntegrityEnhancementFacility();
    }

    /**
     * supportsOuterJoins, supportsFullOuterJoins and supportsLimitedOuterJoins are each forwarded
     * separately, with no cross-check between them.
     */
    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return origObj.supportsOuterJoins();
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return origObj.supportsFullOuterJoins();
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return origObj.supportsLimitedOuterJoins();
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return origObj.getSchemaTerm();
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return origObj.getProcedureTerm();
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return origObj.getCatalogTerm();
    }

    /**
     * Together with getCatalogSeparator, this fixes how a qualified name is built. With true and
     * ".", catalog sales and table orders give sales.orders; with false, the catalog goes after
     * the table name.
     */
    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return origObj.isCatalogAtStart();
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        return origObj.getCatalogSeparator();
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return origObj.supportsSchemasInDataManipulation();
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return origObj.supportsSchemasInProcedureCalls();
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return origObj.supportsSchemasInTableDefinitions();
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return origObj.supportsSchemasInIndexDefinitions();
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return origObj.supportsSchemasInPrivilegeDefinitions();
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return origObj.supportsCatalogsInDataManipulation();
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return origObj.supportsCatalogsInProcedureCalls();
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return origObj.supportsCatalogsInTableDefinitions();
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return origObj.supportsCatalogsInIndexDefinitions();
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return origObj.supportsCatalogsInPrivilegeDefinitions();
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return origObj.supportsPositionedDelete();
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return origObj.supportsPositionedUpdate();
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return origObj.supportsSelectForUpdate();
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return origObj.supportsStoredProcedures();
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return origObj.supportsSubqueriesInComparisons();
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return origObj.supportsSubqueriesInExists();
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return origObj.supportsSubqueriesInIns();
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return origObj.supportsSubqueriesInQuantifieds();
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return origObj.supportsCorrelatedSubqueries();
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return origObj.supportsUnion();
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return origObj.supportsUnionAll();
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return origObj.supportsOpenCursorsAcrossCommit();
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return origObj.supportsOpenCursorsAcrossRollback();
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return origObj.supportsOpenStatementsAcrossCommit();
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return origObj.supportsOpenStatementsAcrossRollback();
    }

    /**
     * For this and the other getMax methods, JDBC uses 0 to mean no limit or unknown. The target's
     * 0 is returned as is, so callers must not read it as a real limit of zero.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return origObj.getMaxBinaryLiteralLength();
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return origObj.getMaxCharLiteralLength();
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return origObj.getMaxColumnNameLength();
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return origObj.getMaxColumnsInGroupBy();
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return origObj.getMaxColumnsInIndex();
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return origObj.getMaxColumnsInOrderBy();
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return origObj.getMaxColumnsInSelect();
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return origObj.getMaxColumnsInTable();
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return origObj.getMaxConnections();
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return origObj.getMaxCursorNameLength();
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return origObj.getMaxIndexLength();
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return origObj.getMaxSchemaNameLength();
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return origObj.getMaxProcedureNameLength();
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return origObj.getMaxCatalogNameLength();
    }

    /**
     * Read this together with doesMaxRowSizeIncludeBlobs below, which tells whether LONGVARCHAR
     * and LONGVARBINARY columns count toward this byte limit.
     */
    @Override
    public int getMaxRowSize() throws SQLException {
        return origObj.getMaxRowSize();
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return origObj.doesMaxRowSizeIncludeBlobs();
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return origObj.getMaxStatementLength();
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return origObj.getMaxStatements();
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return origObj.getMaxTableNameLength();
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return origObj.getMaxTablesInSelect();
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return origObj.getMaxUserNameLength();
    }

    /**
     * Returns one of the Connection isolation constants, for example 2 for
     * TRANSACTION_READ_COMMITTED. That value can be passed straight to
     * supportsTransactionIsolationLevel below.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        return origObj.getDefaultTransactionIsolation();
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return origObj.supportsTransactions();
    }

    /**
     * For example, level 8 (Connection.TRANSACTION_SERIALIZABLE) goes to the target unchanged. A
     * level outside the known constants is also forwarded without any range check.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return origObj.supportsTransactionIsolationLevel(level);
    }

    /**
     * The transaction-scope methods from here on are independent queries. For instance,
     * dataDefinitionCausesTransactionCommit is not inferred from
     * supportsDataManipulationTransactionsOnly.
     */
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return origObj.supportsDataDefinitionAndDataManipulationTransactions();
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return origObj.supportsDataManipulationTransactionsOnly();
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return origObj.dataDefinitionCausesTransactionCommit();
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return origObj.dataDefinitionIgnoredInTransactions();
    }

    /**
     * The returned ResultSet is the target's own object, not a wrapper. As with every ResultSet
     * returned below, the caller owns it and should close it.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return origObj.getProcedures(catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return origObj.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }

    /**
     * Under JDBC rules, a null catalog or schemaPattern means no narrowing by that part, and a
     * null types array asks for all table types. The same array reference is handed on without
     * copying; getTableTypes lists the valid entries.
     */
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return origObj.getTables(catalog, schemaPattern, tableNamePattern, types);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return origObj.getSchemas();
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        return origObj.getCatalogs();
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return origObj.getTableTypes();
    }

    /**
     * Name patterns accept '%' for any run of characters and '_' for exactly one. For example,
     * tableNamePattern "ORD%" matches ORDERS and ORDER_ITEMS; matching a literal underscore needs
     * the escape from getSearchStringEscape.
     */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return origObj.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    /**
     * Here schema and table are exact names, not patterns; only columnNamePattern is matched as a
     * pattern.
     */
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return origObj.getColumnPrivileges(catalog, schema, table, columnNamePattern);
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return origObj.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
    }

    /**
     * scope takes a bestRow constant, for example 0 for bestRowTemporary or 2 for bestRowSession.
     * nullable set to true also admits nullable columns. Both pass through unvalidated.
     */
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return origObj.getBestRowIdentifier(catalog, schema, table, scope, nullable);
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return origObj.getVersionColumns(catalog, schema, table);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return origObj.getPrimaryKeys(catalog, schema, table);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return origObj.getImportedKeys(catalog, schema, table);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return origObj.getExportedKeys(catalog, schema, table);
    }

    /**
     * The six arguments keep their order: the primary-key side first, then the foreign-key side.
     * Swapping the two triples would ask about the opposite key direction.
     */
    @Override
    public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return origObj.getCrossReference(primaryCatalog, primarySchema, primaryTable, foreignCatalog, foreignSchema, foreignTable);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        return origObj.getTypeInfo();
    }

    /**
     * Setting unique to true limits the rows to unique indexes. Setting approximate to true lets
     * the target return statistics that may be approximate rather than exact.
     */
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return origObj.getIndexInfo(catalog, schema, table, unique, approximate);
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        return origObj.supportsResultSetType(type);
    }

    /**
     * For example, (1003, 1007), that is TYPE_FORWARD_ONLY with CONCUR_READ_ONLY, is forwarded
     * unchanged. The type is not first checked with supportsResultSetType.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return origObj.supportsResultSetConcurrency(type, concurrency);
    }

    /**
     * This method and the eight visibility and detection methods below each take a ResultSet type
     * constant, such as 1004 for TYPE_SCROLL_INSENSITIVE, and forward it unchanged.
     */
    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return origObj.ownUpdatesAreVisible(type);
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return origObj.ownDeletesAreVisible(type);
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return origObj.ownInsertsAreVisible(type);
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return origObj.othersUpdatesAreVisible(type);
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return origObj.othersDeletesAreVisible(type);
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return origObj.othersInsertsAreVisible(type);
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return origObj.updatesAreDetected(type);
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return origObj.deletesAreDetected(type);
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return origObj.insertsAreDetected(type);
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return origObj.supportsBatchUpdates();
    }

    /**
     * types holds Types codes such as 2002 for STRUCT or 2001 for DISTINCT, and null asks for all
     * user-defined types. The array is handed over as the same reference.
     */
    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return origObj.getUDTs(catalog, schemaPattern, typeNamePattern, types);
    }

    /**
     * Returns whatever connection the target reports, not a wrapper of it. Calls made on that
     * connection do not pass through any code in this class.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return origObj.getConnection();
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return origObj.supportsSavepoints();
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return origObj.supportsNamedParameters();
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return origObj.supportsMultipleOpenResults();
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return origObj.supportsGetGeneratedKeys();
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return origObj.getSuperTypes(catalog, schemaPattern, typeNamePattern);
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return origObj.getSuperTables(catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return origObj.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    }

    /**
     * holdability is 1 for HOLD_CURSORS_OVER_COMMIT or 2 for CLOSE_CURSORS_AT_COMMIT.
     * getResultSetHoldability below returns one of the same two codes.
     */
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return origObj.supportsResultSetHoldability(holdability);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return origObj.getResultSetHoldability();
    }

    /**
     * Together with getDatabaseMinorVersion below, this gives the target's server version as two
     * ints, major then minor. getDatabaseProductVersion above gives similar information as a
     * free-form string.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        return origObj.getDatabaseMajorVersion();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return origObj.getDatabaseMinorVersion();
    }

    /**
     * Reports the JDBC version the target implements, as major and minor ints, not any version of
     * this wrapper.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException {
        return origObj.getJDBCMajorVersion();
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return origObj.getJDBCMinorVersion();
    }

    /**
     * Returns the target's SQLSTATE convention code, for example 2 for sqlStateSQL or 1 for
     * sqlStateXOpen.
     */
    @Override
    public int getSQLStateType() throws SQLException {
        return origObj.getSQLStateType();
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return origObj.locatorsUpdateCopy();
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return origObj.supportsStatementPooling();
    }

    /**
     * The request goes only to the target, so this wrapper's own class is never compared with
     * iface here. A call such as unwrap(DatabaseMetaDataWrapper.class) is settled by the target,
     * which sees only its own types.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return origObj.unwrap(iface);
    }

    /**
     * Likewise answered from the target's view alone, so the result reflects the target's class
     * and whatever it wraps.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return origObj.isWrapperFor(iface);
    }

    /**
     * Returns the target's RowIdLifetime enum value untouched, for example ROWID_UNSUPPORTED when
     * the target has no RowId type.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return origObj.getRowIdLifetime();
    }

    /**
     * This overload narrows by catalog and schema pattern, whereas the no-argument getSchemas
     * above lists every schema. Each forwards to the matching overload on the target.
     */
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return origObj.getSchemas(catalog, schemaPattern);
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return origObj.supportsStoredFunctionsUsingCallSyntax();
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return origObj.autoCommitFailureClosesAllResultSets();
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return origObj.getClientInfoProperties();
    }

    /**
     * Functions are listed apart from getProcedures above; the target decides which routines
     * appear in which list.
     */
    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return origObj.getFunctions(catalog, schemaPattern, functionNamePattern);
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return origObj.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return origObj.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    /**
     * Answered by the target independently of supportsGetGeneratedKeys above; neither result is
     * derived from the other here.
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return origObj.generatedKeyAlwaysReturned();
    }
}
