package com.syvalor.dboperate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 带分页信息的List
 */
public class ListAndPageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<?> list;
	private RecPageInfor rpi;

	public ListAndPageInfo() {}

	/**
	 * Keeps references to the given list and page info; no copy is made.
	 */
	public ListAndPageInfo(ArrayList<?> list, RecPageInfor rpi) {
		this.list = list;
		this.rpi = rpi;
	}

	/**
	 * @return Returns the list.
	 */
	public ArrayList<?> getList() {
		return list;
	}

	/**
	 * @return Returns the rpi.
	 */
	public RecPageInfor getRpi() {
		return rpi;
	}

	/**
	 * @param list The list to set.
	 */
	public void setList(ArrayList<?> list) {
		this.list = list;
	}

	/**
	 * @param infor The rpi to set.
	 */
	public void setRpi(RecPageInfor infor) {
		this.rpi = infor;
	}
}
