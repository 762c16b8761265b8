/*
 * Runs a TLS HTTP server on port 8890 that loads its server key from a JKS keystore file. It
 * accepts connections in a loop and serves each one with an HttpBioBizWork on a new thread.
 * initServerSocket builds the SSL context once, before binding. The TLS handshake then takes place
 * on each client's thread at its first read, not on the accepting thread.
 */
package com.syvalor.socket;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SslServer {

    protected int listenPort = 8890;
    protected ServerSocket serverSocket;
    private SSLContext sslContext;

    private void initSSLContext() {
        try {
            if (this.sslContext != null) {
                return;
            }
            // The keystore path and passwords are fixed here, and the same password opens both the
            // store and its private key.
            String key = "C:\\.keystore";

            char[] keyStorePass = "<keystore-password>".toCharArray();
            char[] keyPassword = "<keystore-password>".toCharArray();

            KeyStore ks = KeyStore.getInstance("JKS");
            // try-with-resources closes the file whether or not loading succeeds.
            try (FileInputStream keyIn = new FileInputStream(key)) {
                ks.load(keyIn, keyStorePass);
            }

            // The factory supplies the keystore's key to clients during the handshake.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, keyPassword);

            this.sslContext = SSLContext.getInstance("TLS");

            // default trust managers verify any presented client certificate
            this.sslContext.init(kmf.getKeyManagers(), null, null);

        }

        catch (Exception e) {
            // A missing file or a wrong password ends up here and is thrown out of
            // initServerSocket as an unchecked exception.
            throw new RuntimeException(e);
        }

    }

    protected void initServerSocket() throws IOException {
        this.initSSLContext();

        // The SSL factory creates an unbound server socket, so bind can pass the backlog
        // explicitly; 0 lets the platform choose.
        this.serverSocket = sslContext.getServerSocketFactory().createServerSocket();
        this.serverSocket.bind(new InetSocketAddress(this.listenPort), 0);
    }

    protected void doAcceptClient() {
        while (true) {
            Socket clientSocket = null;
            try {
                // accept returns before any handshake, so a client that fails TLS only shows up as
                // an exception in its worker thread.
                clientSocket = this.serverSocket.accept();
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                e.printStackTrace();

            }
            if (clientSocket != null) {
                try {
                    this.doARequest(clientSocket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void doARequest(Socket clientSocket) throws IOException {
        // Each connection gets its own worker and thread, so one slow TLS handshake does not hold
        // up accept.
        HttpBioBizWork bbw = new HttpBioBizWork(clientSocket);
        Thread thread = new Thread(bbw);
        thread.setName(new StringBuilder("Socket_").append(clientSocket.hashCode()).toString());
        thread.start();
        System.out.println(new StringBuilder("accept&do socket:").append(clientSocket.toString()).toString());

    }

    public static void main(String[] args) throws Exception {
        SslServer sslServer = new SslServer();
        sslServer.initServerSocket();
        System.out.println(
                new StringBuilder("initSSlServerSocket ok!listentPort:").append(sslServer.listenPort).toString());
        sslServer.doAcceptClient();
    }
}
