/*
 * Picks the TypeReference to use when binding a given JSON string.
 */
package com.syvalor.json;

public interface JsonToBeanTypeInfo {
			
	public TypeReference<?> getTypeReference(String json);		
	
}
