/*
 * Ordered key/value table kept in two parallel arrays that grow together, with currPos marking the
 * last used slot. Lookups by key scan from the front, so with duplicate keys the first entry wins,
 * and a missing key reads as an empty string.
 */
package com.syvalor.dboperate.dbtable.replacedata;

//ReplaceData的按次序存放的实现类
public class ReplaceDataStatic extends ReplaceData{
	private static final long serialVersionUID = 1L;
	//key字符串的值
	protected String[] keyStrs;
	//value字符串的值
	protected String[] valueStrs;
	//当前字符串指针
	protected int currPos;
	public ReplaceDataStatic(int initSize){
		keyStrs=new String[initSize];
		valueStrs=new String[initSize];
		currPos=-1;
	}
	public ReplaceDataStatic(){
		this(10);
	}
	
	private void ensureCapSize(){
		// Grows only when the last slot is already used, before the caller writes at currPos+1.
		if(currPos>=keyStrs.length-1){//数组已满的时候就要进行扩容
			int oldLen=keyStrs.length;
			int newSize;
			if(oldLen>0){
				// Growth is by 1.5, rounded: 10 becomes 15, 15 becomes 23, and 1 becomes 2.
				newSize=(int)(keyStrs.length*1.5+0.5);//扩大比例是1.5，使用四舍五入
			}else{
				// A capacity of 0 would stay 0 when multiplied, so it starts again at 1.
				newSize=1;
			}
			String[]oldData=keyStrs;
			keyStrs=new String[newSize];
			System.arraycopy(oldData, 0, keyStrs, 0, oldData.length);
			oldData=valueStrs;
			valueStrs=new String[newSize];
			System.arraycopy(oldData, 0, valueStrs, 0, oldData.length);
		}
	}
	@Override
	public void put(String key, String value) {
		ensureCapSize();
		currPos++;
		keyStrs[currPos]=key;
		valueStrs[currPos]=value;
	}
	@Override
	public void put(int index, String key, String value) {
		// An index equal to size() appends; any larger index throws.
		if(index>currPos){
			if(index!=currPos+1)
				throw new IllegalArgumentException("插入的位置不能超过其本身的Size");
			put(key,value);
		}else if(index<0){
			throw new IllegalArgumentException("插入的位置不能小于0");			
		}else{
			ensureCapSize();
			// Every entry from index to the end shifts up one slot; with size 3 and index 1, two
			// entries move to slots 2 and 3.
			int numMoved=currPos-index+1;
			System.arraycopy(keyStrs, index, keyStrs, index+1, numMoved);
			System.arraycopy(valueStrs, index, valueStrs, index+1, numMoved);
			keyStrs[index]=key;
			valueStrs[index]=value;
			currPos++;
		}
	}
	@Override
	public int indexOf(String key) {
		for(int i=0;i<=currPos;i++){
			// Stored keys must be non-null, since equals is called on each one.
			if(keyStrs[i].equals(key))
				return i;
		}
		return -1;
	}
	@Override
	public void remove(String key) {
		int index=indexOf(key);
		//key不存在时不做任何处理
		if(index==-1)
			return;
		// Entries after index move down one slot, then the old last slot is cleared so the arrays
		// hold no leftover reference.
		int numMoved=currPos-index;
		if (numMoved > 0){
		    System.arraycopy(keyStrs, index+1, keyStrs, index,
		                     numMoved);
		    System.arraycopy(valueStrs, index+1, valueStrs, index,
		            numMoved);
		}
		keyStrs[currPos]=null;
		valueStrs[currPos]=null;
		currPos--;		
	}
	@Override
	public String get(String key) {
		int i=indexOf(key);
		// A missing key returns an empty string, not null, unlike ReplaceDataDynamic.
		if(i!=-1)
			return valueStrs[i];
		else
			return "";
	}
	@Override
	public int size() {
		return currPos+1;
	}
	@Override
	public String getKey(int index) {
		// index is not checked against size(): a slot past the end but within capacity returns
		// null, and an index beyond capacity makes the array access throw.
		return keyStrs[index];
	}
	@Override
	public String get(int index) {
		return valueStrs[index];
	}
	@Override
	public void setKey(int index, String str) {
		keyStrs[index]=str;		
	}
	@Override
	public void setValue(int index, String str) {
		valueStrs[index]=str;
	}
	
	@Override
	public String toString() {
		String s="ReplaceDataStatic:\n";
		for(int i=0;i<size();i++){
			s+="key:"+getKey(i)+"\tvalue:"+get(i)+"\n";
		}
		return s;
	}

}
