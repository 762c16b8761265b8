package com.syvalor.fs;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 文件存储单元头部<br/>
 * 其内存布局为<br/>
 * <table border="1" cellspacing="1">
 *  <tr>
 *    <td>offset</td><td>length</td><td>name</td>
 *  </tr>
 *  <tr>
 *    <td>0</td><td>4</td><td>startPos</td>
 *  </tr>
 *  <tr>
 *    <td>4</td><td>4</td><td>fileType</td>
 *  </tr>
 *  <tr>
 *    <td>8</td><td>17</td><td>createTime</td>
 *  </tr>
 *  <tr>
 *    <td>25</td><td>4</td><td>dataLen</td>
 *  </tr>
 *  <tr>
 *    <td>29</td><td>4</td><td>dataConsumeSize</td>
 *  </tr>
 * </table>
 * 
 */
public class FileInSetMeta {
	/**
	 * 创建日期格式
	 */
	public static final String CREATE_TIME_FMT = "yyyyMMddHHmmssSSS";
	/**
	 * 文件实际存在文件系统的开始位置
	 */
	private int startPos;
	/**
	 * 文件种类
	 */
	private int fileType;
	/**
	 * 文件记录创建日期
	 */
	private Calendar createTime;
	/**
	 * 存储数据长度
	 */
	private int dataLen;
	/**
	 * 记录所占的数据空间<br/>
	 * 文件系统分配给本条记录的内存空间大小
	 */
	private int dataConsumeSize;
	/**
	 * Leaves every field unset; only readFromBuffer uses it and fills the fields from the buffer.
	 */
	protected FileInSetMeta(){
		
	}
	public FileInSetMeta(int fileType, int dataLen){
		this.fileType = fileType;
		this.createTime = Calendar.getInstance();
		this.dataLen = dataLen;
		this.dataConsumeSize = this.dataLen;
	}
	/**
	 * 得到存储结构长度
	 * @return
	 */
	public static int getMetaLen() {
		// Four int fields of 4 bytes plus 17 time characters: 16 + 17 = 33 bytes, matching the
		// layout table above.
		return 16 + CREATE_TIME_FMT.length();
	}
	/**
	 * 文件实际存在文件总长度<br/>
	 * 文件头+文件正文
	 * @return
	 */
	public int getAllLen() {
		// Header plus reserved data. For example, 100 bytes of data take 33 + 100 = 133 bytes in
		// the set file.
		return getMetaLen() + getDataConsumeSize();
	}
	/**
	 * 文件数据开始位置
	 * @return
	 */
	public int getDataPos() {
		// Data starts right after the header. For example, startPos 200 gives data at 233.
		return getStartPos() + getMetaLen();
	}
	/**
	 * @return the createTime
	 */
	public Calendar getCreateTime() {
		return createTime;
	}
	/**
	 * @param createTime the createTime to set
	 */
	public void setCreateTime(Calendar createTime) {
		this.createTime = createTime;
	}
	/**
	 * @return the dataLen
	 */
	public int getDataLen() {
		return dataLen;
	}
	/**
	 * @param dataLen the dataLen to set
	 */
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	/**
	 * @return the dataConsumeSize
	 */
	public int getDataConsumeSize() {
		return dataConsumeSize;
	}
	/**
	 * @param dataConsumeSize the dataConsumeSize to set
	 */
	public void setDataConsumeSize(int dataConsumeSize) {
		this.dataConsumeSize = dataConsumeSize;
	}
	public void writeTo(ByteBuffer byteBuffer){
		int len = getMetaLen();
		// The whole header must fit before anything is written, so a short buffer is left
		// untouched.
		if(byteBuffer.remaining() >= len){
			//startPos
			byteBuffer.putInt(startPos);
			//fileType
			byteBuffer.putInt(fileType);
			//createTime
			SimpleDateFormat sdf = new SimpleDateFormat(CREATE_TIME_FMT);
			String createTimeStr = sdf.format(createTime.getTime());
			// The time field is fixed at 17 bytes. This holds only while the default charset
			// encodes digits as one byte each.
			byteBuffer.put(createTimeStr.getBytes());
			//dataLen
			byteBuffer.putInt(dataLen);
			//dataConsumeSize
			byteBuffer.putInt(dataConsumeSize);
		}else{
			throw new RuntimeException("not have enough space to write!");
		}
	}
	/**
	 * Reads fields in exactly the order writeTo writes them; changing one order without the other
	 * breaks every stored header.
	 */
	public static FileInSetMeta readFromBuffer(ByteBuffer byteBuffer){
		int len = getMetaLen();
		if(byteBuffer.remaining() >= len){
			FileInSetMeta fm = new FileInSetMeta();
			//startPos
			fm.startPos = byteBuffer.getInt();
			//fileType
			fm.fileType = byteBuffer.getInt();
			//createTime
			byte[] bytes = new byte[CREATE_TIME_FMT.length()];
			byteBuffer.get(bytes);
			String createTimeStr = new String(bytes);
			SimpleDateFormat sdf = new SimpleDateFormat(CREATE_TIME_FMT);
			fm.createTime = Calendar.getInstance();
			try {
				// Uses the default time zone, as writeTo does. Bytes that do not parse are
				// rethrown unchecked, after the first 25 bytes have already been consumed.
				fm.createTime.setTime(sdf.parse(createTimeStr));
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			//dataLen
			fm.dataLen = byteBuffer.getInt();
			//dataConsumeSize
			fm.dataConsumeSize = byteBuffer.getInt();
			return fm;
		}else{
			throw new RuntimeException("not have enough space to read!");
		}
	}
	/**
	 * 文件实际存在文件系统的开始位置
	 * 在FileSet文件中的位置
	 * @return the startPos
	 */
	public int getStartPos() {
		return startPos;
	}
	/**
	 * 文件实际存在文件系统的开始位置
	 * 在FileSet文件中的位置
	 * @param startPos the startPos to set
	 */
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}
}
