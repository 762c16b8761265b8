/*
 * Reads object definitions from XML resources on the class path into a map from key to KeyObjInfo.
 * reloadConfig clears the map and parses the root file, by default /cfg/objFactory.xml, with DTD
 * references resolved to the bundled /cfg/objFactory.dtd. parseDocument turns each object element
 * into a KeyObjInfo holding the class name, cache policy, preload flag, constructor parameters,
 * init methods and init script. It then follows each link element and parses that file into the
 * same map, recursively. A key repeated in any of these files raises RuntimeException, and a
 * missing file is logged and skipped.
 */
package com.syvalor.util.obj;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.syvalor.util.DBOperUtil;
import com.syvalor.util.log.AbstractLogger;

final class ObjFactoryCfg
{
	// 内部类，表示方法的信息,构造函数或方法
	static class ObjMethodInfo
	{
		// 方法名称
		private String methodName;

		// 参数列表
		private List<String> parameters;

		public String getMethodName()
		{
			return methodName;
		}

		public void setMethodName(String methodName)
		{
			this.methodName = methodName;
		}

		public List<String> getParameters()
		{
			return parameters;
		}

		public void setParameters(List<String> parameters)
		{
			this.parameters = parameters;
		}

		/**
		 * A null methodName marks a constructor, as parseObjectMethod never sets a name for
		 * constructors.
		 */
		public String toString()
		{
			String s = (methodName == null ? "Constructor:" : "MethodName:"
					+ methodName)
					+ "\n";
			if (parameters != null)
			{
				for (int i = 0; i < parameters.size(); i++)
					s += "parameters-" + (i + 1) + ":" + parameters.get(i)
							+ "\n";

			} else
				s += "It's parameters is null!";
			return s;
		}
	}

	// 内部类，表示管理对象的信息
	static class KeyObjInfo
	{
		// 表示缓存的策略

		// 缓存soft类型的对象,当内存不足时则被回收
		public static final int POOLPOLICY_SOFT = 1;

		// 永久缓存
		public static final int POOLPOLICY_FOREVER = 2;

		private String description;

		// key值,范例：“right”
		private String key;

		// 类全名
		private String className;

		// 是否在启动时就加载对象,默认是：启动时就加载缓存
		private boolean preLoad = true;

		// 采取的缓存策略
		private int policy = POOLPOLICY_SOFT;

		// 构造函数,null表示无参数
		private ObjMethodInfo contructor;

		// 初始化函数
		private List<ObjMethodInfo> initMethods;

		// 依赖其它管理对象
		private String dependKeyObj;

		// 对象创建后执行的脚本,脚本中this为该对象
		private String initScript;

		public String getInitScript()
		{
			return initScript;
		}

		public void setInitScript(String initScript)
		{
			this.initScript = initScript;
		}

		public String getClassName()
		{
			return className;
		}

		public void setClassName(String className)
		{
			this.className = className;
		}

		public ObjMethodInfo getContructor()
		{
			return contructor;
		}

		public void setContructor(ObjMethodInfo contructor)
		{
			this.contructor = contructor;
		}

		public String getDescription()
		{
			return description;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}

		public List<ObjMethodInfo> getInitMethods()
		{
			return initMethods;
		}

		public void setInitMethods(List<ObjMethodInfo> initMethods)
		{
			this.initMethods = initMethods;
		}

		public String getKey()
		{
			return key;
		}

		public void setKey(String key)
		{
			this.key = key;
		}

		public int getPolicy()
		{
			return policy;
		}

		public void setPolicy(int policy)
		{
			this.policy = policy;
		}

		/**
		 * Maps the two known codes to the words used in the XML, e.g. 2 gives "forever". Other
		 * values print as the number.
		 */
		private String transPolicy(int policy)
		{
			switch (policy)
			{
			case POOLPOLICY_SOFT:
				return "softref";
			case POOLPOLICY_FOREVER:
				return "forever";
			default:
				return String.valueOf(policy);
			}
		}

		public String toString()
		{
			String s = "key:" + key + "\tclassName:" + className + "\tpolicy:"
					+ transPolicy(policy) + "\tpreLoad:" + preLoad + "\n";
			if (description != null)
				s += "description:" + description + "\n";
			if (contructor != null)
				s += "Constructor:" + contructor;
			if (initMethods != null)
			{
				for (int i = 0; i < initMethods.size(); i++)
					s += "initMethod:" + initMethods.get(i);
			}
			if (initScript != null)
				s += "initScript:" + initScript + "\n";
			return s;
		}

		public String getDependKeyObj()
		{
			return dependKeyObj;
		}
                
                /**
                 * 不能相互依赖
                 * @param keyObj
                 */
		public void addDependKeyObj(KeyObjInfo keyObj)
		{
			// Rejects keyObj if its comma-separated dependency list already contains this object's
			// key. For example, if this key is "right" and keyObj's list is "right,log", indexOf
			// finds "right" at 0 and the call throws. The search is a substring match, so it also
			// hits a listed key that merely contains "right".
			if (keyObj.dependKeyObj != null)
			{
				if (keyObj.dependKeyObj.indexOf(key) != -1)
					throw new RuntimeException("此类：" + keyObj.className
							+ "已经依赖" + className + ";不能相互依赖");
			}
			// Builds the list by appending, e.g. "a" after one call and "a,b" after a second.
			if (dependKeyObj == null)
				dependKeyObj = keyObj.key;
			else
				dependKeyObj += "," + keyObj.key;
		}

		public boolean isPreLoad()
		{
			return preLoad;
		}

		public void setPreLoad(boolean preLoad)
		{
			this.preLoad = preLoad;
		}
	}

	// 组态档实体信息处理类
	static class EntityResolverCustom implements EntityResolver
	{
		// 存放自定义DTD档名的实体变数
		private String dtdFileName;

		EntityResolverCustom(String file)
		{
			dtdFileName = file;
		}

		/**
		 * The publicId and systemId are ignored: every external entity resolves to the one DTD
		 * resource. The leading "/" in the name makes Class.getResourceAsStream search from the
		 * class path root. A missing resource throws instead of falling back to a network fetch.
		 */
		public InputSource resolveEntity(String publicId, String systemId)
				throws SAXException, IOException
		{
			InputStream is = this.getClass().getResourceAsStream(dtdFileName);
			if (is == null)
				throw new RuntimeException("没有发现dtdFile:" + dtdFileName);
			return new InputSource(is);
		}
	}

	/**
	 * 配置文件
	 */
	// 配置文件名称
	public String cfgFielName = "/cfg/objFactory.xml";

	// 配置文件定义文件
	public static final String cfgDtdFile = "/cfg/objFactory.dtd";

	public String getCfgFielName()
	{
		return cfgFielName;
	}

	public void setCfgFielName(String cfgFielName)
	{
		this.cfgFielName = cfgFielName;
	}

	// 加载配置时使用的日志
	private AbstractLogger logger;

	// 管理对象的信息列表
	private Map<String, KeyObjInfo> keyObjs;

	public Map<String, KeyObjInfo> getKeyObjs()
	{
		return keyObjs;
	}

	public void setKeyObjs(Map<String, KeyObjInfo> keyObjs)
	{
		this.keyObjs = keyObjs;
	}

	ObjFactoryCfg()
	{
		// 初始化管理对象列表
		keyObjs = new HashMap<String, KeyObjInfo>();
	}

	/**
	 * Returns null, after a warning, for a null or empty name or a resource that is not found.
	 * Callers treat null as nothing to parse.
	 */
	private Document getDocment(String resourceName, EntityResolver entityResolver)
	throws ParserConfigurationException, SAXException, IOException
	{
		if (resourceName == null || "".equals(resourceName))
		{
			AbstractLogger.warnMsg(logger,
				"Warning：the config file of ObjectFactory is null!");
			return null;
		}
		// ClassLoader.getResourceAsStream takes names without a leading slash, so
		// "/cfg/objFactory.xml" becomes "cfg/objFactory.xml".
		if(resourceName.startsWith("/")){
			resourceName = resourceName.substring(1);
		}

		ClassLoader clder = Thread.currentThread().getContextClassLoader();
		InputStream is = clder.getResourceAsStream(resourceName);
		
		if (is == null)
		{
			AbstractLogger.warnMsg(logger, "Warning：the config file \"" + resourceName
					+ "\" is not existent!");
			return null;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(entityResolver);
		Document doc = db.parse(is);
		is.close();
		return doc;
	}

	// 解析配置文件所有信息，包括链接
	private void parseDocument(Document doc, EntityResolver entityResolver)
			throws DOMException, ParserConfigurationException, SAXException,
			IOException
	{
		// A null document from a missing linked file ends this branch of the recursion quietly.
		if (doc == null)
			return;
		Element objectsEle = doc.getDocumentElement();

		// 解析object对象列表
		NodeList objNodeList = objectsEle.getElementsByTagName("object");
		for (int i = 0; i < objNodeList.getLength(); i++)
		{
			Element objNode = (Element) objNodeList.item(i);
			KeyObjInfo keyObj = parseObject(objNode);
			// The map is shared across the root and every linked file, so a key reused in any of
			// them is rejected.
			if (keyObjs.containsKey(keyObj.getKey()))
				throw new RuntimeException("相应的Key值(" + keyObj.getKey()
						+ ")已经存在；请重新设定Key值！");
			keyObjs.put(keyObj.getKey(), keyObj);
		}

		// 解析link文档列表
		NodeList linkNodeList = objectsEle.getElementsByTagName("link");
		for (int i = 0; i < linkNodeList.getLength(); i++)
		{
			Element linkElement = (Element) linkNodeList.item(i);
			// Links are followed only after every object in this file is stored, each into the
			// same keyObjs map.
			Document linkDoc = getDocment(linkElement
					.getAttribute("fileName"), entityResolver);
			parseDocument(linkDoc, entityResolver);// 递归解析
		}
	}

	// 解析object对象信息
	private KeyObjInfo parseObject(Element objEle)
	{
		// A missing attribute reads as the empty string under DOM. The policy therefore stays soft
		// unless it is exactly "forever", and preLoad stays true unless it is exactly "false".
		KeyObjInfo keyObj = new KeyObjInfo();
		keyObj.setClassName(objEle.getAttribute("className"));
		keyObj.setKey(objEle.getAttribute("key"));
		// 处理policy属性
		if ("forever".equals(objEle.getAttribute("policy")))
			keyObj.setPolicy(KeyObjInfo.POOLPOLICY_FOREVER);
		// 处理preLoad属性
		if ("false".equals(objEle.getAttribute("preLoad")))
			keyObj.setPreLoad(false);

		// 构造函数
		Element conEle = DBOperUtil.getChildElement(objEle, "constructor");
		// parseObjectMethod returns null for a constructor with no parameter elements, which
		// leaves the no-argument meaning of a null constructor.
		if (conEle != null)
			keyObj.setContructor(parseObjectMethod(conEle, true));
		// 初始化脚本
		Element initScriptEle = DBOperUtil.getChildElement(objEle, "initScript");
		if (initScriptEle != null)
			keyObj.setInitScript(DBOperUtil.getElementText(initScriptEle));
		// 方法的解析
		Element initMthsEle = DBOperUtil.getChildElement(objEle, "initMethods");
		// Without an initMethods element the object keeps a null initMethods list.
		if (initMthsEle == null)
			return keyObj;
		NodeList initMthNodeList = initMthsEle
				.getElementsByTagName("initMethod");
		int initMthCnt = initMthNodeList.getLength();
		// An initMethods element with no initMethod children also leaves the list null; the loop
		// below then runs zero times, so getInitMethods is never called on null.
		if (initMthCnt > 0)
			keyObj.setInitMethods(new ArrayList<ObjMethodInfo>(initMthCnt));
		for (int i = 0; i < initMthNodeList.getLength(); i++)
		{
			Element initMth = (Element) initMthNodeList.item(i);
			keyObj.getInitMethods().add(parseObjectMethod(initMth, false));
		}
		return keyObj;
	}

	// 解析方法的相关信息
	private ObjMethodInfo parseObjectMethod(Element methodEle,
			boolean isConstructor)
	{
		// A constructor without parameters yields null, but a method without parameters yields an
		// object whose parameter list is null.
		ObjMethodInfo objMethod = new ObjMethodInfo();
		if (!isConstructor)
		{
			objMethod.setMethodName(methodEle.getAttribute("methodName"));
		}
		// 解析参数列表
		NodeList paramNodeList = methodEle.getElementsByTagName("parameter");
		int paramCnt = paramNodeList.getLength();
		if (paramCnt > 0)
			objMethod.setParameters(new ArrayList<String>(paramCnt));
		else if (isConstructor)
			return null;
		for (int i = 0; i < paramCnt; i++)
		{
			Element paramEle = (Element) paramNodeList.item(i);
			objMethod.getParameters().add(DBOperUtil.getElementText(paramEle));
		}
		return objMethod;
	}

	public String toString()
	{
		StringBuffer sbf = new StringBuffer(200);
		Set<Map.Entry<String, KeyObjInfo>> set = keyObjs.entrySet();
		Iterator<Map.Entry<String, KeyObjInfo>> it = set.iterator();
		while (it.hasNext())
		{
			Map.Entry<String, KeyObjInfo> entry = it.next();
			sbf.append(entry.getValue()).append("\n");
		}
		return sbf.toString();
	}

	/**
	 * The map is cleared before parsing, so a parse failure partway leaves only the objects read
	 * up to that point. Checked parser and IO exceptions come out as RuntimeException. Being
	 * synchronized keeps two reloads from interleaving their writes to keyObjs.
	 */
	public synchronized void reloadConfig(AbstractLogger logger)
	{
		this.logger = logger;
		keyObjs.clear();
		try
		{
			EntityResolverCustom entityResolver = new EntityResolverCustom(
					cfgDtdFile);
			Document doc = getDocment(cfgFielName, entityResolver);
			parseDocument(doc, entityResolver);
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e)
		{
			throw new RuntimeException(e);
		} catch (SAXException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses the default configuration with a log4j logger and prints every definition through
	 * toString.
	 */
	public static void main(String args[])
	{
		ObjFactoryCfg cfg = new ObjFactoryCfg();
		cfg.reloadConfig(AbstractLogger.tryGetLog4jLogger());
                System.out.println(cfg);
	}

}
