/*
 * Turns a driver result set into data a remote client receives in fragments of at most
 * FRAGMENT_CNT rows. The constructor first copies the column metadata into a SerRowSetMetaData.
 * With useCache off, getRetObj and fetchMoreData hand SerResultSet the live driver result set
 * together with the fragment number sendNo. With useCache on, rows are read here into rowDataList
 * one fragment at a time, and allData marks when the driver set is used up. writeFragmentToStream
 * writes one fragment to an ObjectOutput.
 */
package com.syvalor.dboperate.jdbc.server.sql;

import com.syvalor.dboperate.RowSetWrapper;
import com.syvalor.dboperate.jdbc.ser.DBBlobInMemory;
import com.syvalor.dboperate.jdbc.ser.DBClob;
import com.syvalor.dboperate.jdbc.server.JdbcRemoteObj;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.dboperate.jdbc.transfer.SerResultSet;
import com.syvalor.dboperate.jdbc.transfer.SerRowSetMetaData;
import com.syvalor.dboperate.sqlwrapper.ResultSetWrapper;
import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

public class RemoteSerResultSet extends ResultSetWrapper implements RemoteObject {

    private static final int FRAGMENT_CNT = 200;

    /**
     * This flag is static, so it applies to every instance at once. While it is false, the
     * constructor and fetchMoreData read no rows themselves.
     */
    protected static boolean useCache = false;///是否在服务端缓存分块数据

    protected boolean allData = false;
    /**
     * Fragment counter: 0 for the fragment from getRetObj, then 1, 2 and so on, because
     * fetchMoreData increments it before use.
     */
    protected int sendNo = 0;
    protected SerRowSetMetaData rowSetMetaData = null;
    protected ArrayList<Object[]> rowDataList = null;

    private transient JdbcRemoteObj remoteInfo = new JdbcRemoteObj();

    public RemoteSerResultSet(RemoteObject pRemote, ResultSet origResultSet) throws SQLException {
        super(origResultSet);
        remoteInfo.setParentRemote(pRemote);
        //处理 rowSetMetaData
        ResultSetMetaData rsmd = origResultSet.getMetaData();
        rowSetMetaData = new SerRowSetMetaData();
        // The metadata must be filled before populateRowData runs, because the column count and
        // types it uses come from it.
        RowSetWrapper.initMetaData(rowSetMetaData, rsmd);
        if (useCache) {
            rowDataList = new ArrayList<Object[]>(FRAGMENT_CNT);
            //处理 rowDataList
            if (populateRowData())
                allData = true;
        }
    }

    public String getServiceId() {
        return remoteInfo.getServiceId("rstset");
    }

    public RemoteObject getParentRemote() {
        return remoteInfo.getParentRemote();
    }

    public Object getRetObj() {
        if (!useCache) {
            SerResultSet srs = new SerResultSet(this.rowSetMetaData,
                    this.origResultSet, sendNo);
            return srs;
        }
        SerResultSet srs = new SerResultSet(this.rowSetMetaData,
                this.rowDataList, sendNo, allData);
        return srs;
    }

    /**
     * Reads one column as a serializable value chosen by its JDBC type. Binary types are read to
     * the end into a byte array, DATE and TIMESTAMP use the typed getters, and BLOB and CLOB are
     * wrapped in DBBlobInMemory and DBClob. A SQL NULL gives null in each of these cases.
     */
    private static Object getObject(ResultSet rs, int colIndex, int type) throws SQLException {
        switch (type) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                InputStream is = rs.getBinaryStream(colIndex);
                if (is != null) {
                    try {
                        StreamUtil.inputStreamMoveOutputStream(is, baos);
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    return baos.toByteArray();
                }
                return null;
            }
            case Types.DATE:
                return rs.getDate(colIndex);// java.sql.Date
            case Types.TIMESTAMP:
                return rs.getTimestamp(colIndex);
            case Types.BLOB: {
                java.sql.Blob blob = rs.getBlob(colIndex);
                return blob != null ? new DBBlobInMemory(blob) : null;
            }
            case Types.CLOB: {
                Clob clob = rs.getClob(colIndex);
                return clob != null ? new DBClob(clob) : null;
            }
            default: {
                // Any other type is returned as the driver gives it. A non-null value that is not
                // Serializable fails with an SQLException naming the column label, type name and
                // class.
                Object objTmp = rs.getObject(colIndex);
                if (objTmp != null
                        && !(objTmp instanceof java.io.Serializable)) {
                    throw new SQLException("field["
                            + rs.getMetaData().getColumnLabel(colIndex) + ","
                            + rs.getMetaData().getColumnTypeName(colIndex)
                            + "],class:[" + objTmp.getClass()
                            + "] is not Serializable!");
                }
                return objTmp;
            }
        }
    }

    /**
     * 读取下一块数据（最多 FRAGMENT_CNT 行）到 rowDataList，结果集读完时返回 true
     */
    private boolean populateRowData() throws SQLException {
        int colCnt = rowSetMetaData.getColumnCount();
        // Example: with exactly 200 rows left, the loop fills all 200 and returns false. The next
        // call then adds no rows and returns true, which leaves an empty fragment marked complete.
        for (int i = 0; i < FRAGMENT_CNT; i++) {
            if (!origResultSet.next()) {
                return true;
            }
            Object[] rowData = new Object[colCnt];
            rowDataList.add(rowData);
            for (int colIndex = 1; colIndex <= colCnt; colIndex++) {
                int type = rowSetMetaData.getColumnType(colIndex);
                rowData[colIndex - 1] = getObject(origResultSet, colIndex, type);
            }
        }
        return false;
    }

    /**
     * Stream layout: each row starts with byte 0. Non-BLOB columns are written by
     * SerResultSet.writeToStream; a BLOB is written as byte 1, its length as an int and its raw
     * bytes, or as byte 0 when it is null. After FRAGMENT_CNT rows a 1 is written and the cursor
     * stays put for the next call; when the rows run out, a 127 ends the stream. Example: 450 rows
     * take three calls, ending with 1, 1 and 127 after 200, 200 and 50 rows. SQL and I/O errors
     * are rethrown as RuntimeException.
     */
    public static void writeFragmentToStream(ResultSet rs, ResultSetMetaData rsmd, ObjectOutput out) {
        try {
            int colCnt = rsmd.getColumnCount();
            int moveCnt = 0;
            while (rs.next()) {
                out.writeByte(0);
                for (int i = 1; i <= colCnt; i++) {
                    int type = rsmd.getColumnType(i);
                    if (type != Types.BLOB) {
                        Object obj = getObject(rs, i, type);
                        SerResultSet.writeToStream(obj, type, out);
                    } else {
                        Blob blob = rs.getBlob(i);
                        if (blob != null) {
                            out.writeByte(1);
                            out.writeInt((int) blob.length());
                            InputStream is = blob.getBinaryStream();
                            try {
                                StreamUtil.inputStreamMoveDataOutput(is, out);
                            } finally {
                                is.close();
                            }
                        } else {
                            out.writeByte(0);
                        }
                    }

                }
                moveCnt++;
                if (moveCnt >= FRAGMENT_CNT) {//存在还有没读完的数据
                    out.writeByte(1);
                    return;
                }
            }
            out.writeByte(127);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public SerResultSet fetchMoreData() throws SQLException {
        if (!useCache) {
            // Without the cache, the same driver result set is passed on again, with only the
            // fragment number advanced.
            return new SerResultSet(this.rowSetMetaData, this.origResultSet, ++sendNo);
        }
        rowDataList.clear();//清空上一块数据
        if (populateRowData()) {
            allData = true;
        }
        SerResultSet srs = new SerResultSet(this.rowSetMetaData,
                this.rowDataList, ++sendNo, allData);
        return srs;
    }

}
