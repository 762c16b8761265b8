/*
 * Checks login credentials; a null result rejects the connection.
 */
package com.syvalor.dboperate.jdbc.server;

public interface ValidateDBUser {

	public DBUserInfo validate(String dbName, String user, String password);
}
