package com.syvalor.dboperate.dbtable.field;

import com.syvalor.dboperate.dbtable.replacedata.RDCfg;

/**
 * A column whose data is replaced. It holds an RDCfg, a viewTree flag, and kind and parameter
 * strings, none of which assignFrom copies.
 */
public class TabFieldDefRep extends TabFieldDef {
	private static final long serialVersionUID = 1L;
	private RDCfg rdCfg;
	private boolean viewTree;
	private String kind;
	private String parameter;
	TabFieldDefRep() {
		type = TabFieldDef.FIELDTYPE_REP;
	}

	public RDCfg getRdCfg() {
		return rdCfg;
	}

	public void setRdCfg(RDCfg rdCfg) {
		this.rdCfg = rdCfg;
	}
	public static TabFieldDefRep newInstance(TabFieldDef def) {

		TabFieldDefRep instance = new TabFieldDefRep();
		instance.assignFrom(def);
		return instance;

	}
	/**
	 * Appends the RDCfg's own string form, or "null" when no RDCfg is set.
	 */
	public String toString(){
		String s = super.toString();
		s += "\nReplaceData:"+rdCfg;
		return s; 
	}


	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public boolean isViewTree() {
		return viewTree;
	}

	public void setViewTree(boolean viewTree) {
		this.viewTree = viewTree;
	}

}
