/*
 * Wraps a servlet request so that each parameter read through getParameter, getParameterValues or
 * getParameterMap is first checked by the validator found for that name. The static
 * getParamValiMap builds the name-to-validator map from an annotation's JSON. A caller then
 * installs that map with setParamNameValiMap, together with an optional framework default
 * validator and the getNoValiParam switch. A failing check throws ValidateException instead of
 * returning the value. Names with no validator at all are either read raw or rejected, depending
 * on getNoValiParam.
 */
package com.syvalor.web.validate;

import com.syvalor.json.JsonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.web.OrigHttpRequest;
import com.syvalor.web.annotation.ReqValidationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 包装了源HttpServletRequest <br>
 * 
 * 增加参数合法性验证<br>
 */
public class ValidatorRequestWrapper extends HttpServletRequestWrapper implements OrigHttpRequest {

	/**
	 * @param rvi
	 * @param logger
	 * @return key paramName<br>
	 * value paramName validator
	 */
	public static HashMap<String, ParamAndValidator> getParamValiMap(ReqValidationInfo rvi,
			AbstractLogger logger) {
		HashMap<String, ParamAndValidator> paramValiMap = new HashMap<String, ParamAndValidator>();
		String applyValis = rvi.applyValidator();

		// The annotation value is parsed as a JSON object whose keys are validator keys and whose
		// values are lists of parameter specs, e.g. {"v1":["name","age:int(3)"]}.
		Map<String, ?> valiNameMap = (Map<String, ?>) JsonUtil.parseJson(applyValis);
		for (Map.Entry<String, ?> entry : valiNameMap.entrySet()) {
			String valiKey = entry.getKey();
			List<String> paramNameList = (List<String>) entry.getValue();
			Validator vali = ValidatorMgr.getInstance().getOrNewValidator(valiKey);
			if (vali == null) {
				String msg = new StringBuilder("system init error not found validator[")
						.append(valiKey).append("]").toString();
				throw new RuntimeException(msg);
			}
			// Each spec is a bare name, which gets the validator directly, or name:type or
			// name:type(len), which wraps it in a DataTypeValidator with the named validator as
			// parent. For "age:int(3)", index is 3, dataType is "int(3)", type becomes "int" and
			// len becomes 3, while "age:int" leaves len at 0.
			for (String paramName : paramNameList) {
				int index = paramName.indexOf(':');

				ParamAndValidator paramVali = null;
				if (index == -1) {
					paramVali = new ParamAndValidator(paramName, vali);
				} else {
					String dataType = paramName.substring(index + 1, paramName.length());
					paramName = paramName.substring(0, index);

					int len = 0;
					String type = "";
					int index2 = dataType.indexOf('(');
					if (index2 != -1) {
						if (dataType.endsWith(")")) {
							type = dataType.substring(0, index2);
							// An empty or non-numeric length such as "int()" makes
							// Integer.parseInt throw NumberFormatException.
							len = Integer.parseInt(dataType.substring(index2 + 1, dataType.length() - 1));
						} else {
							throw new IllegalArgumentException(
									new StringBuilder("format error [paramName:type(len)] error,but it's:[")
											.append(paramName).append("]")
											.toString());
						}
					} else {
						type = dataType;
					}
					DataTypeValidator dataTypeVali = new DataTypeValidator();
					dataTypeVali.setProps(type, len);
					dataTypeVali.setParentVali(vali);

					paramVali = new ParamAndValidator(paramName, dataTypeVali);
				}

				// A name listed under more than one validator keeps a single entry: the later one
				// is handed to mergeValidator on the existing entry instead of overwriting it.
				ParamAndValidator existsVal = paramValiMap.get(paramVali.getParamName());
				if (existsVal == null) {
					paramValiMap.put(paramVali.getParamName(), paramVali);
				} else {
					existsVal.mergeValidator(paramVali);
				}
			}
		}
		return paramValiMap;
	}

	/**
	 * Raw values are read from this wrapped request in every method here, never through the
	 * wrapper's own validating overrides.
	 */
	protected HttpServletRequest origHttpRequest;
	/**
	 * 参数名称与验证器的关系<br>
	 */
	protected HashMap<String, ParamAndValidator> paramNameValiMap = null;

	/**
	 * 可以为null<br>
	 * 框架使用的默认验证器<br>
	 * 方法参数没有使用注解定义验证模式时,使用的默认验证器,一般用于字符串类型<br>
	 */
	protected ParamAndValidator frameworkDftVali = null;

	/**
	 * 当参数名称没有验证器时,是否可以获取参数值<br>
	 */
	protected boolean getNoValiParam = false;

	public ValidatorRequestWrapper(HttpServletRequest request) {
		super(request);
		this.origHttpRequest = request;
	}

	protected ValidateException newGetNoValiParamErr(String name) {
		return new ValidateException(
				new StringBuilder("参数[").append(name).append("]没有验证不能获取").toString());
	}

	/**
	 * Builds the failure error from the parameter's hint text and the non-null message returned by
	 * Validator.checkIt.
	 */
	protected ValidateException newValiFailedErr(String name, String chkMsg) {
		return new ValidateException(
				new StringBuilder("参数[").append(name).append("]").append(chkMsg)
						.toString());
	}

	/**
	 * 通过参数名称获取验证器<br>
	 * 
	 * @param name
	 * @return
	 */
	private ParamAndValidator getParameterValidator(String name) {
		// The result is null when neither a map entry nor frameworkDftVali exists, and callers
		// treat that as a name without a validator; without an installed map the wildcard entry is
		// never consulted.
		if (paramNameValiMap != null) {
			/**
			 * 先根据参数名称优先获取验证器<br>
			 */
			ParamAndValidator vali = paramNameValiMap.get(name);
			if (vali == null) {
				/**
				 * 然后根据通配验证器获取<br>
				 * 即参数名称定义为"*"的情况<br>
				 */
				vali = paramNameValiMap.get("*");
				if (vali == null) {//没有验证规则使用框架默认的验证器,即一般用于String类
					return frameworkDftVali;
				} else {
					return vali;
				}
			}
			return vali;
		}
		return frameworkDftVali;
	}

	/**
	 * A validator reports success by returning null from checkIt, so any message aborts the read.
	 * An absent parameter is checked as null, which lets a validator reject missing values. With
	 * no validator, getNoValiParam decides between the raw value and an exception.
	 */
	@Override
	public String getParameter(String name) {
		ParamAndValidator paramVali = getParameterValidator(name);
		if (paramVali != null) {
			Validator vali = paramVali.getValidator();
			if (vali != null) {
				String value = origHttpRequest.getParameter(name);
				String chkMsg = vali.checkIt(value);
				if (chkMsg != null) {
					throw newValiFailedErr(paramVali.getValidateHintMsg(name), chkMsg);
				}
				return value;
			} else {
				throw new ValidateException(
						new StringBuilder("not found validator for parameter[").append(name)
								.append("]")
								.toString());
			}
		}

		if (getNoValiParam) {
			return origHttpRequest.getParameter(name);
		} else {
			throw newGetNoValiParamErr(name);
		}
	}

	/**
	 * Every value of a multi-valued parameter is checked and the first failure throws, so the
	 * caller never gets back a partly valid array.
	 */
	@Override
	public String[] getParameterValues(String name) {
		ParamAndValidator paramVali = getParameterValidator(name);
		if (paramVali != null) {
			Validator vali = paramVali.getValidator();
			if (vali != null) {
				String[] valueArr = origHttpRequest.getParameterValues(name);
				// 参数不存在时与getParameter一样验证null值
				if (valueArr == null) {
					String chkMsg = vali.checkIt(null);
					if (chkMsg != null) {
						throw newValiFailedErr(paramVali.getValidateHintMsg(name), chkMsg);
					}
					return null;
				}
				for (String value : valueArr) {
					String chkMsg = vali.checkIt(value);
					if (chkMsg != null) {
						throw newValiFailedErr(paramVali.getValidateHintMsg(name), chkMsg);
					}
				}
				return valueArr;
			} else {
				throw new ValidateException(
						new StringBuilder("not found validator for parameter[").append(name)
								.append("]")
								.toString());
			}
		}

		if (getNoValiParam) {
			return origHttpRequest.getParameterValues(name);
		} else {
			throw newGetNoValiParamErr(name);
		}
	}

	/**
	 * 获取所有参数存在一个参数没有验证器,则必须使用源request获取<br>
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		// When some fallback can cover unknown names (raw access, a default validator or a
		// wildcard), all names in the request are collected. Otherwise only configured names are
		// used, so a configured name missing from the request maps to null if its validator
		// accepts null.
		List<String> paramNameList = new ArrayList<String>();
		if (getNoValiParam
				|| frameworkDftVali != null
				|| (paramNameValiMap != null && paramNameValiMap
						.containsKey("*"))) {
			Enumeration<?> names = origHttpRequest.getParameterNames();
			while (names.hasMoreElements()) {
				paramNameList.add(String.valueOf(names.nextElement()));
			}
		} else {
			for (String name : paramNameValiMap.keySet()) {
				paramNameList.add(name);
			}
		}

		HashMap<String, String[]> map = new HashMap<String, String[]>(
				paramNameList.size());
		for (String name : paramNameList) {
			// Going through getParameterValues applies the same validation, so one bad value makes
			// the whole map call throw.
			map.put(name, getParameterValues(name));
		}
		return Collections.unmodifiableMap(map);
	}

	public HashMap<String, ParamAndValidator> getParamNameValiMap() {
		return paramNameValiMap;
	}

	public void setParamNameValiMap(HashMap<String, ParamAndValidator> paramNameValiMap) {
		this.paramNameValiMap = paramNameValiMap;
	}

	public boolean isGetNoValiParam() {
		return getNoValiParam;
	}

	public void setGetNoValiParam(boolean getNoValiParam) {
		this.getNoValiParam = getNoValiParam;
	}

	public HttpServletRequest getOrigHttpRequest() {
		return origHttpRequest;
	}

	public ParamAndValidator getFrameworkDftVali() {
		return frameworkDftVali;
	}

	public void setFrameworkDftVali(ParamAndValidator frameworkDftVali) {
		this.frameworkDftVali = frameworkDftVali;
	}
}
