/*
 * Variable-length binary field whose byte count comes from an expression. setLenExpScript parses
 * the script once. Each getDataLen then evaluates it with the current CodecObject bound to the
 * variable "context" and takes the integer part of the numeric result. setLenExpScript must
 * therefore run before any decoding.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

/**
 * 表达式实现长度转换器
 * 
 *
 */
public class LenExpVarBinConverter extends VarBinConverter {
	public final static String KEY = "LENEXP_VAR_BIN";
	private String lenExpScript;
	private Expression lenExp;

	@Override
	public int getDataLen(ByteBuffer byteBuffer, CodecObject codecObject) {
		ExpContext expContext = new ExpContext();
		// Without a codec object there is nothing to evaluate the expression against, so -1 is
		// returned.
		if (codecObject != null) {
			expContext.setVarValue("context", codecObject);
			return lenExp.getNumberResult(expContext).intValue();
		}

		return -1;
	}

	@Override
	public int getDataLen(Object codecBlock) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		return null;
	}

	@Override
	public String getDBFieldType() {
		return null;
	}

	@Override
	public String checkRule() {
		if (lenExpScript == null || lenExpScript.length() == 0) {
			return this.getClass().getSimpleName()
					+ ".lenExpScript must have value";
		}
		return null;
	}

	public String getLenExpScript() {
		return lenExpScript;
	}

	public void setLenExpScript(String lenExpScript) {
		// The script is parsed before its text is stored, so if parsing throws, neither field
		// changes.
		this.lenExp = Parser.parseExp(lenExpScript);
		this.lenExpScript = lenExpScript;
	}

}
