/*
 * Reads and writes one element of a Java array for a[b]: the index is the second operand's number
 * result truncated to int, and the array is the first operand's result. getResultImpl boxes
 * primitive elements into their wrapper types. setResult, called by AssignOper, converts the
 * assigned value to the array's component type before storing it. Both methods throw a
 * RuntimeException when the first operand is null or not an array.
 */
package com.syvalor.exp.oper;

import com.syvalor.exp.ExpContext;
import com.syvalor.util.obj.ObjUtil;

/**
 * 表示对数组元素属性处理的运算符(即a[b])
 * */
public class ArraySubOper extends Operator {
	private static final long serialVersionUID = 1L;

	public ArraySubOper(){
	}

	protected Object getResultImpl(ExpContext context) {
	    // The index is evaluated before the array, so its side effects happen first. A fractional
	    // value such as 2.7 becomes 2, and an out-of-range index raises
	    // ArrayIndexOutOfBoundsException.
	    int index=getSecondExp().getNumberResult(context).intValue();
	    Object javaObj = getFirstExp().getResult(context);
	    if(!ObjUtil.isArray(javaObj)){
	      if(javaObj==null) throw new RuntimeException("expected array,but it's null");
	      else throw new RuntimeException("expected array,but it's "+ javaObj.getClass());
	    }
	    Class<?> cls=javaObj.getClass();
	    // Any reference array, such as String[] or Object[][], takes this branch because it is
	    // assignable to Object[]; the primitive array types are then matched exactly.
	    if(Object[].class.isAssignableFrom(cls)){
	    	return ((Object[])javaObj)[index];
	    }else if(cls==byte[].class){
	    	return new Byte(((byte[])javaObj)[index]);
	    }else if(cls==short[].class){
	    	return new Short(((short[])javaObj)[index]);
	    }else if(cls==int[].class){
	    	return new Integer(((int[])javaObj)[index]);
	    }else if(cls==long[].class){
	    	return new Long(((long[])javaObj)[index]);
	    }else if(cls==char[].class){
	    	return new Character(((char[])javaObj)[index]);
	    }else if(cls==float[].class){
	    	return new Float(((float[])javaObj)[index]);
	    }else if(cls==double[].class){
	    	return new Double(((double[])javaObj)[index]);
	    }else if(cls==boolean[].class){
	    	return new Boolean(((boolean[])javaObj)[index]);
	    }else{
	    	throw new RuntimeException("unexpected type:"+cls.toString());
	    }
	}

	/**
	 * Stores obj into the element and returns obj itself, not the converted value. As in
	 * getResultImpl, the index is evaluated before the array.
	 */
	public Object setResult(ExpContext context,Object obj){
	    int index=getSecondExp().getNumberResult(context).intValue();
	    Object javaObj = getFirstExp().getResult(context);
	    if(!ObjUtil.isArray(javaObj)){
	      if(javaObj==null) throw new RuntimeException("expected array,but it's null");
	      else throw new RuntimeException("expected array,but it's "+ javaObj.getClass());
	    }
	    Class<?> cls=javaObj.getClass();
	    // A null value clears the element: null for reference arrays, zero for numeric and char
	    // arrays, and false for boolean arrays.
	    if(obj==null){
	    	if(Object[].class.isAssignableFrom(cls)){
		    	((Object[])javaObj)[index]=null;
		    }else if(cls==byte[].class){
		    	((byte[])javaObj)[index]=0;
		    }else if(cls==short[].class){
		    	((short[])javaObj)[index]=0;
		    }else if(cls==int[].class){
		    	((int[])javaObj)[index]=0;
		    }else if(cls==long[].class){
		    	((long[])javaObj)[index]=0;
		    }else if(cls==char[].class){
		    	((char[])javaObj)[index]=0;
		    }else if(cls==float[].class){
		    	((float[])javaObj)[index]=0;
		    }else if(cls==double[].class){
		    	((double[])javaObj)[index]=0;
		    }else if(cls==boolean[].class){
		    	((boolean[])javaObj)[index]=false;
		    }
	    }else{
	    	// Reference arrays take obj as is, so a mismatched type fails with
	    	// ArrayStoreException. Numeric and boolean arrays parse obj.toString(): a BigDecimal 5
	    	// stores 5 into an int[], 5.5 into an int[] throws NumberFormatException, and any text
	    	// other than true stores false.
	    	if(Object[].class.isAssignableFrom(cls)){
		    	((Object[])javaObj)[index]=obj;
		    }else if(cls==byte[].class){
		    	((byte[])javaObj)[index]=Byte.valueOf(obj.toString()).byteValue();
		    }else if(cls==short[].class){
		    	((short[])javaObj)[index]=Short.valueOf(obj.toString()).shortValue();
		    }else if(cls==int[].class){
		    	((int[])javaObj)[index]=Integer.valueOf(obj.toString()).intValue();
		    }else if(cls==long[].class){
		    	((long[])javaObj)[index]=Long.valueOf(obj.toString()).longValue();
		    }else if(cls==char[].class){
		    	// Only a Character or a one-character String is accepted for char[].
		    	if(obj instanceof Character)
		    		((char[])javaObj)[index]=((Character)obj).charValue();
		    	else if(!(obj instanceof String) || ((String)obj).length()!=1)
			    	throw new RuntimeException("need char;but:"+obj.getClass().getName());
		    	else
		    		((char[])javaObj)[index]=((String)obj).charAt(0);
		    }else if(cls==float[].class){
		    	((float[])javaObj)[index]=Float.valueOf(obj.toString()).floatValue();
		    }else if(cls==double[].class){
		    	((double[])javaObj)[index]=Double.valueOf(obj.toString()).doubleValue();
		    }else if(cls==boolean[].class){
		    	((boolean[])javaObj)[index]=Boolean.valueOf(obj.toString()).booleanValue();
		    }
	    }
	    return obj;
	}
	
	public boolean needExistOperNum(){
	    return false;
	}
	/**
	 * Priority 90 is below the 100 used by ObjPropOper and ScratchOper.
	 */
	@Override
	public int getPriority(){
	    return 90;
	}
	public void toString(StringBuffer sbf) {
		getFirstExp().toString(sbf);
		sbf.append("[");
		getSecondExp().toString(sbf);
		sbf.append("]");		
	}
}
