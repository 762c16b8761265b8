/*
 * Keeps the ordered column metadata of a table result in a growable array. Each column holds a
 * name, display name, type, size, visibility and replacement data, and only the slots up to
 * currPos are filled. Name lookups scan those slots one by one until fastName2Index builds a
 * name-to-position map. After that, appends add to the map, and renames and removals clear and
 * rebuild it. Extra per-column properties sit in a separate map keyed by field name plus property
 * name, so they follow the name rather than the position. A static filter uses these columns to
 * label row properties as "display(field)".
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.util.obj.ObjPropOutputFilter;
import com.syvalor.util.obj.ObjUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * 类似ResultSetMetaData,保存表的字段列信息
 */
public final class DBTableColumn implements Serializable{

  /**
   * Suffixes appended to a field name to form the names of companion columns;
   * indexOfNoThrow(String,String) finds those columns.
   */
  public static final String FLD_REP_SUFFIX = "$REP$";
  public static final String FLD_FMT_SUFFIX = "$FMT$";
  public static final String FLD_CALC_SUFFIX = "$CALC$";

  private static final long serialVersionUID = 1L;

  /**
   * One column's metadata; its fields are package-private so the enclosing class reads and writes
   * them directly.
   */
  public static final class OneColumnInfor implements Serializable{

    private static final long serialVersionUID = 1L;

    String fieldName;
    String displayName;
    int fieldType;
    int fieldSize;

    boolean visible;

    ReplaceData rd; // 字段的替换

    /**
     * The display name starts equal to the field name and the column starts visible; type and size
     * stay 0 until set.
     */
    OneColumnInfor(String fieldName){
      this.fieldName = fieldName;
      this.displayName = fieldName;
      visible = true;
    }

    /**
     * Names the five properties backed by fields of this class; getProperty2 and setProperty2 use
     * it to choose between the column object and colPropMap.
     */
    static boolean supportProp(String propName){
      String[] props = new String[]{"fieldName", "displayName", "fieldType", "fieldSize", "visible"};
      
      for (int i = 0, len = props.length; i < len; i++) {
        if (props[i].equals(propName)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Unknown names are ignored. The two name properties go through String.valueOf, so a null
     * value becomes the text "null". Type, size and visibility are converted by
     * ObjUtil.resolveFieldValue before unboxing.
     */
    void setPropValue(String propName, Object propValue) {
      if ("fieldName".equals(propName)) {
        fieldName = String.valueOf(propValue);
      }
      else {
        if ("displayName".equals(propName)) {
          displayName = String.valueOf(propValue);
        }
        else if ("fieldType".equals(propName)) {
          fieldType = ((Integer) ObjUtil.resolveFieldValue(Integer.class, propValue)).intValue();
        }
        else if ("fieldSize".equals(propName)) {
          fieldSize = ((Integer) ObjUtil.resolveFieldValue(Integer.class, propValue)).intValue();
        }
        else if ("visible".equals(propName)) {
          visible = ((Boolean) ObjUtil.resolveFieldValue(Boolean.class, propValue)).booleanValue();
        }
      }
    }

    /**
     * Returns the int and boolean fields boxed, and null for any name outside the five supported
     * ones.
     */
    Object getPropValue(String propName) {
      if ("fieldName".equals(propName)) {
        return fieldName;
      }
      else if ("displayName".equals(propName)) {
        return displayName;
      }
      else if ("fieldType".equals(propName)) {
        return fieldType;
      }
      else if ("fieldSize".equals(propName)) {
        return fieldSize;
      }
      else if ("visible".equals(propName)) {
        return visible;
      }

      return null;
    }

    /**
     * Copies name, label, type and visibility from the definition; fieldSize and rd keep their
     * current values.
     */
    public void setValueFromTabFieldDef(TabFieldDef fldDef){
    	this.fieldName = fldDef.getFieldName();
      this.displayName = fldDef.getLabelStr();
      this.fieldType = fldDef.getFieldType();
      this.visible = fldDef.isVisible();
    }

    /**
     * fieldSize and the replacement data are not included in the text.
     */
    public String toString(){
      return "FieldName:"+fieldName+"\n"
             +"DisplayName:"+displayName+"\n"
             +"FieldType:"+fieldType+"\n"
             +"Visible:"+visible;
    }

    public ReplaceData getRd() {
      return rd;
    }
    public void setRd(ReplaceData rdc) {
      this.rd = rdc;
    }
  }

  /**
   * Number of slots added each time the array fills, and also the default initial capacity.
   */
  public final static int INCREASESIZE = 10;
  /**
   * Only indexes 0..currPos hold columns; any later slots are null spare capacity.
   */
  private OneColumnInfor[] colInfors;
  private DBTableInfor tabInfo;
  
  /**
   * The key joins field name and property name with no separator, e.g. "AMT" + "scale" gives
   * "AMTscale".
   */
  private HashMap<String, Object> colPropMap; // fieldname+prop,value
  
  /**
   * Index of the last filled slot, -1 when there are no columns, so size() is currPos + 1.
   */
  private int currPos;
  /**
   * Null until fastName2Index runs; once it exists, every name lookup uses it instead of scanning.
   */
  private HashMap<String, Integer> name2Index;

  DBTableColumn() {
    this(INCREASESIZE);
  }
  
  /**
   * A capacity of 0 is accepted; the first append then grows the array to 10 slots.
   */
  DBTableColumn(int initSize) {
    colInfors = new OneColumnInfor[initSize];
    currPos = -1;
  }

  /**
   * The array is exactly full, so the first append grows it. Duplicate names are not rejected
   * here; checkSameNameField reports them.
   */
  DBTableColumn(String [] fields) {
    colInfors = new OneColumnInfor[fields.length];
    for(int i=0;i<fields.length;i++){
      OneColumnInfor colInfor = new OneColumnInfor(fields[i]);
      colInfors[i]=colInfor;
    }
    currPos = fields.length-1;
  }

  /**
   * Lengths must match, or IllegalArgumentException is thrown before any column is created.
   */
  DBTableColumn(String [] fields,int[] types){
    if(fields.length==types.length){
      colInfors = new OneColumnInfor[fields.length];
      for(int i=0;i<fields.length;i++){
        OneColumnInfor colInfor = new OneColumnInfor(fields[i]);
        colInfor.fieldType = types[i];
        colInfors[i]=colInfor;
      }
      currPos = fields.length-1;
    }else{
      throw new IllegalArgumentException("两个数组参数的个数必须相等");
    }
  }

  public OneColumnInfor getColumnInfo(int fieldIndex) {
    return colInfors[fieldIndex];
  }
  /**
   * An unknown name makes indexOf throw NoSuchElementException.
   */
  public OneColumnInfor getColumnInfo(String fieldName) {
    return colInfors[indexOf(fieldName)];
  }

  /**
   * 有效字段列的个数
   * @return int
   */
  public int size() {
    return currPos + 1;
  }
  
  /**
   * 可显示字段数目
   * @return
   */
  public int visibleSize(){
  	// Counts only filled columns, so spare capacity never adds to the count.
  	int cnt=0;
  	for(int i=0,len=this.size();i<len;i++){
  		if(getVisible(i)){
  			cnt++;
  		}
  	}
  	return cnt;
  }

  /**
   * 所有字段列的个数
   * @return int
   */
  public int capSize() {
    // The array length, which can be larger than size().
    return colInfors.length;
  }

  public int indexOf(String fieldName) {
    return indexOf(fieldName, false);
  }
  
  /**
   * 不报异常,即使没找到
   * @param fieldName String
   * @return int
   */
  public int indexOfNoThrow(String fieldName) {
    // Without the map, the first matching slot wins. With the map, a duplicated name resolves to
    // its last index, because fastName2Index overwrites earlier entries.
    if (name2Index == null) {
      for (int i = 0; i <= currPos; i++) {
        if (fieldName.equals(colInfors[i].fieldName)) {
          return i;
        }
      }
    }
    else {
      Integer i = name2Index.get(fieldName);
      if (i != null) {
        return i.intValue();
      }
    }
    return -1;
  }
  
  /**
   * 用于寻找$REP$,$FMT$,$CALC$等字段的位置
   * @param fieldName String
   * @param fldSuffix String
   * @return int
   */
  public int indexOfNoThrow(String fieldName,String fldSuffix) {
  	if(name2Index==null){
  		// The check requires the length to equal name plus suffix, plus a matching start and end,
  		// which together equal an exact match. For example, "PRICE" with "$REP$" matches only
  		// "PRICE$REP$", which is 10 characters long.
  		int len=fieldName.length()+fldSuffix.length();
  		
  		String tmp=null;
  		for (int i = 0; i <= currPos; i++) {
        tmp=colInfors[i].fieldName;
        if(tmp.length()==len && tmp.endsWith(fldSuffix) && tmp.startsWith(fieldName)){
        	return i;
        }
      }
  	}
  	else{
  		Integer i = name2Index.get(fieldName+fldSuffix);
      if (i != null) {
        return i.intValue();
      }
  	}
    
    return -1;
  }
  
  /**
   * When the name is absent, isInsert true appends it as a new column and returns the new index;
   * false throws NoSuchElementException.
   */
  int indexOf(String fieldName, boolean isInsert) {

    if (name2Index == null) {
      for (int i = 0; i <= currPos; i++) {
        if (fieldName.equals(colInfors[i].fieldName)) {
          return i;
        }
      }
    }
    else {
      Integer i = name2Index.get(fieldName);
      if (i != null) {
        return i.intValue();
      }
    }

    if (isInsert) {
      return addColumn_NoCheck(fieldName);
    }
    else {
      throw new NoSuchElementException("在现有的字段列表中没有发现字段："
                                       + fieldName);
    }
  }

  public String get(int index) {
    return colInfors[index].fieldName;
  }

  public void set(int index, String fieldName) {
    // Renames in colInfors and name2Index; colPropMap still holds the old name.
    colInfors[index].fieldName = fieldName;
    // The map must be cleared first, or the old name would still point at this index after
    // rebuilding.
    if (name2Index != null) {
      name2Index.clear();
      fastName2Index();
    }
  }

  public void set(String fieldName, String newFieldName) {
    int pos = indexOf(fieldName);
    set(pos, newFieldName);
  }

  public int getType(int index) {
    return colInfors[index].fieldType;
  }

  public int getType(String fieldName) {
    int pos = indexOf(fieldName);
    return colInfors[pos].fieldType;
  }

  public void setType(int index,int type) {
    colInfors[index].fieldType = type;
  }

  public void setType(String fieldName, int type) {
    int pos = indexOf(fieldName);
    colInfors[pos].fieldType = type;
  }

  public void setFieldSize(int index, int size) {
    colInfors[index].fieldSize = size;
  }

  public int getFieldSize(int index) {
    return colInfors[index].fieldSize;
  }

  public String getDisplayName(int index){
    return colInfors[index].displayName;
  }

  public String getDisplayName(String fieldName){
    int pos = indexOf(fieldName);
    return colInfors[pos].displayName;
  }

  public void setDisplayName(int index, String displayName) {
    colInfors[index].displayName = displayName;
  }

  public void setDisplayName(String fieldName, String displayName) {
    int pos = indexOf(fieldName);
    colInfors[pos].displayName = displayName;
  }
  //按顺序设置显示名称
  public void setDisplayName(String [] displayNames){
    // Needs exactly one name per filled column, applied in position order.
    if(displayNames.length==size()){
      for(int i=0;i<displayNames.length;i++){
        setDisplayName(i,displayNames[i]);
      }
    }else{
      throw new IllegalArgumentException("displayNames length is not equals column count");
    }
  }

  //按映射表设置显示名称
  public void setDisplayName(String [][] fieldDisplayNames){
    int index;
    // Each row is {fieldName, displayName}; rows naming an unknown field are skipped without
    // error.
    for(int i=0;i<fieldDisplayNames.length;i++){
      index = indexOfNoThrow(fieldDisplayNames[i][0]);
      if(index!=-1){
        setDisplayName(index,fieldDisplayNames[i][1]);
      }
    }
  }

  public boolean getVisible(int index) {
    return colInfors[index].visible;
  }

  public boolean getVisible(String fieldName) {
    int pos = indexOf(fieldName);
    return colInfors[pos].visible;
  }

  public void setVisible(int index, boolean visible) {
    colInfors[index].visible = visible;
  }

  public void setVisible(String fieldName, boolean visible) {
    int pos = indexOf(fieldName);
    colInfors[pos].visible = visible;
  }

  public Object getProperty(int index, String property) {
    if(colPropMap==null){
      return null;
    }
    return colPropMap.get(get(index)+property);
  }

  public Object getProperty(String fieldName, String property) {
    return getProperty(indexOf(fieldName), property);
  }

  public void setProperty(int index, String property, Object value) {
    if(colPropMap==null){
      // Created lazily and sized to the current capacity.
      colPropMap = new HashMap<String, Object>(capSize());
    }
    colPropMap.put(get(index)+property,value);
  }

  public void setProperty(String fieldName, String property, Object value) {
    setProperty(indexOf(fieldName), property, value);
  }

  // --用优化的方式来获取列属性-------------------------------

  public Object getProperty2(int index, String property) {
    // The five built-in names are read from the column object; any other name is read from
    // colPropMap, giving null if nothing was stored.
    if (OneColumnInfor.supportProp(property)) {
      OneColumnInfor colInfor = colInfors[index];
      return colInfor.getPropValue(property);
    }

    if (colPropMap == null) {
      return null;
    }
    return colPropMap.get(get(index) + property);
  }

  public Object getProperty2(String fieldName, String property) {
    return getProperty2(indexOf(fieldName), property);
  }

  public void setProperty2(int index, String property, Object value) {
    // A built-in name updates the column object and, below, is also stored in colPropMap, so
    // getProperty can see the value as well.
    if (OneColumnInfor.supportProp(property)) {
      OneColumnInfor colInfor = colInfors[index];
      colInfor.setPropValue(property, value);
    }

    if (colPropMap == null) {
      colPropMap = new HashMap<String, Object> (capSize());
    }
    colPropMap.put(get(index) + property, value);
  }

  public void setProperty2(String fieldName, String property, Object value) {
    setProperty2(indexOf(fieldName), property, value);
  }

  public void fastName2Index() {
    // Adds entries without clearing; set and removeColumn clear the map before calling this so
    // stale names disappear.
    if (name2Index == null) {
      name2Index = new HashMap<String, Integer>(capSize());
    }

    for (int i = 0; i <= currPos; i++) {
      name2Index.put(colInfors[i].fieldName, new Integer(i));
    }
  }

  /**
   * 假设fieldName是不重名的
   * @param fieldName String
   * @return int
   */
  private int addColumn_NoCheck(String fieldName){
    // The array grows only when the last slot is taken. For example, capacity 10 with currPos 9
    // becomes capacity 20 with all columns copied.
    if (currPos >= colInfors.length - 1) {
      int newSize = colInfors.length + INCREASESIZE;
      OneColumnInfor[] oldData=colInfors;
      colInfors=new OneColumnInfor[newSize];
      System.arraycopy(oldData, 0, colInfors, 0, oldData.length);
    }

      OneColumnInfor colInfor = new OneColumnInfor(fieldName);
      // The pre-increment makes currPos point at the new column, and that index is returned.
      colInfors[++currPos] = colInfor;

      if (name2Index != null) {
        name2Index.put(fieldName, new Integer(currPos));
      }

    return currPos;
  }

  /**
   * 删除并返回删除的字段的位置:
   * @param fieldName String
   * @return int
   */
  int removeColumn(String fieldName){
    // Throws NoSuchElementException if the name is absent, before anything moves.
    int index=indexOf(fieldName);

    // For example, currPos 4 and index 1 shift the three columns in slots 2..4 left into slots
    // 1..3.
    int numMoved = currPos - index;
    if (numMoved > 0) {
      System.arraycopy(colInfors, index+1, colInfors, index, numMoved);
    }

    // Nulls the now-duplicated last slot, then shrinks the size by one.
    colInfors[currPos--]=null;

    if(name2Index!=null){
      name2Index.clear();
      fastName2Index();
    }
    //还未处理colPropMap
    return index;
  }

  /**
   * 检查重名字段,返回重名字段的描述,没有则返回null
   * @return String
   */
  public String checkSameNameField(){
    // Compares each pair of filled columns once and reports only the first duplicate pair found.
    for(int i=0;i<=currPos;i++){
      String fldName=get(i);
      for(int j=i+1;j<=currPos;j++){
        if(fldName.equals(colInfors[j].fieldName)){
          return "there are multi-field["+fldName+"],index:["+i+","+j+"]";
        }
      }
    }
    return null;
  }

  public String toString(){
  	// Numbers the columns from 1, each followed by its multi-line column text.
  	String s="";
  	for(int i=0;i<=currPos;i++){
  		s+=(i+1)+":\n"+colInfors[i]+"\n";
  	}
  	return s;
  }
  
  public DBTableInfor getTabInfo(){
  	return tabInfo;
  }
  
  public void setTabInfo(DBTableInfor tabInfo){
  	this.tabInfo=tabInfo;
  }
  
  //-----------用于获取字段描述-------------------------------
  public String getBizPropName(int index){
  	// Returns the bare field name when the display name is null, empty or the same as the field
  	// name. Otherwise it returns e.g. "Amount(AMT)".
  	OneColumnInfor oci=colInfors[index];
  	String dispName=oci.displayName;;
  	if(dispName==null || "".equals(dispName) || dispName.equals(oci.fieldName))
  		return oci.fieldName;
  	else
  		return dispName+"("+oci.fieldName+")";
  }
  
  public String getBizPropName(String fieldName){
  	// An unknown name is returned unchanged instead of raising an exception.
  	int index=indexOfNoThrow(fieldName);
  	if(index!=-1)
  		return getBizPropName(index);
  	else
  		return fieldName;
  }
  
  /**
   * Accepts every property. Row properties are labelled through the row's column metadata, and any
   * other parent gets the plain property name.
   */
  public static final ObjPropOutputFilter<Object> BIZPROPNAME_FILTER = new ObjPropOutputFilter<Object>(){

		@Override
		public boolean filter(Object parentObj, String propName, Object e) {
			return true;
		}

		@Override
		public String getBizPropName(Object parentObj, String propName,
				Object e) {
			if(parentObj instanceof DBTableRow){
				DBTableColumn tabCol=((DBTableRow)parentObj).getColInfor();
				return tabCol.getBizPropName(propName);
			}else{
				return propName;
			}
		}
	};
}
