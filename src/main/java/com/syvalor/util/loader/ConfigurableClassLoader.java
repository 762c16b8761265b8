package com.syvalor.util.loader;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.resource.FileSystemResource;
import com.syvalor.util.resource.JarEntryResource;
import com.syvalor.util.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * 为了加载时检测文件,可以带日志
 * 缓存JAR包
 */
public class ConfigurableClassLoader extends URLClassLoader {
	/** 只是内置的日志,没有暴露setter */
	AbstractLogger logger=AbstractLogger.tryGetLog4jLogger();
	private String name;

	private boolean parentFirst = true;

	// 缓存加载的JAR包，当不使用这个类加载器后需要关闭这些文件；
	// 否则后续不重启JVM的情况下无法做到文件热部署
	private List<JarURLConnection> cachedJarFiles = new ArrayList<JarURLConnection>();
	private List<URL> selfClassPaths = new ArrayList<URL>();

	public ConfigurableClassLoader(URL[] urls, ClassLoader parent) {
		this(urls,parent,null);
	}
	/**
	 * 带参数带日志的构造函数
	 * @param urls  class Paths起始URL及JAR起始URL
	 * @param parent 父加载器
	 * @param logger 自定义的日志记录类
	 */
	public ConfigurableClassLoader(URL[] urls, ClassLoader parent ,AbstractLogger logger) {
		// Starts with no URLs so that each one passes through addURL(url, logger), which converts
		// .jar files and caches their connections.
		super(new URL[0], parent);
		
		// Replaces the default logger, even when the argument is null.
		this.logger = logger;
		if (urls != null)
			for (URL url : urls)
				addURL(url,logger);
	}

	/**
	 * 是否存在对应的URL
	 * @param url URL to be checked
	 * @return 是否存在对应的URL
	 */
	private boolean checkURLExist(URL url) {
		URL[] urls = selfClassPaths.toArray(new URL[0]);
		for (int i = 0; i < urls.length; ++i)
			if (url.equals(urls[i]))
				return true;
		return false;
	}

	@Override
	public void addURL(URL url) {
        // This overload logs with no logger.
        addURL( url,null);
	}

	/**
	 *  添加所应用的URL，如为JAR文件有可能是类目录的，需要缓存；
	 * @param url 所要添加的URL
	 * @param logger 日志类
	 */
	public synchronized void addURL(URL url,AbstractLogger logger) {
		String protocol = url.getProtocol();
		String file = url.getFile();

		if (protocol.equals("file")) {
			// convert a JAR file to url of a JAR file
			if (file.endsWith(".jar")) {
				File f;
				try {
					f = new File(new URI(file).getPath());
				} catch (URISyntaxException ex) {
					f = new File(file);
				}
				try {
					// For example, file:/lib/a.jar becomes jar:file:/lib/a.jar!/, so the duplicate
					// check and the caching below work on the jar form.
					url = new URL("jar", "", -1, f.toURI().toString() + "!/");
				} catch (MalformedURLException ex) {
					throw new RuntimeException("file to jar url error", ex);
				}
			}

			// A URL already added and not unloaded is ignored, so adding it twice opens no second
			// connection.
			if (checkURLExist(url))
				return;

			// 记录JAR包文件，便于在不使用时手动关闭文件，便于销毁这些文件
			if (url.getProtocol().equals("jar")) {
				// 尝试3次，以免加载文件失败
				int tryMaxCnt=3;
				int tryCnt=0;
				// Up to 3 attempts with 500 ms between failures; after the last failure the URL is
				// still added to the search path but its jar is not cached.
				while ((tryCnt++)<tryMaxCnt) {
					try {
						URLConnection uc = url.openConnection();
						if (uc instanceof JarURLConnection) {
							// Fetching the manifest opens the JarFile, which unloadJarFiles can
							// then close to release the file.
							uc.setUseCaches(true);
							((JarURLConnection) uc).getManifest();
							cachedJarFiles.add((JarURLConnection) uc);
							break;
						}
					} catch (Exception e) {
						boolean lastTime=tryCnt>=tryMaxCnt;
						String msg="Failed(try cnt:"+tryCnt+") to cache JAR file: ";
						msg+=url.toString()+";";
						msg+=lastTime?"add class path error!": "error:"+e.toString()+";try next time again!";
						AbstractLogger.errorMsg(logger, msg, lastTime?e:null);
						// ignore exception; try to reload until over max try count
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
			// Add the given URL to the search list of classpath (a JAR file or
			// a directory)
			super.addURL(url);
			selfClassPaths.add(url);
		} else {
			// Only file URLs are accepted, whether they point to directories or jar files.
			throw new RuntimeException("only support Protocol file,but it is " + protocol + "!");
		}
	}

	/**
	 * 获得JAR URL
	 * @param jarFilePath JAR文件的绝对绝路径，如/Loader/bin/libPool/zookd-jdk.jar
	 * @return JAR目录连接串
	 */
	public JarURLConnection getJarURLConnection(String jarFilePath) {
		for(JarURLConnection jarConn:cachedJarFiles) {
			URL url=jarConn.getJarFileURL();
			// The first cached jar whose jar file URL path starts with the given path, in the same
			// encoded form, is returned.
			if(url.getFile().startsWith(new File(jarFilePath).toURI().getRawPath()))
				return jarConn;
		}
		
		return null;
	}
	
	/**
	 * 获得资源(如资源文件)
	 * @param resName  资源的相对档案路径
	 * @return 资源对象
	 */
	public Resource getSelfResource(String resName) {
		// check URLConnection
		for (JarURLConnection jarConn : cachedJarFiles) {
			// Cached jars are searched before directories; a jar that cannot be opened is logged
			// and skipped.
			JarFile jf;
			try {
				jf = jarConn.getJarFile();
			} catch (IOException e) {
				String msg="when getSelfResource JarURLConnection.getJarFile error";
				AbstractLogger.errorMsg(logger, msg, e);
				continue;
			}
			
			ZipEntry ze = jf.getEntry(resName);
			if (ze != null) {
				return new JarEntryResource(jf,ze);
			}
		}

		// check file system
		for (URL url : selfClassPaths) {
			String protocol = url.getProtocol();
			// Only directory entries are checked here; jar entries carry the jar protocol and were
			// covered above.
			if (protocol.equals("file")) {
				File file = new File(url.getFile());
				if (file.isDirectory()) {
					File resFile = new File(file, resName);
					if (resFile.isFile() && resFile.exists())
						return new FileSystemResource(resFile);
				}
			}
		}

		return null;
	}
	
	@Override
	public synchronized void close() {
		unloadJarFiles();
	}

	/**
	 * 尝试取消对应的IO占用
	 */
	protected void unloadJarFiles() {
		// After this, getSelfResource finds nothing and getJarURLConnection returns null until
		// URLs are added again.
		for (JarURLConnection url : cachedJarFiles) {
			try {
				url.getJarFile().close();
				String msg=getClass().getSimpleName()+"["+name+"] unloadJarFile ["+url+"] ok";
				AbstractLogger.warnMsg(logger, msg);
			} catch (Exception e) {
				String msg=getClass().getSimpleName()+"["+name+"] unloadJarFile ["+url+"] error";
				AbstractLogger.errorMsg(logger, msg, e);
			}
		}
		cachedJarFiles.clear();
		selfClassPaths.clear();
	}

	@Override
	public URL getResource(String name) {
		if (parentFirst)
			return super.getResource(name);

		// Child-first: this loader's own URLs are searched before delegating.
		URL url = findResource(name);
		if (url == null)
			url = super.getResource(name);

		return url;
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		if (parentFirst)
			return super.getResources(name);

		// 先自身的资源,再父加载器的资源
		List<URL> urls = Collections.list(findResources(name));
		// Child-first listing requires a non-null parent loader.
		urls.addAll(Collections.list(getParent().getResources(name)));

		return Collections.enumeration(urls);
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (parentFirst)
			return super.loadClass(name, resolve);

		// Child-first: an already loaded class, then this loader's own URLs, and only then the
		// normal parent delegation.
		Class<?> cls = findLoadedClass(name);
		if (cls == null) {
			try {
				cls = findClass(name);
			} catch (ClassNotFoundException e) {
				return super.loadClass(name, resolve); // parent could throw the
														// exception
			}
		}

		if (resolve)
			resolveClass(cls);

		return cls;
	}

	/**
	 * 返回:名称
	 * @return 名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置:名称
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 返回:是否父优先
	 * @return 是否父优先
	 */
	public boolean isParentFirst() {
		return parentFirst;
	}

	/**
	 * 设置:是否父优先
	 * @param parentFirst the parentFirst to set
	 */
	public void setParentFirst(boolean parentFirst) {
		this.parentFirst = parentFirst;
	}

	@Override
	public void finalize() {
		// Repeating the unload is harmless because the list is cleared after the first pass.
		unloadJarFiles();
		String msg=toString();
		msg+=" is garbage collected";
		AbstractLogger.warnMsg(logger, msg);
	}

	@Override
	public String toString() {
		return super.toString()+"["+name+";parentFirst:"+parentFirst+"]";
	}
}
