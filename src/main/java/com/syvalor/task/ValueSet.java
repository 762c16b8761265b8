/*
 * Plain mutable holder of two public int fields, value and pos, with no behaviour.
 */
package com.syvalor.task;

class ValueSet {
	public int value;
	public int pos;
}
