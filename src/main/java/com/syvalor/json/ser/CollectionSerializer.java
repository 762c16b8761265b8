/*
 * Writes Java collections and Object arrays as compact JSON arrays, sending each element back
 * through the default JsonSerializer. toString instead writes a JsonableArray as an indented,
 * multi-line array, and JsonUtil.toPrettyJson renders each element.
 */
package com.syvalor.json.ser;

import com.syvalor.json.JsonUtil;
import com.syvalor.json.JsonableArray;
import com.syvalor.util.obj.ObjPropOutputFilter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

/**
 * 集合序列化
 *
 */
public class CollectionSerializer implements Serializer {
	public void doIt(Writer writer, Object obj) throws IOException {
		Collection<?> list = (Collection<?>)obj;
		
		writer.append("[");
		Iterator<?> itr = list.iterator();
		Object value;
		int putCnt=0;
		while (itr.hasNext()) {
			value = itr.next();
			
			// The comma goes before each element after the first, so an empty collection gives [].
			if (putCnt++>0)
				writer.append(',');
			
			JsonSerializer.getDefaultInstance().doIt(writer, value);
		}
		writer.append("]");		
	}
	
	/**
	 * For indent 2, indentFactor 2 and a space, each element starts on its own line after 4
	 * spaces, and the closing bracket sits after 2 spaces on its own line. Lines end with CRLF.
	 */
	public void toString(Writer writer,JsonableArray<?> jsonArr,
			ObjPropOutputFilter<Object> jsonFilter,
			int indentFactor,int indent,char indentChar) throws IOException {
		int len= jsonArr.size();
		if (len == 0) {
			writer.append("[]");
			return ;
		}

		writer.append ('[');

		// A single element stays inline as [value] and keeps the current indent, with no line
		// breaks.
		if (len != 1) {
			int newindent = indent + indentFactor;
			
			writer.append("\r\n");
			for (int index=0; index < len; index += 1) {
				if (index > 0) 
					writer.append(",\r\n");
				
				for (int j=0;j<newindent;j++){
					writer.append(indentChar);
				}
					
				// The deeper newindent is passed down so that nested arrays and objects indent one
				// level further.
				JsonUtil.toPrettyJson(writer, jsonArr.get(index),jsonFilter, indentFactor, newindent,indentChar);
			}
			writer.append("\r\n");
			
			for (int i=0;i<indent;i++){
				writer.append(indentChar);
			}
		} else {
			JsonUtil.toPrettyJson(writer,jsonArr.get(0),jsonFilter,indentFactor,indent,indentChar);
		}
		writer.append (']');
	}

	/**
	 * 对象数组序列化器
	 *
	 */
	public static class ObjArraySerializer implements Serializer{

		/**
		 * Reached for Object[] by an exact key and for other reference arrays such as String[]
		 * through chkSuperClsArr. A primitive array like int[] never reaches here.
		 */
		public void doIt(Writer writer, Object obj) throws IOException{
			Object[] list = (Object[])obj;
			
			writer.append("[");
			for(int i=0;i<list.length;i++){
				if (i>0)
					writer.append(",");
				JsonSerializer.getDefaultInstance().doIt(writer, list[i]);
			}
			writer.append("]");
		}
	}
}
