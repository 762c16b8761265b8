package com.syvalor.dboperate.jdbc.transfer;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * 可序列化的结果集元数据,随SerResultSet传给客户端
 */
public class SerRowSetMetaData extends RowSetMetaDataImpl {
    private static final long serialVersionUID = 1L;
}
