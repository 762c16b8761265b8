/*
 * Opens a TLS connection to a fixed HTTPS host on port 443, sends one GET request, and prints the
 * whole response decoded as GBK. The SSL context is built once, with default key and trust
 * managers, and reused on later calls.
 */
package com.syvalor.socket;

import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class SslClient {
    private SSLContext sslContext;

    private Socket socket;

    private void initSSLContext() {
        try {
            // Keeps the context from being built twice.
            if (this.sslContext != null) {
                return;
            }
            this.sslContext = SSLContext.getInstance("TLS");
            // default trust managers verify the server certificate
            sslContext.init(null, null, null);

        }

        catch (Exception e) {
            // Checked exceptions from context setup are rethrown unchecked, so initSocket only
            // needs to declare IOException.
            throw new RuntimeException(e);
        }

    }

    protected void initSocket() throws IOException {
        this.initSSLContext();

        String hostName = "www.alipay.com";
        this.socket = this.sslContext.getSocketFactory().createSocket(hostName, 443);
        try {
            SSLSocket sslSocket = (SSLSocket) this.socket;
            SSLParameters params = sslSocket.getSSLParameters();
            // With endpoint identification set to HTTPS, the handshake also checks that the server
            // certificate matches the host name. It is set before the first write, which is what
            // starts the handshake.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
            // Connection: Close asks the server to close after its reply, so the input stream ends
            // after one response.
            String str = "GET / HTTP/1.1\r\n" + "Host: www.alipay.com\r\n" + "Connection: Close\r\n" + "\r\n";

            this.socket.getOutputStream().write(str.getBytes());

            InputStream is = this.socket.getInputStream();
            String resp = StreamUtil.inputStreamToString(is, "GBK");
            System.out.println(resp);
        } finally {
            // The socket is closed even when the write or the read throws.
            this.socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        SslClient sslClit = new SslClient();
        sslClit.initSocket();
    }

}
