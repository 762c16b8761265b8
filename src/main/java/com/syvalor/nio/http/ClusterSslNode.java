/*
 * Variant of ClusterNode that reaches the backend over TLS. Each backend connection wraps its
 * socket in an SSLSocketChannel driven by a client-mode SSLEngine built from sslContext. The
 * context comes from one of three sources: the JVM default, three comma-separated values passed to
 * SSLUtil.initSSLContext, or an SslContextInitParameter. Queueing, pooling and counting are all
 * inherited.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.nio.channel.HttpProxyedChannel;
import com.syvalor.nio.ssl.SSLSocketChannel;
import com.syvalor.nio.ssl.SSLUtil;
import com.syvalor.nio.ssl.SslContextInitParameter;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

public class ClusterSslNode  extends ClusterNode
{

    private SSLContext sslContext = null;
    
    public ClusterSslNode(HttpProxy httpProxy,String proxyedIp, int proxyedPort)
    {
        super(httpProxy,proxyedIp, proxyedPort);
        this.isHttps = true;
        this.sslContext = getDefaultSSLContext();
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an IllegalStateException so that the
     * constructor can call this directly.
     */
    private static SSLContext getDefaultSSLContext()
    {
        try
        {
            return SSLContext.getDefault();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("default SSLContext is unavailable", e);
        }
    }

    public ClusterSslNode(HttpProxy httpProxy,String proxyedIp, int proxyedPort,String certInfo)
    {
        super(httpProxy,proxyedIp, proxyedPort);
        this.isHttps = true;
        
        // certInfo must hold at least three comma-separated parts, e.g. "a,b,c" fills keys[0..2].
        // Fewer parts raise ArrayIndexOutOfBoundsException, and a null certInfo raises
        // NullPointerException.
        String[] keys = certInfo.split(",");
        this.sslContext = SSLUtil.initSSLContext(keys[0], keys[1], keys[2]);
    }

    public ClusterSslNode(HttpProxy httpProxy,String proxyedIp, int proxyedPort,SslContextInitParameter sslContextArgs)
    {
        super(httpProxy,proxyedIp, proxyedPort);
        this.isHttps = true;
        
        this.sslContext = SSLUtil.newSSLContext(sslContextArgs);
    }
    
    /**
     * Each call builds a fresh engine. Passing the host and port gives the engine a peer to key
     * sessions on, and HTTPS endpoint identification makes the handshake fail when the server
     * certificate does not match proxyedIp.
     */
    protected SSLEngine getSSLEngine()
    {
        SSLEngine engine = sslContext.createSSLEngine(proxyedIp, proxyedPort);
        engine.setUseClientMode(true);
        SSLParameters params = engine.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(params);
        
        return engine;
    }
    @Override
    protected NIOTcpChannel connectProxyedServer(HttpProxyChannel hpc,int retryInstCnt)
    {
        SocketAddress sa = new InetSocketAddress(proxyedIp, proxyedPort);
        SocketChannel sc = null;
        SSLSocketChannel sslSktChnl = null;
        try
        {   
            sc = SocketChannel.open();
            // The raw channel is wrapped before any option is set, so the TCP option, blocking
            // mode and connect all go through the SSL wrapper.
            sslSktChnl = new SSLSocketChannel(sc, getSSLEngine());
            sslSktChnl.socket().setTcpNoDelay(true);
            sslSktChnl.configureBlocking(false);
            sslSktChnl.connect(sa);
            if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
                logger.info("connect[SSL]ProxyedServer return:"+sslSktChnl);
            
            NIOSelectorMgr nextSelMgr = httpProxy.getNextSelectorMgr();
            Object custArg = new Object[]{this,new Integer(retryInstCnt)};
            HttpProxyedChannel cp = new HttpProxyedChannel(sslSktChnl, this, nextSelMgr,
                    SelectionKey.OP_CONNECT,custArg);
            return cp;
        }
        catch (IOException | RuntimeException e)
        {
            if (logger != null && e instanceof IOException)
                logger.error("create http proxyed Channel error",e);
            try
            {
                // The wrapper is closed if it was built, else the raw channel, so the socket is
                // released through one path.
                if (sslSktChnl != null)
                    sslSktChnl.close();
                else if (sc != null)
                    sc.close();
            }
            catch (IOException e1)
            {
                if (logger != null)
                    logger.error("clientChnl.close error",e1);
            }
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            return null;
        }
    }
    
    public SSLContext getSslContext()
    {
        return sslContext;
    }

    public void setSslContext(SSLContext sslContext)
    {
        this.sslContext = sslContext;
    }
    
}
