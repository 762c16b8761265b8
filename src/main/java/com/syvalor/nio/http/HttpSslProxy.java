/*
 * Runs the HTTP proxy behind TLS. onBeforeStart turns the key store and trust store settings held
 * in the fields into an SSLContext. newServerSocket then wraps the plain listening channel in an
 * SSLServerSocketChannel built from that context. sslContext must therefore exist before the
 * server socket is created, and values set after onBeforeStart has run do not reach the context.
 * main and main2 both launch the server through launchServer; main2 also hands the instance back.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.ssl.SSLServerSocketChannel;
import com.syvalor.nio.ssl.SSLUtil;
import com.syvalor.nio.ssl.SslContextInitParameter;
import com.syvalor.util.log.AbstractLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

import javax.net.ssl.SSLContext;

public class HttpSslProxy extends HttpProxy {

    /**
     * Built in onBeforeStart and read by newServerSocket; it is null until onBeforeStart has run.
     */
    protected SSLContext sslContext;
    // 用于用byteArray的方式指定证书
    protected byte[] keyStoreBytes;
    protected String keyStoreType;
    protected String keyStoreFile;
    protected String keyStorePwd;
    protected String keyPwd;

    /**
     * The same flag drives both need-client-auth and want-client-auth on the listening channel.
     */
    protected boolean needClientAuth;
    protected String trustStoreFile;
    protected String trustStorePwd;

    public HttpSslProxy(){
        super();
    }

    public HttpSslProxy(AbstractLogger logger){
        super(logger);
    }

    @Override
    protected ServerSocket newServerSocket() {
        ServerSocket serSkt;

        try {
            // The opened channel is replaced in serverChnl by its SSL wrapper, so later users of
            // serverChnl go through TLS; non-blocking mode is set on the wrapper, not on the raw
            // channel.
            this.serverChnl = ServerSocketChannel.open();
            SSLServerSocketChannel sslSerSktChnl = new SSLServerSocketChannel(this.serverChnl, this.sslContext);
            sslSerSktChnl.setNeedClientAuth(this.needClientAuth);
            sslSerSktChnl.setWantClientAuth(this.needClientAuth);
            this.serverChnl = sslSerSktChnl;
            this.serverChnl.configureBlocking(false);

            serSkt = this.serverChnl.socket();
        } catch (IOException e) {
            // Open failures are rethrown unchecked, so startup stops here instead of returning a
            // null socket.
            throw new RuntimeException(e);
        }

        return serSkt;
    }

    @Override
    protected void onBeforeStart() {
        SslContextInitParameter keyTrustInfo = new SslContextInitParameter();
        // A null or empty type leaves whatever key type SslContextInitParameter already holds.
        if (this.keyStoreType != null && this.keyStoreType.length() > 0) {
            keyTrustInfo.setKeyType(this.keyStoreType);
        }
        keyTrustInfo.setKeyFile(this.keyStoreFile);
        // The bytes, when given, are wrapped in a fresh stream on each start, so the same array
        // can be read again on a later start; the key file path is passed as well.
        if (this.keyStoreBytes != null && this.keyStoreBytes.length > 0) {
            keyTrustInfo.setKeyStream(new ByteArrayInputStream(this.keyStoreBytes));
        }
        keyTrustInfo.setKeyFilePwd(this.keyStorePwd);
        keyTrustInfo.setKeyPwd(this.keyPwd);
        keyTrustInfo.setTrustFile(
            this.trustStoreFile
        );
        keyTrustInfo.setTrustFilePwd(this.trustStorePwd);

        // This runs before super.onBeforeStart, so the context is already set when the parent
        // continues startup.
        sslContext = SSLUtil.newSSLContext(keyTrustInfo);

        super.onBeforeStart();
    }

    public static void main(String[] args) {
        final String name = HttpSslProxy.class.getName();
        launchServer(name, args);
    }

    public static HttpSslProxy main2(String[] args) {
        final String name = HttpSslProxy.class.getName();
        // Same launch as main, but the created server is handed back to the caller, cast to this
        // class.
        return (HttpSslProxy)launchServer(name, args);
    }

    public String getKeyStoreFile() {
        return keyStoreFile;
    }
    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }
    public String getKeyStorePwd() {
        return keyStorePwd;
    }
    public void setKeyStorePwd(String keyStorePwd) {
        this.keyStorePwd = keyStorePwd;
    }
    public String getKeyPwd() {
        return keyPwd;
    }
    public void setKeyPwd(String keyPwd) {
        this.keyPwd = keyPwd;
    }
    public SSLContext getSslContext() {
        return sslContext;
    }
    public boolean isNeedClientAuth() {
        return needClientAuth;
    }
    public void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }
    public String getTrustStoreFile() {
        return trustStoreFile;
    }
    public void setTrustStoreFile(String trustStoreFile) {
        this.trustStoreFile = trustStoreFile;
    }
    public String getTrustStorePwd() {
        return trustStorePwd;
    }
    public void setTrustStorePwd(String trustStorePwd) {
        this.trustStorePwd = trustStorePwd;
    }
    public byte[] getKeyStoreBytes() {
        return keyStoreBytes;
    }
    /**
     * The caller's array is stored as is, so later changes to it are seen by the next
     * onBeforeStart.
     */
    public void setKeyStoreBytes(byte[] keyStoreBytes) {
        this.keyStoreBytes = keyStoreBytes;
    }
    public String getKeyStoreType() {
        return keyStoreType;
    }
    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }
}
