package com.syvalor.util;

import com.syvalor.util.obj.ObjUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

/**
 * 公用工具方法
 */
public final class CommonUtil {

	/**
	 * 数据库操作等使用的临时文件所在目录
	 */
	private static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "syvalorTemp");

	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	private CommonUtil() {
	}

	// ------------------------------------------------------------ hex
	public static String encodeHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	public static char[] encodeHex(byte b) {
		return new char[] { HEX_CHARS[(b >> 4) & 0x0f], HEX_CHARS[b & 0x0f] };
	}

	public static String encodeHex(byte[] bytes, int pos, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		encodeHex(bytes, pos, len, sb);
		return sb.toString();
	}

	public static void encodeHex(byte[] bytes, int pos, int len, StringBuilder sb) {
		int end = Math.min(bytes.length, pos + len);
		for (int i = pos; i < end; i++) {
			sb.append(HEX_CHARS[(bytes[i] >> 4) & 0x0f]).append(HEX_CHARS[bytes[i] & 0x0f]);
		}
	}

	public static byte[] hexStrToByteArr(String hexStr) {
		try {
			return Hex.decodeHex(hexStr);
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------ date
	/**
	 * @param withMillis true:yyyy-MM-dd HH:mm:ss.SSS, false:yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateTimeString(Date date, boolean withMillis) {
		return new SimpleDateFormat(withMillis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static String getDateTimeString(Calendar cal, boolean withMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat(withMillis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(cal.getTimeZone());
		return sdf.format(cal.getTime());
	}

	public static String getDateTimeString(long time, boolean withMillis) {
		return getDateTimeString(new Date(time), withMillis);
	}

	public static String getDateTimeString(Calendar cal) {
		return getDateTimeString(cal, false);
	}

	// ------------------------------------------------------------ reflect
	public static void chkAndSetFieldAccess(AccessibleObject obj) {
		if (!obj.isAccessible()) {
			obj.setAccessible(true);
		}
	}

	public static void setObjStaticPropValue(String clsName, String propName, String propValue) {
		ObjUtil.setObjStaticPropValue(clsName, propName, propValue);
	}

	// ------------------------------------------------------------ string
	/**
	 * 字符串长度,双字节字符(如中文)计为2
	 */
	public static int strLen_ZH(String str) {
		if (str == null) {
			return 0;
		}
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			len += str.charAt(i) > 0xff ? 2 : 1;
		}
		return len;
	}

	/**
	 * 按strLen_ZH的长度截取前面不超过len的部分
	 */
	public static String subString_ZH(String str, int len) {
		if (str == null) {
			return null;
		}
		int cnt = 0;
		for (int i = 0; i < str.length(); i++) {
			cnt += str.charAt(i) > 0xff ? 2 : 1;
			if (cnt > len) {
				return str.substring(0, i);
			}
		}
		return str;
	}

	public static String replaceEach(String text, String[] searchList, String[] replacementList, boolean repeat,
			int timeToLive) {
		if (repeat) {
			return StringUtils.replaceEachRepeatedly(text, searchList, replacementList);
		}
		return StringUtils.replaceEach(text, searchList, replacementList);
	}

	/**
	 * 把Map的每一项以key=value写出,项之间以sep分隔;maxLen>0时每个值最多输出maxLen个字符
	 */
	public static void getMapDesc(Writer writer, Map<?, ?> map, String sep, int maxLen) throws IOException {
		if (map == null) {
			writer.append("null");
			return;
		}
		boolean first = true;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (!first) {
				writer.append(sep);
			}
			first = false;
			Object v = entry.getValue();
			String value;
			if (v instanceof Object[]) {
				value = StringUtils.join((Object[]) v, ',');
			} else {
				value = String.valueOf(v);
			}
			if (maxLen > 0 && value.length() > maxLen) {
				value = value.substring(0, maxLen) + "...";
			}
			writer.append(String.valueOf(entry.getKey())).append('=').append(value);
		}
	}

	// ------------------------------------------------------------ throwable
	public static String getExceptionStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static String getCurrentStackTrace() {
		return getExceptionStackTrace(new Throwable("current stack trace"));
	}

	/**
	 * 最初引起的异常
	 */
	public static Throwable getOrignalThrowable(Throwable e) {
		Throwable th = e;
		while (true) {
			Throwable cause = th instanceof InvocationTargetException
					? ((InvocationTargetException) th).getTargetException() : th.getCause();
			if (cause == null || cause == th) {
				return th;
			}
			th = cause;
		}
	}

	// ------------------------------------------------------------ file
	public static File getANewTemporaryFile() {
		try {
			if (!TEMP_DIR.isDirectory()) {
				TEMP_DIR.mkdirs();
			}
			File f = File.createTempFile("tmp", ".tmp", TEMP_DIR);
			f.deleteOnExit();
			return f;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void clearDBOperTemporaryFile() {
		File[] files = TEMP_DIR.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	public static String getFileSizeDesc(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "K", "M", "G", "T" };
		double d = size;
		int i = -1;
		while (d >= 1024 && i < units.length - 1) {
			d /= 1024;
			i++;
		}
		return String.format("%.2f%s", d, units[i]);
	}

	public static void chkExistsAndCreateFile(File file) {
		if (file.exists()) {
			return;
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new RuntimeException("create file[" + file + "] error", e);
		}
	}

	public static File instanceFile(String path) {
		return path == null ? null : new File(path);
	}

	/**
	 * 资源的最后修改时间
	 */
	public static long getResourceTime(URL url) throws IOException {
		if ("file".equals(url.getProtocol())) {
			return new File(URLDecoder.decode(url.getFile(), "UTF-8")).lastModified();
		}
		URLConnection conn = url.openConnection();
		if (conn instanceof JarURLConnection) {
			JarEntry je = ((JarURLConnection) conn).getJarEntry();
			if (je != null) {
				return je.getTime();
			}
		}
		long time = conn.getLastModified();
		conn.getInputStream().close();
		return time;
	}

	// ------------------------------------------------------------ net
	/**
	 * 本机的第一个非回环IPv4地址,没有时取InetAddress.getLocalHost()的地址
	 */
	public static String getIpAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * IPv6形式的IPv4地址(如::ffff:10.1.2.3)转为IPv4,不是时返回null
	 */
	public static String getIpv4FromIpv6(String ipv6) {
		try {
			InetAddress addr = InetAddress.getByName(ipv6);
			if (addr instanceof Inet4Address) {
				return addr.getHostAddress();
			}
			if (addr instanceof Inet6Address && ((Inet6Address) addr).isIPv4CompatibleAddress()) {
				byte[] b = addr.getAddress();
				return (b[12] & 0xff) + "." + (b[13] & 0xff) + "." + (b[14] & 0xff) + "." + (b[15] & 0xff);
			}
		} catch (IOException e) {
			// not an ip address
		}
		return null;
	}

	// ------------------------------------------------------------ class/thread
	/**
	 * 取得包下的类(目录及jar中的)
	 */
	public static Set<Class<?>> getClassesByPkgName(ClassLoader loader, String pkgName, boolean recursive) {
		Set<Class<?>> clsSet = new LinkedHashSet<Class<?>>();
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		String pkgPath = pkgName.replace('.', '/');
		try {
			Enumeration<URL> urls = loader.getResources(pkgPath);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				String protocol = url.getProtocol();
				if ("file".equals(protocol)) {
					File dir = new File(URLDecoder.decode(url.getFile(), "UTF-8"));
					addClassesInDir(loader, pkgName, dir, recursive, clsSet);
				} else if ("jar".equals(protocol)) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (!name.endsWith(".class") || !name.startsWith(pkgPath + "/")) {
							continue;
						}
						String rest = name.substring(pkgPath.length() + 1);
						if (!recursive && rest.indexOf('/') >= 0) {
							continue;
						}
						addClass(loader, name.substring(0, name.length() - 6).replace('/', '.'), clsSet);
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return clsSet;
	}

	private static void addClassesInDir(ClassLoader loader, String pkgName, File dir, boolean recursive,
			Set<Class<?>> clsSet) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				if (recursive) {
					addClassesInDir(loader, pkgName + "." + name, f, recursive, clsSet);
				}
			} else if (name.endsWith(".class")) {
				addClass(loader, pkgName + "." + name.substring(0, name.length() - 6), clsSet);
			}
		}
	}

	private static void addClass(ClassLoader loader, String clsName, Set<Class<?>> clsSet) {
		try {
			clsSet.add(loader.loadClass(clsName));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (LinkageError e) {
			// a class that cannot be linked here is skipped
		}
	}

	/**
	 * 所有活动的线程
	 */
	public static Thread[] getAllThreads() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		Thread[] threads = new Thread[root.activeCount() + 16];
		int n;
		while ((n = root.enumerate(threads, true)) == threads.length) {
			threads = new Thread[threads.length * 2];
		}
		Thread[] result = new Thread[n];
		System.arraycopy(threads, 0, result, 0, n);
		return result;
	}
}
