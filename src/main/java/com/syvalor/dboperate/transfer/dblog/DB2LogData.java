/*
 * Decodes one DB2 log record from raw bytes in native byte order and then turns table-change
 * records into row events on a receiver. The static parse reads the fixed log-manager header, then
 * branches on the record type. For normal and compensation DMS records it locates the RID and the
 * sub-record holding the row image. For commit records it reads the commit time. A caller then
 * invokes parseSelf, which sends commits and aborts to the receiver, or walks the row bytes field
 * by field into a DBTableObject row using the table's field definitions; setAllData can fill the
 * same state from already split values instead of parse.
 */
package com.syvalor.dboperate.transfer.dblog;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.util.CommonUtil;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * One DB2 log record, parsed from the raw record bytes in native byte order.
 */
public class DB2LogData {
    /**
     * These three filter values come from the caller of parse or setAllData, not from the record
     * bytes; only the LSN is printed by toBriefString.
     */
    private long logFilterLsn;
    private int logFilterRecLen;
    private int logFilterSqlcode;

    /**
     * First 4 bytes of the record, its total length; parse subtracts the data offset from it to
     * get the size of a DMS record's data.
     */
    private int logRecSize;
    private int logRecType;
    private int logRecFlag;
    /**
     * Eight bytes at offset 8, read but not used by any decision in this class.
     */
    private long preLogLsn;
    /**
     * Six bytes at offset 16; its hex form, not the array, is the key parseUserData passes to the
     * receiver to find the table object.
     */
    private byte[] sqluTid;
    private String sqluTidStr;

    //head info
    //only the log record types 67 (compensation) and 78 (normal log record)
    // carry the rid,data,compId,functionId,tableSpaceId,tableId
    private int compId;//=1 mean DMS log, = 4 mean dom log
    /**
     * Stored masked to 0..255 by parse, so it compares directly with hex ids such as 0xa1.
     */
    private int functionId;
    private int tablespaceId;
    private int tableId;

    /**
     * Set only for the DMS insert, delete and update function ids that parse handles, or by
     * setAllData.
     */
    private byte[] rid;
    private String ridStr;

    /**
     * Filled only for record types 0x84 and 0x8A, as an unsigned 32-bit value held in a long.
     */
    private long commitTime;

    /**
     * Row image copied from the sub-record; fixedLen is the length of its fixed part, and
     * parseUserData stops before any field that would end beyond it.
     */
    private byte[] dataArr;
    private int fixedLen;

    /**
     * Maps a log record type code to a label for logs; any code not listed gives a text that ends
     * in the decimal value.
     */
    public static final String getRecTypeStr(int recType) {
        switch (recType) {
            case 0x41:
                return "Normal abort";
            case 0x42:
                return "Backout free";
            case 0x43:
                return "Compensation";
            case 0x49:
                return "Heuristic abort";
            case 0x4A:
                return "Load start";
            case 0x4E:
                return "Normal log record";
            case 0x4F:
                return "Backup end";
            case 0x51:
                return "Global pending list";
            case 0x52:
                return "Redo";
            case 0x55:
                return "Undo";
            case 0x56:
                return "System catalog migration begin";
            case 0x57:
                return "System catalog migration end";
            case 0x69:
                return "Information only";
            case 0x6F:
                return "Backup start";
            case 0x71:
                return "Table Space Roll Forward to Point in Time Ends";
            case 0x7B:
                return "MPP prepare";
            case 0x7C:
                return "XA prepare";
            case 0x7D:
                return "Transaction Manager (TM) prepare";
            case 0x84:
                return "Normal commit";
            case 0x85:
                return "MPP subordinate commit";
            case 0x86:
                return "MPP coordinator commit";
            case 0x87:
                return "Heuristic commit";
            case 0x89:
                return "Table Space Roll Forward to Point in Time Starts";
            case 0x8A:
                return "Local pending list";
            case 0x8B:
                return "Application information";
        }

        return "unknown record type:" + recType;
    }

    /**
     * Labels for DMS (compId 1) function ids; because parse masks the id to an unsigned byte, ids
     * at or above 0x80 also match their cases.
     */
    public static final String getDMSFnIdStr(int fnId) {
        switch (fnId) {
            case 0x66:
                return "Add columns to table";
            case 0x68:
                return "Undo add columns";
            case 0x6C:
                return "Undo update partition state";
            case 0x6E:
                return "Undo insert record";
            case 0x6F:
                return "Undo delete record";
            case 0x70:
                return "Undo update record";
            case 0x71:
                return "Alter column";
            case 0x73:
                return "Undo alter column";
            case 0x7A:
                return "Rename a schema or table";
            case 0x7B:
                return "Undo rename a schema or table";
            case 0x7C:
                return "Alter table attribute";
            case 0x80:
                return "Initialize table";
            case 0x83:
                return "Undo insert record to empty page";
            case 0x89:
                return "Update partition state";
            case 0xa1:
                return "Delete record";
            case 0xa2:
                return "Insert record";
            case 0xa3:
                return "Update record";
            case 0xa4:
                return "Delete record to empty page";
            case 0xa5:
                return "Insert record to empty page";
            case 0xa6:
                return "Undo delete record to empty page";
            case 0xa7:
                return "Insert multiple records";
            case 0xa8:
                return "Undo insert multiple records";
        }

        return "unknown dms functionId:" + fnId;
    }

    /**
     * Labels for DOM (compId 4) function ids, used only for the warning that parseSelf logs.
     */
    public static final String getDOMFnIdStr(int fnId) {
        switch (fnId) {
            case 0x2:
                return "Create index";
            case 0x3:
                return "Drop index";
            case 0x4:
                return "Drop table";
            case 0x5:
                return "Undo drop table";
            case 0xb:
                return "Truncate table (import replace)";
            case 0xc:
                return "Activate NOT LOGGED INITIALLY";
            case 0x23:
                return "Reorg table";
            case 0x65:
                return "Create table";
            case 0x82:
                return "Undo create table";
        }

        return "unknown dom functionId:" + fnId;
    }

    /**
     * One-line summary for logging; the second line appears only for DMS records.
     */
    public String toBriefString() {
        String msg = "LSN:" + logFilterLsn +
                ";recordType:" + getRecTypeStr(logRecType) +
                "[" + logRecType +
                "];recordFlag:" + logRecFlag + ";SQLU_TID:" + sqluTidStr +
                ";compId:" + compId;

        if (compId == 1) {
            msg += "\r\nDMS FunctionId:" + getDMSFnIdStr(functionId) + "[" + functionId + "]";
            // fixedLen is above zero only after parseSubRecord or setAllData has also filled
            // dataArr, so dataArr.length is read only when dataArr has been set.
            if (fixedLen > 0) {
                msg += ("RID:" + ridStr +
                        ";UserDataLen:" + dataArr.length +
                        ";fixedLen:" + fixedLen);
            }
        }

        return msg;
    }

    /**
     * Reads only what the record type needs and returns at once; other record types keep just the
     * 24-byte header values, and with no further data the other fields stay at their defaults.
     */
    public static DB2LogData parse(byte[] logRecord, long filterLsn, int filterRecLen, int fliterSqlcode) {
        DB2LogData logData = new DB2LogData();
        logData.logFilterLsn = filterLsn;
        logData.logFilterRecLen = filterRecLen;
        logData.logFilterSqlcode = fliterSqlcode;

        ByteBuffer byteBuffer = ByteBuffer.wrap(logRecord);
        // Multi-byte fields are read in the byte order of the machine running this code, so the
        // record must have been produced in that same order.
        byteBuffer.order(ByteOrder.nativeOrder());

        // Header layout: size(4) type(2) flag(2) previous LSN(8) transaction id(6), 24 bytes in
        // all.
        logData.logRecSize = byteBuffer.getInt();
        logData.logRecType = byteBuffer.getShort();
        logData.logRecFlag = byteBuffer.getShort();
        logData.preLogLsn = byteBuffer.getLong();
        logData.sqluTid = new byte[6];
        byteBuffer.get(logData.sqluTid);
        logData.sqluTidStr = CommonUtil.encodeHex(logData.sqluTid);

        // Start of the component header: 24 for a normal record, 32 for a compensation record, 40
        // for a compensation record whose flag has bit 2 set.
        int logManagerLogRecordHeaderSize = 4 + 2 + 2 + 8 + 6;//24
        // Compensation records (67 = 0x43) have 8 more header bytes, and 8 more again when flag bit
        // 2 is set, before the component header.
        if (logData.logRecType == 67) {//special process for compensation log.
            logManagerLogRecordHeaderSize += 8;
            if ((logData.logRecFlag & 2) != 0) {
                logManagerLogRecordHeaderSize += 8;
            }
        }

        switch (logData.logRecType) {
            case 67:
            case 78: {
                int recordHeadOffset = logManagerLogRecordHeaderSize;

                byteBuffer.position(recordHeadOffset);
                // compId is read as a signed byte; only 1 leads to further parsing here.
                logData.compId = byteBuffer.get();

                if (logData.compId == 1) {//DMS log
                    int recordHeaderSize = 1 + 1 + 2 + 2;
                    // Masking keeps ids at or above 0x80 positive: 0xa1 reads as 161 rather than
                    // -95.
                    logData.functionId = byteBuffer.get() & 0xFF;
                    logData.tablespaceId = byteBuffer.getShort();
                    logData.tableId = byteBuffer.getShort();
                    int recordDataOffset = recordHeadOffset + recordHeaderSize;
                    // Bytes left after the 6-byte DMS header; the update case uses it to derive
                    // the old row length.
                    int recordDataSize = logData.logRecSize - recordDataOffset;

                    int subRecLen, newSubRecordLen, oldSubRecordLen;
                    switch (logData.functionId) {
                        case 0xa1: {//delete record
                            // Insert and delete layout after the DMS header: 2 skipped bytes,
                            // sub-record length(2), log offset(2), RID(6), 2 more skipped bytes,
                            // so the sub-record starts 14 bytes into the data.
                            byteBuffer.position(recordDataOffset + 2);
                            subRecLen = byteBuffer.getShort();
                            byteBuffer.position(byteBuffer.position() + 2);//jump logOffset
                            logData.rid = new byte[6];
                            byteBuffer.get(logData.rid);
                            logData.ridStr = CommonUtil.encodeHex(logData.rid);
                            byteBuffer.getShort();
                            logData.parseSubRecord(byteBuffer, subRecLen);
                            return logData;
                        }
                        case 0xa2: {//insert record
                            byteBuffer.position(recordDataOffset + 2);
                            subRecLen = byteBuffer.getShort();
                            byteBuffer.position(byteBuffer.position() + 2);//jump logOffset
                            logData.rid = new byte[6];
                            byteBuffer.get(logData.rid);
                            logData.ridStr = CommonUtil.encodeHex(logData.rid);
                            byteBuffer.getShort();
                            logData.parseSubRecord(byteBuffer, subRecLen);
                            return logData;
                        }
                        case 0xa3: {//update record
                            byteBuffer.position(recordDataOffset + 2);
                            newSubRecordLen = byteBuffer.getShort();
                            // Worked example: logRecSize 200 and offset 30 give recordDataSize
                            // 170; with newSubRecordLen 60 the old image is 170 + 6 - 40 - 60 = 76
                            // bytes.
                            oldSubRecordLen = recordDataSize + 6 - 40 - newSubRecordLen;
                            logData.rid = new byte[6];
                            // This reduces to recordDataOffset + 26 + oldSubRecordLen; in the
                            // example above that is 30 + 26 + 76 = 132. The RID then fills
                            // 132..137, a short is skipped, and the 60-byte new image runs from
                            // 140 up to 200, the end of the record.
                            int pos = recordDataOffset - 6 + 12 + 8 + oldSubRecordLen + 6 + 6;

                            byteBuffer.position(pos);
                            byteBuffer.get(logData.rid);
                            logData.ridStr = CommonUtil.encodeHex(logData.rid);
                            byteBuffer.getShort();
                            logData.parseSubRecord(byteBuffer, newSubRecordLen);
                            return logData;
                        }
                        case 0xa4: {//delete record to empty page
                            byteBuffer.position(recordDataOffset + 2);
                            subRecLen = byteBuffer.getShort();
                            byteBuffer.position(byteBuffer.position() + 2);
                            logData.rid = new byte[6];
                            byteBuffer.get(logData.rid);
                            logData.ridStr = CommonUtil.encodeHex(logData.rid);
                            // The empty-page variants carry 6 more bytes after the RID, so their
                            // sub-record starts 20 bytes into the data instead of 14.
                            byteBuffer.position(byteBuffer.position() + 6);
                            byteBuffer.getShort();
                            logData.parseSubRecord(byteBuffer, subRecLen);
                            return logData;
                        }
                        case 0xa5: {//insert record to empty page
                            byteBuffer.position(recordDataOffset + 2);
                            subRecLen = byteBuffer.getShort();
                            byteBuffer.position(byteBuffer.position() + 2);
                            logData.rid = new byte[6];
                            byteBuffer.get(logData.rid);
                            logData.ridStr = CommonUtil.encodeHex(logData.rid);
                            byteBuffer.position(byteBuffer.position() + 6);
                            byteBuffer.getShort();
                            logData.parseSubRecord(byteBuffer, subRecLen);
                            return logData;
                        }

                        // Other DMS ids keep only the component header; rid and dataArr stay null
                        // and fixedLen stays 0.
                        default:
                            return logData;
                    }
                } else {
                    return logData;
                }
            }
            case 0x84: {
                int recordDataOffset = logManagerLogRecordHeaderSize;
                byteBuffer.position(recordDataOffset);
                // The mask reads the 4 bytes as unsigned: bytes read as int -1 become 4294967295.
                logData.commitTime = byteBuffer.getInt() & 0xFFFFFFFFL;
                return logData;
            }
            case 0x8A: {
                int recordDataOffset = logManagerLogRecordHeaderSize;
                byteBuffer.position(recordDataOffset);
                logData.commitTime = byteBuffer.getInt() & 0xFFFFFFFFL;
                return logData;
            }
            default:
                return logData;
        }
    }

    /**
     * Reads the sub-record that follows the RID; dataArr and fixedLen are set only when the first
     * byte is 0x00 or 0x10 and the fifth byte is 0x01; otherwise both stay unset.
     */
    private void parseSubRecord(ByteBuffer byteBuffer, int subRecLen) {
        byte recordType = byteBuffer.get();
        //0x04 overflow format is skipped; only 0x00 and 0x10 records carry user data here
        if (recordType == 0x04 || recordType == 0x00 || recordType == 0x10) {
            if (recordType != 0x04) {
                byteBuffer.position(byteBuffer.position() + 3);
                byte updatableRecordType = byteBuffer.get();
                if (updatableRecordType == 0x01) {
                    byteBuffer.get();
                    fixedLen = byteBuffer.getShort();
                    // The header consumed here is 1 + 3 + 1 + 1 + 2 = 8 bytes, so a 60-byte
                    // sub-record yields 52 bytes of row data.
                    int userDataLen = subRecLen - 8;
                    dataArr = new byte[userDataLen];
                    byteBuffer.get(dataArr);
                }
            }
        }
    }

    /**
     * True for the commit, abort, pending list, prepare, backout free and application information
     * types listed in getRecTypeStr.
     */
    public boolean isTransactionLog() {
        if (logRecType == 0x84 ||
                logRecType == 0x87 ||
                logRecType == 0x85 ||
                logRecType == 0x86 ||
                logRecType == 0x41 ||
                logRecType == 0x49 ||
                logRecType == 0x8A ||
                logRecType == 0x51 ||
                logRecType == 0x7C ||
                logRecType == 0x7B ||
                logRecType == 0x7D ||
                logRecType == 0x42 ||
                logRecType == 0x8B)
            return true;
        else
            return false;
    }

    /**
     * True for the catalog migration, load start, backup start and end, and table space
     * roll-forward start and end types.
     */
    public boolean isUtilLog() {
        if (logRecType == 0x56 ||
                logRecType == 0x57 ||
                logRecType == 0x4A ||
                logRecType == 0x4F ||
                logRecType == 0x89 ||
                logRecType == 0x71 ||
                logRecType == 0x6F)
            return true;
        else
            return false;
    }

    /**
     * Fills the object from pre-split values in place of parse: otherProp holds, in order, filter
     * record length, filter sqlcode, record size, type, flag, compId, functionId, tablespace id,
     * table id and fixedLen. allData holds transaction id(6), RID(6), then row data; preLogLsn and
     * commitTime are left unchanged.
     */
    public void setAllData(long logFilterLsn, int[] otherProp, byte[] allData) {
        int index = 0;

        this.logFilterLsn = logFilterLsn;
        this.logFilterRecLen = otherProp[index++];
        this.logFilterSqlcode = otherProp[index++];
        this.logRecSize = otherProp[index++];
        this.logRecType = otherProp[index++];
        this.logRecFlag = otherProp[index++];
        this.compId = otherProp[index++];
        this.functionId = otherProp[index++];
        this.tablespaceId = otherProp[index++];
        this.tableId = otherProp[index++];
        this.fixedLen = otherProp[index++];

        sqluTid = new byte[6];
        System.arraycopy(allData, 0, sqluTid, 0, 6);
        this.sqluTidStr = CommonUtil.encodeHex(sqluTid);

        rid = new byte[6];
        System.arraycopy(allData, 6, rid, 0, 6);
        this.ridStr = CommonUtil.encodeHex(rid);

        // allData must have at least 12 bytes, or the array size is negative and the call throws.
        this.dataArr = new byte[allData.length - 12];
        System.arraycopy(allData, 12, dataArr, 0, dataArr.length);
    }

    public byte[] getDataArr() {
        return dataArr;
    }

    public int getFixedLen() {
        return fixedLen;
    }

    public int getTablespaceId() {
        return tablespaceId;
    }

    public int getTableId() {
        return tableId;
    }

    public long getLogFilterLsn() {
        return logFilterLsn;
    }

    public void setLogFilterLsn(long logFilterLsn) {
        this.logFilterLsn = logFilterLsn;
    }

    public int getLogFilterRecLen() {
        return logFilterRecLen;
    }

    public void setLogFilterRecLen(int logFilterRecLen) {
        this.logFilterRecLen = logFilterRecLen;
    }

    public int getLogFilterSqlcode() {
        return logFilterSqlcode;
    }

    public void setLogFilterSqlcode(int logFilterSqlcode) {
        this.logFilterSqlcode = logFilterSqlcode;
    }

    public int getLogRecSize() {
        return logRecSize;
    }

    public void setLogRecSize(int logRecSize) {
        this.logRecSize = logRecSize;
    }

    public int getLogRecType() {
        return logRecType;
    }

    public void setLogRecType(int logRecType) {
        this.logRecType = logRecType;
    }

    public int getLogRecFlag() {
        return logRecFlag;
    }

    public void setLogRecFlag(int logRecFlag) {
        this.logRecFlag = logRecFlag;
    }

    public byte[] getSqluTid() {
        return sqluTid;
    }

    public void setSqluTid(byte[] sqluTid) {
        this.sqluTid = sqluTid;
    }

    public int getCompId() {
        return compId;
    }

    public void setCompId(int compId) {
        this.compId = compId;
    }

    public int getFunctionId() {
        return functionId;
    }

    public void setFunctionId(int functionId) {
        this.functionId = functionId;
    }

    public byte[] getRid() {
        return rid;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public void setTablespaceId(int tablespaceId) {
        this.tablespaceId = tablespaceId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public void setDataArr(byte[] dataArr) {
        this.dataArr = dataArr;
    }

    public void setFixedLen(int fixedLen) {
        this.fixedLen = fixedLen;
    }

    public String getSqluTidStr() {
        return sqluTidStr;
    }

    public String getRidStr() {
        return ridStr;
    }

    /**
     * These types hold a 4-byte descriptor in the fixed part, an unsigned offset then an unsigned
     * size, pointing at the value elsewhere in dataArr.
     */
    private boolean isVarLenField(int fldType) {
        switch (fldType) {
            case java.sql.Types.VARCHAR:
            case java.sql.Types.BLOB:
            case java.sql.Types.CLOB:
            case java.sql.Types.LONGVARCHAR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds one row to the table object the receiver maps to this transaction and table, then
     * decodes each field in definition order. Each field takes getFixedLenInDB2Log bytes of the
     * fixed part, and currPos advances by that width whatever the type.
     */
    private void parseUserData(int willDo, DB2LogReceiver logRecv) {
        DBTableObject tabObj = logRecv.getDBTabByTransTabId(this.sqluTidStr, tablespaceId, tableId);
        DBTableInfor tabInfo = tabObj.getTabInfo();

        List<TabFieldDef> fldList = tabInfo.getFieldDefs();

        ByteBuffer byteBuffer = ByteBuffer.wrap(dataArr);
        byteBuffer.order(ByteOrder.nativeOrder());

        String msg;
        int currPos = 0;
        // The row's data value acts as a status: TRUE while decoding, FALSE once the row is found
        // malformed, which ends the loop at the next field.
        tabObj.insertNext();
        tabObj.setWillDo(willDo);
        tabObj.getCurrRow().setData(Boolean.TRUE);
        for (int i = 0; i < fldList.size(); i++) {
            Object data = tabObj.getCurrRow().getData();
            if (data != null && Boolean.FALSE.equals(data)) {
                break;
            }

            TabFieldDef fldDef = fldList.get(i);
            // The width includes the trailing null flag byte for nullable fields.
            int fixedLen = fldDef.getFixedLenInDB2Log();
            int nextPos = currPos + fixedLen;

            // Example: with fixedLen 20, fields of width 8 and 8 fit, and a third of width 8 would
            // end at 24, so the row is marked FALSE and decoding stops.
            if (nextPos > this.fixedLen) {
                tabObj.getCurrRow().setData(Boolean.FALSE);
                if (logRecv.logger != null)
                    logRecv.logger.warn("formatted user data error fixed info is exceeding");
                break;
            }

            boolean isNull = false;
            // For nullable fields the last byte of the field's slot is the null flag; a value of 1
            // stores null and skips decoding.
            if (fldDef.getNullable()) {//the last byte is null flag
                isNull = dataArr[nextPos - 1] == 1;
            }
            if (isNull) {
                tabObj.setFieldValue(fldDef.getFieldName(), null);
            } else {
                int type = fldDef.getFieldType();
                int varOffset = 0;
                int varSize = 0;
                // The buffer sits at currPos, so these two reads take the field's descriptor; the
                // offset counts from the start of dataArr.
                if (isVarLenField(fldDef.getFieldType())) {
                    varOffset = byteBuffer.getShort() & 0xFFFF;
                    varSize = byteBuffer.getShort() & 0xFFFF;

                    if (varOffset + varSize > dataArr.length) {
                        tabObj.getCurrRow().setData(Boolean.FALSE);
                        if (logRecv.logger != null)
                            logRecv.logger.warn("formatted user data error!may be tab stuct define info error!");
                        break;
                    }
                }
                switch (type) {
                    case java.sql.Types.DECIMAL://packed decimal
                    case java.sql.Types.NUMERIC: {
                        //low nibble of the last digit byte holds the sign: 0xC is +, 0xD or 0xB is -
                        int signPos = nextPos - 1 - ((fldDef.getNullable()) ? 1 : 0);
                        int sign = ((int) dataArr[signPos]) & 0x0F;

                        if (sign == 0xC) {
                            sign = 0x2B;//+ sign
                        } else if (sign == 0xD || sign == 0xB) {
                            sign = 0x2D;//- sign
                        } else {
                            tabObj.getCurrRow().setData(Boolean.FALSE);
                            msg = "field[" + fldDef.getFieldName() + "] decimal sign[x" + Integer.toHexString(sign) + "] but expect:xC,xD,xB";
                            if (logRecv.logger != null)
                                logRecv.logger.error(msg);
                            // This break leaves only the switch; the FALSE flag set above ends the
                            // field loop on the next pass.
                            break;
                        }

                        StringBuilder sb = new StringBuilder(fldDef.getFieldSize() + 4);
                        sb.append((char) sign);
                        char[] chArr;
                        // Every byte gives two digits except the last, which gives only its high
                        // nibble because the low nibble is the sign.
                        for (int j = currPos; j <= signPos; j++) {
                            chArr = CommonUtil.encodeHex(dataArr[j]);
                            if (j < signPos) {
                                sb.append(chArr);
                            } else {
                                sb.append(chArr[0]);
                            }
                        }

                        //shift the last scale digits right and put the decimal point before them
                        int scale = fldDef.getFieldScale();
                        // Worked example: bytes 12 34 5C with scale 2 build "+12345"; the last
                        // digit is copied to the end, "+123455", the shift gives "+123445", and
                        // the point goes at index 4, giving "+123.45".
                        if (scale > 0) {
                            int len = sb.length();
                            sb.append(sb.charAt(len - 1));
                            for (int j = 1; j < scale; j++) {
                                sb.setCharAt(len - j, sb.charAt(len - j - 1));
                            }
                            sb.setCharAt(len - scale, '.');
                        }

                        tabObj.setFieldValue(fldDef.getFieldName(), new BigDecimal(sb.toString()));
                        break;
                    }
                    case java.sql.Types.SMALLINT:
                        tabObj.setFieldShort(fldDef.getFieldName(), byteBuffer.getShort());
                        break;
                    case java.sql.Types.INTEGER:
                        tabObj.setFieldInt(fldDef.getFieldName(), byteBuffer.getInt());
                        break;
                    case java.sql.Types.BIGINT:
                        tabObj.setFieldLong(fldDef.getFieldName(), byteBuffer.getLong());
                        break;
                    case java.sql.Types.REAL:
                    case java.sql.Types.FLOAT:
                        tabObj.setFieldFloat(fldDef.getFieldName(), byteBuffer.getFloat());
                        break;
                    case java.sql.Types.DOUBLE:
                        tabObj.setFieldDouble(fldDef.getFieldName(), byteBuffer.getDouble());
                        break;
                    case java.sql.Types.CHAR: {//char
                        // Reads getFieldSize bytes from the field start with the platform default
                        // charset.
                        String str = new String(dataArr, currPos, fldDef.getFieldSize());
                        tabObj.setFieldValue(fldDef.getFieldName(), str);
                        break;
                    }
                    case java.sql.Types.VARCHAR: {
                        // The string comes from the descriptor's offset and size, not from the
                        // fixed slot.
                        String str = new String(dataArr, varOffset, varSize);
                        tabObj.setFieldValue(fldDef.getFieldName(), str);
                        break;
                    }
                    case java.sql.Types.DATE: {//yyyy-MM-dd, stored as BCD digit bytes
                        StringBuilder sb = new StringBuilder(10);
                        // Each byte's two hex digits are used as two decimal digits: bytes 0 and 1
                        // give the year, byte 2 the month and byte 3 the day.
                        char[] chArr = CommonUtil.encodeHex(dataArr[currPos]);
                        sb.append(chArr);
                        chArr = CommonUtil.encodeHex(dataArr[currPos + 1]);
                        sb.append(chArr).append('-');
                        chArr = CommonUtil.encodeHex(dataArr[currPos + 2]);
                        sb.append(chArr).append('-');
                        chArr = CommonUtil.encodeHex(dataArr[currPos + 3]);
                        sb.append(chArr);
                        tabObj.setFieldValue(fldDef.getFieldName(), sb.toString());
                        break;
                    }
                    case java.sql.Types.TIME: {//HH:mm:ss, stored as BCD digit bytes
                        StringBuilder sb = new StringBuilder(8);
                        char[] chArr = CommonUtil.encodeHex(dataArr[currPos]);
                        sb.append(chArr).append(':');
                        chArr = CommonUtil.encodeHex(dataArr[currPos + 1]);
                        sb.append(chArr).append(':');
                        chArr = CommonUtil.encodeHex(dataArr[currPos + 2]);
                        sb.append(chArr);
                        tabObj.setFieldValue(fldDef.getFieldName(), sb.toString());
                        break;
                    }
                    case java.sql.Types.TIMESTAMP: {//yyyy-MM-dd HH:mm:ss.SSSSSS, stored as BCD digit bytes
                        StringBuilder sb = new StringBuilder(26);
                        // Ten bytes: year(2), month, day, hour, minute, second, then three bytes
                        // that give the six fractional digits.
                        char[] chArr = CommonUtil.encodeHex(dataArr[currPos]);
                        sb.append(chArr);
                        chArr = CommonUtil.encodeHex(dataArr[currPos + 1]);
                        sb.append(chArr).append('-');

                        chArr = CommonUtil.encodeHex(dataArr[currPos + 2]);
                        sb.append(chArr).append('-');

                        chArr = CommonUtil.encodeHex(dataArr[currPos + 3]);
                        sb.append(chArr).append(' ');

                        chArr = CommonUtil.encodeHex(dataArr[currPos + 4]);
                        sb.append(chArr).append(':');

                        chArr = CommonUtil.encodeHex(dataArr[currPos + 5]);
                        sb.append(chArr).append(':');

                        chArr = CommonUtil.encodeHex(dataArr[currPos + 6]);
                        sb.append(chArr).append('.');

                        sb.append(CommonUtil.encodeHex(dataArr[currPos + 7]))
                                .append(CommonUtil.encodeHex(dataArr[currPos + 8]))
                                .append(CommonUtil.encodeHex(dataArr[currPos + 9]));

                        tabObj.setFieldValue(fldDef.getFieldName(), sb.toString());
                        break;
                    }
                    default:
                        // Setting null rather than FALSE lets the loop go on to the next field,
                        // because the check only stops on FALSE.
                        tabObj.getCurrRow().setData(null);
                        msg = "unsupport field[" + fldDef.getFieldName() + "] type:" + fldDef.getFldTypeName() + "[" + fldDef.getFieldType() + "]";
                        if (logRecv.logger != null)
                            logRecv.logger.warn(msg);
                }
            }

            // Repositioning here means each field's numeric reads start at its own slot, whatever
            // the previous case consumed.
            currPos = nextPos;
            byteBuffer.position(currPos);
        }
    }

    /**
     * Turns a DMS function id into a row action code passed to parseUserData: 3 for the delete
     * kinds, 2 for update, 1 for the insert kinds. Undo ids are ignored and other ids only log a
     * warning.
     */
    private void parseDMSLog(DB2LogReceiver logRecv) {
        switch (functionId) {
            case 0xa1://delete record
            case 0xa4://delete record to empty page
                parseUserData(3, logRecv);//delete
                break;
            case 0xa3://update record
                parseUserData(2, logRecv);
                break;
            case 0xa2://insert record
            case 0xa5://insert record to empty page
                parseUserData(1, logRecv);//insert
                break;
            case 0x6e://undo records, nothing doing
            case 0x6f:
            case 0x70:
            case 0xa6:
                break;
            case 0x7c:
                if (logRecv.logger != null)
                    logRecv.logger.warn("DMS:Alter Table Attribute;tablespaceId:" + this.tablespaceId + ";tableId:" + this.tableId);
                break;
            default:
                if (logRecv.logger != null)
                    logRecv.logger.warn("unsupport dms functionId:" + getDMSFnIdStr(functionId) + "[" + functionId + "]");
        }
    }

    /**
     * Call after parse or setAllData. Commit and local pending list records go to commitTrans,
     * normal abort to rollbackTrans, and normal or compensation records with compId 1 become row
     * changes; every other case only logs when a logger is set.
     */
    public void parseSelf(DB2LogReceiver logRecv) {
        switch (logRecType) {
            case 0x84:
            case 0x8A: {
                logRecv.commitTrans(this);
                break;
            }
            case 0x41:
                logRecv.rollbackTrans(this);
                break;
            case 0x43:
            case 0x4E: {
                if (this.compId == 1) {//dms log
                    parseDMSLog(logRecv);
                } else if (compId == 4) {//dom
                    if (logRecv.logger != null)
                        logRecv.logger.warn("find dom function:" + getDOMFnIdStr(functionId) + "[" + functionId + "]");
                } else {
                    if (logRecv.logger != null)
                        logRecv.logger.warn("unsupport log recordType:" + getRecTypeStr(logRecType) +
                                "[" + logRecType + "];compId:" + compId);
                }
                break;
            }
            default:
                if (logRecv.logger != null)
                    logRecv.logger.warn("unsupport log recordType:" + getRecTypeStr(logRecType) + "[" + logRecType + "]");
        }
    }

    /**
     * Previous LSN read from the record header; setAllData does not set it.
     */
    public long getPreLogLsn() {
        return preLogLsn;
    }

    /**
     * Nonzero only for records parsed as type 0x84 or 0x8A, unless a parse of another type
     * happened to read zero.
     */
    public long getCommitTime() {
        return commitTime;
    }

}
