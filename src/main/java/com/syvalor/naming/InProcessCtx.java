package com.syvalor.naming;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * JNDI context held in this process: one flat name space (the full name string is the key)
 * shared by every InProcessCtx, so what one InitialContext binds another one finds.
 */
public class InProcessCtx implements Context {

	private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

	private static final NameParser PARSER = new NameParser() {
		public Name parse(String name) throws NamingException {
			return new CompositeName(name);
		}
	};

	private final Hashtable<Object, Object> env = new Hashtable<Object, Object>();

	public Object lookup(String name) throws NamingException {
		if (name.length() == 0) {
			return this;
		}
		Object obj = BINDINGS.get(name);
		if (obj == null) {
			throw new NameNotFoundException(name);
		}
		return obj;
	}

	public void bind(String name, Object obj) throws NamingException {
		if (BINDINGS.putIfAbsent(name, obj) != null) {
			throw new NameAlreadyBoundException(name);
		}
	}

	public void rebind(String name, Object obj) throws NamingException {
		BINDINGS.put(name, obj);
	}

	public void unbind(String name) throws NamingException {
		BINDINGS.remove(name);
	}

	public void rename(String oldName, String newName) throws NamingException {
		Object obj = lookup(oldName);
		bind(newName, obj);
		BINDINGS.remove(oldName);
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		List<NameClassPair> list = new ArrayList<NameClassPair>();
		for (Map.Entry<String, Object> e : BINDINGS.entrySet()) {
			if (e.getKey().startsWith(name)) {
				list.add(new NameClassPair(e.getKey(), e.getValue().getClass().getName()));
			}
		}
		return new ListEnumeration<NameClassPair>(list);
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		List<Binding> list = new ArrayList<Binding>();
		for (Map.Entry<String, Object> e : BINDINGS.entrySet()) {
			if (e.getKey().startsWith(name)) {
				list.add(new Binding(e.getKey(), e.getValue()));
			}
		}
		return new ListEnumeration<Binding>(list);
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("subcontext");
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("subcontext");
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public NameParser getNameParser(String name) throws NamingException {
		return PARSER;
	}

	public String composeName(String name, String prefix) throws NamingException {
		return prefix.length() == 0 ? name : prefix + "/" + name;
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return env.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return env.remove(propName);
	}

	public Hashtable<?, ?> getEnvironment() throws NamingException {
		return new Hashtable<Object, Object>(env);
	}

	public void close() throws NamingException {
	}

	public String getNameInNamespace() throws NamingException {
		return "";
	}

	// ---- Name forms: the name's string is the key
	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj);
	}

	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		return list(name.toString());
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		return listBindings(name.toString());
	}

	public void destroySubcontext(Name name) throws NamingException {
		destroySubcontext(name.toString());
	}

	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(name.toString());
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookupLink(name.toString());
	}

	public NameParser getNameParser(Name name) throws NamingException {
		return PARSER;
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		return ((Name) prefix.clone()).addAll(name);
	}

	private static class ListEnumeration<T> implements NamingEnumeration<T> {
		private final Iterator<T> itr;

		ListEnumeration(List<T> list) {
			this.itr = list.iterator();
		}

		public boolean hasMore() {
			return itr.hasNext();
		}

		public T next() {
			return itr.next();
		}

		public boolean hasMoreElements() {
			return itr.hasNext();
		}

		public T nextElement() {
			return itr.next();
		}

		public void close() {
		}
	}
}
