/*
 * Cursor over transfer source data: next advances, while currPos and currData read the current
 * entry.
 */
package com.syvalor.dboperate.transfer;

public interface SourceData {
	public int maybeSize();

	public int currPos();

	public boolean next();

	public Object currData();
}
