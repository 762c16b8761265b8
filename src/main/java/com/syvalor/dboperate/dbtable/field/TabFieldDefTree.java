package com.syvalor.dboperate.dbtable.field;

/**
 * A tree-type column. It stores kind, parameter and relatedField strings alongside the base
 * attributes; this class only holds them, and newInstance copies just the base attributes.
 */
public class TabFieldDefTree extends TabFieldDef {
	private static final long serialVersionUID = 1L;
	private String kind;
	private String parameter;
	private String relatedField;
	TabFieldDefTree() {
		type = TabFieldDef.FIELDTYPE_TREE;
	}
	public String getRelatedField() {
		return relatedField;
	}
	public void setRelatedField(String relatedField) {
		this.relatedField = relatedField;
	}
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
	public static TabFieldDefTree newInstance(TabFieldDef def) {

		TabFieldDefTree instance = new TabFieldDefTree();
		instance.assignFrom(def);
		return instance;

	}
	public String getParameter() {
		return parameter;
	}
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
