/*
 * Base for operators: it keeps operand expressions in order in operExpList and makes this node the
 * parent of each one. insertOperatorExp splices a new operator between this node and one of its
 * children, and clone copies the operand list deeply.
 */
package com.syvalor.exp.oper;

import com.syvalor.exp.Expression;
import com.syvalor.exp.oper.fn.FunctionOper;

import java.util.ArrayList;

/**
 * 表示一个运算符的对象
 * */
public abstract class Operator extends Expression {
	private static final long serialVersionUID = 1L;
	/**存放子表达式的集合
	 * */
	protected ArrayList<Expression> operExpList=new ArrayList<Expression>(4);
	/**返回第一个子表达式
	 * */
	protected Expression getFirstExp(){
		return operExpList.get(0);
	}
	/**返回第二个子表达式
	 * */
	protected Expression getSecondExp(){
		return operExpList.get(1);
	}
	/**添加一个表达式到子表达式集合中去
	 * */
	public void addExpression(Expression exp){
		exp.setParentExp(this);
		operExpList.add(exp);
	}
	public int indexOf(Expression childExp){
		return operExpList.indexOf(childExp);
	}

	public void insertOperatorExp(Operator operExp,Expression childExp){
		// When no child is given, a function or bracket node that already has operands wraps its
		// first operand.
		if(childExp==null && (this instanceof FunctionOper || this instanceof ScratchOper) && operExpList.size()>0){
			childExp=operExpList.get(0);
		}
		if(childExp!=null){
			// childExp becomes operExp's first operand and operExp takes childExp's slot in this
			// list; a child that is not in the list throws.
			int index=this.indexOf(childExp);
			if(index==-1) 
				throw new RuntimeException("not found child exp:"+childExp);
			operExp.addExpression(childExp);
			operExpList.set(index, operExp);
			operExp.setParentExp(this);
		}else{
			this.addExpression(operExp);
		}
	}	
	
	/**判断此运算符,需要一个运算数还是两个运算数
	 * */
	public boolean needExistOperNum(){
		return true;
	}
	public int getPriority() {
		return 1;
	}
	/**返回所有的子表达式*/
	public ArrayList<Expression> getOperExpList(){
		return operExpList;
	}
	

	public Object clone(){
		Object obj=super.clone();
		ArrayList<Expression> newList=new ArrayList<Expression>(operExpList.size());
		for(int i=0;i<operExpList.size();i++){
			Expression exp=operExpList.get(i);
			newList.add((Expression)exp.clone());
		}
		((Operator)obj).operExpList=newList;
		return obj;
	}
}
