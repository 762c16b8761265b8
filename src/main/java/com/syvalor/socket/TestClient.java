/*
 * Console client for the line-based command server on port 8888. It prints the welcome line, then
 * sends each line typed on standard input and prints one reply line per command. After quit or
 * exit it prints whatever else the server sends until the connection closes.
 */
package com.syvalor.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class TestClient {
    protected String serverIp;
    protected int serverPort = 8888;
    Socket socket;
    BufferedReader br;
    BufferedWriter bw;

    public TestClient() {
        super();
    }

    protected void initSocket() throws IOException {
        // serverIp is null unless set, and a null host makes Socket connect to the loopback
        // address.
        this.socket = new Socket(this.serverIp, this.serverPort);
    }

    public static void main(String[] args) throws IOException {
        TestClient tc = new TestClient();
        tc.initSocket();
        tc.doIt();
    }

    private void doIt() throws IOException {
        this.br = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
        this.bw = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));

        BufferedReader stdr = new BufferedReader(new InputStreamReader(System.in));

        String msg = this.br.readLine();
        System.out.println(msg);

        String cmd = stdr.readLine();
        while (cmd != null) {
            this.bw.write(cmd);
            // Commands end with CRLF so the server's readLine sees a complete line.
            this.bw.write("\r\n");
            this.bw.flush();
            // Exactly one reply line is read per command, matching a server that sends one line
            // for each line it receives.
            msg = br.readLine();
            System.out.println(msg);
            if (cmd.equalsIgnoreCase("quit") || cmd.equalsIgnoreCase("exit")) {
                // Prints the remaining lines, such as a logout line, until the server closes and
                // readLine returns null.
                msg = this.br.readLine();
                while (msg != null) {
                    System.out.println(msg);
                    msg = this.br.readLine();
                }
                break;
            }
            // End of standard input also ends the loop and closes the socket.
            cmd = stdr.readLine();
        }
        this.socket.close();
    }
}
