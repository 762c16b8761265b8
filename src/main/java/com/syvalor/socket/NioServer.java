/*
 * Runs a single-threaded, non-blocking TCP server on port 8888. One selector watches the listening
 * channel for new connections and every client channel for reads or writes. The listening key
 * carries the ServerSocketChannel as its attachment and each client key carries its NioBizWork,
 * and the run loop dispatches on the attachment's type. main binds and registers the listening
 * channel before start, because the selector thread begins selecting at once.
 */
package com.syvalor.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class NioServer implements Runnable {

    protected int listenPort = 8888;
    protected ServerSocketChannel serverChnl;
    protected Selector selector;

    /**
     * The selector is opened here so it already exists when main registers the listening channel
     * with it.
     */
    public NioServer() throws IOException {
        super();
        this.selector = Selector.open();
    }

    protected void initServerSocket() throws IOException {
        this.serverChnl = ServerSocketChannel.open();
        // A channel must be in non-blocking mode before it can be registered with a selector.
        this.serverChnl.configureBlocking(false);
        ServerSocket ss = this.serverChnl.socket();
        ss.bind(new InetSocketAddress(this.listenPort), 0);

    }

    public static void main(String[] args) throws IOException {
        NioServer nioServer = new NioServer();

        nioServer.initServerSocket();
        System.out.println(
                new StringBuilder("initServerSocket ok!listentPort:").append(nioServer.listenPort).toString());

        SelectionKey sk = nioServer.serverChnl.register(nioServer.selector, SelectionKey.OP_ACCEPT);
        // Attaching the channel itself marks this key as the accept key for run.
        sk.attach(nioServer.serverChnl);

        nioServer.start();
    }

    private void start() {

        Thread thread = new Thread(this);
        // A non-daemon thread keeps the JVM running after main returns.
        thread.setDaemon(false);
        thread.setName("NioServerSelector");
        thread.start();
    }

    protected void acceptAClient() throws IOException {
        SocketChannel client = null;

        client = this.serverChnl.accept();
        System.out.println(new StringBuilder("accept a client:").append(client).toString());
        client.configureBlocking(false);
        // Registered with no interest at first, so the worker can be attached before
        // writeMsgNotify sets OP_WRITE.
        SelectionKey selKey = client.register(this.selector, 0);
        NioBizWork nbw = new NioBizWork(selKey);
        selKey.attach(nbw);

        // Each client therefore receives the welcome line before any of its input is read.
        nbw.writeMsgNotify(nbw.welcomMsg);
    }

    public void run() {
        while (true) {
            try {
                // select blocks until at least one key is ready. A count of 0, for example after a
                // wakeup, goes straight to the next wait.
                int keyCnt = this.selector.select();
                if (keyCnt > 0) {
                    Set<SelectionKey> selKeys = this.selector.selectedKeys();
                    Iterator<SelectionKey> selItr = selKeys.iterator();

                    while (selItr.hasNext()) {
                        SelectionKey selKey = selItr.next();
                        if (selKey.isValid()) {
                            Object att = selKey.attachment();
                            // The attachment's type decides the handling: the listening key
                            // accepts one client per ready event, and a client key goes to its
                            // worker.
                            if (att instanceof ServerSocketChannel) {
                                acceptAClient();
                            } else if (att instanceof NioBizWork) {
                                NioBizWork nbw = (NioBizWork) att;
                                try {
                                    nbw.doSelectEvent(selKey);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    selKey.cancel();
                                    try {
                                        selKey.channel().close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            System.out.println(new StringBuilder("SelectionKey is invalid when do with chanel:")
                                    .append(selKey.channel()).toString());
                        }
                        // The selector does not remove keys from the selected set itself. Without
                        // this, a handled key would be seen again on the next pass.
                        selItr.remove();
                    }
                }
            } catch (Exception e) {
                // Errors outside a single client's handling, such as in accept, are printed, and
                // the loop keeps selecting.
                e.printStackTrace();
            }
        }

    }
}
