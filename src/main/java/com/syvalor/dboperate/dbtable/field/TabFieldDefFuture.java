package com.syvalor.dboperate.dbtable.field;

/**
 * Marks a field of the future type; it adds no attributes beyond the base definition.
 */
public class TabFieldDefFuture extends TabFieldDef {
	private static final long serialVersionUID = 1L;
	TabFieldDefFuture() {
		type = TabFieldDef.FIELDTYPE_FUTURE;
	}
	/**
	 * Package-private, unlike the other subclasses' newInstance methods, so only this package can
	 * convert a definition this way.
	 */
	static TabFieldDefFuture newInstance(TabFieldDef def) {

		TabFieldDefFuture instance = new TabFieldDefFuture();
		instance.assignFrom(def);
		return instance;

	}
	/**
	 * Prefixes "FutureField:" and a newline to the base description.
	 */
	public String toString(){
		String s = "FutureField:\n";
		s += super.toString();
		return s; 
	}


}
