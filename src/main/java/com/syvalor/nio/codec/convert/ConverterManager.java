/*
 * Builds converters from JSON or map configuration chosen by its type entry. A singleton holds a
 * table from type keys to either a shared converter instance, returned as is, or a converter
 * class, instantiated on each request and then configured from the remaining map entries. CODE and
 * custom are handled before the table: CODE builds its code list from hex strings, and custom
 * loads a named class. Converters created from a class or by name must pass checkRule before they
 * are returned.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.json.JsonUtil;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.obj.ObjUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConverterManager {

	private static ConverterManager instance = new ConverterManager();

	/**
	 * Values are either Converter instances shared by every caller, or Class objects that need a
	 * no-argument constructor and are instantiated on each call.
	 */
	private Map<String, Object> keyConverterMap = new HashMap<>();

	private ConverterManager() {
		keyConverterMap.put(FixedHexStrConverter.KEY, FixedHexStrConverter.class);
		keyConverterMap.put(FixedBinConverter.KEY, FixedBinConverter.class);
		keyConverterMap.put("FIXED_TEXT", FixedTextConverter.class);
		keyConverterMap.put("UINT2_LE", UnsignedInt2Converter.INSTANCE_LITTLEEND);
		keyConverterMap.put("UINT2_BE", UnsignedInt2Converter.INSTANCE_BIGEND);
		keyConverterMap.put("UINT1", UnsignedInt1Converter.INSTANCE);
		keyConverterMap.put("UINT4_LE", UnsignedInt4Converter.INSTANCE_LITTLEEND);
		keyConverterMap.put("UINT4_BE", UnsignedInt4Converter.INSTANCE_BIGEND);
		keyConverterMap.put("NUM_2_1_LE", Num2_1Converter.INSTANCE_LITTLEEND);
		keyConverterMap.put("NUM_2_1_BE", Num2_1Converter.INSTANCE_BIGEND);
		keyConverterMap.put("INT2_LE", Int2Converter.INSTANCE_LITTLEEND);
		keyConverterMap.put("INT2_BE", Int2Converter.INSTANCE_BIGEND);
		keyConverterMap.put("INT4_LE", Int4Converter.INSTANCE_LITTLEEND);
		keyConverterMap.put("INT4_BE", Int4Converter.INSTANCE_BIGEND);
		keyConverterMap.put("FLOAT4_LE", Float4Converter.INSTANCE_LITTLEEND);
		keyConverterMap.put("FLOAT4_BE", Float4Converter.INSTANCE_BIGEND);
		keyConverterMap.put("IPV4", Ipv4Converter.INSTANCE);
		keyConverterMap.put("LENINCONTEXT_VAR_BIN", LenInContextVarBinConverter.class);
		keyConverterMap.put("LENINCONTEXT_TEXT", LenInContextTextConverter.class);
		keyConverterMap.put(EndTokenConverter.KEY, EndTokenConverter.class);
		keyConverterMap.put("TEXT_END_TOKEN", TextEndTokenConverter.class);
		keyConverterMap.put(CenturySecond4Converter.KEY_LE, CenturySecond4Converter.INSTANCE_LITTLEEND);
		keyConverterMap.put(CenturySecond4Converter.KEY_BE, CenturySecond4Converter.INSTANCE_BIGEND);
		keyConverterMap.put(AnyConverter.KEY, AnyConverter.INSTANCE);
		keyConverterMap.put(AnyTextConverter.KEY, AnyTextConverter.INSTANCE);
		keyConverterMap.put(BcdConverter.KEY, BcdConverter.class);	
		keyConverterMap.put("TEST_BIT_FIXED_BIN",TestBitFixedBinConverter.class);
		keyConverterMap.put(StructLoopConverter.KEY,StructLoopConverter.class);
		
		keyConverterMap.put("LENEXP_VAR_BIN",LenExpVarBinConverter.class);
		keyConverterMap.put("LENEXP_TEXT",LenExpTextConverter.class);
		
		keyConverterMap.put("NET_HEAD",NetReadableHeadConverter.class);
		keyConverterMap.put("NET_BODY",NetBodyConverter.class);
	}

	public static ConverterManager getInstance() {
		return instance;
	}

	/**
	 * Parses the JSON text into a map and delegates.
	 */
	public Converter getConverter(String jsonObject) {
		Map<?, ?> map = (Map<?, ?>) JsonUtil.parseJson(jsonObject);
		return getConverter(map);
	}

	/**
	 * The map must contain a type string; the other keys depend on that type.
	 */
	public Converter getConverter(Map<?, ?> map) {
		Converter converter = null;
		String type = (String) map.get("type");
		
		if(type.equals(CodeConverter.KEY)) {
			// Each entry needs bizContent and rawData, a hex string converted with
			// hexStrToByteArr. bizContent goes through String.valueOf, so a number such as 1
			// becomes the string "1". The result returns here, without property setting or
			// checkRule.
			List<?> codeArr = (List<?>) map.get("codeArray");
			CodeConverter.CodeInfo[] codeInfos = new CodeConverter.CodeInfo[codeArr.size()];
			for (int i = 0; i < codeInfos.length; i++) {
				Map<?,?> codeMap=(Map<?, ?>) codeArr.get(i);
				String bizContent = String.valueOf(codeMap.get("bizContent"));
				String rawDataHexStr = (String) codeMap.get("rawData");
				byte[] rawData = CommonUtil.hexStrToByteArr(rawDataHexStr);
				codeInfos[i] = new CodeConverter.CodeInfo(bizContent, rawData);
			}	
			return new CodeConverter(codeInfos);					
		}else if (type.equals("custom")) {
			String className = (String) map.get("className");
			converter = (Converter) ObjUtil.newInstanceByClassStr(className, getClass().getClassLoader());
		} else {
			// Shared instances are returned directly, without property setting or checkRule, so
			// extra configuration keys are ignored for them.
			Object instOrClass = keyConverterMap.get(type);
			if (instOrClass == null) {
				throw new RuntimeException("unsupported type[" + type + "]");
			} else {
				if (instOrClass instanceof Converter) {
					return (Converter) instOrClass;
				}
				// newInstance needs an accessible no-argument constructor; any reflection failure
				// is rethrown wrapped in a RuntimeException.
				Class<?> converterCls = (Class<?>) instOrClass;
				try {
					converter = (Converter) converterCls.newInstance();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

		if (converter != null) {
			// Copies the map so the caller's map is left untouched, then drops type (and className
			// for custom) so only converter settings, such as length for FIXED_BIN, reach
			// setObjPropByMap.
			Map<?, ?> newMap = new HashMap<>(map);
			if (type.equals("custom")) {
				newMap.remove("className");
			}
			newMap.remove("type");
			ObjUtil.setObjPropByMap(converter, newMap, null, false,null);
		}
		
		// checkRule returns null when the converter is valid, and any message aborts with that
		// text; for example, a FIXED_BIN without a length fails here, since length defaults to 0.
		String msg=converter.checkRule();
		if(msg!=null) {
			throw new RuntimeException(msg);
		}

		return converter;

	}
}
