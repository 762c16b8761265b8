/*
 * Describes one table column: its name, label, java.sql.Types code and type name, size, scale,
 * default value, visibility, key flag, nullability and auto-increment flag. The type string
 * selects a subclass. newInstance builds an empty definition for a type. transTabField converts an
 * existing definition into the subclass for a type by calling that subclass's newInstance, which
 * copies the base attributes through assignFrom. Static helpers map between java.sql.Types codes
 * and their constant names, using a reflected field array that either helper fills on first use.
 * getFixedLenInDB2Log derives a byte length from nullability, type and size.
 */
package com.syvalor.dboperate.dbtable.field;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Types;

/*
 * 字段定义
 */
public class TabFieldDef implements Cloneable ,Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * The seven FIELDTYPE_* strings are the only values newInstance and transTabField accept; any
	 * other value, including null, throws RuntimeException.
	 */
	public final static String FIELDTYPE_REG="regular";//normal field define
	public final static String FIELDTYPE_REP="replace";//replacement data
	public final static String FIELDTYPE_FORMAT="format";//formatted field
	public final static String FIELDTYPE_CAL="calculate";//calculate field
	public final static String FIELDTYPE_TREE="tree";//tree field
	public final static String FIELDTYPE_DEPEND="depend";//depend field
	public final static String FIELDTYPE_FUTURE="future";//future field
  
	/**
	 * 字段的类型
	 */
	protected String type ;
	/**
	 * 字段的Name
	 */
	private String fieldName;
	/**
	 * 字段的描述
	 */
	private String labelStr ;
	/**
	 * 字段的的原始类型 ，可参考 java.sql.Types
	 */
	private int fieldType;
	/**
	 * 字段的的原始类型 描述
	 */
	private String fldTypeName;
	
	/**
	 * 字段的长度 ，主要 用于可一些显示有长度的类型
	 */
	private int fieldSize;
	
	/**
	 * Read by toString only when fieldSize is nonzero.
	 */
	private int fieldScale; // 字段小数位数
	
	private Object defaultValue;
	/**
	 * 控制这个字段是否可以显示在可视控件上
	 */
	private boolean visible;
	
	private boolean keyField;//是否是关键字段
	
	/**
	 * Boxed so that null can mean "not known"; getFixedLenInDB2Log throws while it is null.
	 */
	private Boolean nullable;
  
  private boolean autoInc;//是否是自增长字段
  
	public String getFldTypeName() {
		return fldTypeName;
	}

	public void setFldTypeName(String fldTypeName) {
		this.fldTypeName = fldTypeName;
	}

	public boolean isKeyField() {
		return keyField;
	}

	public void setKeyField(boolean keyField) {
		this.keyField = keyField;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Starts visible with the regular type; each subclass constructor runs after this one and
	 * replaces type with its own constant.
	 */
	public TabFieldDef() {
		visible = true;
		type = TabFieldDef.FIELDTYPE_REG;
	}

	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public int getFieldScale() {
		return fieldScale;
	}
	public void setFieldScale(int fieldScale) {
		this.fieldScale = fieldScale;
	}
	public int getFieldSize() {
		return fieldSize;
	}
	public void setFieldSize(int fieldSize) {
		this.fieldSize = fieldSize;
	}
	public int getFieldType() {
		return fieldType;
	}
	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
	/**
	 * Size is printed only when it is nonzero, and scale only when both are nonzero. For example,
	 * size 10 and scale 2 append "\tFieldSize:10\tFieldScale:2", while size 0 and scale 2 append
	 * nothing.
	 */
	public String toString(){
		String rv = "FieldName:"+ fieldName+"\tFieldType:"+SQLType2Str(fieldType)+
			"\tLabelStr:"+labelStr+"\tVisible:"+visible;
		if (fieldSize!=0){
			rv += "\tFieldSize:"+fieldSize;
			if (fieldScale!=0)
				rv += "\tFieldScale:"+fieldScale;
		}
		return rv;
	}
	/**
	 * Public fields of java.sql.Types, filled lazily and shared by SQLType2Str and str2SQLType.
	 */
	private static Field[] fs = null;
	/**
	 * Scans the reflected Types constants and returns the name of the first one whose static int
	 * value equals the code, so 4 gives "INTEGER". An unmatched code returns "unknown sqltype:"
	 * followed by the number instead of throwing.
	 */
	public static String SQLType2Str(int sqlType){
		if (fs==null){
			Class<?> clss = java.sql.Types.class;
			fs = clss.getFields();
		}
		for (int i=0;i<fs.length;i++){
			try {
				int itmp = fs[i].getInt(null);
				if (itmp==sqlType){
					return fs[i].getName();
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e.getMessage());
			}
			
		}
		return "unknown sqltype:"+sqlType;
	}
	/**
	 * The name must match a Types constant exactly, case included: "INTEGER" gives 4, while
	 * "integer" or an unknown name throws RuntimeException.
	 */
	public static int str2SQLType(String string){
		if (fs==null){
			Class<?> clss = java.sql.Types.class;
			fs = clss.getFields();
		}
		for (int i=0;i<fs.length;i++){
			if (fs[i].getName().equals(string))
				try {
					return fs[i].getInt(null);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e.getMessage());
				} 
			
		}
		throw new RuntimeException("未知的SQLType："+string);
		
	}
	public static void main (String[] args){
		System.err.println(str2SQLType("INTEGER"));
	}
	public String getLabelStr() {
		return labelStr;
	}
	public void setLabelStr(String comment) {
		this.labelStr = comment;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}
	/**
	 * Copies name, scale, size, SQL type, label, visibility, auto-increment, nullability, key flag
	 * and default value from def. type is not copied, so the target keeps the type its own
	 * constructor set.
	 */
	public void assignFrom(TabFieldDef def){
		setFieldName(def.getFieldName());
		setFieldScale(def.getFieldScale());
		setFieldSize(def.getFieldSize());
		setFieldType (def.getFieldType());
		setLabelStr(def.getLabelStr());
		setVisible(def.isVisible());
    setAutoInc( def.autoInc);
    setNullable( def.nullable);
		setKeyField( def.keyField);
		setDefaultValue(def.defaultValue);
	}
	/**
	 * Returns def itself when type is regular or def is already the requested subclass. Otherwise
	 * it builds a new subclass instance carrying only the base attributes, so any
	 * subclass-specific settings on def are not carried over.
	 */
	public static TabFieldDef transTabField(TabFieldDef def, String type) {
		if (TabFieldDef.FIELDTYPE_REG.equals(type))
			return def;
		else if (TabFieldDef.FIELDTYPE_REP.equals(type)){
			if (def instanceof TabFieldDefRep)
				return def ;
			return TabFieldDefRep.newInstance(def);
		}else if (TabFieldDef.FIELDTYPE_FORMAT.equals(type)){
			if (def instanceof TabFieldDefFormat)
				return def ;
			return TabFieldDefFormat.newInstance(def);
		}else if (TabFieldDef.FIELDTYPE_CAL.equals(type)){
			if (def instanceof TabFieldDefCalc)
				return def ;
			return TabFieldDefCalc.newInstance(def);
		}else if (TabFieldDef.FIELDTYPE_TREE.equals(type)){
			if (def instanceof TabFieldDefTree)
				return def ;
			return TabFieldDefTree.newInstance(def);
		}else if (TabFieldDef.FIELDTYPE_DEPEND.equals(type)){
			if (def instanceof TabFieldDefDep)
				return def ;
			return TabFieldDefDep.newInstance(def);
		}else if (TabFieldDef.FIELDTYPE_FUTURE.equals(type)){
			if (def instanceof TabFieldDefFuture)
				return def ;
			return TabFieldDefFuture.newInstance(def);
		}else 
			throw new RuntimeException("不支持的FieldDefineType："+type);
	}
	public static TabFieldDef newInstance(String type) {
		if (TabFieldDef.FIELDTYPE_REG.equals(type))
			return new TabFieldDef();
		else if (TabFieldDef.FIELDTYPE_REP.equals(type)){
			return new TabFieldDefRep();
		}else if (TabFieldDef.FIELDTYPE_FORMAT.equals(type)){
			return new TabFieldDefFormat();
		}else if (TabFieldDef.FIELDTYPE_CAL.equals(type)){
			return new TabFieldDefCalc();
		}else if (TabFieldDef.FIELDTYPE_TREE.equals(type)){
			return new TabFieldDefTree();
		}else if (TabFieldDef.FIELDTYPE_DEPEND.equals(type)){
			return new TabFieldDefDep();
		}else if (TabFieldDef.FIELDTYPE_FUTURE.equals(type)){
			return new TabFieldDefFuture();
		}else 
			throw new RuntimeException("不支持的FieldDefineType："+type);
	}

	/**
	 * Starts at 1 for a nullable column and 0 otherwise, then adds a per-type size. For example, a
	 * nullable DECIMAL with fieldSize 7 gives 1 + (7+2)/2 = 1 + 4 = 5 under integer division.
	 * Types not listed throw IllegalArgumentException.
	 */
	public int getFixedLenInDB2Log(){
		if (nullable==null)
			throw new RuntimeException("unknow field["+fieldName+"] nullable");
		int rv ;
		if (nullable) rv = 1; else rv = 0;
		switch(fieldType){
			case Types.SMALLINT:
				rv += 2; break;
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.REAL:
				rv += 4; break;
			case Types.DOUBLE:
				rv += 8; break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				rv += (fieldSize+2)/2; break;
			case Types.BIGINT:
				rv += 8; break;
			case Types.CHAR:
				rv += fieldSize; break;
			case Types.VARCHAR:
      // VARCHAR and LONGVARCHAR fall through to DATE and add 4 regardless of fieldSize.
      case Types.LONGVARCHAR:
			case Types.DATE:
				rv += 4; break;
			case Types.TIME:
				rv += 3; break;
			case Types.CLOB:
			case Types.BLOB:
				rv += 4; break;
			case Types.TIMESTAMP:
				rv += 10; break;
			default:
				String msg="unsupport field["+fieldName+"] type:"+fieldType
					+"["+fldTypeName+"]";
				throw new IllegalArgumentException(msg);
		}
		return rv;
	}
  public Boolean getNullable() {
    return nullable;
  }
  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }
  public boolean isAutoInc() {
    return autoInc;
  }
  public void setAutoInc(boolean autoInc) {
    this.autoInc = autoInc;
  }
}
