/*
 * Holds the settings for an SSL context (the protocol name, plus a key store and a trust store,
 * each given as a file path or an open stream with its type and passwords) and turns them into
 * JSSE key and trust managers. Callers fill the fields through the setters; SSLUtil.newSSLContext
 * then reads the protocol and calls getKeyManager and getTrustManagers. Each of those calls loads
 * its store again. A store with neither file nor stream set yields null, which SSLContext.init
 * treats as the provider default.
 */
package com.syvalor.nio.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslContextInitParameter
{

	public static final String SSL_PROTOCOL_SSL = "SSL";
	public static final String SSL_PROTOCOL_SSLV2 = "SSLv2";
	public static final String SSL_PROTOCOL_SSLV3 = "SSLv3";
	public static final String SSL_PROTOCOL_TLS = "TLS";
	public static final String SSL_PROTOCOL_TLSV1 = "TLSv1";
	public static final String SSL_PROTOCOL_TLSV11 = "TLSv1.1";
	public static final String SSL_PROTOCOL_TLSV12 = "TLSv1.2";

	public static final String KEYSTORE_TYPE_JKS = "JKS";
	public static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";

	/**
	 * Protocol name passed to SSLContext.getInstance; the constructor sets it to TLS.
	 */
	private String sslProtocol;

	private String keyFile;

	/**
	 * Key store type passed to KeyStore.getInstance; it stays JKS unless set, and is never
	 * inferred from the file name.
	 */
	private String keyType = KEYSTORE_TYPE_JKS;

	/**
	 * It takes precedence over keyFile when both are set. It is read but never closed here, and
	 * each getKeyManager call loads from it again.
	 */
	private InputStream keyStream;

	/**
	 * Password for the store itself. It must be non-null once a key source is set, otherwise the
	 * resulting NullPointerException surfaces wrapped in a RuntimeException.
	 */
	private String keyFilePwd;

	/**
	 * Password for the private key entries, passed to KeyManagerFactory.init. It is separate from
	 * keyFilePwd.
	 */
	private String keyPwd;

	private String trustFile;

	private String trustType = KEYSTORE_TYPE_JKS;

	private InputStream trustStream;

	private String trustFilePwd;

	public SslContextInitParameter()
	{
		sslProtocol = SSL_PROTOCOL_TLS;
	}

	public KeyStore getKeyKeyStore(){
		if ( keyFile == null && keyStream == null )
			return null;
		InputStream keyStoreStream = keyStream;
		FileInputStream fis = null;
		try
		{
			if ( keyStream == null )
			{
				fis = new FileInputStream(keyFile);
				keyStoreStream = fis;
			} 
			KeyStore ks = KeyStore.getInstance(keyType);
			ks.load(keyStoreStream, keyFilePwd.toCharArray());
			return ks;
			
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}finally{
			// Only the file stream opened here is closed. A close error is swallowed so it cannot
			// replace the returned store or the load failure.
			if ( fis != null )
				try
				{
					fis.close();
				} catch (IOException e)
				{
				}
		}
	}
	
	public KeyManager[] getKeyManager(){
		KeyStore ks = getKeyKeyStore();
		if ( ks != null )
		{
			try
			{
				// 生成可以用来创建SSLContext的KeyManager
				KeyManagerFactory kmf = KeyManagerFactory
						.getInstance("SunX509");
				// A null keyPwd throws here, and that exception is rethrown unchecked.
				kmf.init(ks, keyPwd.toCharArray());
				return kmf.getKeyManagers();
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	public KeyStore getTrustKeyStore()
	{
		if (trustFile == null && trustStream == null)
			return null;
		InputStream keyStoreStream = trustStream;
		FileInputStream fis = null;
		try
		{
			if (trustStream == null)
			{
				fis = new FileInputStream(trustFile);
				keyStoreStream = fis;
			}
			KeyStore ks = KeyStore.getInstance(trustType);
			// trustFilePwd must be non-null whenever trustFile or trustStream is set.
			ks.load(keyStoreStream, trustFilePwd.toCharArray());
			return ks;

		} catch (Exception e)
		{
			throw new RuntimeException(e);
		} finally
		{
			if (fis != null)
				try
				{
					fis.close();
				} catch (IOException e)
				{
				}
		}
	}
	
	public TrustManager []getTrustManagers()
	{
		
		KeyStore ks = getTrustKeyStore();
		if ( ks != null )
		{
			try
			{
				// getInstance throws if no provider offers SunX509 trust managers, and that
				// failure is rethrown unchecked.
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance("SunX509");
				tmf.init(ks);
				return tmf.getTrustManagers();
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	public String getKeyFile()
	{
		return keyFile;
	}

	public void setKeyFile(String keyFile)
	{
		this.keyFile = keyFile;
	}

	public InputStream getKeyStream()
	{
		return keyStream;
	}

	public void setKeyStream(InputStream keyStream)
	{
		this.keyStream = keyStream;
	}

	public String getKeyFilePwd()
	{
		return keyFilePwd;
	}

	public void setKeyFilePwd(String keyFilePwd)
	{
		this.keyFilePwd = keyFilePwd;
	}

	public String getKeyPwd()
	{
		return keyPwd;
	}

	public void setKeyPwd(String keyPwd)
	{
		this.keyPwd = keyPwd;
	}

	public String getTrustFile()
	{
		return trustFile;
	}

	public void setTrustFile(String trustFile)
	{
		this.trustFile = trustFile;
	}

	public InputStream getTrustStream()
	{
		return trustStream;
	}

	public void setTrustStream(InputStream trustStream)
	{
		this.trustStream = trustStream;
	}

	public String getTrustFilePwd()
	{
		return trustFilePwd;
	}

	public void setTrustFilePwd(String trustFilePwd)
	{
		this.trustFilePwd = trustFilePwd;
	}

	public String getKeyType()
	{
		return keyType;
	}

	public void setKeyType(String keyType)
	{
		this.keyType = keyType;
	}

	public String getTrustType()
	{
		return trustType;
	}

	public void setTrustType(String trustType)
	{
		this.trustType = trustType;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
}
