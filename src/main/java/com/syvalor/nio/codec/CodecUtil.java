/*
 * Static helpers for byte-level protocol handling: matching a prefix, copying byte ranges, finding
 * an end marker in a ByteBuffer, hex-dumping bytes to a log, turning a string into bytes, a
 * table-driven 16-bit CRC, and reading or writing single bits and bit fields in bytes and byte
 * arrays. The methods do not call each other, except that printByteBuffer combines getBytes and
 * getBytesHexDescStr. The only shared state is four read-only lookup tables: two for the CRC and
 * two bit-mask tables. The ByteBuffer methods differ in how they treat position: startsWith and
 * readBytes advance it, findEndToken restores it, and getBytes and crc_16 use absolute gets and
 * never move it.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.codec.sign.EndTokenSign;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 编解码相关工具类
 *
 */
public class CodecUtil
{
  
  /**
   * 监测srcBs 从 startPos位置开始 是否是以sign为开头
   * 
   * @param srcBs
   * @param startPos
   * @param sign
   * @return
   */
  public static boolean startsWith (byte[] srcBs, int startPos, byte[] sign) {
    // The caller must ensure startPos + sign.length <= srcBs.length, or the loop throws
    // ArrayIndexOutOfBoundsException. An empty sign always matches.
    int signLen = sign.length;
    int rawEndIdx = startPos + signLen;
    int signIdx = 0;
    for (int i = startPos; i < rawEndIdx; i++)
      if (srcBs[i] != sign[signIdx++])
        return false;
    return true;
  }
  
  /**
   * bb从pos位置开始是否以sign开头
   * 
   * @param bb
   * @param sign
   * @return
   */
  public static boolean startsWith (ByteBuffer bb, byte[] sign) {
    // Relative gets advance bb's position by one per compared byte, including the byte that
    // mismatched, so on false the position is left part-way into the data. Fewer than sign.length
    // remaining bytes throw BufferUnderflowException.
    int signLen = sign.length;
    for (int i = 0; i < signLen; i++)
      if (bb.get () != sign[i])
        return false;
    return true;
  }
  
  /**
   * 从rawEs 读取 从start位置开始 readLen个长度的数据
   * 
   * @param rawEs
   * @param startPos
   * @param readLen
   * @return
   */
  public static byte[] readBytes (byte[] rawEs, int startPos, int readLen) {
    // Returns a new array, so later changes to rawEs do not show up in the result;
    // System.arraycopy throws if startPos + readLen runs past rawEs.
    byte[] bs = new byte[readLen];
    System.arraycopy (rawEs, startPos, bs, 0, readLen);
    return bs;
  }
  
  /**
   * 读取readLen个长度的数据
   * 
   * @param bb
   * @param readLen
   * @return
   */
  public static byte[] readBytes (ByteBuffer bb, int readLen) {
    byte[] bs = new byte[readLen];
    // Fills the whole array from the current position and advances bb by readLen; it throws
    // BufferUnderflowException if fewer bytes remain.
    bb.get (bs);
    return bs;
  }
  
  /**
   * 找到结束标识的位置 <br>
   * 调用后 bb的position还原
   * 
   * @param bb
   * @param endToken
   *          结束标识
   * @param checkLen
   *          check的最大长度
   * @param cb
   *          检查每个位置首字节是否合法, 可为null
   * @return >=0 表示 结束标识的位置; -1 表示 未找到endToken, 且剩余长度已 >= checkLen, 或首字节不合法;
   *         -2 表示 未找到endToken, 且剩余长度不足checkLen
   */
  public static int findEndToken (ByteBuffer bb, byte[] endToken, int checkLen, EndTokenSign.CheckByte cb) {
    // Saved so the finally block can put the position back on every exit, including the early -1
    // return and exceptions.
    int bbPo = bb.position ();
    int retIdx = -1;
    int tokenLen = endToken.length;
    try {
      byte[] chkToken = new byte[tokenLen];
      
      int checkIdxNum = 0;
      int endIdxNum;
      // Only the first checkLen bytes, or all remaining bytes if fewer, are searched, and the
      // token must fit wholly inside them. Example: 5 remaining, checkLen 100, token length 2
      // gives endIdxNum 4, so offsets 0..3 are tried. When endIdxNum <= 0 the loop is skipped.
      int remainLen = bb.remaining ();
      if (remainLen > checkLen)
        endIdxNum = checkLen - (tokenLen - 1);
      else
        endIdxNum = remainLen - (tokenLen - 1);
      for (; checkIdxNum < endIdxNum; checkIdxNum++) {//遍历，寻找结束符

        // Reads tokenLen bytes at offset checkIdxNum; this advances the position by tokenLen,
        // which the else branch undoes.
        bb.get (chkToken);
        
        boolean equal = true;
        for (int i = 0; i < tokenLen; i++) {
          if (endToken[i] != chkToken[i]) {
            equal = false;
            break;
          }
        }
        if (equal) {//找到结束符
          // Returns an absolute buffer index, not an offset. Example: position 10 and a match at
          // offset 3 give 13.
          retIdx = bbPo + checkIdxNum;
          break;
        }
        else {//未找到endCode : endCode未找到有可能是 前面的byte[]中出现了类似结束符
              //如果前一个byte不符合要求则标示后续数据不符合要求，退出
          if (cb != null && !cb.checkIt (chkToken[0]))//第一个byte就不合法 直接返回
            return -1;//直接未找到
          // Rewinds to one byte past the start of the failed window, so the search slides by a
          // single byte and can find tokens that overlap a partial match.
          bb.position (bbPo + 1 + checkIdxNum);
        }
      }
      
      if (retIdx == -1) {//未找到结束符
        // -1 means the whole checkLen window was searched and more data cannot help. -2 means
        // fewer than checkLen bytes were available, so the caller may retry once more data
        // arrives.
        if (remainLen >= checkLen)//已达到checkLen仍未找到
          return -1;
        else // 数据不足checkLen
          return -2;
      }
    }
    finally {
      bb.position (bbPo);
    }
    return retIdx;
  }
  
  /**
   * 获取bb 中 从bbPoPo到bbPoEn的byte
   * 
   * @param bb
   * @param bbPoPo
   * @param bbPoEn
   * @return
   */
  public static byte[] getBytes (ByteBuffer bb, int bbPoPo, int bbPoEn) {
    // bbPoEn is exclusive and both bounds are absolute indexes; bb.get(i) leaves the position and
    // limit unchanged.
    int len = bbPoEn - bbPoPo;
    byte[] bs = new byte[len];
    int idx = 0;
    for (int i = bbPoPo; i < bbPoEn; i++) {
      bs[idx++] = bb.get (i);
    }
    return bs;
  }
  
  /**
   * 获取bytes字节 可显示的十六进制字符的表示形式
   * 
   * @param bs
   * @return
   */
  public static String getBytesHexDescStr (byte[] bs) {
    // Formats 16 bytes per row: hex digits first, then the same bytes as text, with each row ended
    // by CRLF. Example: 20 bytes give a full row of 16 and a row of 4.
    final int chunkNum = 16;
    int bsLen = bs.length;
    
    StringBuilder sbf = new StringBuilder (256);
    for (int pos = 0; pos < bsLen;) {
      int len = chunkNum;
      int canLen = bsLen - pos;
      if (len > canLen)
        len = canLen;
      CommonUtil.encodeHex (bs, pos, len, sbf);
      // A short final row is padded with two spaces per missing byte, so the text column starts at
      // the same place on each row.
      for (int i = len; i < chunkNum; i++) {
        sbf.append ("  ");
      }
      
      sbf.append ("  ");
      
      // Decodes with the platform default charset. CR and LF become '.' so the text column does
      // not break the row layout.
      String str = new String (bs, pos, len);
      str = str.replace ('\r', '.').replace ('\n', '.');
      sbf.append (str).append ("\r\n");
      
      pos += len;
    }
    return sbf.toString ();
  }
  
  /**
   * 以十六进制形式输出bb 中 从bbPoPo到bbPoEn的byte到日志
   * 
   * @param bb
   * @param bbPoPo
   * @param bbPoEn
   * @param preDesc
   * @param logger
   * @param logLevel
   *          4 输出为error, 否则输出为warn
   */
  public static void printByteBuffer (ByteBuffer bb, int bbPoPo, int bbPoEn, String preDesc, AbstractLogger logger, int logLevel) {
    byte[] bs = getBytes (bb, bbPoPo, bbPoEn);
    // Only LOGLEVEL_ERROR goes to error; every other level, including unknown values, is logged as
    // a warning.
    if (logLevel == AbstractLogger.LOGLEVEL_ERROR)
      AbstractLogger.errorMsg (logger, preDesc + "\r\n" + getBytesHexDescStr (bs));
    else
      AbstractLogger.warnMsg (logger, preDesc + "\r\n" + getBytesHexDescStr (bs));
  }
  
  public static byte[] toBytes (String string, String charset) {
    // A null or empty charset falls back to the platform default encoding. An unknown charset name
    // is rethrown unchecked, so callers need no try block.
    if (charset == null || charset.length () == 0)
      return string.getBytes ();
    try {
      return string.getBytes (charset);
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException (e);
    }
  }
  
  /** CRC高位字节值表 */
  private static int auchCRCHi[] = { 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41, 0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40,
                                    0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40, 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
                                    0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40, 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
                                    0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41, 0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40,
                                    0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40, 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
                                    0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41, 0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40,
                                    0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41, 0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40,
                                    0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40, 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
                                    0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40, 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
                                    0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41, 0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40,
                                    0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41, 0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40,
                                    0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40, 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
                                    0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41, 0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40,
                                    0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40, 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
                                    0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40, 0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
                                    0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41, 0x01, 0xc0, 0x80, 0x41, 0x00, 0xc1, 0x81, 0x40 };
  
  /** CRC低位字节值表 */
  private static int auchCRCLo[] = { 0x00, 0xc0, 0xc1, 0x01, 0xc3, 0x03, 0x02, 0xc2, 0xc6, 0x06, 0x07, 0xc7, 0x05, 0xc5, 0xc4, 0x04,
                                    0xcc, 0x0c, 0x0d, 0xcd, 0x0f, 0xcf, 0xce, 0x0e, 0x0a, 0xca, 0xcb, 0x0b, 0xc9, 0x09, 0x08, 0xc8,
                                    0xd8, 0x18, 0x19, 0xd9, 0x1b, 0xdb, 0xda, 0x1a, 0x1e, 0xde, 0xdf, 0x1f, 0xdd, 0x1d, 0x1c, 0xdc,
                                    0x14, 0xd4, 0xd5, 0x15, 0xd7, 0x17, 0x16, 0xd6, 0xd2, 0x12, 0x13, 0xd3, 0x11, 0xd1, 0xd0, 0x10,
                                    0xf0, 0x30, 0x31, 0xf1, 0x33, 0xf3, 0xf2, 0x32, 0x36, 0xf6, 0xf7, 0x37, 0xf5, 0x35, 0x34, 0xf4,
                                    0x3c, 0xfc, 0xfd, 0x3d, 0xff, 0x3f, 0x3e, 0xfe, 0xfa, 0x3a, 0x3b, 0xfb, 0x39, 0xf9, 0xf8, 0x38,
                                    0x28, 0xe8, 0xe9, 0x29, 0xeb, 0x2b, 0x2a, 0xea, 0xee, 0x2e, 0x2f, 0xef, 0x2d, 0xed, 0xec, 0x2c,
                                    0xe4, 0x24, 0x25, 0xe5, 0x27, 0xe7, 0xe6, 0x26, 0x22, 0xe2, 0xe3, 0x23, 0xe1, 0x21, 0x20, 0xe0,
                                    0xa0, 0x60, 0x61, 0xa1, 0x63, 0xa3, 0xa2, 0x62, 0x66, 0xa6, 0xa7, 0x67, 0xa5, 0x65, 0x64, 0xa4,
                                    0x6c, 0xac, 0xad, 0x6d, 0xaf, 0x6f, 0x6e, 0xae, 0xaa, 0x6a, 0x6b, 0xab, 0x69, 0xa9, 0xa8, 0x68,
                                    0x78, 0xb8, 0xb9, 0x79, 0xbb, 0x7b, 0x7a, 0xba, 0xbe, 0x7e, 0x7f, 0xbf, 0x7d, 0xbd, 0xbc, 0x7c,
                                    0xb4, 0x74, 0x75, 0xb5, 0x77, 0xb7, 0xb6, 0x76, 0x72, 0xb2, 0xb3, 0x73, 0xb1, 0x71, 0x70, 0xb0,
                                    0x50, 0x90, 0x91, 0x51, 0x93, 0x53, 0x52, 0x92, 0x96, 0x56, 0x57, 0x97, 0x55, 0x95, 0x94, 0x54,
                                    0x9c, 0x5c, 0x5d, 0x9d, 0x5f, 0x9f, 0x9e, 0x5e, 0x5a, 0x9a, 0x9b, 0x5b, 0x99, 0x59, 0x58, 0x98,
                                    0x88, 0x48, 0x49, 0x89, 0x4b, 0x8b, 0x8a, 0x4a, 0x4e, 0x8e, 0x8f, 0x4f, 0x8d, 0x4d, 0x4c, 0x8c,
                                    0x44, 0x84, 0x85, 0x45, 0x87, 0x47, 0x46, 0x86, 0x82, 0x42, 0x43, 0x83, 0x41, 0x81, 0x80, 0x40 };
  
  /**
   * CRC校验码，16位的码
   * 
   * @param byteArr
   * @param start
   * @param length
   * @return CRC是个16位值
   */
  public static int crc_16 (byte[] byteArr, int start, int length) {
    // Both CRC halves start at 0xff, so a zero length returns 0xFFFF.
    int uchCRCHi = 0xff;
    int uchCRCLo = 0xff;
    int uIndex; // CRC循环中的索引
    int endIdx = start + length;
    for (int i = start; i < endIdx; i++) {// 传输消息缓冲区
      // The 0x00ff mask turns the signed byte into 0..255, so the index, XORed with the 8-bit high
      // half, stays inside the 256-entry tables.
      uIndex = uchCRCHi ^ (0x00ff & byteArr[i]); // 计算CRC
      uchCRCHi = uchCRCLo ^ auchCRCHi[uIndex];
      uchCRCLo = auchCRCLo[uIndex];
    }
    // Both halves are kept within 8 bits by the tables, so the result is always in 0..0xFFFF with
    // the high half in the upper byte.
    return (uchCRCHi << 8 | uchCRCLo);
  }
  
  /**
   * CRC校验码，16位的码
   * 
   * @param bb
   * @param start
   * @param length
   * @return CRC是个16位值
   */
  public static int crc_16 (ByteBuffer bb, int start, int length) {
    int uchCRCHi = 0xff;
    int uchCRCLo = 0xff;
    int uIndex; // CRC循环中的索引
    int endIdx = start + length;
    for (int i = start; i < endIdx; i++) {// 传输消息缓冲区
      // The same algorithm as the array overload, but start is an absolute buffer index and
      // absolute gets leave bb's position unchanged.
      uIndex = uchCRCHi ^ (0x00ff & bb.get (i)); // 计算CRC
      uchCRCHi = uchCRCLo ^ auchCRCHi[uIndex];
      uchCRCLo = auchCRCLo[uIndex];
    }
    return (uchCRCHi << 8 | uchCRCLo);
  }
  
  /**
   * 测试srcButes 第idx个bit 是否是1
   * 
   * @param testByte
   * @param bitIdx
   *          0~7, left -> right (索引低位 到 索引高位)
   * @return
   */
  public static boolean testByteBit (byte testByte, int bitIdx) {
    if (bitIdx < 0 || bitIdx >= 8)
      throw new IllegalArgumentException ("bitIdx[" + bitIdx + "] is invalid");
    // Index 0 is the least significant bit. Example: testByte 0x05 with bitIdx 2 gives mask 4 and
    // returns true.
    int mask = bitMaskArr[bitIdx];
    return (testByte & mask) == mask;
  }
  
  /**
   * 把return byte 的值设置为byte,第idx个位为b
   * 
   * @param testByte
   * @param bitIdx
   *          0~7, left -> right (索引低位 到 索引高位)
   * @return
   */
  public static byte setByteBitAndReturn (byte testByte, int bitIdx, boolean b) {
    if (bitIdx < 0 || bitIdx >= 8)
      throw new IllegalArgumentException ("bitIdx[" + bitIdx + "] is invalid");
    int mask = bitMaskArr[bitIdx];
    // The byte is passed by value, so the caller must use the returned byte; the argument does not
    // change.
    if (b)
      return (byte) (testByte | mask);
    else
      return (byte) (testByte & ~mask);
  }
  
  /**
   * 测试srcButes 中 包含 第idx个bit， 是否是1<br>
   * 注意: 索引从低向高走 (0,1,2,3,4,5,6,7,8,9,10,....) 低位在 右侧
   * 
   * @param testByteArr
   * @param bitIdx
   *          0 ~ testByteArr.length*8-1
   * @return
   */
  public static boolean testBytesBit (byte[] testByteArr, int bitIdx) {
    int len = testByteArr.length * 8;
    if (bitIdx < 0 || bitIdx >= len)
      throw new IllegalArgumentException ("bitIdx[" + bitIdx + "] is invalid");
    // Bit n lives in byte n/8 at bit n%8, counting from the least significant bit. Example: bitIdx
    // 10 tests mask 4 of testByteArr[1].
    byte testByte = testByteArr[bitIdx / 8];
    
    int mask = bitMaskArr[bitIdx % 8];
    return (testByte & mask) == mask;
  }
  
  /**
   * while testByte bit 以低处向高处索引 0,1,2,3,4,5,6,7
   */
  private static int[] bitMaskArr = new int[] {
                                      1, 2, 4, 8, 16, 32, 64, 128
                                      };
  
  /**
   * 
   * @param testByteArr
   * @param bitIdx
   *          0 ~ testByteArr.length*8-1
   * @param b
   */
  public static void setBytesBit (byte[] testByteArr, int bitIdx, boolean b) {
    int len = testByteArr.length * 8;
    if (bitIdx < 0 || bitIdx >= len)
      throw new IllegalArgumentException ("bitIdx[" + bitIdx + "] is invalid");
    byte testByte = testByteArr[bitIdx / 8];
    
    int mask = bitMaskArr[bitIdx % 8];
    // Changes the array in place; bits other than the one addressed are kept.
    if (b)
      testByteArr[bitIdx / 8] = (byte) (testByte | mask);
    else
      testByteArr[bitIdx / 8] = (byte) (testByte & ~mask);
  }
  
  /**
   * Entry n-1 is the mask of the n low bits (2^n - 1). Example: index 2 holds 7 for a 3-bit field.
   */
  private static int[] bitRangeMaskArr = new int[] {
                                           1, 3, 7, 15, 31, 63, 127, 255
                                           };
  
  /**
   * 从srcByte中 从bitIdx开始 读取 bitLen个长度的数据
   * 
   * @param srcByte
   * @param bitIdx
   * @param bitLen
   * @return
   */
  public static int getIntFromByte (byte srcByte, int bitIdx, int bitLen) {
    if (bitIdx < 0 || bitLen < 1 || bitIdx + bitLen > 8)
      throw new IllegalArgumentException ("bitIdx[" + bitIdx + "],bitLen[" + bitLen + "] is invalid");
    int mask = bitRangeMaskArr[bitLen - 1];
    // The shift sign-extends a negative byte, but the mask removes those bits because bitIdx +
    // bitLen <= 8. Example: 0xB4 (10110100) with bitIdx 2 and bitLen 3 gives 101 = 5.
    int retValue = srcByte >> bitIdx;
    return retValue & mask;
  }
  
  /**
   * 从srcByteArr中 从bitIdx开始 读取 bitLen个长度的数据<br>
   * 注意: 索引从低向高走 (0,1,2,3,4,5,6,7,8,9,10,....) 低位在 右侧
   * 
   * @param srcByteArr
   * @param bitIdx
   * @param bitLen
   * @param bigEndian
   * @return
   */
  public static Integer getIntFromBytes (byte[] srcByteArr, int bitIdx, int bitLen, boolean bigEndian) {
    int srcLen = srcByteArr.length * 8;
    // At most the first 32 bits are addressable, however long the array is, so the result fits in
    // an int; a full 32-bit read can come out negative.
    int len = srcLen >= 32 ? 32 : srcLen;
    if (bitIdx < 0 || bitLen < 1 || bitIdx + bitLen > len)
      throw new IllegalArgumentException ("bitIdx[" + bitIdx + "],bitLen[" + bitLen + "] is invalid");
    int value = 0;
    int bitEndIdx = (bitLen + bitIdx - 1);
    int byteMaxIdx = bitEndIdx / 8;
    int byteMaxBitIdx = bitEndIdx % 8;
    int byteMinIdx = bitIdx / 8;
    int byteMinBitIdx = bitIdx % 8;
    if (byteMaxIdx == byteMinIdx) {//在一个字节 内
      // Field inside one byte: masking with bitRangeMaskArr[byteMaxBitIdx] keeps bits 0..end, and
      // the unsigned shift drops the bits below the start. Example: bitIdx 11, bitLen 3 reads bits
      // 3..5 of byte 1.
      value = srcByteArr[byteMinIdx] & 0xff;
      value &= bitRangeMaskArr[byteMaxBitIdx];
      return value >>> byteMinBitIdx;
    }
    else if (byteMinBitIdx == 0 && byteMaxBitIdx == 7) {//头尾刚好在整个字节上
      // Multi-byte fields are read only when they start and end on byte boundaries. Example: bytes
      // {0x12, 0x34} with bitIdx 0 and bitLen 16 give 0x1234 big-endian and 0x3412 little-endian.
      if (bigEndian) {
        for (int i = byteMinIdx; i <= byteMaxIdx; i++) {
          value |= (srcByteArr[i] & 0xff) << 8 * (byteMaxIdx - i);
        }
      }
      else {//小端字节序列
        for (int i = byteMinIdx; i <= byteMaxIdx; i++) {
          value |= (srcByteArr[i] & 0xff) << 8 * (i - byteMinIdx);        
        }
      }
      return value;
    }
    else {
      // A field that crosses bytes but is not byte-aligned at both ends is not supported.
      throw new RuntimeException ("across byte!");
    }
  }
  
  /**
   * 向 srcByteArr 中从bitIdx开始的bitLen个位置 设置iNum <br>
   * 注意: 索引从低向高走 (0,1,2,3,4,5,6,7,8,9,10,....) 低位在 右侧
   * 
   * @param srcByteArr
   * @param bitIdx
   * @param bitLen
   * @param bigEndian
   * @param iNum
   */
  public static void setIntToBytes (byte[] srcByteArr, int bitIdx, int bitLen, boolean bigEndian, int iNum) {
    
    int srcLen = srcByteArr.length * 8;
    int len = srcLen >= 32 ? 32 : srcLen;
    // Same bounds as getIntFromBytes, so a value written here can be read back with the same
    // bitIdx, bitLen and byte order.
    if (bitIdx < 0 || bitLen < 1 || bitIdx + bitLen > len)
      throw new IllegalArgumentException ("bitIdx[" + bitIdx + "],bitLen[" + bitLen + "] is invalid");
    int bitEndIdx = (bitLen + bitIdx - 1);
    int byteMaxIdx = bitEndIdx / 8;
    int byteMaxBitIdx = bitEndIdx % 8;
    int byteMinIdx = bitIdx / 8;
    int byteMinBitIdx = bitIdx % 8;
    if (byteMaxIdx != byteMinIdx) {
      if (byteMinBitIdx == 0 && byteMaxBitIdx == 7) {//头尾刚好在整个字节上
        if (bigEndian) {
          for (int i = byteMaxIdx; i >= byteMinIdx; i--) {
            // Big-endian puts the lowest byte of iNum at byteMaxIdx. Each cast keeps 8 bits, and
            // bits of iNum beyond bitLen are dropped. Example: 0x1234 over bits 0..15 gives {0x12,
            // 0x34}.
            srcByteArr[i] = (byte) (iNum >> 8 * (byteMaxIdx - i));
          }
        }
        else {//小端字节序列
          for (int i = byteMinIdx; i <= byteMaxIdx; i++) {
            // Little-endian puts the lowest byte of iNum first. Example: 0x1234 over bits 0..15
            // gives {0x34, 0x12}.
            srcByteArr[i] = (byte) (iNum >> 8 * (i - byteMinIdx));
          }
        }
      }
      else {
        throw new RuntimeException ("across byte!");
      }
    }
    else {//在一个字节 内
      // iNum's low bitLen bits go to bitIdx..bitEndIdx (as getIntFromBytes reads them); the other
      // bits of the byte stay.
      int mask = bitRangeMaskArr[bitLen - 1] << byteMinBitIdx;
      // Example: bitIdx 2, bitLen 3, iNum 5 gives mask 0x1C. Bits 2..4 are cleared, then 5 << 2 =
      // 0x14 is ORed in, and higher bits of iNum are cut off by the mask.
      srcByteArr[byteMinIdx] = (byte) ((srcByteArr[byteMinIdx] & ~mask) | ((iNum << byteMinBitIdx) & mask));
    }
  }
}
