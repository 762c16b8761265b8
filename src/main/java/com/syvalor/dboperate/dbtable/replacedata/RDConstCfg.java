/*
 * Configuration whose data is one in-memory ReplaceDataStatic, created empty by the constructor
 * and filled through getRd.
 */
package com.syvalor.dboperate.dbtable.replacedata;

//常量替换数据的配置，makeIt总是返回同一个替换对象
public class RDConstCfg extends RDCfg{
   /* 一般来说，如果该类中的属性有修改，才需要修改
    此serialVersionUID值。但是如果这个类的父类的属性
    修改了，该serialVersionUID值则无需更改。*/
	private static final long serialVersionUID = 1L;
	private ReplaceData rd;
	public RDConstCfg(){
		rd=new ReplaceDataStatic();
	}
	
	public RDConstCfg(int initSize){
		rd=new ReplaceDataStatic(initSize);
	}
	

	@Override
	public ReplaceData makeIt() {
		// Every caller gets the same instance, so entries changed through one caller are seen by
		// all others.
		return rd;
	}
	@Override
	public String toString() {
		String s="ReplaceDataConstCfg:\n";
		if(rd!=null){
			for(int i=0; i<rd.size(); i++){
				s+="key:"+rd.getKey(i)+"\tvalue:"+rd.get(i)+"\n";
			}
			return s;
		}else
			return s;
	}
	public ReplaceData getRd() {
		return rd;
	}
}
