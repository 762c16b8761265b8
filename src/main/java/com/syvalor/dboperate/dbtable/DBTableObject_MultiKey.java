/*
 * Table object whose primary key is a list of at least two field names, given through
 * setKeyFields. The constructors pass straight to DBTableObject, and getTabDesc writes the key
 * names, row count and current position into a description.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.DBException;

/**
 * 主键由多个字段组成的表对象
 */
public class DBTableObject_MultiKey extends DBTableObject {

  private static final long serialVersionUID = 1L;
  private String[] keyFields;

  public DBTableObject_MultiKey() {
    super();
  }

  public DBTableObject_MultiKey(int initColumnSize) {
    super(initColumnSize);
  }
  
  public DBTableObject_MultiKey(String [] columnFields,int[] columnTypes){
  	super(columnFields,columnTypes);
  }
  
  /**
   * 这个类的主键字段至少有2个
   * @return String[]
   */
  public String[] getKeyFields() {
    return keyFields;
  }
  public void setKeyFields(String[] strings) {
    // Two or more names are kept as the given array. One name, or an empty array, throws
    // DBException and leaves keyFields unchanged.
    int i = strings.length;
    if (i > 1) {
      keyFields = strings;
    } else if (i == 1) {
      throw new DBException("只有一个主键的字段,请用对象DBTableObject");
    } else if (i < 1) {
      throw new DBException("主键的字段为空");
    }
  }
  
  protected void getTabDesc(StringBuffer sbf){
  	// Writes each key name followed by ";", or "null" when keys were never set. A current position
  	// of -1 is written as 0.
  	sbf.append("Table Name:").append(getTableName()).append("\tKey FieldName:");
    if (keyFields != null) {
      for (int i = 0; i < keyFields.length; i++) {
        sbf.append(keyFields[i]).append(";");
      }
      sbf.append('\n');
    } else {
      sbf.append("null\n");
    }

    int currPos = getIndex();
    sbf.append("RowSize:").append(size()).append("\t").append(" CurrPos:").append(currPos == -1 ? 0 : currPos);
  }
}
