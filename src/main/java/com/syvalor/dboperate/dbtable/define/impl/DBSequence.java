/*
 * Sequence object: a DBObject typed OBJ_SEQ whose sequence name is stored as the trimmed object
 * name.
 */
package com.syvalor.dboperate.dbtable.define.impl;

public class DBSequence extends DBObject {

	private static final long serialVersionUID = 1L;

	public DBSequence() {
		super.objType = DBObject.OBJ_SEQ;
	}

	public String getSeqName() {
		return super.objName;
	}

	public void setSeqName(String seqName) {
		super.setObjName(seqName);
	}
}
