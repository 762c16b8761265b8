/*
 * Accepts TCP connections on port 8888 and hands each one to a new thread running BioBizWork, so a
 * slow client does not stall the accept loop. main binds the socket before calling doAcceptClient,
 * which loops forever.
 */
package com.syvalor.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class BioServer {

    protected int listenPort = 8888;
    protected ServerSocket serverSocket;

    protected void initServerSocket() throws IOException {
        this.serverSocket = new ServerSocket();
        // A backlog of 0 lets the platform pick its default queue length.
        this.serverSocket.bind(new InetSocketAddress(this.listenPort), 0);
    }

    protected void doAcceptClient() {
        while (true) {
            Socket clientSocket = null;
            try {
                // accept blocks until a client arrives. After an IOException clientSocket stays
                // null, and the loop simply tries again.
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
        // The worker opens the socket streams here, on the accepting thread. An IOException from
        // them is printed, and the loop carries on with the next client.
        BioBizWork bbw = new BioBizWork(clientSocket);

        Thread thread = new Thread(bbw);
        // The thread name carries the socket's hash code, so the threads of different clients can
        // be told apart in thread dumps.
        thread.setName(new StringBuilder("Socket_").append(clientSocket.hashCode()).toString());
        thread.start();
        System.out.println(new StringBuilder("accept&do socket:").append(clientSocket.toString()).toString());

    }

    public static void main(String[] args) throws Exception {
        BioServer bioServer = new BioServer();
        bioServer.initServerSocket();
        System.out.println(
                new StringBuilder("initServerSocket ok!listentPort:").append(bioServer.listenPort).toString());
        bioServer.doAcceptClient();

    }
}
