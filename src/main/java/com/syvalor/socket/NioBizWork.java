/*
 * Holds the per-connection state of the non-blocking command server. A single 4096-byte buffer
 * gathers the incoming line and then holds the pending reply, and the key's interest set switches
 * between read and write to show which use is current. writeMsgNotify loads a reply and switches
 * to write; writeData drains it, switches back to read, and closes the connection after a quit or
 * exit command.
 */
package com.syvalor.socket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class NioBizWork {
    String welcomMsg = "This is a NioSocketServer test!";
    String lastCmd = "";
    ByteBuffer bb;
    int bufferCapSize = 4096;
    protected SelectionKey selKey;

    public NioBizWork(SelectionKey selKey) {
        super();
        this.selKey = selKey;
        bb = ByteBuffer.allocate(this.bufferCapSize);

    }

    protected String doACommand(String cmd) {
        this.lastCmd = cmd;
        return new StringBuilder("do with:").append(cmd).append(";ok!").toString();
    }

    public void readData() throws IOException {
        SocketChannel sc = (SocketChannel) this.selKey.channel();
        // -1 means the client closed its side, so the key is cancelled and the channel closed.
        if (sc.read(bb) == -1) {
            this.selKey.cancel();
            sc.close();
            return;
        }
        int len = bb.position();
        // A message is complete only when the bytes gathered so far end in CRLF and include at
        // least one other byte. Partial reads stay in the buffer, and the next read appends to
        // them. A bare CRLF gets no reply.
        if (len > 2 && (bb.get(len - 1) == 0x0a) && (bb.get(len - 2) == 0x0d)) {
            // read end
            byte[] bArr = new byte[len - 2];
            // flip makes the gathered bytes readable from index 0. The trailing CRLF is left
            // unread and discarded by the clear in writeMsgNotify.
            bb.flip();
            bb.get(bArr);
            String msg = new String(bArr);

            String result = this.doACommand(msg);
            this.writeMsgNotify(result);
        }
    }

    public void writeData() throws IOException {
        SocketChannel sc = (SocketChannel) this.selKey.channel();
        sc.write(bb);
        if (bb.remaining() == 0) {
            // The key goes back to reading only after the whole reply has been written. A partial
            // write keeps OP_WRITE and resumes from the buffer's position on the next event.
            this.selKey.interestOps(SelectionKey.OP_READ);
            bb.clear();
            // write end
            if (this.lastCmd.equalsIgnoreCase("quit") || this.lastCmd.equalsIgnoreCase("exit")) {
                System.out.println(new StringBuilder("close socket:").append(sc).toString());
                this.selKey.cancel();
                sc.close();
            }
        }
    }

    /**
     * Acts on this.selKey rather than the argument; NioServer passes the key this worker is
     * attached to, so the two are the same.
     */
    public void doSelectEvent(SelectionKey selKey) throws IOException {
        if (selKey.isReadable()) {
            readData();
        } else if (selKey.isWritable()) {
            writeData();
        }
    }

    /**
     * Replaces the buffer contents with msg plus CRLF. A reply longer than 4094 bytes makes put
     * throw BufferOverflowException.
     */
    public void writeMsgNotify(String msg) {
        msg = new StringBuilder(String.valueOf(msg)).append("\r\n").toString();
        bb.clear();
        bb.put(msg.getBytes());
        bb.flip();
        this.selKey.interestOps(SelectionKey.OP_WRITE);

    }
}
