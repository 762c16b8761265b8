/*
 * Describes one message layout: an ordered array of block definitions, its signatures, a business
 * name, an optional database table, response settings and send/receive scripts. Definitions are
 * normally built from parsed JSON by parseFrom and valueOf, which call the constructor first and
 * then the setters. The constructor derives the length data and the parameterized INSERT statement
 * from the blocks, so the blocks must be complete before construction. Scripts are compiled into
 * expressions at the moment they are set.
 */
package com.syvalor.nio.codec;

import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.json.JsonUtil;
import com.syvalor.nio.codec.sign.Signature;
import com.syvalor.nio.codec.sign.SignatureManager;
import com.syvalor.util.obj.ObjUtil;

import java.util.List;
import java.util.Map;

public class CodecMsgDef{

	// blocks
	private final CodecMsgBlockDef[] codecBlockDefs;

	// checkers
	private final Signature[] signatures;

	// messsage define
	private final String bizName;

	// 响应报文的业务名
	private String respBizName;

	// 响应报文匹配器
	private MsgRespMatcher respMatcher;
	// 数据库表的名称(保存NIO框架收到的报文对应的数据库表名称)
	private String dbTableName;
	// 数据库插入语句
	private String insertSql;

	// 生成此报文对应现实类的类名
	private String className;

	// Send Expression / send script
	private String sendScript;
	private Expression sendExp;

	// Recv Expression / recv script
	private String recvScript;
	private Expression recvExp;

	/**
	 * Cached results of isFixedLength and getFixedLength, filled once in the constructor; while
	 * they are still null, both methods compute from the blocks instead.
	 */
	private Boolean isFixedLen;
	private Integer fixedLen;

	/**
	 * For a fixed-length message both bounds equal the summed block length; otherwise maxLength
	 * stays 0 unless valueOf or setMaxLength sets it, and minLength starts at the sum of the
	 * fixed-length blocks only.
	 */
	private int maxLength;
	private int minLength;

	public CodecMsgDef(CodecMsgBlockDef[] codecBlockDefs, Signature[] signatures, String bizName){
		this(codecBlockDefs, signatures, bizName, null);
	}

	public CodecMsgDef(CodecMsgBlockDef[] codecBlockDefs, Signature[] signatures, String bizName, String dbTableName){
		this.codecBlockDefs = codecBlockDefs;
		this.signatures = signatures;
		this.bizName = bizName;
		this.dbTableName = dbTableName;
		isFixedLen = new Boolean(isFixedLength());
		fixedLen = new Integer(getFixedLength());

		// Example: blocks with static lengths 4, 0 and 8 give isFixedLen false and fixedLen 12, so
		// minLength is 12 and maxLength is left at 0.
		minLength = fixedLen.intValue();
		if(isFixedLength()){
			maxLength = fixedLen.intValue();
		}

		// Without a table name no insert statement is built, and insertSql stays null.
		if(this.dbTableName == null || this.dbTableName.length() <= 0){ return; }
		String insertSql = "INSERT INTO " + this.dbTableName + " (";
		String valuesStr = "";
		// Only blocks with a non-empty database field name become columns, in block order, each
		// with one placeholder; table T with fields a and b gives "INSERT INTO T (a,b) VALUES
		// (?,?)".
		for(CodecMsgBlockDef def : this.codecBlockDefs){
			String dbFldName = def.getDbFieldName();
			if(dbFldName == null || dbFldName.length() <= 0){ continue; }
			if(valuesStr.length() > 0){
				insertSql += ("," + dbFldName);
				valuesStr += ",?";
			}else{
				insertSql += (dbFldName);
				valuesStr += "?";
			}
		}
		this.insertSql = insertSql + ") VALUES (" + valuesStr + ")";
	}

	/**
	 * Emits one column per block that has a database field name, typed by that block's converter;
	 * the table name falls back to bizName when dbTableName is empty.
	 */
	public String getCreateTableSql(){
		StringBuilder sb = new StringBuilder(512);
		sb.append("CREATE TABLE ");
		if(dbTableName != null && dbTableName.length() > 0){
			sb.append(dbTableName);
		}else{
			sb.append(bizName);
		}
		sb.append("(");

		int colCnt = 0;
		for(CodecMsgBlockDef def : codecBlockDefs){
			String dbFldName = def.getDbFieldName();
			if(dbFldName == null || dbFldName.length() <= 0){ continue; }
			if(colCnt > 0){
				sb.append(",");
			}
			colCnt++;
			sb.append("\r\n\t").append(dbFldName).append("\t").append(def.getConverter().getDBFieldType());
		}
		sb.append("\r\n);\r\n");
		return sb.toString();
	}

	public CodecMsgBlockDef[] getCodecBlockDefs(){
		return codecBlockDefs;
	}

	public Signature[] getSignatures(){
		return signatures;
	}

	public String getDbTableName(){
		return dbTableName;
	}

	public void setDbTableName(String dbTableName){
		this.dbTableName = dbTableName;
	}

	public String getInsertSql(){
		return insertSql;
	}

	public void setInsertSql(String insertSql){
		this.insertSql = insertSql;
	}

	public String getBizName(){

		return bizName;
	}

	/**
	 * The keys signatures and blockDefines must hold lists of maps; bizName goes through
	 * String.valueOf, so a missing value becomes the text "null".
	 */
	public static CodecMsgDef valueOf(Map<?,?> msgDefMap){
		String bizName = String.valueOf(msgDefMap.get("bizName"));
		String dbTableName = null;
		if(msgDefMap.containsKey("dbTableName")){
			dbTableName = String.valueOf(msgDefMap.get("dbTableName"));
		}

		List<?> signatures = (List<?>)msgDefMap.get("signatures");
		Signature[] signs = new Signature[signatures.size()];
		for(int i = 0; i < signs.length; i++){
			Map<?,?> signMap = (Map<?,?>)signatures.get(i);
			signs[i] = SignatureManager.getInstance().getSignature(signMap);
		}

		List<?> blockDefines = (List<?>)msgDefMap.get("blockDefines");
		CodecMsgBlockDef[] blocks = new CodecMsgBlockDef[blockDefines.size()];
		for(int i = 0; i < blocks.length; i++){
			Map<?,?> blockMap = (Map<?,?>)blockDefines.get(i);
			blocks[i] = CodecMsgBlockDef.valueOf(blockMap);
		}

		CodecMsgDef def = new CodecMsgDef(blocks, signs, bizName, dbTableName);
		if(msgDefMap.containsKey("className")){
			def.setClassName(String.valueOf(msgDefMap.get("className")));
		}

		if(msgDefMap.containsKey("respBizName")){
			// 获取响应报文的业务名
			def.setRespBizName(String.valueOf(msgDefMap.get("respBizName")));

			// 指定报文匹配类
			if(msgDefMap.containsKey("respMatcherClass")){
				// A matcher is read only when respBizName is also present; it is created by class
				// name through this class's loader and must implement MsgRespMatcher or the cast
				// fails.
				String matcherClass = String.valueOf(msgDefMap.get("respMatcherClass"));
				MsgRespMatcher matcher = (MsgRespMatcher)ObjUtil.newInstanceByClassStr(matcherClass, CodecMsgDef.class
						.getClassLoader());
				def.setRespMatcher(matcher);
			}
		}

		if(msgDefMap.containsKey("sendScript")){
			def.setSendScript(String.valueOf(msgDefMap.get("sendScript")));
		}
		if(msgDefMap.containsKey("recvScript")){
			def.setRecvScript(String.valueOf(msgDefMap.get("recvScript")));
		}
		// Length bounds from the map apply only to variable-length messages, and a fixed-length
		// message keeps its computed bounds; values must be integer text or parseInt throws
		// NumberFormatException.
		if(!def.isFixedLength()){
			if(msgDefMap.containsKey("maxLength")){
				def.setMaxLength(Integer.parseInt(String.valueOf(msgDefMap.get("maxLength"))));
			}
			if(msgDefMap.containsKey("minLength")){
				def.setMinLength(Integer.parseInt(String.valueOf(msgDefMap.get("minLength"))));
			}
		}
		return def;
	}

	public static CodecMsgDef[] parseFrom(String msgDefArrJson){
		List<?> msgDefArray = (List<?>)JsonUtil.parseJson(msgDefArrJson);
		CodecMsgDef[] msgDefs = new CodecMsgDef[msgDefArray.size()];
		for(int i = 0; i < msgDefs.length; i++){
			Map<?,?> msgDefMap = (Map<?,?>)msgDefArray.get(i);
			msgDefs[i] = CodecMsgDef.valueOf(msgDefMap);
		}
		return msgDefs;
	}

	/**
	 * A block counts as fixed when its converter reports a positive length for null arguments; one
	 * length of zero or less makes the whole message variable-length, and an empty block array
	 * yields true.
	 */
	public boolean isFixedLength(){
		if(isFixedLen != null){ return isFixedLen.booleanValue(); }
		for(CodecMsgBlockDef blockDef : codecBlockDefs){
			int l = blockDef.getConverter().getDataLen(null, null);
			if(l <= 0){ return false; }
		}
		return true;
	}

	/**
	 * Sums only the positive block lengths, so for a variable-length message the result is the
	 * size of its fixed part.
	 */
	public int getFixedLength(){
		if(fixedLen != null){ return fixedLen.intValue(); }
		int len = 0;
		for(CodecMsgBlockDef blockDef : codecBlockDefs){
			int lTmp = blockDef.getConverter().getDataLen(null, null);
			if(lTmp > 0){ len += lTmp; }
		}
		return len;
	}

	public int getBlockCount(){
		return codecBlockDefs.length;
	}

	public CodecMsgBlockDef getCodecMsgBlockDef(int index){
		return codecBlockDefs[index];
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("bizName:").append(bizName).append(";fixedLength:").append(isFixedLength()).append("fixedLength:")
		        .append(getFixedLength());
		return sb.toString();
	}

	public String getSendScript(){

		return sendScript;
	}

	/**
	 * The script is compiled here with Parser.parseExp, so a parse failure surfaces when it is set
	 * rather than at send time; a null or empty script clears the expression.
	 */
	public void setSendScript(String sendScript){
		this.sendScript = sendScript;
		if(this.sendScript != null && this.sendScript.length() > 0){
			sendExp = Parser.parseExp(this.sendScript);
		}else{
			sendExp = null;
		}
	}

	public Expression getSendExp(){
		return sendExp;
	}

	public String getRecvScript(){
		return recvScript;
	}

	public void setRecvScript(String recvScript){
		this.recvScript = recvScript;
		if(this.recvScript != null && this.recvScript.length() > 0){
			recvExp = Parser.parseExp(this.recvScript);
		}else{
			recvExp = null;
		}
	}

	public Expression getRecvExp(){
		return recvExp;
	}

	public String getRespBizName(){
		return respBizName;
	}

	public void setRespBizName(String respBizName){
		this.respBizName = respBizName;
	}

	public int getMaxLength(){

		return maxLength;
	}

	public void setMaxLength(int maxLength){
		this.maxLength = maxLength;
	}

	public int getMinLength(){

		return minLength;
	}

	public void setMinLength(int minLength){
		this.minLength = minLength;
	}

	public String getClassName(){

		return className;
	}

	public void setClassName(String className){
		this.className = className;
	}

	public MsgRespMatcher getRespMatcher(){

		return respMatcher;
	}

	public void setRespMatcher(MsgRespMatcher respMatcher){
		this.respMatcher = respMatcher;
	}
}
