/*
 * Writes a Map as a compact JSON object, turning keys into strings and sending each value through
 * the default JsonSerializer. toString writes a JsonableObject as an indented object instead.
 * There, an ObjPropOutputFilter can drop entries or rename them, and JsonUtil.toPrettyJson renders
 * the values.
 */
package com.syvalor.json.ser;

import com.syvalor.dboperate.dbtable.DBTableColumn;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.json.JsonUtil;
import com.syvalor.json.JsonableObject;
import com.syvalor.util.obj.ObjPropOutputFilter;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Map序列化
 *
 */
public class MapSerializer implements Serializer {

	public void doIt(Writer writer, Object obj) throws IOException {
		Map<?, ?> map = (Map<?, ?>) obj;

		writer.append("{");

		int index=0;
		// Entries are written in the map's own iteration order, so a HashMap gives no fixed key
		// order.
		Iterator itemItr = map.entrySet().iterator();
		while(itemItr.hasNext()){
			Map.Entry item = (Map.Entry) itemItr.next();
			
			Object key = item.getKey();
			Object value = item.getValue();
			
			if (index++>0){
				writer.append(',');
			}
			// Keys go through String.valueOf and are escaped, so a null key is written as "null".
			writer.append(JsonUtil.quoteAsJson(String.valueOf(key))).append(':');
			
			
				JsonSerializer.getDefaultInstance().doIt(writer,value);
		}
		
		writer.append("}");
	}

	public void toString(Writer writer, JsonableObject<?> jsonObj,
			ObjPropOutputFilter<Object> jsonFilter, int indentFactor,
			int indent, char indentChar) throws IOException {
		// Size is checked before filtering, so {} here only means the object had no entries at
		// all.
		int n = jsonObj.size();
		if (n == 0) {
			writer.append("{}");
			return;
		}

		Iterator keys = jsonObj.entrySet().iterator();

		int newindent = indent + indentFactor;
		writer.append('{');
		// A DBTableRow given no filter gets DBTableColumn.BIZPROPNAME_FILTER. The filter is also
		// passed down to nested values.
		if (jsonFilter == null && jsonObj instanceof DBTableRow) {
			jsonFilter = DBTableColumn.BIZPROPNAME_FILTER;
		}
		if (n != 1) {
			int index=0;
			while (keys.hasNext()) {
				Map.Entry o = (Map.Entry) keys.next();
				String propName = String.valueOf(o.getKey());
				
				Object propValue = o.getValue();
				
				if (jsonFilter != null) {
					// The filter returns false to drop an entry. For a kept entry, getBizPropName
					// supplies the name that is written in place of the key.
					boolean ignore= !jsonFilter.filter(jsonObj,propName,propValue);
					if (ignore)
						continue;
					else {
						propName = jsonFilter.getBizPropName(jsonObj,propName,propValue);
					}
				}
				
				// index counts only entries actually written, so a dropped first entry does not
				// leave a leading comma. Each entry starts on a new CRLF line at newindent.
				if (index++>0){
					writer.append(",\r\n");
				}else {
					writer.append("\r\n");
				}
	
				for (int i = 0; i < newindent; i++)
					writer.append(indentChar);
	
				writer.append(JsonUtil.quoteAsJson(propName)).append(": ");
				
				JsonUtil.toPrettyJson(writer,propValue,jsonFilter,indentFactor,newindent,indentChar);
			}
			// If the filter dropped every entry, index stays 0 and the result is {} with no line
			// break.
			if (index>0){
				writer.append("\r\n");
				for (int i = 0; i < indent; i++)
					writer.append(indentChar);
			}
		} else {
			// A single entry stays on one line as {"key": value}, and its value keeps the current
			// indent. If the filter drops it, the output is {}.
			Map.Entry o = (Map.Entry) keys.next();
			String propName = String.valueOf(o.getKey());
			
			Object propValue = o.getValue();
			boolean ignore= false;
			if (jsonFilter != null) {
				ignore = !jsonFilter.filter(jsonObj, propName, propValue);
			}
			if (ignore){
				//ignore
			}else {
				if (jsonFilter != null) {
					propName = jsonFilter.getBizPropName(
							jsonObj,propName,propValue);
				}
				
				writer.append(JsonUtil.quoteAsJson(propName)).append(": ");
				
				JsonUtil.toPrettyJson(writer,propValue,jsonFilter,indentFactor,indent,indentChar);
			}
		}
		writer.append('}');
	}

}
