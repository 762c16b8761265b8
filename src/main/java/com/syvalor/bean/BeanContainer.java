/*
 * A reflection-driven bean registry: the constructor creates three index maps and then scans the
 * packages given by getPreScanPkgArray, registering every @BeanInfo class through scanClass and
 * putBean, and finally fills @AutoInstance fields across all registered beans. Registration
 * instantiates the class, wraps it in an AopUtil proxy when any method carries DynProxy,
 * DBOperTrans or LogBeanInvoke, and indexes it by name, by the handed-out object and by type. Each
 * lookup asks the parent container first. Subclass overrides of beforePreScanPkg and
 * getPreScanPkgArray run inside this constructor, before the subclass's own field initialisers.
 */
package com.syvalor.bean;

import com.syvalor.bean.annotation.AutoInstance;
import com.syvalor.bean.annotation.BeanInfo;
import com.syvalor.bean.annotation.DBOperTrans;
import com.syvalor.bean.annotation.DynProxy;
import com.syvalor.bean.annotation.LogBeanInvoke;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjUtil;
import com.syvalor.util.obj.ObjectPool;
import com.syvalor.util.stream.StreamUtil;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类似spring的bean扫描容器:只要加个@BeanInfo的annotation即可自动扫描并注入对象,
 * 扫描范围是哪个package由程序指定.
 */
public class BeanContainer {

	/**
	 * service默认名称风格,类名的简单字符串
	 */
	public static final int DFT_NAME_CLASS_SIMPLE_NAME = 1;

	/**
	 * service默认名称风格,类名的全字符串
	 */
	public static final int DFT_NAME_CLASS_ALL_NAME = 2;

	private int dftNameStyle = DFT_NAME_CLASS_SIMPLE_NAME;

	/**
	 * Shared by every container; most call sites check it for null and fall back to standard error
	 * or skip logging.
	 */
	protected static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();

	/**
	 * 存放beanName-bean Map
	 */
	private Map<String, BeanElement> nameBeanMap;
	/**
	 * Keyed by the handed-out object (the proxy when AOP applies), so setAutoInstField can get
	 * from a proxy back to its origBean and record reference links.
	 */
	private Map<Object, BeanElement> beanEleMap;
	
	/**
	 * Never null after setClsLoader; used both for package scanning and for loading classes by
	 * name.
	 */
	protected ClassLoader clsLoader;

	/**
	 * bean名-bean属性类,引用bean名
	 */
	public static class BeanElement {
		String name;
		Class<?> type;
		/**
		 * What every getter returns: either origBean itself or the JDK proxy AopUtil built around
		 * it.
		 */
		Object serviceBean;
		/**
		 * 原始bean,如果serviceBean是Proxy,则origBean保存真实值
		 */
		Object origBean;
		
		/**
		 * 声明使用了当前ServiceBean名的其它ServiceBean名
		 */
		List<String> refObjName;
	}

	/**
	 * Uses the thread's context class loader and plain HashMaps.
	 */
	public BeanContainer() {
		this(null,false);
	}
	
	/**
	 * dynamicPutMap true switches all three maps to ConcurrentHashMap, for beans put after startup
	 * from several threads.
	 */
	public BeanContainer(ClassLoader _clsLoader,boolean dynamicPutMap) {
		this.setClsLoader(_clsLoader);
		if(!dynamicPutMap) {
			this.nameBeanMap = new HashMap<String, BeanElement>();
			beanEleMap = new HashMap<Object, BeanElement>();
			this.typeBeanMap = new HashMap<Class<?>, BeanElement>();
		}else {
			this.nameBeanMap =  new ConcurrentHashMap<String, BeanElement>();
			beanEleMap = new ConcurrentHashMap<Object, BeanElement>();
			this.typeBeanMap = new ConcurrentHashMap<Class<?>, BeanElement>();
		}

		// Must come after the maps exist, since scanning writes into them; parentBeanContainer is
		// still null here, so startup injection only sees this container's beans.
		preScanPkg();
	}
	
	
	/**
	 * Runs first in preScanPkg, before the package list is read; empty by default.
	 */
	protected void beforePreScanPkg() {
		
	}
	
	public void setClsLoader(ClassLoader clsLoader) {
		if(clsLoader == null)this.clsLoader = Thread.currentThread().getContextClassLoader();
		else this.clsLoader = clsLoader;
	}
	
	public ClassLoader getClsLoader() {
		return this.clsLoader;
	}
	
	/**
	 * 根据name从容器中获取相应的Object
	 * 
	 * @param name
	 * @return
	 */
	public Object getBeanByName(String name) {
		//先从父容器中找，如果没有再在自身里找，都没有就返回null
		BeanContainer parentBc = this.parentBeanContainer;
		// The parent wins: when both containers hold the same name, the parent's bean is returned.
		if(parentBc != null ) {
			Object retA = parentBc.getBeanByName(name);
			if(retA != null)return retA;
		}
		BeanElement bi = this.nameBeanMap.get(name);
		return bi != null ? bi.serviceBean : null;
	}

	/**
	 * 根据name以指定类型获取相应的Object
	 * 
	 * @param <A>
	 * @param name
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <A> A getBeanByNameAsType(String name, Class<A> clazz) {
		Object obj = this.getBeanByName(name);
		if (obj != null) {
			// Checked against the runtime class, so for a proxied bean asking for its
			// implementation class throws ClassCastException; only its interfaces match.
			if (clazz.isAssignableFrom(obj.getClass())) {
				return (A) obj;
			} else {
				throw new ClassCastException("from " + obj.getClass() + " to " + clazz);
			}
		} else {
			return null;
		}
	}

	/**
	 * 根据clazz从容器中获取相应的Object
	 * 
	 * @param <A>
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <A> A getBeanByType(Class<A> clazz) {
		//先从父容器中找，如果没有再在自身里找，都没有就返回null
		BeanContainer parentBc = this.parentBeanContainer;
		if(parentBc != null ) {
			A retA = parentBc.getBeanByType(clazz);
			if(retA != null)return retA;
		}
		// Exact key match: a proxied bean is indexed only under its proxy's interfaces, so looking
		// it up by its implementation class returns null.
		BeanElement bi = this.typeBeanMap.get(clazz);
		
		Object obj = (bi != null ? bi.serviceBean : null);
		if (obj != null) {
			if (clazz.isAssignableFrom(obj.getClass())) {
				return (A) obj;
			} else {
				throw new ClassCastException("from " + obj.getClass() + " to " + clazz);
			}
		} else {
			return null;
		}
	}
	/**
	 * 根据接口或基类类型取bean
	 * @param <A>
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <A> A getBeanByAssignType(Class<A> clazz) {
		//先从父容器中找，如果没有再在自身里找，都没有就返回null
		BeanContainer parentBc = this.parentBeanContainer;
		if(parentBc != null ) {
			A retA = parentBc.getBeanByAssignType(clazz);
			if(retA != null)return retA;
		}
		// Returns null when nothing matches and throws when more than one bean matches; a match
		// in the parent returns early without this check.
		int foundCnt = 0;
		// HashMap iteration order is unspecified, but the result does not depend on it: exactly
		// one distinct match is returned, none gives null.
		Iterator<BeanElement> itr = this.typeBeanMap.values().iterator();
		Object obj = null;
		for(;itr.hasNext();) {
			BeanElement bi = itr.next();
			Object objTmp = bi.serviceBean;
			// A proxied bean sits under one key per interface; comparing with the previous match
			// by identity keeps such repeated entries from counting twice when they come in a row.
			if (clazz.isAssignableFrom(objTmp.getClass()) && objTmp != obj) {
				obj = objTmp;
				if (++foundCnt > 1) {
					throw new RuntimeException("getBeanByAssignType [" + clazz + "],found more assign type");
				}
			}
		}

		return (A) obj;
	}

	/**
	 * 从指定的resource文件，读出需要scan的package路径,文件不存在时返回null
	 * 
	 * @param resourceName
	 * @param classLoader
	 * @return
	 */
	public static String[] getPkgArrByResFile(String resourceName, ClassLoader classLoader) {
		// getResourceAsStream gives null for a missing resource, which becomes the null return.
		InputStream is = classLoader.getResourceAsStream(resourceName);
		if (is == null)
			return null;
		// Each line is one package name; a trailing ".*" asks preScanPkg for a recursive scan.
		return StreamUtil.readLinesFromStream(is);
	}
	
	/**
	 * Drops only the index entries; the parent link and the objects already injected into other
	 * beans' fields stay.
	 */
	protected void clear() {
		this.nameBeanMap.clear();
		beanEleMap.clear();
		this.typeBeanMap.clear();
	}
	/**
	 * 根据beanName删除一个bean Element,同时删除其类型映射
	 * 
	 * @param beanName
	 * @return
	 */
	protected BeanElement removeByName(String beanName) {
		// Type keys are removed the same way putBean added them: the proxy's interfaces or the
		// concrete class. Beans that already received this one through injection keep their field
		// values.
		BeanElement beanEle = this.nameBeanMap.remove(beanName);

		if (beanEle != null) {
			beanEleMap.remove(beanEle.serviceBean);
			if (Proxy.isProxyClass(beanEle.serviceBean.getClass())) {
				Class[] interfaceArr = beanEle.serviceBean.getClass().getInterfaces();
				for (int i = 0; i < interfaceArr.length; i++) {
					Class<?> interfaceTmp = interfaceArr[i];
					this.typeBeanMap.remove(interfaceTmp);
				}
			} else {
				this.typeBeanMap.remove(beanEle.type);
			}
		}

		return beanEle;
	}

	/**
	 * 默认的,作为程序启动时，自动扫描的pkg路径 可以在其子类以匿名内部类的形式编写,如:return new String[]{"er.tig.om","er.fw.eim","cm.als.vas"}
	 * 
	 * @return
	 */
	protected String[] getPreScanPkgArray() {
		// Null means nothing is scanned; setAutoInstField still runs over whatever is registered.
		return null;
	}
	/**
	 * 扫描预设的pkg路径,之后为所有bean注入自动注入的成员属性
	 */
	protected void preScanPkg() {
		beforePreScanPkg();// prepare
		String[] pkgArr = getPreScanPkgArray();
		if (pkgArr != null) {
			@SuppressWarnings("rawtypes")
			ArrayList listTmp = new ArrayList();
			for (int i = 0; i < pkgArr.length; i++) {
				String pkgStr = pkgArr[i];
				// 以.*结尾 表入递归扫包
				if (!pkgStr.endsWith(".*")) {
					scanPkg(pkgStr, false, listTmp);
				} else {
					// Strips the two-character suffix, e.g. "com.x.*" becomes "com.x" scanned
					// recursively.
					pkgStr = pkgStr.substring(0, pkgStr.length() - 2);
					scanPkg(pkgStr, true, listTmp);
				}
			}
		}
		// Injection waits until every package is scanned so a field can refer to any bean
		// regardless of scan order.
		this.setAutoInstField();
	}


	/**
	 * 从单个类中取得BeanInfo注解比配置中的name信息
	 * 
	 * @param cls
	 * @param canReplace
	 */
	@SuppressWarnings("unchecked")
	public final void scanClass(Class<?> cls, boolean canReplace) {
		BeanInfo bi = cls.getAnnotation(BeanInfo.class);
		if (bi == null) {
			String msg = "scanClass class[" + cls + "] not found annotation BeanInfo!";
			AbstractLogger.errorMsg(logger, msg);
			return;
		}
		Class chkCls = bi.strategyClass();
		boolean b = true;
		// Object.class is the default meaning no strategy; otherwise a pooled strategy instance
		// decides whether the class is registered.
		if (chkCls != Object.class) {
			BeanInfoStrategy bis = (BeanInfoStrategy) ObjectPool.getDefaultInstance().getObjectByClass(chkCls);
			b = bis.needManage(cls);
		}
		if (b) {
			// Registers without field injection; calling this after construction leaves the new
			// bean's @AutoInstance fields unset unless setAutoInstField is called.
			this.putBean(this.getBeanName(cls), cls, canReplace, null);
		}
	}
	
	/**
	 * 扫描指定的包，把所有的servcieBean注册到容器中，其实就是以
	 * 反射扫描BeanInfo注解的类
	 * 
	 * @param pkgName
	 * @param recursive
	 */
	@SuppressWarnings("unchecked")
	public final void scanPkg(String pkgName, boolean recursive,ArrayList<?> listTmp) {
		String msg = "prepare to scanPkg[" + pkgName + "] for ServiceBean";
		if (logger != null)
			logger.debug(msg);

		//scan class
		Set<Class<?>> clsSet = CommonUtil.getClassesByPkgName(this.clsLoader, pkgName, recursive);

		if (clsSet.size() > 0) {
			if(listTmp == null)listTmp = new ArrayList();
			for (Class<?> cls : clsSet) {

				if (!cls.isAnnotationPresent(BeanInfo.class)) {// 只有@BeanInfo注解的类才扫描
					continue;
				}

				// Interfaces carrying @BeanInfo are logged and skipped because they cannot be
				// instantiated.
				if (!cls.isInterface()) {
					try {
						msg = "scanPkg[" + pkgName + "] found ServiceBean[" + cls.getName() + "]!";
						if (logger != null)
							logger.debug(msg);
						
						// canReplace is false, so a duplicate name or type throws; the catch below
						// logs it and the loop goes on with the next class.
						this.scanClass(cls, false);

					} catch (RuntimeException e) {
						msg = "scanPkg.putBean error:" + e.toString();
						if (logger != null)
							logger.error(msg, e);
						else
							e.printStackTrace();
					}
				} else {// 跳过接口
					msg = "scanPkg error:BeanInfo only annotation present on class,not interface[" + cls + "]!";
					if (logger != null)
						logger.error(msg);
					else
						System.err.println(msg);
				}

			}

			msg = "scanPkg[" + pkgName + "] for ServiceBean ok";
			if (logger != null)
				logger.debug(msg);
		} else {
			// An empty result is logged as an error, not thrown; the container simply stays
			// without those beans.
			msg = "scanPkg[" + pkgName + ";recursive:" + recursive + "] for ServiceBean not found class(maybe export jar not add dirctory entryies)!";
			if (logger != null)
				logger.error(msg);
			else
				System.err.println(msg);

		}
	}
	public final void scanPkg(String pkgName, boolean recursive) {
		this.scanPkg(pkgName, recursive,null);
	}
	

	/**
	 * 针对聚合方法，取得所有支持aop的方法信息，并检查其合理性
	 * 
	 * @param clazz
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected Method[] getAnnotationMethod(Class<?> clazz, ArrayList listTmp) {
		// The caller's list is reused as scratch space and cleared first, so its earlier contents
		// are lost.
		if (listTmp != null)
			listTmp.clear();
		else
			listTmp = new ArrayList();

		Class<?> origCls = clazz;
		// Walks from the class up to Object, so AOP annotations on inherited methods are collected
		// too, subclass methods first.
		while (clazz != Object.class) {

			Method[] methodArr = clazz.getDeclaredMethods();
			for (int i = 0; i < methodArr.length; i++) {
				Method method = methodArr[i];
				Annotation[] anntArr = method.getAnnotations();
				int aopCnt = 0;

				for (int j = 0; j < anntArr.length; j++) {
					Class<?> anntCls = anntArr[j].annotationType();
					if ((anntCls == DynProxy.class) || (anntCls == DBOperTrans.class) || (anntCls == LogBeanInvoke.class)) {
						aopCnt++;
					}
				}
				if (aopCnt > 0) {
					int mod = method.getModifiers();
					// Private, final and static methods are logged and left out, so their
					// annotations have no effect.
					if (!Modifier.isPrivate(mod) && !Modifier.isFinal(mod) && !Modifier.isStatic(mod)) {// 不支持final,private,static修饰
						for (int j = 0; j < listTmp.size(); j++) {
							Method mthdLoop = (Method) listTmp.get(j);
							// A method with the same name and parameter types further up the
							// hierarchy only triggers a warning; both the subclass and the
							// superclass method stay in the list.
							if (mthdLoop.getName().equals(method.getName())) {// 方法名是否相同,即有可能是重写??
								Class<?>[] pts1 = mthdLoop.getParameterTypes();
								Class<?>[] pts2 = method.getParameterTypes();
								if (Arrays.equals(pts1, pts2)) {
									if (logger != null)
										logger.warn("Aop annotation on method[" + method + "] override by clazz[" + origCls.getName() + "]!");
								}

							}
						}
						listTmp.add(method);
					} else {
						if (logger != null)
							logger.error("Aop annotation on private or final or static method[" + method + "] is forbidden!");
					}

				}
			}

			clazz = (Class<?>) clazz.getSuperclass();
		}

		return (Method[]) listTmp.toArray(new Method[listTmp.size()]);
	}

	/**
	 * Creates the bean through its no-arg constructor, keeps it as both origBean and serviceBean,
	 * then builds one MethodProxyInfo per annotated method holding one callback per AOP annotation
	 * in declaration order; if any exist, serviceBean is replaced by the AopUtil proxy.
	 * Construction failures become RuntimeException.
	 */
	@SuppressWarnings("unchecked")
	protected void instanceBean(Class<?> clazz, BeanElement beanEle, ArrayList listTmp) {
		// 实例化bean
		Object serviceObj = null;
		try {
			serviceObj = clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("can't instance " + clazz, e);
		}
		beanEle.origBean = serviceObj;
		beanEle.serviceBean = serviceObj;
		// for dpd annotation
		Method[] methodArr = this.getAnnotationMethod(clazz, listTmp);
		// The list held Methods from getAnnotationMethod; clearing it lets the same list collect
		// MethodProxyInfo objects.
		if (listTmp != null)
			listTmp.clear();
		for (int i = 0; i < methodArr.length; i++) {
			Method method = methodArr[i];

			Annotation[] anntArr = method.getAnnotations();
			int aopCnt = 0;
			for (int j = 0; j < anntArr.length; j++) {
				Class<?> anntCls = anntArr[j].annotationType();
				if ((anntCls == DynProxy.class) || (anntCls == DBOperTrans.class) || (anntCls == LogBeanInvoke.class)) {
					aopCnt += 1;
				}
			}
			if (aopCnt > 0) {
				if (listTmp == null)
					listTmp = new ArrayList();
				AopUtil.MethodProxyInfo mpi = new AopUtil.MethodProxyInfo();
				mpi.method = method;
				// Sized by the count above, so the three checks below fill exactly aopCnt slots;
				// e.g. @DBOperTrans plus @LogBeanInvoke gives two slots, filled in annotation
				// order.
				mpi.aopBiz = new AopCallback[aopCnt];
				int posIndex = 0;
				for (int j = 0; j < anntArr.length; j++) {
					Class<?> anntCls = anntArr[j].annotationType();
					if (anntCls == DBOperTrans.class) {
						// One shared transaction callback for all methods, whereas LogBeanInvoke
						// and DynProxy get a fresh callback instance per method.
						mpi.aopBiz[(posIndex++)] = TransactionAopBiz.INSTANCE;
					}
					if (anntCls == LogBeanInvoke.class) {
						Class<?> aopBizCls = ((LogBeanInvoke) anntArr[j]).aopBiz();

						try {
							// The configured class must be a LogBeanInvokeAopBiz with an
							// accessible no-arg constructor; any failure aborts the registration
							// as RuntimeException.
							LogBeanInvokeAopBiz aopBiz = (LogBeanInvokeAopBiz) aopBizCls.newInstance();
							aopBiz.setLogBeanInvoke((LogBeanInvoke) anntArr[j]);
							mpi.aopBiz[(posIndex++)] = aopBiz;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}

					}
					if (anntCls == DynProxy.class) {
						Class<?> aopBizCls = ((DynProxy) anntArr[j]).aopBiz();

						try {
							mpi.aopBiz[(posIndex++)] = (AopCallback) aopBizCls.newInstance();
						} catch (InstantiationException e) {
							throw new RuntimeException(e);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					}
				}

				listTmp.add(mpi);
			}

		}

		if ((listTmp != null) && (listTmp.size() > 0)) {
			AopUtil.MethodProxyInfo[] mpiArr = new AopUtil.MethodProxyInfo[listTmp.size()];
			mpiArr = (AopUtil.MethodProxyInfo[]) listTmp.toArray(mpiArr);
			// Only beans with at least one intercepted method are proxied; the others are handed
			// out as the plain object.
			beanEle.serviceBean = AopUtil.newProxyInstance(serviceObj, mpiArr);
			listTmp.clear();
		}

	}

	/**
	 * 获取bean的name
	 * 
	 * @param clazz
	 * @return
	 */
	protected String getBeanName(Class<?> clazz) {
		// The class must carry @BeanInfo; without it beanInfo is null and the next line throws
		// NullPointerException.
		BeanInfo beanInfo = clazz.getAnnotation(BeanInfo.class);
		String name = beanInfo.name();
		if (name == null || "".equals(name)) {
			if (this.dftNameStyle == DFT_NAME_CLASS_SIMPLE_NAME) {
				name = clazz.getSimpleName();
				// Lower-cases the first letter: "UserService" becomes "userService". An anonymous
				// class has an empty simple name, so charAt(0) throws here.
				name = "" + Character.toLowerCase(name.charAt(0)) + name.substring(1);
			} else if (this.dftNameStyle == DFT_NAME_CLASS_ALL_NAME) {
				name = clazz.getName();
			}
		}
		if (name == null || "".equals(name))
			throw new RuntimeException("service[" + clazz + "] has no name!!");
		return name;
	}

	/**
	 * The object is created before the duplicate checks, so a rejected duplicate is still
	 * instantiated once. All type conflicts are checked before any map write, so a rejection
	 * leaves the maps unchanged; with canReplace true, existing name and type entries are
	 * overwritten.
	 */
	@SuppressWarnings("unchecked")
	protected Object putBean(String beanName, Class<?> clazz, boolean canReplace, ArrayList<?> listTmp) {
		BeanElement beanEle = new BeanElement();
		beanEle.name = beanName;
		beanEle.type = clazz;

		this.instanceBean(clazz, beanEle, listTmp);

		if (beanName != null && !"".equals(beanName)) {
			if (this.nameBeanMap.containsKey(beanName) && !canReplace) {
				throw new RuntimeException("service[" + beanName + "$" + clazz + "] already exists!");
			}
			// A proxy is registered under each of its interfaces, a plain bean under its own class
			// only.
			Class[] typeArr = Proxy.isProxyClass(beanEle.serviceBean.getClass()) ? beanEle.serviceBean.getClass().getInterfaces() : new Class[] { clazz };
			for (int i = 0; i < typeArr.length; i++) {
				if (this.typeBeanMap.containsKey(typeArr[i]) && !canReplace) { // 检测是否已存在此类型的serviceBean
					throw new RuntimeException("service[" + typeArr[i] + "$" + clazz + "] already exists!");
				}
			}
			this.nameBeanMap.put(beanName, beanEle);
			beanEleMap.put(beanEle.serviceBean, beanEle);

			// 针对有接口的类，进行类型桥接，以便调用方进行类型制定的bean获取工作
			if (Proxy.isProxyClass(beanEle.serviceBean.getClass())) {
				Class[] interfaceArr = beanEle.serviceBean.getClass().getInterfaces();
				for (int i = 0; i < interfaceArr.length; i++) {
					Class<?> interfaceTmp = interfaceArr[i];
					if (this.typeBeanMap.containsKey(interfaceTmp) && !canReplace) { // 检测是否已存在此类型的serviceBean
						throw new RuntimeException("service[" + interfaceArr[i] + "$" + clazz + "] already exists!");
					}
					this.typeBeanMap.put(interfaceTmp, beanEle);
				}
			} else {
				// 检测是否已存在此类型的serviceBean
				if (this.typeBeanMap.containsKey(clazz) && !canReplace) {
					throw new RuntimeException("service[" + clazz + "] already exists!");
				}
				this.typeBeanMap.put(clazz, beanEle);
			}

			// Returns the proxy when AOP applies, which is what beanEleMap is keyed by.
			return beanEle.serviceBean;
		} else {
			throw new RuntimeException("service[" + clazz + "] has no name!!");
		}
	}

	public final void putBean(String name, String clzName, boolean canReplace) {
		try {
			// Resolved through this container's class loader; ClassNotFoundException is rethrown
			// unchecked.
			Class<?> clazz = this.clsLoader.loadClass(clzName);
			this.putBean(name, clazz, canReplace);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers and then injects only into the new bean; beans registered earlier whose fields
	 * should point at it are not refreshed.
	 */
	public final void putBean(String name, Class<?> clazz, boolean canReplace) {
		// 实例化并注册service
		Object serviceObj = this.putBean(name, clazz, canReplace, null);
		// 动态注入可自动注入的成员属性
		this.setAutoInstField(serviceObj);// 对新增的bean直接设置注入

	}

	@SuppressWarnings("unchecked")
	public void setAutoInstField(Object object) {
		Class<?> origClazz = object.getClass();
		Class clazz = origClazz;
		// For a CGLIB proxy the fields are read from the superclass but set on the proxy object
		// itself.
		if (AopUtil.isCglibProxy(clazz)) {// 假如是CGLibProxy，获取原始类型
			clazz = clazz.getSuperclass();
		} else if (AopUtil.isJdkProxy(clazz)) {
			// A JDK proxy has no fields of its own, so injection goes into origBean; the proxy
			// must be a registered serviceBean for this lookup to succeed.
			object = beanEleMap.get(object).origBean;
			if (object == null) {
				return;// 没有原始对象时不注入
			} else {
				clazz = object.getClass();// 获取原始类型
			}
		}

		// Walks up to Object so inherited @AutoInstance fields are filled as well.
		while (clazz != null && !clazz.equals(Object.class)) {
			Field[] fldArr = clazz.getDeclaredFields();
			if (fldArr != null) {
				for (int i = 0; i < fldArr.length; i++) {
					Field fld = fldArr[i];
					AutoInstance autoInst = fld.getAnnotation(AutoInstance.class);
					if (autoInst != null) {
						String msg = "found class[" + clazz.getName() + "]'s field[" + fld.getName() + "] need to autoInstance,so set it!";
						if (logger != null) {
							logger.debug(msg);
						}
						Object obj = null;
						InstanceBy cfgInst = autoInst.instanceBy();
						if (cfgInst == InstanceBy.BY_TYPE) {
							Class<?> clsTmp = autoInst.typeClass();
							// Object.class is the default typeClass and means the field's declared
							// type.
							if (clsTmp == Object.class) {
								clsTmp = fld.getType();
							}
							obj = this.getBeanByType(clsTmp);
						} else if (cfgInst == InstanceBy.BY_NAME || cfgInst == InstanceBy.BY_EXPCALC_NAME) {
							String name = autoInst.beanName();
							
							if(cfgInst == InstanceBy.BY_EXPCALC_NAME) {
								// The beanName attribute is treated as an expression and evaluated
								// against an empty ExpContext.
								Expression beanNameExp = Parser.parseExp(name);
								ExpContext context = new ExpContext();
								name = beanNameExp.getStringResult(context);
							}
							
							// An empty name falls back to the field name, e.g. field "userService"
							// looks up bean "userService".
							if(name == null || "".equals(name))name = fld.getName();
							
							obj = this.getBeanByName(name);
						} else if (cfgInst == InstanceBy.BY_ASSIGN_TYPE) {
							Class<?> clsTmp = fld.getType();
							try {
								// Several matches throw inside getBeanByAssignType; the error is
								// logged, obj stays null and the field is left unset.
								obj = this.getBeanByAssignType(clsTmp);
							} catch(RuntimeException ex) {
								AbstractLogger.errorMsg(logger, "when set autoInst field[" + fld + (clazz != origClazz ? "$" + origClazz : "") + "] by ASSIGN_TYPE,found more assign type!origErr:" + ex.toString());
							}
						} else if(cfgInst == InstanceBy.BY_FACTORY_CLS) {
							// The factory instance comes from ObjectPool and receives this
							// container and the whole annotation.
							InstanceFactory instFcty = (InstanceFactory)ObjectPool.getDefaultInstance().getObjectByClass(autoInst.factoryClass());
							obj = instFcty.getBean(this, autoInst);
						}
						if (obj != null) {
							try {
								ObjUtil.setObjPropValue(object, fld, obj);
								// 记录bean之间的引用关系
								BeanElement beanEle = beanEleMap.get(object);
								BeanElement refedEle = beanEleMap.get(obj);
								if (beanEle != null && refedEle != null) {
									String name = beanEle.name;
									String refedName = refedEle.name;
									List<String> refList = this.nameBeanMap.get(refedName).refObjName;
									if (refList == null) {
										refList = new ArrayList<String>();
										this.nameBeanMap.get(refedName).refObjName = refList;
									}

									// indexOf keeps the list free of duplicates when injection
									// runs again for the same pair.
									if (refList.indexOf(name) == -1) {
										refList.add(name);
									}
								}
							} catch (Exception e) {
								AbstractLogger.errorMsg(logger, "set autoInst field[" + fld + (clazz != origClazz ? "$" + origClazz : "") + "] error:" + e.toString());
							}
						} else {
							AbstractLogger.errorMsg(logger, "not found autoInst field[" + fld + (clazz != origClazz ? "$" + origClazz : "") + "] reference obj!(maybe instance type should be interface!)");
						}
					}
				}
			}
			clazz = clazz.getSuperclass();
		}
	}

	/**
	 * Visits each bean registered in this container once; beans in the parent container are not
	 * injected here.
	 */
	public void setAutoInstField() {
		Iterator<Map.Entry<String, BeanElement>> entryItr = this.nameBeanMap.entrySet().iterator();
		while (entryItr.hasNext()) {
			Map.Entry<String, BeanElement> entry = entryItr.next();
			Object obj = entry.getValue().serviceBean;
			this.setAutoInstField(obj);
		}
	}

	/**
	 * Keys are exact classes or proxy interfaces, never supertypes; getBeanByAssignType scans the
	 * values for subtype matches.
	 */
	private Map<Class<?>, BeanElement> typeBeanMap;

	public int getDftNameStyle() {
		return dftNameStyle;
	}

	/**
	 * The constructor has already scanned using the default style, so a new style applies only to
	 * beans registered afterwards.
	 */
	public void setDftNameStyle(int dftNameStyle) {
		this.dftNameStyle = dftNameStyle;
	}

	/**
	 * 父类的bean容器
	 */
	protected BeanContainer parentBeanContainer;

	public BeanContainer getParentBeanContainer() {
		return parentBeanContainer;
	}

	/**
	 * Every lookup recurses into the parent first, so parent links must not form a cycle.
	 */
	public void setParentBeanContainer(BeanContainer parentBeanContainer) {
		this.parentBeanContainer = parentBeanContainer;
	}
	
	
}
