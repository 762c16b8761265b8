/*
 * Validator whose own check passes every value, so only a parent validator can reject one.
 */
package com.syvalor.web.validate;

/**
 * 可以接受任何值的验证器
 * 
 * 
 */
public class AnyValidator extends Validator {

	@Override
	protected String checkSelf(String value) {
		return null;
	}	
	
}
