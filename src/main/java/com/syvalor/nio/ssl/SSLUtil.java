/*
 * Builds SSLContext instances in three ways: from a keystore file or stream holding the local key,
 * from a SslContextInitParameter that supplies the protocol and the key and trust managers, or
 * with a TrustAnyTrustManager as the sole trust manager. The file overload picks the keystore
 * type, owns the file stream and delegates to the stream overload. Each builder rethrows failures
 * unchecked.
 */
package com.syvalor.nio.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLUtil
{

	/**
	 * 根据keystore的文件路径名称和密码,完成sslcontext的初始化.
	 * 本方法在keyStoreFile是文件名称的情况下,可以自动识别PKCS12和JKS文件类型的keystore
	 *
	 * @param keyStoreFile KeyStore文件路径名称
	 * @param keyStorePwd   KeyStore密码
	 * @param keyPwd keystore中私钥的密码
	 */
	public static SSLContext initSSLContext(String keyStoreFile,
			String keyStorePwd, String keyPwd)
    {
		try
		{
			FileInputStream fis = new FileInputStream(keyStoreFile);
			try
			{
				String keyStoreType = "JKS";
				// The type comes from the suffix alone and the test is case sensitive: "a.p12"
				// loads as PKCS12, while "a.P12" or "a.pfx" falls back to JKS.
				if ( keyStoreFile.endsWith(".p12") )
				{
					keyStoreType = "PKCS12";
				}
				// 利用输入流来初始化Keystore
				return initSSLContext(fis,
						keyStoreType, keyStorePwd, keyPwd);
			} finally
			{
				// The stream overload never closes its input, so the file opened here is closed
				// after the context is built or after loading fails.
				fis.close();
			}
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
    }

	/**
	 * 根据keystore的InputStream和密码,完成sslcontext的初始化
	 *
	 * @param keyStoreStream KeyStore输入流
	 * @param keyStoreType KeyStore类型,为null时使用JKS
	 * @param keyStorePwd KeyStore密码
	 * @param keyPwd keystore中私钥的密码
	 */
	public static SSLContext initSSLContext(InputStream keyStoreStream,
			String keyStoreType, String keyStorePwd, String keyPwd)
    {

		try
		{
			// keystore的密码
			char[] keyStorePass = keyStorePwd.toCharArray();
			// keystore中私钥的密码
			char[] keyPassword = keyPwd.toCharArray();

			if (null == keyStoreType )
			{
				keyStoreType = "JKS";
			}

			// 利用输入流来初始化指定类型的Keystore
			KeyStore ks = KeyStore.getInstance(keyStoreType);
			ks.load(keyStoreStream, keyStorePass);

			// 生成可以用来创建SSLContext的KeyManager
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, keyPassword);

            SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null trust managers and null randomness make SSLContext fall back to the installed
			// providers' defaults for peer verification.
			sslContext.init(kmf.getKeyManagers(), null, null);

			return sslContext;
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
    }

	/**
	 * 根据SslContextArgs的配置信息,创建SSLContext
	 *
	 * @param sslContextArgs
	 */
	public static SSLContext newSSLContext(SslContextInitParameter sslContextArgs)
    {

		try
		{

            SSLContext sslContext = SSLContext.getInstance(sslContextArgs.getSslProtocol());

			TrustManager[] tms = sslContextArgs.getTrustManagers();

			sslContext.init(sslContextArgs.getKeyManager(), tms, null);

			return sslContext;
		} catch (Exception e)
		{
			// RuntimeExceptions, such as those already wrapped by the parameter object's getters,
			// pass through unchanged rather than being wrapped a second time.
			if ( e instanceof RuntimeException )
			{
				throw (RuntimeException) e;
			} else
			{
				throw new RuntimeException(e);
			}
		}
    }

	public static SSLContext getSSLContextTrustAny(String protocol)
    {
		try
		{
            SSLContext sslContext = SSLContext.getInstance(protocol);
			// Key managers and randomness stay null for the provider defaults.
			sslContext.init(null, new TrustManager[]
			{ new TrustAnyTrustManager() }, null);
			return sslContext;
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}

    }

	public static SSLContext getSSLContextTrustAny()
	{
		return getSSLContextTrustAny("TLS");
	}
	
	/**
	 * Diagnostic entry point that prints the count and names of the protocols an unconnected
	 * socket from a default TLS context supports, then of those it enables.
	 */
	public static void main(String []args) throws Exception
	{
            SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		SSLSocketFactory factory  =  context.getSocketFactory();
        SSLSocket socket = (SSLSocket)factory.createSocket();
		String []protocols = socket.getSupportedProtocols();
		System.out.println("Supported Protocols: " + protocols.length);
		for(int i = 0; i < protocols.length; i++)
			System.out.println(" "+protocols[i]);

		protocols = socket.getEnabledProtocols();
		System.out.println("Enabled Protocols: " + protocols.length);
		for(int i = 0; i < protocols.length; i++)
			System.out.println(" "+protocols[i]);
	}
}
