package com.syvalor.dboperate.jdbc.transfer;

import com.syvalor.dboperate.jdbc.ser.DBBlobInMemory;
import com.syvalor.dboperate.jdbc.server.sql.RemoteSerResultSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * 结果集的一块数据(最多200行),连同元数据传给客户端.
 * <br>流格式:每行前写字节0,然后各列值;读完一块后写1表示还有数据,127表示数据结束.
 * BLOB列写1+int长度+字节,空值写0;其它列以对象序列化写出.
 */
public class SerResultSet implements Externalizable {
    private static final long serialVersionUID = 1L;

    private SerRowSetMetaData metaData;
    private int sendNo;
    private boolean allData;
    private ArrayList<Object[]> rowDataList;
    /**
     * 不缓存时,写出时直接从该结果集读取一块数据
     */
    private transient ResultSet liveResultSet;

    public SerResultSet() {
    }

    public SerResultSet(SerRowSetMetaData metaData, ResultSet liveResultSet, int sendNo) {
        this.metaData = metaData;
        this.liveResultSet = liveResultSet;
        this.sendNo = sendNo;
    }

    public SerResultSet(SerRowSetMetaData metaData, ArrayList<Object[]> rowDataList, int sendNo, boolean allData) {
        this.metaData = metaData;
        this.rowDataList = rowDataList;
        this.sendNo = sendNo;
        this.allData = allData;
    }

    public static void writeToStream(Object obj, int sqlType, ObjectOutput out) throws IOException {
        out.writeObject(obj);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(metaData);
        out.writeInt(sendNo);
        if (liveResultSet != null) {
            RemoteSerResultSet.writeFragmentToStream(liveResultSet, metaData, out);
            return;
        }
        try {
            int colCnt = metaData.getColumnCount();
            for (Object[] row : rowDataList) {
                out.writeByte(0);
                for (int i = 1; i <= colCnt; i++) {
                    int type = metaData.getColumnType(i);
                    if (type == Types.BLOB) {
                        byte[] bytes = row[i - 1] == null ? null
                                : ((DBBlobInMemory) row[i - 1]).getBytes(1, (int) ((DBBlobInMemory) row[i - 1]).length());
                        if (bytes == null) {
                            out.writeByte(0);
                        } else {
                            out.writeByte(1);
                            out.writeInt(bytes.length);
                            out.write(bytes);
                        }
                    } else {
                        writeToStream(row[i - 1], type, out);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        out.writeByte(allData ? 127 : 1);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        metaData = (SerRowSetMetaData) in.readObject();
        sendNo = in.readInt();
        rowDataList = new ArrayList<Object[]>();
        try {
            int colCnt = metaData.getColumnCount();
            int sign;
            while ((sign = in.readByte()) == 0) {
                Object[] row = new Object[colCnt];
                for (int i = 1; i <= colCnt; i++) {
                    if (metaData.getColumnType(i) == Types.BLOB) {
                        if (in.readByte() == 1) {
                            byte[] bytes = new byte[in.readInt()];
                            in.readFully(bytes);
                            row[i - 1] = bytes;
                        }
                    } else {
                        row[i - 1] = in.readObject();
                    }
                }
                rowDataList.add(row);
            }
            allData = (sign == 127);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public SerRowSetMetaData getMetaData() {
        return metaData;
    }

    public boolean isAllData() {
        return allData;
    }

    public ArrayList<Object[]> getRowDataList() {
        return rowDataList;
    }
}
