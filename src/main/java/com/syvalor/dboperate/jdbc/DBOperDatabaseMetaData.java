/*
 * Acts as a client-side proxy for the JDBC DatabaseMetaData interface. Most calls become a
 * JdbcReqObj that holds the method name, the parameter types, the remote object id and the
 * argument values; the shared network client sends it, and the reply object is cast to the
 * interface's return type. Calls that return a ResultSet instead pass the reply's service id and
 * return object to DBOperResultSet.instResultSet. Some calls go through the inherited
 * getRetValueBy0Args helper rather than building the request inline. A few members answer locally
 * with no request: the driver version numbers, getConnection, unwrap and isWrapperFor. The
 * constructor sets the client and remote id once, every request reads them, and finalize hands the
 * id back to the client for closing.
 */
package com.syvalor.dboperate.jdbc;

import com.syvalor.dboperate.jdbc.client.DBOperClientObj;
import com.syvalor.dboperate.jdbc.client.DBOperNetWorkClient;
import com.syvalor.dboperate.jdbc.transfer.JdbcReqObj;
import com.syvalor.dboperate.jdbc.transfer.JdbcRespObj;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Declares no fields and no helper methods of its own, so client, remoteId and getRetValueBy0Args
 * all come from DBOperClientObj; every method here depends on the constructor having set the two
 * fields first.
 */
public class DBOperDatabaseMetaData extends DBOperClientObj implements
		DatabaseMetaData {
	/**
	 * Assigns the inherited fields that every request reads. The remoteId given here is copied
	 * into each JdbcReqObj, so all calls made through this instance target the object that id
	 * names on the other side. Nothing in this class reassigns either field afterwards.
	 */
	public DBOperDatabaseMetaData(DBOperNetWorkClient client, String remoteId) {
		this.client = client;
		this.remoteId = remoteId;
	}

	/**
	 * Uses the inherited helper with the exact JDBC method name and Boolean.class instead of
	 * building a request inline. The helper's Boolean result is unboxed to boolean on return, so a
	 * null result throws NullPointerException here rather than yielding false.
	 */
	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		return this.<Boolean> getRetValueBy0Args("allProceduresAreCallable",
				Boolean.class);
	}

	/**
	 * Same helper path as allProceduresAreCallable; the name string is the only thing that selects
	 * the server-side call, and a misspelling would compile without complaint.
	 */
	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		return this.<Boolean> getRetValueBy0Args("allTablesAreSelectable",
				Boolean.class);
	}

	/**
	 * String.class tells the helper what type to return. A String result is handed back unchanged,
	 * so null reaches the caller as null, unlike the boolean methods where it would fail on
	 * unboxing.
	 */
	@Override
	public String getURL() throws SQLException {
		return this.<String> getRetValueBy0Args("getURL", String.class);
	}

	/**
	 * Same shape as getURL: the name string selects the call, and the String result is returned as
	 * is, including null.
	 */
	@Override
	public String getUserName() throws SQLException {
		return this.<String> getRetValueBy0Args("getUserName", String.class);
	}

	/**
	 * Boolean result through the helper, unboxed on return like allProceduresAreCallable.
	 */
	@Override
	public boolean isReadOnly() throws SQLException {
		return this.<Boolean> getRetValueBy0Args("isReadOnly", Boolean.class);
	}

	/**
	 * This is the first of four null-ordering queries. Each one is requested separately under its
	 * own name, and none is derived locally from another, so they can disagree only if the
	 * server's answers do.
	 */
	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		return this.<Boolean> getRetValueBy0Args("nullsAreSortedHigh",
				Boolean.class);
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		return this.<Boolean> getRetValueBy0Args("nullsAreSortedLow",
				Boolean.class);
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		return this.<Boolean> getRetValueBy0Args("nullsAreSortedAtStart",
				Boolean.class);
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return this.<Boolean> getRetValueBy0Args("nullsAreSortedAtEnd",
				Boolean.class);
	}

	/**
	 * Product name and version are each fetched by their own request; this class does not combine
	 * or cache them.
	 */
	@Override
	public String getDatabaseProductName() throws SQLException {
		return this.<String> getRetValueBy0Args("getDatabaseProductName",
				String.class);
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		return this.<String> getRetValueBy0Args(
				"getDatabaseProductVersion", String.class);
	}

	/**
	 * Asks the server for the driver name rather than using a local constant, unlike the driver
	 * version numbers further down.
	 */
	@Override
	public String getDriverName() throws SQLException {
		return this.<String> getRetValueBy0Args("getDriverName", String.class);
	}

	/**
	 * Fetched remotely, so this string is not tied to the constants returned by
	 * getDriverMajorVersion and getDriverMinorVersion.
	 */
	@Override
	public String getDriverVersion() throws SQLException {
		return this.<String> getRetValueBy0Args("getDriverVersion",
				String.class);
	}

	/**
	 * Answers locally with a fixed 1 and sends no request, which is why, as in the interface, it
	 * declares no SQLException. getDriverVersion above asks the server, so the two are not kept in
	 * step by any code here.
	 */
	@Override
	public int getDriverMajorVersion() {
		return 1;
	}

	/**
	 * Fixed 0, paired with the major version 1 above; together they report 1.0 without touching
	 * the network.
	 */
	@Override
	public int getDriverMinorVersion() {
		return 0;
	}

	/**
	 * This is the first inline request. Both arrays are null, the form every zero-argument inline
	 * call in this class uses. The reply's getRetObj is cast to Boolean and unboxed, so a reply of
	 * another type throws ClassCastException and a null one throws NullPointerException.
	 */
	@Override
	public boolean usesLocalFiles() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("usesLocalFiles", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Same inline shape as usesLocalFiles; only the method name string differs, and it must match
	 * the JDBC name.
	 */
	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("usesLocalFilePerTable", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the group on how unquoted identifiers are handled, one request per question.
	 * Each request carries null class and argument arrays and casts the reply to Boolean.
	 */
	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsMixedCaseIdentifiers",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("storesUpperCaseIdentifiers",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("storesLowerCaseIdentifiers",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("storesMixedCaseIdentifiers",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the quoted-identifier counterparts of the four questions above. Each has a
	 * separate name and its own request; no answer is inferred from the unquoted set.
	 */
	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsMixedCaseQuotedIdentifiers", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"storesUpperCaseQuotedIdentifiers", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"storesLowerCaseQuotedIdentifiers", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"storesMixedCaseQuotedIdentifiers", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The reply is cast to String with no unboxing, so a null quote string from the server passes
	 * straight to the caller.
	 */
	@Override
	public String getIdentifierQuoteString() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getIdentifierQuoteString",
				argClsArr, remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The keyword list comes back as one String, exactly as the reply holds it; no splitting or
	 * trimming happens here.
	 */
	@Override
	public String getSQLKeywords() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getSQLKeywords", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts four function-list queries (numeric, string, system, time/date). Each returns
	 * the server's String unchanged and is fetched by its own request.
	 */
	@Override
	public String getNumericFunctions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getNumericFunctions", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public String getStringFunctions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getStringFunctions", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getSystemFunctions", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getTimeDateFunctions", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The escape string is returned by cast only; callers that build LIKE patterns get whatever
	 * the remote side supplied, null included.
	 */
	@Override
	public String getSearchStringEscape() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getSearchStringEscape", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The reply is cast to String with no local default, so an empty or null value is passed
	 * through as received.
	 */
	@Override
	public String getExtraNameCharacters() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getExtraNameCharacters", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the ALTER TABLE capability pair; add and drop are separate requests.
	 */
	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsAlterTableWithAddColumn",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsAlterTableWithDropColumn",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Boolean reply cast and unboxed; a null reply raises NullPointerException instead of meaning
	 * false.
	 */
	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsColumnAliasing", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Same zero-argument inline request; the answer is purely the server's.
	 */
	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("nullPlusNonNullIsNull", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This overload shares the name "supportsConvert" with the two-argument version below. The
	 * null class array is what marks this request as the no-parameter form.
	 */
	@Override
	public boolean supportsConvert() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsConvert", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * argClsArr records int.class for both parameters, while argArr holds the values autoboxed to
	 * Integer, so the primitive types are carried separately. The class array also separates this
	 * overload from the no-argument one, since both send the same name. fromType comes before
	 * toType in both arrays, and the arrays must stay aligned index by index.
	 */
	@Override
	public boolean supportsConvert(int fromType, int toType)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class, int.class };
		Object[] argArr = new Object[] { fromType, toType };
		JdbcReqObj reqObj = new JdbcReqObj("supportsConvert", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the correlation-name pair; the second query is sent independently and is not
	 * combined with this one.
	 */
	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsTableCorrelationNames",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsDifferentTableCorrelationNames", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the ORDER BY capability pair, each a separate Boolean request.
	 */
	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsExpressionsInOrderBy",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsOrderByUnrelated",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the three GROUP BY queries, each answered by the server on its own.
	 */
	@Override
	public boolean supportsGroupBy() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsGroupBy", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsGroupByUnrelated",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsGroupByBeyondSelect",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Boolean reply with the usual cast; nothing here checks the escape clause locally.
	 */
	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsLikeEscapeClause",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the pair on multiple result sets and multiple transactions, each its own
	 * request.
	 */
	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsMultipleResultSets",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsMultipleTransactions",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Boolean reply, unboxed on return; a non-Boolean reply fails with ClassCastException.
	 */
	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsNonNullableColumns",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the three grammar-level queries (minimum, core, extended), each asked separately
	 * with no local ordering enforced between them.
	 */
	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsMinimumSQLGrammar",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsCoreSQLGrammar", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsExtendedSQLGrammar",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the three ANSI92 level queries. No code here relates their answers; each is
	 * taken from its own reply.
	 */
	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsANSI92EntryLevelSQL",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsANSI92IntermediateSQL",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsANSI92FullSQL", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The long method name is sent verbatim; a mismatch in the string would not be caught when
	 * compiling.
	 */
	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsIntegrityEnhancementFacility", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the three outer-join queries (general, full, limited), each answered separately.
	 */
	@Override
	public boolean supportsOuterJoins() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsOuterJoins", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsFullOuterJoins", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsLimitedOuterJoins",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the three vendor-term queries (schema, procedure, catalog). Each String is
	 * returned as is, including null.
	 */
	@Override
	public String getSchemaTerm() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getSchemaTerm", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getProcedureTerm", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getCatalogTerm", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Boolean reply paired in meaning with getCatalogSeparator below, but the two are fetched by
	 * separate requests.
	 */
	@Override
	public boolean isCatalogAtStart() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("isCatalogAtStart", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The separator is a String cast from the reply with no default supplied when it is null.
	 */
	@Override
	public String getCatalogSeparator() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getCatalogSeparator", argClsArr,
				remoteId, argArr);
		return (String) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts five schema-usage queries (data manipulation, procedure calls, table, index and
	 * privilege definitions). All share the null-array inline form.
	 */
	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsSchemasInDataManipulation",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsSchemasInProcedureCalls",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsSchemasInTableDefinitions", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsSchemasInIndexDefinitions", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsSchemasInPrivilegeDefinitions", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the five catalog-usage queries that mirror the schema group above, again one
	 * request each.
	 */
	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsCatalogsInDataManipulation", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsCatalogsInProcedureCalls",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsCatalogsInTableDefinitions", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsCatalogsInIndexDefinitions", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsCatalogsInPrivilegeDefinitions", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the positioned delete/update pair and SELECT FOR UPDATE, each a separate Boolean
	 * request.
	 */
	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsPositionedDelete",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsPositionedUpdate",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsSelectForUpdate",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Boolean reply through the inline request; stored-procedure support is not inferred from
	 * getProcedures.
	 */
	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsStoredProcedures",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts four subquery-context queries (comparisons, EXISTS, IN, quantified), followed by
	 * correlated subqueries, each fetched on its own.
	 */
	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsSubqueriesInComparisons", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsSubqueriesInExists",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsSubqueriesInIns", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsSubqueriesInQuantifieds", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsCorrelatedSubqueries",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the UNION and UNION ALL pair; the answers are independent requests.
	 */
	@Override
	public boolean supportsUnion() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsUnion", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsUnionAll", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts four queries on keeping cursors and statements open across commit and rollback,
	 * each its own request.
	 */
	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsOpenCursorsAcrossCommit", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsOpenCursorsAcrossRollback", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsOpenStatementsAcrossCommit", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsOpenStatementsAcrossRollback", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This is the first int-returning query. The reply is cast to Integer and then unboxed, so it
	 * must be an Integer instance: a Long or Short holding the same value would throw
	 * ClassCastException, and null would throw NullPointerException.
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxBinaryLiteralLength",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxCharLiteralLength",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxColumnNameLength",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the column-count limits for GROUP BY, index, ORDER BY, SELECT and table. Each
	 * uses the same Integer cast and the same failure on a reply of the wrong type.
	 */
	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxColumnsInGroupBy",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxColumnsInIndex", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxColumnsInOrderBy",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxColumnsInSelect", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxColumnsInTable", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The connection limit is whatever the server reports; no local default replaces zero or any
	 * other value.
	 */
	@Override
	public int getMaxConnections() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxConnections", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxCursorNameLength", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Integer cast then unboxed; the length comes from the server with no local adjustment.
	 */
	@Override
	public int getMaxIndexLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxIndexLength", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxSchemaNameLength", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxProcedureNameLength",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxCatalogNameLength",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This int is paired with doesMaxRowSizeIncludeBlobs next, but the two come from separate
	 * requests.
	 */
	@Override
	public int getMaxRowSize() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxRowSize", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Boolean counterpart to getMaxRowSize, fetched by its own request.
	 */
	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("doesMaxRowSizeIncludeBlobs",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts statement length, statement count and table-name length, each an Integer cast of
	 * a separate reply.
	 */
	@Override
	public int getMaxStatementLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxStatementLength", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxStatements() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxStatements", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxTableNameLength", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxTablesInSelect", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getMaxUserNameLength", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The isolation level comes back as the server's int; no mapping to local constants happens
	 * here.
	 */
	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getDefaultTransactionIsolation",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsTransactions", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The level is boxed to Integer in argArr, while argClsArr keeps int.class so the parameter's
	 * primitive type is carried with the request. Both arrays have one entry.
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int level)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { level };
		JdbcReqObj reqObj = new JdbcReqObj("supportsTransactionIsolationLevel",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts four queries on how DDL and DML mix in transactions, each sent with null arrays.
	 */
	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions()
			throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsDataDefinitionAndDataManipulationTransactions",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly()
			throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsDataManipulationTransactionsOnly", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"dataDefinitionCausesTransactionCommit", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"dataDefinitionIgnoredInTransactions", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This is the first ResultSet query. Three String arguments go in parameter order, and a null
	 * catalog or pattern stays as a null element while its class entry still says String.class.
	 * Both the service id and the return object of the reply are needed, so the response is kept
	 * rather than chained.
	 */
	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern,
			String procedureNamePattern) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				procedureNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getProcedures", argClsArr,
				remoteId, argArr);
		// Unlike the scalar methods, the reply is held in a variable because two of its parts are
		// read below.
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		// The client, the reply's service id and its return object go to instResultSet in that
		// order. Whatever ResultSet that factory builds is returned directly.
		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Four String patterns are sent in parameter order, with matching String.class entries,
	 * followed by the same ResultSet wrapping as getProcedures.
	 */
	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern,
			String procedureNamePattern, String columnNamePattern)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				procedureNamePattern, columnNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getProcedureColumns", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * The types array travels as a single element with class String[].class, so argArr has four
	 * entries to match four classes. A null types array still occupies that fourth slot as null.
	 */
	@Override
	public ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, String[].class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				tableNamePattern, types };
		JdbcReqObj reqObj = new JdbcReqObj("getTables", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * This shares the name "getSchemas" with the two-argument overload near the end. The null
	 * class array selects this no-parameter form.
	 */
	@Override
	public ResultSet getSchemas() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getSchemas", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * No-argument ResultSet query; the reply is wrapped the same way as the patterned ones.
	 */
	@Override
	public ResultSet getCatalogs() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getCatalogs", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Same no-argument ResultSet path as getCatalogs.
	 */
	@Override
	public ResultSet getTableTypes() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getTableTypes", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Four String arguments and four String.class entries, kept index-aligned in catalog, schema,
	 * table, column order.
	 */
	@Override
	public ResultSet getColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				tableNamePattern, columnNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getColumns", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Same four-String layout as getColumns; only the method name and the meaning of the values
	 * differ.
	 */
	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema,
			String table, String columnNamePattern) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, String.class };
		Object[] argArr = new Object[] { catalog, schema, table,
				columnNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getColumnPrivileges", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Three String arguments in parameter order, wrapped into a ResultSet from the reply's service
	 * id and return object.
	 */
	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				tableNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getTablePrivileges", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Mixes types: three String entries, then int.class and boolean.class. For example, scope 1
	 * and nullable true give argArr {catalog, schema, table, Integer 1, Boolean.TRUE} and classes
	 * {String, String, String, int, boolean}. The class array keeps the primitive types that
	 * boxing hides.
	 */
	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema,
			String table, int scope, boolean nullable) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, int.class, boolean.class };
		Object[] argArr = new Object[] { catalog, schema, table, scope,
				nullable };
		JdbcReqObj reqObj = new JdbcReqObj("getBestRowIdentifier", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Three String arguments in catalog, schema, table order, with the standard ResultSet
	 * wrapping.
	 */
	@Override
	public ResultSet getVersionColumns(String catalog, String schema,
			String table) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schema, table };
		JdbcReqObj reqObj = new JdbcReqObj("getVersionColumns", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * This starts three key queries (primary, imported, exported) that share the catalog, schema,
	 * table argument layout.
	 */
	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schema, table };
		JdbcReqObj reqObj = new JdbcReqObj("getPrimaryKeys", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schema, table };
		JdbcReqObj reqObj = new JdbcReqObj("getImportedKeys", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schema, table };
		JdbcReqObj reqObj = new JdbcReqObj("getExportedKeys", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * argArr lists the three primary-side names before the three foreign-side names, following the
	 * parameters. All six classes are String, so swapping the two groups would compile and send
	 * the reverse pairing.
	 */
	@Override
	public ResultSet getCrossReference(String primaryCatalog,
			String primarySchema, String primaryTable, String foreignCatalog,
			String foreignSchema, String foreignTable) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, String.class, String.class, String.class };
		Object[] argArr = new Object[] { primaryCatalog, primarySchema,
				primaryTable, foreignCatalog, foreignSchema, foreignTable };
		JdbcReqObj reqObj = new JdbcReqObj("getCrossReference", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * No-argument ResultSet query wrapped like getCatalogs.
	 */
	@Override
	public ResultSet getTypeInfo() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getTypeInfo", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * unique and approximate are boxed to Boolean in argArr, while argClsArr keeps boolean.class
	 * for both, after three String entries.
	 */
	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table,
			boolean unique, boolean approximate) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, boolean.class, boolean.class };
		Object[] argArr = new Object[] { catalog, schema, table, unique,
				approximate };
		JdbcReqObj reqObj = new JdbcReqObj("getIndexInfo", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * The type code is boxed and sent with int.class, unchanged; no check against ResultSet
	 * constants happens locally.
	 */
	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("supportsResultSetType", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Two int parameters, type then concurrency, each with an int.class entry in the matching
	 * position.
	 */
	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class, int.class };
		Object[] argArr = new Object[] { type, concurrency };
		JdbcReqObj reqObj = new JdbcReqObj("supportsResultSetConcurrency",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts nine single-int queries on visibility and detection of updates, deletes and
	 * inserts. All share this one-entry int.class layout and the Boolean cast.
	 */
	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("ownUpdatesAreVisible", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("ownDeletesAreVisible", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("ownInsertsAreVisible", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("othersUpdatesAreVisible", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("othersDeletesAreVisible",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("othersInsertsAreVisible",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("updatesAreDetected", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("deletesAreDetected", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { type };
		JdbcReqObj reqObj = new JdbcReqObj("insertsAreDetected", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Zero-argument Boolean request, same inline form as the earlier capability queries.
	 */
	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsBatchUpdates", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The int[] types array is sent as one element with int[].class. It stays a primitive array
	 * inside argArr and is not boxed element by element.
	 */
	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern,
			String typeNamePattern, int[] types) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, int[].class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				typeNamePattern, types };
		JdbcReqObj reqObj = new JdbcReqObj("getUDTs", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Throws UnsupportedOperationException, which is unchecked, rather than SQLException; callers
	 * that catch only SQLException will not catch it.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This starts four feature queries (savepoints, named parameters, multiple open results,
	 * generated keys), each a separate Boolean request.
	 */
	@Override
	public boolean supportsSavepoints() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsSavepoints", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsNamedParameters", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsMultipleOpenResults",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsGetGeneratedKeys",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * This starts the three type-hierarchy queries. The first two take three String arguments;
	 * getAttributes takes four.
	 */
	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern,
			String typeNamePattern) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				typeNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getSuperTypes", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				tableNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getSuperTables", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern,
			String typeNamePattern, String attributeNamePattern)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				typeNamePattern, attributeNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getAttributes", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * The holdability code is boxed with an int.class entry and passed through unchanged.
	 */
	@Override
	public boolean supportsResultSetHoldability(int holdability)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { int.class };
		Object[] argArr = new Object[] { holdability };
		JdbcReqObj reqObj = new JdbcReqObj("supportsResultSetHoldability",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Integer cast of the reply; a non-Integer reply throws ClassCastException.
	 */
	@Override
	public int getResultSetHoldability() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getResultSetHoldability", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * These database version numbers are asked of the server, unlike the driver version numbers,
	 * which are local constants.
	 */
	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getDatabaseMajorVersion",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getDatabaseMinorVersion",
				argClsArr, remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * The JDBC version pair is also fetched remotely, one request per number.
	 */
	@Override
	public int getJDBCMajorVersion() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getJDBCMajorVersion", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getJDBCMinorVersion", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Integer cast then unboxed, with the same failure on a null reply as the other int queries.
	 */
	@Override
	public int getSQLStateType() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getSQLStateType", argClsArr,
				remoteId, argArr);
		return (Integer) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Boolean request with null arrays, like the other zero-argument capability queries.
	 */
	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("locatorsUpdateCopy",
				argClsArr, remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("supportsStatementPooling", argClsArr,
				remoteId, argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Runs only if and when the garbage collector finalizes this proxy, so the timing is not under
	 * the caller's control. The remote id is passed to the client's addCloseRemoteObj, the only
	 * place this class asks for release of the remote object. Any exception is swallowed so that
	 * nothing escapes the finalizer.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			client.addCloseRemoteObj(this.remoteId);
		} catch (Exception ex) {
		}
	}

	/**
	 * Always throws an SQLException with no message. This matches isWrapperFor, which reports
	 * false for every interface.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException();
	}

	/**
	 * Returns false for every argument without a request, so no caller is told that unwrap can
	 * succeed.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	/**
	 * The reply is cast to the RowIdLifetime enum; null passes through because no unboxing occurs,
	 * and any other type throws ClassCastException.
	 */
	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getRowIdLifetime", argClsArr,
				remoteId, argArr);
		return (RowIdLifetime) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Two String.class entries select this overload under the shared name "getSchemas", apart from
	 * the no-argument form earlier.
	 */
	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern };
		JdbcReqObj reqObj = new JdbcReqObj("getSchemas", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Zero-argument Boolean request with the long JDBC name sent verbatim.
	 */
	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax()
			throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"supportsStoredFunctionsUsingCallSyntax", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * Same null-array Boolean form; the answer comes only from the server.
	 */
	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj(
				"autoCommitFailureClosesAllResultSets", argClsArr, remoteId,
				argArr);
		return (Boolean) client.invokeRemote(reqObj).getRetObj();
	}

	/**
	 * No-argument ResultSet query, wrapped from the reply like getTypeInfo.
	 */
	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		Class<?>[] argClsArr = null;
		Object[] argArr = null;
		JdbcReqObj reqObj = new JdbcReqObj("getClientInfoProperties",
				argClsArr, remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Three String arguments in parameter order, then the standard ResultSet wrapping.
	 */
	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern,
			String functionNamePattern) throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				functionNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getFunctions", argClsArr, remoteId,
				argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Four String arguments, aligned with four String.class entries, in the same order as
	 * getProcedureColumns.
	 */
	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern,
			String functionNamePattern, String columnNamePattern)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				functionNamePattern, columnNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getFunctionColumns", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}


	/**
	 * Same four-String layout as getColumns, sent under the name getPseudoColumns.
	 */
	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		Class<?>[] argClsArr = new Class<?>[] { String.class, String.class,
				String.class, String.class };
		Object[] argArr = new Object[] { catalog, schemaPattern,
				tableNamePattern, columnNamePattern };
		JdbcReqObj reqObj = new JdbcReqObj("getPseudoColumns", argClsArr,
				remoteId, argArr);
		JdbcRespObj respObj = client.invokeRemote(reqObj);

		return DBOperResultSet.instResultSet(client, respObj.getServiceId(),
				respObj.getRetObj());
	}

	/**
	 * Goes back to the inherited helper used by the first group of methods, with Boolean.class;
	 * the result is unboxed on return, so a null result throws NullPointerException.
	 */
	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return this.<Boolean> getRetValueBy0Args("generatedKeyAlwaysReturned",
				Boolean.class);
	}
}
