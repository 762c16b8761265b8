/*
 * Keeps generators in a list indexed by kind id. Slots 0–3 start null and are filled lazily, on
 * first use, with the UUID, counter, table-field and sequence generators. Further generators can
 * be appended, or any slot replaced, either by instance or by class name through its no-argument
 * constructor. getNext and getNextLong resolve a kind and delegate to it, throwing
 * RuntimeException when the kind is out of range or its slot is null.
 */
package com.syvalor.dboperate.dbtable.keygenerator;

import com.syvalor.util.CommonUtil;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 功能说明：得到主键生成器工厂<br>
 */
public final class IdentifierGeneratorFactory {
	/** 
	 * 主键生成器索引获取实例的key
	 */
	public static final String DEFAULT_KEYNAME = "IdentifierGeneratorFactory";	
	private List<IdentifierGenerator> generators = new ArrayList<IdentifierGenerator>();
	
	private IdentifierGeneratorFactory() {
		// Null placeholders make list indexes match the IdentifierGenerator constants, so appended
		// generators get ids from 4 upward.
		for (int i = 0; i < IdentifierGenerator.DFTGENERATORCOUNT; i++)
			generators.add(i, null);
	}
	/**
	 * <pre>获取令牌产生器总数</pre>
	 * @return 产生器总数
	 */
	public  int getGenCount() {
		return generators.size();			
	}
	
	/**
	 * <pre> appendGenerator,  追加一个令牌产生器</pre>
	 * @param idGen 令牌产生器
	 * @return 生成器id
	 */
	public synchronized int appendGenerator(IdentifierGenerator idGen) {
		generators.add(idGen);
		// Returns the index of the new entry; the first append after construction returns 4.
		return generators.size() - 1;
	}
	/**
	 * <pre>根据类名追加一个令牌产生器</pre>
	 * @param idGenClsName 令牌产生器类名
	 * @return 生成器id
	 */
	public synchronized int appendGenerator(String idGenClsName) {
		IdentifierGenerator idGen = getObjectByClsString(idGenClsName);
		return appendGenerator(idGen);
	}
	
	private IdentifierGenerator getObjectByClsString(String clsString) {
		try {
			// The class is loaded with the thread's context class loader. A missing class, a
			// missing no-argument constructor or a class that is not an IdentifierGenerator each
			// end as a RuntimeException wrapping the cause.
			Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass(clsString);			
			Constructor<?> con = cls.getDeclaredConstructor();
			if (con == null)
				throw new RuntimeException("没有发现默认的构造函数");
			CommonUtil.chkAndSetFieldAccess(con);
			IdentifierGenerator obj = (IdentifierGenerator)con.newInstance();
			if (obj == null)  throw new RuntimeException("newInstance没有获得对象");		
			return obj;
		} catch (Exception e) {
			throw new RuntimeException(e);			
		}
	}
	
	/**
	 * <pre> resetGenerator, 重置令牌产生器</pre>
	 * @param genId 产生器id，必须小于当前产生器总数或者是最大产生器id的下一个，即总数id
	 * @param idGen 令牌产生器
	 */
	public synchronized void resetGenerator(int genId,IdentifierGenerator idGen) {
		int cnt = getGenCount();
		// With 4 slots, genId 2 replaces a slot, genId 4 appends and genId 5 throws. Setting null
		// in slots 0–3 makes getGenerator create a fresh built-in generator on the next use.
		if (genId < cnt) {
			generators.set(genId,idGen);
		} else if (genId == cnt) {
			generators.add(idGen);
		} else
			throw new IllegalArgumentException("没有发现此genID");
	}
	/**
	 * <pre> resetGenerator</pre>
	 * @param genId 产生器id，必须小于当前产生器总数或者是最大产生器id的下一个，即总数id
	 * @param clsString 令牌产生器类名
	 */
	public synchronized void resetGenerator(int genId,String clsString) {
		IdentifierGenerator idGen = getObjectByClsString(clsString);
		resetGenerator(genId,idGen);
	}
	
	private  IdentifierGenerator getGenerator(int kind) {
		// A negative kind passes this check and makes generators.get throw
		// IndexOutOfBoundsException.
		if (kind >= getGenCount())
			return null;
		IdentifierGenerator ig = generators.get(kind);
		if (ig == null) {
			// The slot is read again under the lock, so threads racing on an empty slot do not
			// each install their own built-in instance.
			synchronized (this) {
				ig =  generators.get(kind);
				if (ig == null) {
					switch (kind) {
					case 0:
						ig = new UUIDHexGenerator();
						break;
					case 1:
						ig = new CounterGenerator();
						break;
					case 2:
						ig = new TabFieldIncGenerator();
						break;
					case 3:
						ig = new DBSeqGenerator();
						break;
					// Kinds of 4 and above have no built-in generator, so a null slot stays null
					// and the caller throws.
					default:
					}
					if (ig != null)
						generators.set(kind, ig);
				}
			}
		}
		return ig;
	}
	
	public String getNext(int kind,Connection conn,Serializable obj) {
		IdentifierGenerator ig = getGenerator(kind);
		if (ig != null)
			return ig.generate(conn, obj);
		else
			throw new RuntimeException("暂不支持的主键产生器：" + kind);
	}
	
	public String getNext(int kind,Serializable obj) {
		IdentifierGenerator ig = getGenerator(kind);
		if (ig != null)
			return ig.generate(obj);
		else
			throw new RuntimeException("暂不支持的主键产生器：" + kind);
	}
	
	public long getNextLong(int kind,Serializable obj) {
		IdentifierGenerator ig = getGenerator(kind);
		if (ig != null)
			return ig.generateLong(obj);
		else
			throw new RuntimeException("暂不支持的主键产生器：" + kind);
	}
	
	public long getNextLong(int kind,Connection conn,Serializable obj) {
		IdentifierGenerator ig = getGenerator(kind);
		if (ig != null)
			return ig.generateLong(conn, obj);
		else
			throw new RuntimeException("暂不支持的主键产生器：" + kind);
	}
}
