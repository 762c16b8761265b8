/*
 * Abstract base for statement-level control-flow expressions, holding the shared millisecond time
 * limit that the loop subclasses compare against elapsed time.
 */
package com.syvalor.exp.flow;

import com.syvalor.exp.Expression;

/**控制流程表达式(如if,for,while等)用此结构表示
 * 此类型表达式一般为独立,不会作为其他表达式底层
 * <br>如if或while表达式单独列在一行,无需作为表达式的一部分.在控制流程中表达式是一个语句
 * */
public abstract class FlowExp extends Expression{
	/**为了防止程序员误编一个永远执行的循环代码的script(从而最好停下,避免大量占用系统资源),设置程序最大允许执行时间
	 * */
	protected static int longExecTime=30000;
	private static final long serialVersionUID = 1L;
	
}
