/*
 * Parses a spreadsheet-style formula such as C5/C6 into an expression tree in two passes.
 * getTokenList scans the characters into parallel lists of token text and token type.
 * getExpression then walks those tokens, keeping currExp as a cursor at the last node placed and
 * fnOrScratchList as a stack of open brackets and functions. Leaves attach under the cursor's
 * operator, and each operator is inserted by climbing parent links according to priority, so the
 * result is read from the root. Cell references, numbers, the four arithmetic signs, brackets,
 * commas and known spreadsheet function names are handled; any other name throws.
 */
package com.syvalor.exp;

import com.syvalor.exp.oper.Operator;
import com.syvalor.exp.oper.ScratchOper;
import com.syvalor.exp.oper.arth.ArithmeticOper;
import com.syvalor.exp.oper.fn.FunctionOper;
import com.syvalor.exp.oper.xls.XlsCellExp;
import com.syvalor.exp.oper.xls.XlsFnOper;

import java.util.ArrayList;

public class XlsFormulaParser {
	/**
	 * 解析表达式
	 * @param scriptStr
	 * @return
	 */
	public static Expression parseExp(String scriptStr) {
		return getExpression(getTokenList(scriptStr), scriptStr);
	}

	/**
	 * The type codes are compared by intValue, so only their distinct values matter.
	 */
	public static final Integer TOKEN_VAR = new Integer(1);
	public static final Integer TOKEN_CELL = new Integer(20);
	public static final Integer TOKEN_NUMBER = new Integer(2);
	public static final Integer TOKEN_ARTH_OPER = new Integer(5);
	public static final Integer TOKEN_SCRATCH = new Integer(6); 
	public static final Integer TOKEN_COMMA = new Integer(8); // 逗号表达式
	/**
	 * Returns true for ASCII letters, digits, underscore and any listed extra character; the
	 * tokenizer passes ':' so that a range such as A1:B2 stays a single token.
	 */
	private static boolean isAlphaOrInArray(char chTmp, char[] chArr) {
		if (((chTmp >= '0') && (chTmp <= '9')) || (chTmp == '_') || ((chTmp >= 'a') && (chTmp <= 'z')) || ((chTmp >= 'A') && (chTmp <= 'Z'))) {
			return true;
		}
		for (int i = 0; i < chArr.length; i++) {
			if (chTmp == chArr[i])
				return true;
		}
		return false;
	}
	private static boolean isNumAlpha(char chTmp) {
		if ((chTmp >= '0') && (chTmp <= '9')) {
			return true;
		}
		return false;
	}
	private static boolean isCharAlpha(char chTmp) {
		if ((chTmp == '_') || ((chTmp >= 'a') && (chTmp <= 'z')) || ((chTmp >= 'A') && (chTmp <= 'Z'))) {
			return true;
		}
		return false;
	}
	
	/**
	 * The loop runs one step past the end with a space as the character, which flushes a pending
	 * name or number token. A name or number ends at its first non-member character, and i-- makes
	 * mode 0 read that character again. In mode 0, characters that match no case, such as spaces,
	 * tabs or a caret, produce no token. The token texts are returned at index 0 and their types
	 * at index 1.
	 */
	private static ArrayList<?>[] getTokenList(String scriptStr) {
		int startIndex = 0;
		int currMode = 0; // 0:normal
		ArrayList<String> tokenList = new ArrayList<String>();
		ArrayList<Integer> tokenTypeList = new ArrayList<Integer>();
		char[] alphaArr = new char[] { ':' };
		for (int i = 0; i <= scriptStr.length(); i++) {
			char ch = ' ';
			if (i != scriptStr.length()) {
				ch = scriptStr.charAt(i);
			}
			switch (currMode) {
			case 0:
				if ((ch != ' ') && (ch != '\t')) { // 过滤掉空格和tab
					if (isCharAlpha(ch)) {
						currMode = 1; // variable
						startIndex = i;
						continue;
					} else if (isNumAlpha(ch) || ((ch == '.') && (i + 1 < scriptStr.length()) && isNumAlpha(scriptStr.charAt(i + 1)))) {
						currMode = 2; // number
						startIndex = i;
						continue;
					} else if ((ch == '(') || (ch == ')')) {
						tokenList.add(String.valueOf(ch));
						tokenTypeList.add(TOKEN_SCRATCH);
						continue;
					} else if (ch == ',') { // 逗号
						tokenList.add(String.valueOf(ch));
						tokenTypeList.add(TOKEN_COMMA);
						continue;
					}  else if ((ch == '+') || (ch == '-') || (ch == '*') || (ch == '/')) {
						tokenList.add(String.valueOf(ch));
						tokenTypeList.add(TOKEN_ARTH_OPER);
						continue;
					} 
				}
				break;
			case 1: {
				if (!isAlphaOrInArray(ch, alphaArr)) {
					// For example, in SUM(A1:B2) the name SUM ends at the bracket, while A1:B2
					// stays one token; isXlsCellStr then decides whether each is a cell or a name.
					String varStr = scriptStr.substring(startIndex, i);
					tokenList.add(varStr);
					if(XlsCellExp.isXlsCellStr(varStr)){
						tokenTypeList.add(TOKEN_CELL);
					}else{
						tokenTypeList.add(TOKEN_VAR);
					}
					currMode = 0;
					i--;
				}
				break; }
			case 2: {
				// Digits and a decimal point make up a number such as 1.5.
				if (!isNumAlpha(ch) && ch != '.') {
					tokenList.add(scriptStr.substring(startIndex, i));
					tokenTypeList.add(TOKEN_NUMBER);
					currMode = 0;
					i--;
				}
				break; }
			}
		}
		if (currMode != 0) {
			throw new RuntimeException("script is error!");
		}
		return new ArrayList[] { tokenList, tokenTypeList };
	}
	/**
	 * Attaches a leaf as an operand of the cursor's operator and returns the leaf as the new
	 * cursor. A leaf directly after another leaf throws, as in 1 2, because the cursor is then not
	 * an Operator. With no cursor, a pending closed group means two operands in a row and also
	 * throws, as in (1)2.
	 */
	private static Expression putOperNumToTree(Expression currExp, Expression optExp, Expression numExp) {
		if (currExp != null) {
			if (currExp instanceof Operator) {
				((Operator) currExp).addExpression(numExp);
			} else {
				throw new RuntimeException("need operatorExp");
			}
		} else {
			if (optExp != null) {
				throw new RuntimeException("need operatorExp");
			}
		}
		return numExp;
	}
	/**
	 * 把操作运算想象成一棵树,每一个操作结构是一个节点，每一个数字和变量是一个叶子，要把一个运算结构放到树种，就是新建一个节点，按优先级放到合适的位置 ^ NO
	 * + '/' <-----------树根
	 * | YES
	 * * '-' <-----------优选级高,所以放到这里
	 * | |
	 * 6 2
	 */
	private static Expression putOpertorToTree(Expression currExp, Expression optExp, Operator operExp, ArrayList<Operator> fnOrScratchList) {
		if (currExp != null) {
			int operPri = operExp.getPriority();
			int currPri = currExp.getPriority();
			Expression preExp = null;
			Expression fnOrScratchExp = null;
			if(fnOrScratchList.size()>0){
				fnOrScratchExp = (Expression)fnOrScratchList.get(fnOrScratchList.size()-1);
			}
			while (operPri <= currPri) { // 优先级适合,则继续往上走
				if((fnOrScratchExp!=null)&&(currExp==fnOrScratchExp)){ // 游标走到了函数位置,则需要返回
					break;
				}
				preExp = currExp; // 往回追
				currExp = currExp.parentExp;
				if(currExp==null){
					currExp = preExp.parentExp;
					break;
				}
				currPri = currExp.getPriority();
			}			
			if (currExp != null) {
				if (currExp instanceof Operator) {
					((Operator) currExp).insertOperatorExp(operExp, preExp);
					return operExp;
				} else {
					throw new RuntimeException("need operatorExp");
				}
			} else {
				operExp.addExpression(preExp);
				return operExp;
			}
		} else {
			if (optExp != null) {
				operExp.addExpression(optExp);
			} else { // 一开始就要找父操作符
				if (operExp.needExistOperNum()) { // 运算符,检查运算符是否正确
					throw new RuntimeException("need operator");
				}
			}
			return operExp;
		}
	}
	/**
	 * Walks up from the cursor to the nearest bracket or function node and returns that node's
	 * parent, which becomes the cursor after ')'. A null result means the group was at the top
	 * level. It throws when no open group exists above the cursor, as in 1).
	 */
	private static Expression findScratchInTree(Expression currExp){
		while(true){
			if((currExp instanceof ScratchOper)||(currExp instanceof FunctionOper)){
				return currExp.getParentExp(); // 右括号的父节点
			}else{
				currExp = currExp.getParentExp();
				if(currExp==null){
					throw new RuntimeException("scratch is mismatch!");
				}
			}  
		}
		
	}
	
	private static Expression getExpression(ArrayList<?>[] tokenListInfo, String scriptStr) {
		ArrayList<String> tokenList = (ArrayList<String>) tokenListInfo[0];
		ArrayList<Integer> tokenTypeList = (ArrayList<Integer>) tokenListInfo[1];
		Expression currExp = null; // 当前表达式树的游标
		Expression optExp = null; // 当前操作符表达式
		// Popped on each ')', so its top is always the innermost open group, which bounds the
		// climb in putOpertorToTree.
		ArrayList<Operator> fnOrScratchList = new ArrayList<Operator>(); // 保存括号和函数堆栈
		for (int i = 0; i < tokenList.size(); i++) {
			String token = tokenList.get(i);
			int type = tokenTypeList.get(i).intValue();
			if(type==TOKEN_CELL.intValue()){ // 单元格
				XlsCellExp cellExp = XlsCellExp.parseExp(token);
				currExp = putOperNumToTree(currExp, optExp, cellExp);
			}else if (type == TOKEN_VAR.intValue()) { // 变量
				if(!XlsFnOper.isXlsFnKey(token)){ // 不是excel内置函数
					throw new RuntimeException("unsupported xls fn:"+token);
				}
				// A name must be a known function and must be followed by '('. Both tokens are
				// consumed here, so the loop's own i++ moves past the bracket.
				i++;
				String fnName = token;
				type = tokenTypeList.get(i).intValue();
				token = tokenList.get(i);
				if ((type != TOKEN_SCRATCH.intValue()) || (!token.equals("("))) {
					throw new RuntimeException("need (");
				}	
				XlsFnOper fnExp = XlsFnOper.getInstance(fnName);
				currExp = putOpertorToTree(currExp, optExp, fnExp, fnOrScratchList);
				// Pushed after insertion, so this function's own climb stops at the enclosing
				// group, and operators inside its arguments stop at this function.
				fnOrScratchList.add(fnExp);
			}else if(type == TOKEN_NUMBER.intValue()){ // 数字
				NumVarExp numExp = new NumVarExp(token);
				currExp = putOperNumToTree(currExp, optExp, numExp);
			}else if(type == TOKEN_COMMA.intValue()){ // 逗号,则需要把游标移动到当前函数对象处
				// A comma moves the cursor back to the nearest function, even from inside a plain
				// bracket, so the next argument's leaf becomes another operand of that function.
				currExp = currExp.getFnSelfOrParentExp();
				if(currExp==null){
					throw new RuntimeException("need functionExp");
				}
			}else if(type == TOKEN_ARTH_OPER.intValue()){ // 加减乘除算术运算符
				ArithmeticOper arithOper = ArithmeticOper.getInstance(token);
				currExp = putOpertorToTree(currExp, optExp, arithOper, fnOrScratchList);
			}else if(type == TOKEN_SCRATCH.intValue()){ // 括号
				if(token.equals("(")){
					ScratchOper scratchOper = new ScratchOper();
					currExp = putOpertorToTree(currExp, optExp, scratchOper, fnOrScratchList);
					fnOrScratchList.add(scratchOper);
				}else{ // )
					// Inside a parent, the cursor moves to the group's parent and later tokens
					// attach there. At the top level, the cursor becomes null and optExp holds the
					// whole tree, so the next operator takes that tree as its left operand.
					optExp = currExp;
					currExp = findScratchInTree(currExp);
					fnOrScratchList.remove(fnOrScratchList.size()-1);
					if(currExp==null){
						optExp = optExp.getRootExp();
					}else{
						optExp = null;
					}
				}
			}
		}
		// If the last token closed a top-level group, the cursor is null and optExp holds the
		// root; otherwise the root is reached by climbing from the cursor. An empty formula leaves
		// both null, so the call below throws NullPointerException.
		if(currExp==null){
			currExp = optExp;
		}
		return currExp.getRootExp(); // 返回树根
	}
	
	/**
	 * Sample run: parses C5/C6 and prints the resulting tree, through Expression.toString, to
	 * standard error.
	 */
	public static void main(String[] args) {
		String str = "C5/C6";
		Expression exp = parseExp(str);
		System.err.println(exp);
	}
}
