/*
 * Serves one client of a line-based command protocol on its own thread. It sends a welcome line,
 * then answers each line it reads with one reply line. The session ends after a quit or exit line,
 * or when the client closes its side. The reader and writer are built over the socket in the
 * constructor, so stream failures surface to the code that creates the worker rather than inside
 * run.
 */
package com.syvalor.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class BioBizWork implements Runnable {
    Socket socket;
    BufferedReader br;
    BufferedWriter bw;
    String welcomMsg = "This is a BioSocketServer test!";

    public BioBizWork(Socket socket) throws IOException {
        super();
        this.socket = socket;
        this.br = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
        this.bw = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));

    }

    /**
     * Builds the reply by wrapping the command, so "hello" yields "do with:hello;ok!". A subclass
     * can override it to change the reply.
     */
    protected String doACommand(String cmd) {
        return new StringBuilder("do with:").append(cmd).append(";ok!").toString();
    }

    /**
     * Every message ends with CRLF and is flushed at once. The client reads line by line and would
     * otherwise wait until the writer's buffer filled.
     */
    private void writeOverSignAndFlush() throws IOException {
        this.bw.write("\r\n");
        this.bw.flush();
    }

    @Override
    public void run() {
        try {
            this.bw.write(this.welcomMsg);
            writeOverSignAndFlush();

            String clientMsg = br.readLine();
            while (clientMsg != null) {
                String result = this.doACommand(clientMsg);
                this.bw.write(result);
                writeOverSignAndFlush();
                // The reply to quit or exit is still sent before the loop stops, and the
                // comparison ignores case.
                if (clientMsg.equalsIgnoreCase("quit") || clientMsg.equalsIgnoreCase("exit")) {
                    clientMsg = null;
                } else {
                    clientMsg = br.readLine();
                }
            }
            // Reached after quit, exit or end of stream. If the client has already gone, this
            // write can fail and control moves to the catch.
            this.bw.write("logout!");
            writeOverSignAndFlush();
            System.out.println(new StringBuilder("close socket:").append(socket.toString()).toString());
            this.socket.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path; closing a socket that is already closed has no effect.
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
