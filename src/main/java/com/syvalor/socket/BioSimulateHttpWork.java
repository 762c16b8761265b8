/*
 * Reads HTTP-style request header lines from one client and, at each blank line, answers with a
 * fixed chunked HTTP response whose body is filler text. The connection stays open for further
 * requests until end of stream or a quit or exit line. Header lines are collected in one string,
 * which is printed at each blank line.
 */
package com.syvalor.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class BioSimulateHttpWork implements Runnable {
    Socket socket;
    BufferedReader br;
    BufferedWriter bw;
    String welcomMsg = "This is a BioSocketServer test!";

    public BioSimulateHttpWork(Socket socket) throws IOException {
        super();
        this.socket = socket;
        this.br = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
        this.bw = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));

    }

    /**
     * Writes one chunk: its size as at least four lowercase hex digits, CRLF, that many 't'
     * characters, then CRLF. For 4090 the hex is "ffa", padded to "0ffa"; 0 gives "0000", the
     * chunk that ends the body. Sizes above 0xffff are written without padding.
     */
    private void writeChunkData(int size) throws IOException {
        String sizeStr = Integer.toHexString(size);
        if (sizeStr.length() == 3) {
            sizeStr = new StringBuilder("0").append(sizeStr).toString();
        } else if (sizeStr.length() == 2) {
            sizeStr = new StringBuilder("00").append(sizeStr).toString();

        } else if (sizeStr.length() == 1) {
            sizeStr = new StringBuilder("000").append(sizeStr).toString();
        }
        sizeStr = new StringBuilder(sizeStr).append("\r\n").toString();
        bw.write(sizeStr);
        for (int i = 0; i < size; i++) {
            bw.append("t");
        }
        bw.write("\r\n");

    }

    protected void doAHttpRequest() throws IOException {
        String headStr = "HTTP/1.1 200 OK\r\n" + "Transfer-Encoding: chunked\r\n"
                + "Content-Type: text/html; charset=GBK\r\n" + "\r\n";
        // The header string is 85 characters, so the first chunk gets 4096 - 85 - 6 = 4005
        // ("0fa5"). Headers, size line and data then add up to exactly 4096 characters.
        int size = 4096;

        // leave room for the 4-digit chunk size line
        size = size - headStr.length() - 6;

        bw.write(headStr);

        writeChunkData(size);

        // The second chunk's 4090 characters plus its six-character size line also make 4096.
        size = 4090;
        writeChunkData(size);

        // 终止
        writeChunkData(0);

        // Pushes out whatever the writer still holds, so the end chunk reaches the client before
        // the next request line is read.
        bw.flush();
    }

    @Override
    public void run() {
        try {
            String headAllStr = "";
            String clientMsg = br.readLine();
            while (clientMsg != null) {
                if (clientMsg.equals("")) {
                    System.out.println(headAllStr);

                    doAHttpRequest();
                } else {
                    // headAllStr is never cleared, so on a reused connection each printout also
                    // includes the headers of earlier requests.
                    headAllStr = new StringBuilder(headAllStr).append(clientMsg).append("\r\n").toString();
                }
                // The quit check runs after the line has been handled, so a quit or exit line is
                // first appended as a header line.
                if (clientMsg.equalsIgnoreCase("quit") || clientMsg.equalsIgnoreCase("exit")) {
                    clientMsg = null;
                } else {
                    clientMsg = br.readLine();
                }
            }
            System.out.println(new StringBuilder("close socket:").append(socket.toString()).toString());
            this.socket.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
