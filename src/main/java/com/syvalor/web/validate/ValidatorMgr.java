/*
 * Holds the process-wide map from key to Validator behind a singleton created in the static block.
 * The constructor loads definitions from default_validator.json in this class's package.
 * loadValidator turns each element of a JSON array into a validator, in array order.
 * getOrNewValidator also builds and caches "/regex/~hint~" validators on first use.
 */
package com.syvalor.web.validate;

import com.syvalor.json.JsonUtil;
import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 验证器处理，所有的验证器都是全局的<br/>
 * 
 * 
 */
public class ValidatorMgr {
	private Map<String, Validator> validatorMap;
	
	private static ValidatorMgr instance;
	
	public static ValidatorMgr getInstance()
	{
		return instance;
	}
	
	static
	{
		instance = new ValidatorMgr();
	}
	
	ValidatorMgr() {
		// set first: a parentVali in the default file is looked up through getInstance() while loading
		instance = this;
		validatorMap = Collections.synchronizedMap(new HashMap<String, Validator>());
		
		InputStream is = this.getClass().getResourceAsStream("default_validator.json");
		if(is!=null)
		{
			try
			{
				loadValidator(is, "UTF-8");
			}
			catch (Exception e)
			{
				// Errors are printed and swallowed; validators stored before the failing element
				// stay registered.
				System.out.println("load default validator information error:"+e.toString());
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public void loadValidator(InputStream is, String charset)
	{
		String jsonStr = StreamUtil.inputStreamToString(is, charset);

		Object jsonObj = JsonUtil.parseJson(jsonStr);
		
		if(jsonObj instanceof List<?>)
		{
			List<?> jsonArr = (List<?>)jsonObj;
			for(int i=0; i< jsonArr.size();i++)
			{
				@SuppressWarnings("unchecked")
				Map<String, ?> jsonDef = (Map<String, ?>)jsonArr.get(i);
				String key = String.valueOf(jsonDef.get("key"));
				
				Validator val = Validator.newInstance(jsonDef);
				
				// A repeated key replaces the earlier validator, and a missing key is stored under
				// "null".
				validatorMap.put(key, val);
			}
		}else
		{
			throw new IllegalArgumentException("必须是JsonArray对Validator进行定义");
		}
	}	
	
	/**
	 * 查找或者新建验证器<br/>
	 * 
	 * 先根据给定key查找，找不到时如果key有自定义正则表达式验证器的特征，则创建验证器并缓存。
	 * @param key
	 * @return
	 */
	public Validator getOrNewValidator(String key)
	{
		Validator vali = this.validatorMap.get(key);
		if(vali!=null)
		{
			return vali;
		}else
		{
			// A miss whose key is not in the custom regex form returns null. Concurrent misses may
			// each build a validator, and the later put wins.
			if(CustomRegExpValidator.canInstanceByStr(key))
			{
				vali = new CustomRegExpValidator(key);
				
				synchronized (this) 
				{
					this.validatorMap.put(key, vali);
				}
			}
		}
		
		return vali;
	}
	
	public Validator getValidator(String key)
	{
		return this.validatorMap.get(key);
	}
}
