/*
 * Turns script text into an expression tree and, through main, runs a console loop that parses and
 * evaluates scripts typed on standard input. getTokenList scans characters into two index-aligned
 * lists, token text and token type, and every parser reads both lists at the same index. parseExp
 * splits a token range into statements at semicolons and hands if, for and while to their own
 * parsers, which return the built expression with the index to resume from. getSimpleExpression
 * builds each plain statement by operator priority through putOpertorToTree and putOperNumToTree,
 * using getChildrenExp for comma-separated arguments. megerExpression then joins the statements
 * into a ComplexExpression.
 */
package com.syvalor.exp;

import com.syvalor.exp.flow.BreakFlowExp;
import com.syvalor.exp.flow.ContinueFlowExp;
import com.syvalor.exp.flow.ForFlowExp;
import com.syvalor.exp.flow.IfFlowExp;
import com.syvalor.exp.flow.WhileFlowExp;
import com.syvalor.exp.oper.ArraySubOper;
import com.syvalor.exp.oper.AssignOper;
import com.syvalor.exp.oper.ConditionOper;
import com.syvalor.exp.oper.ObjPropOper;
import com.syvalor.exp.oper.Operator;
import com.syvalor.exp.oper.ScratchOper;
import com.syvalor.exp.oper.arth.ArithmeticOper;
import com.syvalor.exp.oper.arth.MulOper;
import com.syvalor.exp.oper.fn.GlobalFnOper;
import com.syvalor.exp.oper.fn.NewOper;
import com.syvalor.exp.oper.fn.ObjFnOper;
import com.syvalor.exp.oper.logic.LogicOper;
import com.syvalor.exp.oper.relation.RelationOper;
import com.syvalor.util.ConsoleCmd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Parser implements ConsoleCmd {
	/**
	 * Holds a parsed expression together with the index of the first token after it, so that
	 * parseExp knows where to resume after a flow statement.
	 */
	private static class ExpAndNextIndex{
		Expression exp;
		int nextIndex;
	}
	/**
	 * For ")" and "}" this counts nested "(" or "{" so the matching closer is returned: searching
	 * ")" in "( a ( b ) )" from the token after the first "(" skips the inner pair and returns the
	 * last index. Only the bracket kind being searched is counted. Any other token matches its
	 * first occurrence with no nesting. It scans to the end of the whole list, not to a range end,
	 * and throws if nothing matches.
	 */
	private static int findNextToken(List<String> tokenList,int startIndex,String nextToken){
		int nestCount = 0;
		for (int i = startIndex; i < tokenList.size(); i++) {
			if(nextToken.equals("}")) {
				String token = tokenList.get(i);
				if(token.equals("{")) {
					nestCount++;
				}else if(token.equals(nextToken)) {
					if(nestCount==0) {
						return i;
					}
					nestCount--;
				}
			}else if(nextToken.equals(")")){
				String token = tokenList.get(i);
				if(token.equals("(")) {
					nestCount++;
				}else if(token.equals(nextToken)) {
					if(nestCount==0) {
						return i;
					}
					nestCount--;
				}
			}else {
				String token = tokenList.get(i);
				if(token.equals(nextToken)) {
					return i;
				}
			}
		}
		throw new RuntimeException("not found nexttoken:"+nextToken);
	}
	/**
	 * Parses "if ( cond ) body [else body]" starting at the "if" token. The condition is a single
	 * statement. Each body is either a braced block up to its matching "}" or the tokens up to the
	 * next ";", and each is parsed with parseExp, so a block may hold several statements and
	 * nested flow.
	 */
	private static ExpAndNextIndex parseIfFlowExp(List<String> tokenList,List<Integer> tokenTypeList,int startIndex){
		IfFlowExp ifFlowExp = new IfFlowExp();
		int index1 = startIndex;
		int index2 = startIndex;
		// find (
		int i = startIndex;
		// If no "(" exists, index1 stays equal to startIndex, which the checks after the search
		// treat as missing.
		for (; i < tokenList.size(); i++) {
			String token = tokenList.get(i);
			if(token.equals("(")){
				index1 = i + 1;
				break;
			}
		}
		// Worked example: for tokens "if ( a > 1 ) ..." with startIndex 0, index1 is 2, the
		// matching ")" is at 5, and index2 is 4.
		i = findNextToken(tokenList, index1, ")");
		index2 = i - 1;
		if(index1==startIndex){
			throw new RuntimeException("parse if not found (");
		}
		if(index2==startIndex){
			throw new RuntimeException("parse if not found )");
		}
		if(index1>index2){
			throw new RuntimeException("parse if condition exp is null");
		}
		Expression exp = getSimpleExpression(tokenList, tokenTypeList, index1, index2);
		ifFlowExp.setConditionExp(exp);
		
		// The token after ")" picks the body form: "{" makes the body end before the matching "}"
		// and skips the brace itself; anything else makes the body run from this token up to the
		// next ";".
		i++;
		String token = tokenList.get(i);
		String nextToken = ";";
		index1 = i;
		if(token.equals("{")){
			nextToken = "}";
			index1++;
		}
		// The search starts after the body's first token, so an opening "{" is not counted as
		// nesting.
		i =findNextToken(tokenList, i + 1, nextToken);
		index2 = i - 1;
		// An empty block "{ }" gives index2 = index1 - 1 and throws here.
		if(index2<index1){
			throw new RuntimeException("parse if-then not found "+nextToken);
		}
		if(index2>=index1){
			Expression expTmp =parseExp(tokenList, tokenTypeList,index1,index2).exp;
			ifFlowExp.setThenExp(expTmp);
		}
		// i now points past the body's closer; if the list ends here there is no else branch.
		i++;
		if(i<tokenList.size()){
			token = tokenList.get(i);
			if(token.equals("else")){
				i++;
				token = tokenList.get(i);
				// An "else if" is parsed recursively and becomes this if's else branch. The inner
				// nextIndex is kept, so the caller resumes after the whole chain.
				if(token.equals("if")){
					ExpAndNextIndex elseNext = parseIfFlowExp(tokenList, tokenTypeList, i);
					ifFlowExp.setElseExp(elseNext.exp);
					elseNext.exp = ifFlowExp;
					return elseNext;
				}
				nextToken = ";";
				index1 = i;
				if(token.equals("{")){
					nextToken = "}";
					index1++;
				}
				i =findNextToken(tokenList, i + 1, nextToken);
				index2 = i - 1;
				if(index2<index1){
					throw new RuntimeException("parse if-else not found "+nextToken);
				}
				if(index2>=index1){
					Expression expTmp =parseExp(tokenList, tokenTypeList,index1,index2).exp;
					ifFlowExp.setElseExp(expTmp);
				}
				// Step past the else body's closer so nextIndex points at the next statement.
				i++;
			}
		}
		ExpAndNextIndex expNext = new ExpAndNextIndex();
		expNext.exp = ifFlowExp;
		expNext.nextIndex = i;
		return expNext;
	}
	/**
	 * Parses "for ( init ; cond ; step ) body". The init and condition end at the first ";" with
	 * no nesting check, the step ends at the ")" that matches the for's "(", and each part is
	 * parsed with parseExp. Init and body may be empty; condition and step may not.
	 */
	private static ExpAndNextIndex parseForFlowExp(List<String> tokenList,List<Integer> tokenTypeList,int startIndex){
		ForFlowExp forFlowExp = new ForFlowExp();
		int index1 = startIndex;
		int index2 = startIndex;
		// find (
		int i = startIndex;
		for (; i < tokenList.size(); i++) {
			String token = tokenList.get(i);
			if(token.equals("(")){
				index1 = i + 1;
				break;
			}
		}
		if(index1==startIndex){
			throw new RuntimeException("parse for not found (");
		}

		//init exp
		String nextToken = ";";
		// The scan starts at the "(" itself. For "for(;" the ";" sits right after "(", so index2 =
		// index1 - 1 and no init is set.
		for (; i < tokenList.size(); i++) {
			String token = tokenList.get(i);
			if(token.equals(nextToken)){
				index2 = i - 1;
				break;
			}
		}
		if(index2 == startIndex){
			throw new RuntimeException("parse for not found "+nextToken);
		}
		if(index2>=index1){
			Expression expTmp = parseExp(tokenList, tokenTypeList,index1,index2).exp;
			forFlowExp.setInitExp(expTmp);
		}
		
		//condition exp
		i++;
		index1 = i;
		// A missing second ";" leaves index2 at the init's end, and an empty condition gives
		// index2 = index1 - 1. In both cases index2 is below index1, and the check that follows
		// throws.
		for (; i < tokenList.size(); i++) {
			String token = tokenList.get(i);
			if(token.equals(nextToken)){
				index2 = i - 1;
				break;
			}
		}
		if(index2<index1){
			throw new RuntimeException("parse for not found "+nextToken);
		}
		if(index2>=index1){
			Expression expTmp = parseExp(tokenList, tokenTypeList,index1,index2).exp;
			forFlowExp.setConditionExp(expTmp);
		}else{
			throw new RuntimeException("parse for condition exp is null");
		}
		
		//step exp
		i++;
		index1 = i;
		nextToken = ")";
		// Starting just after the second ";" with zero nesting, the first unmatched ")" is the
		// for's own closer. An empty step, as in "for(i=0;i<3;)", leaves index2 below index1 and
		// throws.
		i =findNextToken(tokenList, i, nextToken);
		index2 = i - 1;
		if(index2<index1){
			throw new RuntimeException("parse for not found "+nextToken);
		}
		if(index2>=index1){
			Expression expTmp = parseExp(tokenList, tokenTypeList,index1,index2).exp;
			forFlowExp.setStepExp(expTmp);
		}
		
		//body exp
		i++;
		String token = tokenList.get(i);
		nextToken = ";";
		index1 = i;
		if(token.equals("{")){
			nextToken = "}";
			index1++;
		}
		i =findNextToken(tokenList, i + 1, nextToken);
		// This is compared before subtracting one, unlike in parseIfFlowExp, so an empty "{ }"
		// body passes and leaves the body unset.
		index2 = i;
		if(index2<index1){
			throw new RuntimeException("parse for not found "+nextToken);
		}
		index2 = index2 - 1;
		if(index2>=index1){
			Expression expTmp =parseExp(tokenList, tokenTypeList,index1,index2).exp;
			forFlowExp.setBodyExp(expTmp);
		}
		i++;
		ExpAndNextIndex expNext = new ExpAndNextIndex();
		expNext.exp = forFlowExp;
		expNext.nextIndex = i;
		return expNext;
	}
	/**
	 * Parses "while ( cond ) body" the same way as the if form, without an else. As in
	 * parseForFlowExp, an empty braced body is allowed.
	 */
	private static ExpAndNextIndex parseWhileFlowExp(List<String> tokenList,List<Integer> tokenTypeList,int startIndex){
		WhileFlowExp whileFlowExp = new WhileFlowExp();
		int index1 = startIndex;
		int index2 = startIndex;
		// find (
		int i = startIndex;
		for (; i < tokenList.size(); i++) {
			String token = tokenList.get(i);
			if(token.equals("(")){
				index1 = i + 1;
				break;
			}
		}
		i = findNextToken(tokenList, index1, ")");
		index2 = i - 1;
		if(index1==startIndex){
			throw new RuntimeException("parse while not found (");
		}
		if(index2==startIndex){
			throw new RuntimeException("parse while not found )");
		}
		if(index1>index2){
			throw new RuntimeException("parse while condition exp is null");
		}
		Expression exp = getSimpleExpression(tokenList, tokenTypeList, index1, index2);
		whileFlowExp.setConditionExp(exp);
		
		i++;
		String token = tokenList.get(i);
		String nextToken = ";";
		index1 = i;
		if(token.equals("{")){
			nextToken = "}";
			index1++;
		}
		i =findNextToken(tokenList, i + 1, nextToken);
		index2 = i;
		if(index2<index1){
			throw new RuntimeException("parse while not found "+nextToken);
		}
		index2 = index2 - 1;
		if(index2>=index1){
			Expression expTmp =parseExp(tokenList, tokenTypeList,index1,index2).exp;
			whileFlowExp.setBodyExp(expTmp);
		}
		i++;
		ExpAndNextIndex expNext = new ExpAndNextIndex();
		expNext.exp = whileFlowExp;
		expNext.nextIndex = i;
		return expNext;
	}
	/**
	 * Only these three words go to the flow parsers; break and continue are handled as plain
	 * statements in getSimpleExpression.
	 */
	private static boolean ifFlowExpKeyWord(String token){
		if(token.equals("if")||token.equals("for")||token.equals("while")){
			return true;
		}
		return false;
	}
	/**
	 * The first statement is returned as it is. A second one wraps both in a new
	 * ComplexExpression, and later ones are appended to it. If retExp is already a
	 * ComplexExpression, the new statement is appended to it rather than nested.
	 */
	private static Expression megerExpression(Expression retExp,Expression megeredExp){
		if(retExp==null){
			return megeredExp;
		}else{
			if(retExp instanceof ComplexExpression){
				((ComplexExpression)retExp).putAExpression(megeredExp);
				return retExp;
			}else{
				ComplexExpression complexExp = new ComplexExpression();
				complexExp.putAExpression(retExp);
				complexExp.putAExpression(megeredExp);
				return complexExp;
			}
		}
	}
	/**
	 * Splits the inclusive range [startIndex, endIndex] into statements. An endIndex of -1 means
	 * the last token. The result's exp is null when the range holds only semicolons, and nextIndex
	 * is always endIndex + 1.
	 */
	private static ExpAndNextIndex parseExp(List<String> tokenList,List<Integer> tokenTypeList,int startIndex,int endIndex){
		if(endIndex==-1){
			endIndex = tokenList.size()-1;
		}
		int parseIndex = startIndex;
		Expression retExp = null;
		for (int i = startIndex; i <=endIndex; i++) {
			int tokenType = tokenTypeList.get(i);
			String tokenStr = tokenList.get(i);
			if(ifFlowExpKeyWord(tokenStr)){
				// A flow keyword must open a statement; "x if (...)" throws because parseIndex
				// still points at "x".
				if(parseIndex!=i){
					throw new RuntimeException("this keyword " + tokenStr + " must be first!");
				}
				ExpAndNextIndex expNext = null;
				if(tokenStr.equals("if")) {
					expNext = parseIfFlowExp(tokenList,tokenTypeList, parseIndex);
				}else if(tokenStr.equals("for")) {
					expNext = parseForFlowExp(tokenList,tokenTypeList, parseIndex);
				}else if(tokenStr.equals("while")) {
					expNext = parseWhileFlowExp(tokenList,tokenTypeList, parseIndex);
				}else {
					throw new RuntimeException("unsupported token:"+tokenStr);
				}
				retExp = megerExpression(retExp, expNext.exp);
				parseIndex = expNext.nextIndex;
				// Minus one because the loop's i++ lands exactly on the flow parser's nextIndex.
				i = parseIndex - 1;
			}else if(tokenType==TOKEN_SEMICOLON){
				// Empty statements such as ";;" are skipped and only move parseIndex forward.
				if(i-1>=parseIndex){
					Expression expTmp = getSimpleExpression(tokenList, tokenTypeList,parseIndex,i-1);
					retExp = megerExpression(retExp, expTmp);
				}
				parseIndex = i + 1;
			}
		}
		// Text after the last ";" still forms a final statement, so a trailing semicolon is
		// optional.
		if(parseIndex<=endIndex){
			Expression expTmp = getSimpleExpression(tokenList, tokenTypeList,parseIndex,endIndex);
			retExp = megerExpression(retExp, expTmp);
		}
		ExpAndNextIndex expAndNext = new ExpAndNextIndex();
		expAndNext.exp = retExp;
		expAndNext.nextIndex = endIndex+1;
		return expAndNext;
	}
	public static Expression parseExp(String scriptStr){
		// The array holds the texts at position 0 and the types at position 1; the unchecked casts
		// depend on that order.
		ArrayList[] tokenInfoArr = getTokenList(scriptStr);
		ArrayList<String> tokenList = tokenInfoArr[0];
		ArrayList<Integer> tokenTypeList = tokenInfoArr[1];
		return parseExp(tokenList, tokenTypeList, 0, -1).exp;
	}
	/**
	 * Characters that may continue a name: ASCII letters, digits and underscore.
	 */
	private static boolean isAlpha(char chTmp){
		if((chTmp>='0'&&chTmp<='9')||chTmp=='_'||(chTmp>='a'&&chTmp<='z')||(chTmp>='A'&&chTmp<='Z')){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Digits only; the tokenizer uses this for number tokens.
	 */
	private static boolean isNumAlpha(char chTmp){
		if((chTmp>='0'&&chTmp<='9')){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Characters that may start a name: letters and underscore, but not digits, so "2a" tokenizes
	 * as a number followed by a name.
	 */
	private static boolean isCharAlpha(char chTmp){
		if(chTmp=='_'||(chTmp>='a'&&chTmp<='z')||(chTmp>='A'&&chTmp<='Z')){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Adds the operand as a child of the current node and makes the operand the new current node,
	 * so the next operator climbs from it. If the current node is not an Operator, such as when
	 * two operands follow each other, it throws.
	 */
	private static Expression putOperNumToTree(Expression currExp,Expression numExp){
		if(currExp!=null){
			if(currExp instanceof Operator){
				((Operator)currExp).addExpression(numExp);
			}else{
				throw new RuntimeException("need operatorExp");
			}
		}
		return numExp;
	}
	/**
	 * Climbs from the current node through parentExp while the new operator's priority is less
	 * than or equal to the node's priority, remembering the last node passed as preExp. If the
	 * climb stops at an operator, the new operator is inserted there around preExp; if it passes
	 * the root, the whole tree in preExp becomes its first operand. Because the test is <=, an
	 * operator of equal priority climbs past an earlier one, so equal priorities group to the
	 * left. The new operator becomes the current node.
	 */
	private static Expression putOpertorToTree(Expression currExp,Operator operExp){
		Expression retExp = operExp;
		if(currExp!=null){
			int operPri = operExp.getPriority();
			int currPri = currExp.getPriority();
			Expression preExp = null;
			while(operPri<=currPri){
				preExp = currExp;
				if(currExp.parentExp==null){
					currExp = null;
					break;
				}
				currExp = currExp.parentExp;
				currPri = currExp.getPriority();
			}
			if(currExp!=null){
				if(currExp instanceof Operator){
					((Operator)currExp).insertOperatorExp(operExp, preExp);
				}else{
					throw new RuntimeException("need operatorExp");
				}
			}else{
				operExp.addExpression(preExp);
			}
		}else{
			// With nothing built yet, only operators whose needExistOperNum is false may start a
			// statement.
			if(operExp.needExistOperNum()){
				throw new RuntimeException("need operatorNum");
			}
		}
		return retExp;
	}
	/**
	 * Returns the first nextToken found outside any parentheses or brackets. Openers raise the
	 * depth before the test and closers lower it after the test, so in "a [ 1 ] ]" searched from
	 * after the first "[", the inner "]" is tested at depth one and the outer "]" matches.
	 */
	private static int getNextTokenIndex(String nextToken,List<String> tokenList,int startIndex,int endIndex){
		int parenDepth = 0;
		int bracketDepth = 0;
		for(int i=startIndex;i<=endIndex;i++){
			String token = tokenList.get(i);
			if("(".equals(token)){
				parenDepth++;
			}else if("[".equals(token)){
				bracketDepth++;
			}
			if(parenDepth==0&&bracketDepth==0&&nextToken.equals(token)){
				return i;
			}
			if(")".equals(token)){
				parenDepth--;
			}else if("]".equals(token)){
				bracketDepth--;
			}
		}
		throw new RuntimeException("not found token:"+nextToken);
	}
	/**
	 * Splits tokens into comma-separated arguments at depth zero, builds each with
	 * getSimpleExpression, and adds them to parentOper in order. It returns the endToken's index,
	 * so the caller's i++ steps past it. Nothing is added for "f()", but an empty piece before a
	 * comma is built from an empty range, giving null, and that null is added.
	 */
	private static int getChildrenExp(Operator parentOper,String endToken,List<String> tokenList,List<Integer> tokenTypeList,int startIndex,int endIndex){
		int parenDepth = 0;
		int bracketDepth = 0;
		int preIndex = startIndex;
		for(int i=startIndex;i<=endIndex;i++){
			String token = tokenList.get(i);
			if("(".equals(token)){
				parenDepth++;
			}else if("[".equals(token)){
				bracketDepth++;
			}
			if(parenDepth==0&&bracketDepth==0){
				if(",".equals(token)){
					Expression exp = getSimpleExpression(tokenList,tokenTypeList,preIndex,i-1);
					parentOper.addExpression(exp);
					preIndex = i+1;
				}else if(endToken.equals(token)){
					if(i-1>=preIndex){
						Expression exp = getSimpleExpression(tokenList,tokenTypeList,preIndex,i-1);
						parentOper.addExpression(exp);
					}
					return i;
				}
			}
			if(")".equals(token)){
				parenDepth--;
			}else if("]".equals(token)){
				bracketDepth--;
			}
		}
		throw new RuntimeException("not found token:"+endToken);
	}
	/**
	 * Builds the tree of one statement from left to right, with currExp as the last placed node:
	 * operands attach under it and operators climb by priority. It returns the root of the tree,
	 * or null for an empty range.
	 */
	private static Expression getSimpleExpression(List<String> tokenList,List<Integer> tokenTypeList,int startIndex,int endIndex){
		Expression currExp = null;
		for (int i = startIndex; i <= endIndex; i++) {
			String token = tokenList.get(i);
			int type = tokenTypeList.get(i);
			if (type == TOKEN_VAR){
				if(GlobalFnOper.isGlobalFnKey(token)){
					String fnName = token;
					i++;
					if(i>endIndex) {
						throw new RuntimeException("globalFunction,need (,but no token!");
					}
					type = tokenTypeList.get(i);
					token = tokenList.get(i);
					if(type!=TOKEN_SCRATCH||!token.equals("(")) {
						throw new RuntimeException("need (");
					}
					GlobalFnOper globalFnOper = GlobalFnOper.getInstance(fnName);
					
					// i becomes the index of ")", so the loop's i++ continues after the call.
					i = getChildrenExp(globalFnOper,")",tokenList,tokenTypeList,i+1,endIndex);
					
					currExp= putOpertorToTree(currExp, globalFnOper);
				}else if(token.equals("new")) {
					String clsName = null;
					boolean created = false;
					for(int j=i+1;j<endIndex;j++) {
						String tokenTmp = tokenList.get(j);
						if(tokenTmp.equals("(")) {
							NewOper newOper = new NewOper(clsName);
							i = getChildrenExp(newOper,")",tokenList,tokenTypeList,j+1,endIndex);
							currExp= putOpertorToTree(currExp, newOper);
							created = true;
							break;
						}else if(tokenTmp.equals("[")) {
							NewOper newOper = new NewOper(clsName,true);
							i = getChildrenExp(newOper,"]",tokenList,tokenTypeList,j+1,endIndex);
							currExp= putOpertorToTree(currExp, newOper);
							created = true;
							break;
						}else{
							if(clsName == null) {
								clsName = tokenTmp;
							}else {
								clsName = clsName + tokenTmp;
							}
						}
					}
					if(!created) {
						throw new RuntimeException("parse new Error,not found (");
					}
				}else if(token.equals("break")){					
					// break and continue return at once, dropping any nodes already built and the
					// tokens after them.
					return BreakFlowExp.getInstance();
				}else if(token.equals("continue")){					
					return ContinueFlowExp.getInstance();
				}else{
					// null and the boolean words accepted by BooleanExpression.isBoolStr become
					// literals; any other name becomes a variable reference.
					if(token.equals("null")) {
						NullExpression nullExp = new NullExpression();
						currExp= putOperNumToTree(currExp, nullExp);
					}else if(BooleanExpression.isBoolStr(token)){
						BooleanExpression boolExp = new BooleanExpression(token);
						currExp= putOperNumToTree(currExp, boolExp);
					}else {
						VarExp varExp = new VarExp(token);
						currExp= putOperNumToTree(currExp, varExp);
					}
				}
			} else if (type == TOKEN_NUMBER) {
				NumVarExp numExp = new NumVarExp(token);
				currExp= putOperNumToTree(currExp, numExp);
			} else if (type == TOKEN_STRING) {
				StringVarExp strExp = new StringVarExp(token);
				currExp= putOperNumToTree(currExp, strExp);
			} else if (type == TOKEN_DOT) {
				if(tokenTypeList.size()<=i+1) {
					throw new RuntimeException("must have vartoken after dot");
				}
				i++;
				type = tokenTypeList.get(i);
				if (type != TOKEN_VAR){
					throw new RuntimeException("need methodname or propName");
				}
				String methodName = tokenList.get(i);
				if(tokenTypeList.size()>i+1) {
					i++;
					type = tokenTypeList.get(i);
					token = tokenList.get(i);
					if (type != TOKEN_SCRATCH||!token.equals("(")){
						// Not a call, so step back and let the loop handle the lookahead token
						// itself; the name becomes a property access.
						i--;
					}else {
						ObjFnOper objFnOper = new ObjFnOper(methodName);
						// The call node is placed before its arguments are collected. The continue
						// skips the property branch below.
						currExp= putOpertorToTree(currExp, objFnOper);
						i = getChildrenExp(objFnOper,")",tokenList,tokenTypeList,i+1,endIndex);
						continue;
					}
				}
				ObjPropOper objPropOper = new ObjPropOper(methodName);
				currExp= putOpertorToTree(currExp, objPropOper);
			} else if (type == TOKEN_COMMA) {
			} else if (type == TOKEN_ARTH_OPER) {
				ArithmeticOper arithOper = ArithmeticOper.getInstance(token);
				currExp=putOpertorToTree(currExp, arithOper);
			} else if (type == TOKEN_NEGATE) {
				// The "*" of a negation binds as tightly as the sign of a number: a/-b is a/(-1*b).
				currExp=putOpertorToTree(currExp, new MulOper(){ public int getPriority(){ return PRI_ARTHIMETIC + 2; } });
			} else if (type == TOKEN_RELATION_OPER) {
				RelationOper relationOper = RelationOper.getInstance(token);
				currExp=putOpertorToTree(currExp, relationOper);
			} else if (type == TOKEN_LOGIC_OPER) {
				LogicOper logicOper = LogicOper.getInstance(token);
				currExp=putOpertorToTree(currExp, logicOper);
			} else if (type == TOKEN_CONDITION) {
				// "?" places a conditional; ":" moves the current node back up to the enclosing
				// conditional through getConditionSelfOrParentExp, so the else value attaches to
				// it.
				if(token.equals("?")){
					ConditionOper conOper = new ConditionOper();
					currExp=putOpertorToTree(currExp, conOper);
				}else if(token.equals(":")){
					if(currExp==null){
						throw new NullPointerException("token[:] need currExp");
					}
					currExp=currExp.getConditionSelfOrParentExp();
					if(currExp==null){
						throw new NullPointerException("need conditionExp");
					}
				}
			} else if (type == TOKEN_ASSIGN) {
				Operator operExp = new AssignOper();
				currExp=putOpertorToTree(currExp, operExp);
			} else if (type == TOKEN_SCRATCH) {
				// A parenthesized group is built first, with its comma-separated items as
				// children, and is then placed in the tree like an operator; ")" tokens reach this
				// branch only when unmatched and are ignored.
				if(token.equals("(")){
					ScratchOper scratchOper = new ScratchOper();
					i=getChildrenExp(scratchOper,")",tokenList,tokenTypeList,i+1,endIndex);
					currExp=putOpertorToTree(currExp, scratchOper);
				}
			} else if (type == TOKEN_MID_SCRATCH) {
				if(token.equals("[")){
					// The index is everything up to the matching "]", parsed as one expression,
					// and i skips to that "]". An empty "[]" yields null and throws.
					int j = getNextTokenIndex("]", tokenList, i+1, endIndex);
					Expression indexExp = getSimpleExpression(tokenList,tokenTypeList,i+1,j-1);
					i= j;
					if (indexExp == null) {
						throw new RuntimeException("expected token ],but not found it!");
					}
					ArraySubOper arrSub = new ArraySubOper();
					currExp= putOpertorToTree(currExp,arrSub);
					arrSub.addExpression(indexExp);
				}
			} else if (type == TOKEN_SEMICOLON) {
				//;由上层调用者去处理
				throw new RuntimeException("unspported TOKEN_SEMICOLON");
			}
		}
		// currExp may be deep in the tree, so climb to its root before returning.
		return currExp!=null?currExp.getRootExp():null;
	}
	/**
	 * Token type codes kept in the type list beside each token text; getSimpleExpression and
	 * parseExp unbox them to int for comparison.
	 */
	public static final Integer TOKEN_VAR = new Integer(1);
	public static final Integer TOKEN_NUMBER = new Integer(2);
	public static final Integer TOKEN_STRING = new Integer(3);
	public static final Integer TOKEN_DOT = new Integer(4);
	public static final Integer TOKEN_ARTH_OPER = new Integer(5);
	public static final Integer TOKEN_RELATION_OPER = new Integer(10);
	public static final Integer TOKEN_LOGIC_OPER = new Integer(11);
	public static final Integer TOKEN_SCRATCH = new Integer(6);
	public static final Integer TOKEN_SEMICOLON = new Integer(7);
	public static final Integer TOKEN_COMMA = new Integer(8);
	public static final Integer TOKEN_ASSIGN = new Integer(9);
	public static final Integer TOKEN_CONDITION = new Integer(12);
	public static final Integer TOKEN_BIG_SCRATCH = new Integer(13);
	public static final Integer TOKEN_MID_SCRATCH = new Integer(14);
	public static final Integer TOKEN_NEGATE = new Integer(15);
	/**
	 * 0默认1变量2数字3字符串;
	 */
	private static ArrayList<?>[] getTokenList(String scriptStr) {
		// Scans character by character in a small state machine. currMode 4 is a double-quoted
		// string. A name or number is cut when its first non-matching character arrives, and that
		// character is then read again in mode 0.
		int startIndex = 0;
		int currMode = 0;
		ArrayList<String> tokenList = new ArrayList<String>();
		ArrayList<Integer> tokenTypeList = new ArrayList<Integer>();
		char ch = ' ';
		char preCh = ' ';
		boolean strEscape = false;
		int scriptLen = scriptStr.length();
		// The loop runs one step past the end and feeds a space, so a final name or number is
		// still flushed.
		for (int i = 0; i <= scriptLen; i++) {
			if(i<scriptLen){
				preCh = ch;
				ch = scriptStr.charAt(i);
			}else{
				ch = ' ';
			}
			String tmp = null;
			switch (currMode) {
			case 0:
				// Characters matching no branch, such as newlines, are dropped silently.
				if(ch == ' '||ch == '\t'){
				}else if(isCharAlpha(ch)){
					currMode = 1;
					startIndex = i;
				}else if(isNumAlpha(ch)){
					currMode = 2;
					startIndex = i;
				}else if(ch=='\''){
					currMode = 3;
					startIndex = i;
					strEscape = false;
				}else if(ch=='\"'){
					currMode = 4;
					startIndex = i;
					strEscape = false;
				}else if(ch=='('||ch==')'){
					tokenList.add(String.valueOf(ch));
					tokenTypeList.add(TOKEN_SCRATCH);
				}else if(ch=='{'||ch=='}'){
					tokenList.add(String.valueOf(ch));
					tokenTypeList.add(TOKEN_BIG_SCRATCH);
				}else if(ch=='['||ch==']'){
					tokenList.add(String.valueOf(ch));
					tokenTypeList.add(TOKEN_MID_SCRATCH);
				}else if(ch=='.'){
					tokenList.add(String.valueOf(ch));
					tokenTypeList.add(TOKEN_DOT);
				}else if(ch==','){
					tokenList.add(String.valueOf(ch));
					tokenTypeList.add(TOKEN_COMMA);
				}else if(ch==';'){
					tokenList.add(String.valueOf(ch));
					tokenTypeList.add(TOKEN_SEMICOLON);
				}else if(ch=='+'||ch=='-'||ch=='*'||ch=='/'||ch=='^'){
					boolean isNum = false;
					// A '-' starts a number unless the previous token is a number, name, ')' or
					// ']'. In x*-2 and abs(-2) it gives the number "-2"; in a-1 and (a)-1 it gives
					// the operator "-".
					if(ch=='-'){
						Integer preTokenType = null;
						int cnt = tokenTypeList.size();
						if(cnt>0){
							preTokenType = tokenTypeList.get(cnt-1);
						}
						if(preTokenType==null
								||!(preTokenType.intValue()==TOKEN_NUMBER.intValue()
										||preTokenType.intValue()==TOKEN_VAR.intValue()
										||")".equals(tokenList.get(cnt-1))
										||"]".equals(tokenList.get(cnt-1)))){
							isNum=true;
						}
					}
					if(isNum){
						currMode=2;
						startIndex = i;
					}else{
						tokenList.add(String.valueOf(ch));
						tokenTypeList.add(TOKEN_ARTH_OPER);
					}					
				}else if(ch=='>'||ch=='<'){
					// Two-character operators look at the next character and skip it with i++ when
					// it completes the pair, so ">=" is one token.
					char chTmp = 0;
					if(i+1<scriptStr.length()){
						chTmp = scriptStr.charAt(i+1);
					}
					if(chTmp!='='){
						tokenList.add(String.valueOf(ch));
					}else{
						tokenList.add(String.valueOf(ch)+"=");
						i++;
					}
					tokenTypeList.add(TOKEN_RELATION_OPER);
				}else if(ch=='='){
					char chTmp = 0;
					if(i+1<scriptStr.length()){
						chTmp = scriptStr.charAt(i+1);
					}
					if(chTmp!='='){
						tokenList.add(String.valueOf(ch));
						tokenTypeList.add(TOKEN_ASSIGN);
					}else{
						tokenList.add(String.valueOf(ch)+"=");
						i++;
						tokenTypeList.add(TOKEN_RELATION_OPER);
					}
				}else if(ch=='!'){
					char chTmp = 0;
					if(i+1<scriptStr.length()){
						chTmp = scriptStr.charAt(i+1);
					}
					if(chTmp!='='){
						tokenList.add(String.valueOf(ch));
						tokenTypeList.add(TOKEN_LOGIC_OPER);
					}else{
						tokenList.add(String.valueOf(ch)+"=");
						i++;
						tokenTypeList.add(TOKEN_RELATION_OPER);
					}
				}else if(ch=='&'){
					char chTmp = 0;
					if(i+1<scriptStr.length()){
						chTmp = scriptStr.charAt(i+1);
					}
					// A single "&" or "|" throws, since only the doubled forms exist.
					if(chTmp!='&'){
						throw new RuntimeException("must be '&&'");
					}else{
						tokenList.add("&&");
						i++;
						tokenTypeList.add(TOKEN_LOGIC_OPER);
					}
				}else if(ch=='|'){
					char chTmp = 0;
					if(i+1<scriptStr.length()){
						chTmp = scriptStr.charAt(i+1);
					}
					if(chTmp!='|'){
						throw new RuntimeException("must be '||'");
					}else{
						tokenList.add("||");
						i++;
						tokenTypeList.add(TOKEN_LOGIC_OPER);
					}
				}else if(ch=='?'||ch==':'){
					tokenList.add(String.valueOf(ch));
					tokenTypeList.add(TOKEN_CONDITION);
				}
				break;
			case 1:
				if(!isAlpha(ch)){
					tmp = scriptStr.substring(startIndex, i);
					tokenList.add(tmp);
					tokenTypeList.add(TOKEN_VAR);
					currMode = 0;
					// Step back so the character that ended the name is tokenized in mode 0.
					i--;
				}
				break;
			case 2:
				// A number token takes digits and dots, plus a leading "-" when mode 2 began at a
				// minus sign.
				if(!isNumAlpha(ch)&&ch!='.'){
					tmp = scriptStr.substring(startIndex, i);
					// A "-" not followed by a digit becomes "-1" and a TOKEN_NEGATE "*", so "-a"
					// is read as -1 * a.
					if(tmp.equals("-")){
						tokenList.add("-1");
						tokenTypeList.add(TOKEN_NUMBER);
						tokenList.add("*");
						tokenTypeList.add(TOKEN_NEGATE);
					}else{
						tokenList.add(tmp);
						tokenTypeList.add(TOKEN_NUMBER);
					}
					currMode = 0;
					i--;
				}
				break;
			case 3:
				// A quote ends the string unless escaped. Each backslash toggles the escape flag,
				// so in "\\" the second cancels the first. The text between the quotes, without
				// the quotes, is unescaped by getStrVarByStrSource.
				if(ch=='\''){
					if(!strEscape){
						tmp = scriptStr.substring(startIndex+1, i);
						tokenList.add(getStrVarByStrSource(tmp));
						tokenTypeList.add(TOKEN_STRING);
						currMode = 0;
					}
				}else if(ch=='\\'){
					strEscape=!strEscape;
				}else{
					strEscape=false;
				}
				break;
			case 4:
				if(ch=='\"'){
					if(!strEscape){
						tmp = scriptStr.substring(startIndex+1, i);
						tokenList.add(getStrVarByStrSource(tmp));
						tokenTypeList.add(TOKEN_STRING);
						currMode = 0;
					}
				}else if(ch=='\\'){
					strEscape=!strEscape;
				}else{
					strEscape=false;
				}
				break;
			}
		}
		// Names and numbers are flushed by the final space, so only an unclosed string can leave a
		// non-zero mode here.
		if (currMode != 0) {
			throw new RuntimeException("script is error!scriptString:"+scriptStr);
		}
		return new ArrayList<?>[]{tokenList,tokenTypeList};
	}
	/**
	 * Removes every backslash: it\'s becomes it's, a backslash pair vanishes entirely, and \n
	 * turns into a plain n. The regex "\\\\" matches one backslash.
	 */
	private static String getStrVarByStrSource(String strSource){
		int index = strSource.indexOf('\\');
		if(index==-1){
			return strSource;
		}
		return strSource.replaceAll("\\\\", "");
	}
	/**
	 * Reads lines from standard input and joins non-empty lines into one script. Two empty lines
	 * in a row parse it, print the tree, evaluate it against a new ExpContext, and print the
	 * result with timings. End of input exits, and an error in one script is printed without
	 * stopping the loop.
	 */
	public static void main(String[] args) {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Input script(enter \\n twice to execute the script):");
		String lastLine = null;
		String script = null;
		while (true) {
			try {
				String line = br.readLine();
				// lastLine is null at the start of each script, so the first line read sets it.
				if(lastLine==null){
					lastLine = line;
				}
				if(line==null){
					System.out.println("Parser to exit!!!");
					break;
				}
				if(!line.equals("")){
					if(script==null){
						script = line;
					}else{
						// Lines are joined with no separator, so a name at the end of one line and
						// a name at the start of the next merge into a single name.
						script += line;
					}
					lastLine = line;
					continue;
				}
				// The first empty line is only recorded; the script runs on the second empty line
				// in a row.
				if(!lastLine.equals("")){
					lastLine = line;
					continue;
				}
				// Blank input with no script text is skipped, and the state is reset for the next
				// script.
				if(script!=null&&!"".equals(script)){
					try {
						long startTime = System.currentTimeMillis();
						Expression exp = parseExp(script);
						long endTime = System.currentTimeMillis();
						System.out.println("cost:"+(endTime-startTime)+";Output parse:");
						System.out.println(exp);
						startTime = System.currentTimeMillis();
						ExpContext expContext = new ExpContext();
						Object obj = exp.getResult(expContext);
						endTime = System.currentTimeMillis();
						System.out.println("\r\ncost:"+(endTime-startTime)+";Output result:");
						System.out.println(obj);
					} catch (Exception e) {
						System.out.println("execute script error:"+e.toString());
						e.printStackTrace();
					}
				}
				lastLine = null;
				script = null;
				System.out.println("Input script(enter \\n twice to execute the script):");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void outputCmdArgs(PrintStream out) {
		out.println("--------------------StartCmdInfo--------------------");
		String clsAllName = this.getClass().getName();
		out.println("cmdLine:"+clsAllName);
	}

	@Override
	public int newInstanceRun(String[] args) {
		main(args);
		return DOCMD_BLOCK;
	}

}
