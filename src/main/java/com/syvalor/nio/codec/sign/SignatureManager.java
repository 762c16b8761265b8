/*
 * Singleton factory that builds a Signature from a JSON text or an already-parsed map. The "type"
 * key chooses a registered signature or, with "custom", a class named by "className". The
 * remaining map entries are set as properties on the new object, and checkRule is then run,
 * throwing if it reports an error.
 */
package com.syvalor.nio.codec.sign;

import com.syvalor.json.JsonUtil;
import com.syvalor.util.obj.ObjUtil;

import java.util.HashMap;
import java.util.Map;

/**签名创建工厂*/
public class SignatureManager{
	
	private static SignatureManager instance=new SignatureManager();

	public static SignatureManager getInstance() {
		return instance;
	}

	private SignatureManager(){
		keySignMap.put(FixedPosContentSign.KEY, FixedPosContentSign.class);
		keySignMap.put(EndTokenSign.KEY, EndTokenSign.class);
		keySignMap.put(AsciiTextEndTokenSign.KEY, AsciiTextEndTokenSign.class);
		// AnySign is registered as its shared instance; the other types are registered as classes
		// and instantiated for each request.
		keySignMap.put(AnySign.KEY, AnySign.INSTANCE);
	}

	private Map<String, Object> keySignMap=new HashMap<String, Object>();

	/**签名对象创建<br>
	 * 1.json对象(text json字符串)<br>
	 * 2.type(signature key)-签名类型<br>
	 * 3.使用SignatureManager创建支持的类型(type)的属性要求：<br>
	 * 1)type必须是FIXED_POS_CONTENT(FixedPosContentSign.KEY)/END_TOKEN(EndTokenSign.KEY)<br>
	 * /ASCII_TEXT_END_TOKEN(AsciiTextEndTokenSign.KEY)<br>
	 * 或者是ANY(AnySign.KEY)  <br>
	 * 2)各类型的属性设置请参考各自类型的属性说明(see SetMethod属性)<br>
	 * 4.自定义类型(type)的属性要求(type=custom)<br>
	 * 1)type必须custom<br>
	 * 2)className-自定义签名类全名<br>
	 * 3)其他属性由对应的自定义类型的属性设置而定<br>
	 * */
	public Signature getSignature(String jsonObject){
		Map<?, ?> codecObjMap=(Map<?, ?>)JsonUtil.parseJson(jsonObject);
		return getSignature(codecObjMap);
	}

	@SuppressWarnings("unchecked")
	public Signature getSignature(Map<?, ?> signMap){
		Signature signature=null;;
		String type=(String)signMap.get("type");
		// A missing "type" key makes this call throw a NullPointerException.
		if(type.equals("custom")){
			String className=(String)signMap.get("className");
			signature=(Signature)ObjUtil.newInstanceByClassStr(className, this.getClass().getClassLoader());
		}else{
			Object signObj=keySignMap.get(type);
			if(signObj==null)throw new RuntimeException("unsupported type["+type+"]");
			// The shared instance is returned directly, without property setting or checkRule.
			if(signObj instanceof Signature)return (Signature)signObj;
			Class<?> signCls=(Class<?>)signObj;
			try {
				// Requires a public no-argument constructor, which all three registered classes
				// have.
				signature=(Signature)signCls.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		if(signature!=null){
			// Copying keeps the caller's map unchanged. Removing the selector keys leaves only the
			// entries meant as properties.
			Map<?, ?> newMap=new HashMap(signMap);
			if(type.equals("custom")){
				newMap.remove("className");
			}
			newMap.remove("type");
			ObjUtil.setObjPropByMap(signature, newMap, null, false, null);
		}
		// The rule check runs after the properties are applied, so it validates the configured
		// values, such as a FixedPosContentSign index.
		String msg=signature.checkRule();
		if(msg!=null)throw new RuntimeException(msg);
		return signature;
	}
	
	
}
