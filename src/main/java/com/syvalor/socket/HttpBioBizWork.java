/*
 * Handles one HTTP request read as raw bytes, then closes the connection. run first calls
 * parseHttpHeader, which reads CRLF-terminated lines through readLine, records the method, the
 * path without its query, and the headers, and counts header bytes in headLen. For POST it then
 * skips the body by Content-Length, and finally it replies with a short text built from the parsed
 * fields. Any exception, including the RuntimeExceptions thrown for malformed input, closes the
 * socket.
 */
package com.syvalor.socket;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class HttpBioBizWork implements Runnable {
    Socket socket;
    BufferedInputStream bis;
    BufferedWriter bw;
    String welcomMsg = "This is a BioSocketServer test!";

    private String method;
    private String uri;
    /**
     * Each header name maps to its value as a String. Once the same name appears again, it maps to
     * a Vector of all its values in arrival order.
     */
    protected Map<String, Serializable> requestHeaders = new HashMap<String, Serializable>();
    private int contentLen = 0;
    /**
     * Bytes of all header lines read so far, each counted with its CRLF, including the blank line
     * that ends the header.
     */
    private int headLen;
    /**
     * headLen plus contentLen for POST; for GET it equals headLen.
     */
    private int allLen;
    /**
     * True once no body remains to be read. Only GET sets it, so for POST run skips the body
     * bytes.
     */
    private boolean requestDataOk = false;
    private boolean keepAlive;

    /**
     * Clears all per-request fields, including the header map, so the object could parse another
     * request.
     */
    private void reset() {
        this.method = null;
        this.uri = null;
        this.requestHeaders.clear();
        this.contentLen = 0;
        this.headLen = 0;
        this.allLen = 0;
        this.requestDataOk = false;
        this.keepAlive = false;
    }

    public HttpBioBizWork(Socket socket) throws IOException {
        super();
        this.socket = socket;
        this.bis = new BufferedInputStream(socket.getInputStream());
        this.bw = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));

    }

    /**
     * Scratch buffer reused by every readLine call and cleared at the start of each.
     */
    ArrayList<Byte> byteList = new ArrayList<Byte>();

    /**
     * Reads bytes up to a CRLF and returns them without it, decoded with the platform default
     * charset, and adds the length plus 2 to headLen. End of stream throws, and so does a CR not
     * followed by LF. Example: "GET /a?x=1 HTTP/1.1" is 19 bytes and adds 21.
     */
    protected String readLine() throws IOException {
        byteList.clear();

        while (true) {
            int b = bis.read();
            if (b == -1) {
                throw new RuntimeException("eof");
            }
            if (b == '\r') {
                b = bis.read();
                if (b == '\n') {
                    byte[] bs = new byte[byteList.size()];
                    this.headLen += bs.length + 2;
                    for (int i = 0; i < bs.length; i++) {
                        bs[i] = byteList.get(i);
                    }
                    return new String(bs);
                } else {
                    throw new RuntimeException("expected \r\n");
                }

            } else {
                // Bytes are boxed one at a time and copied into an array when the line ends.
                byteList.add(new Byte((byte) b));
            }

        }
    }

    void parseHttpHeader() throws IOException {
        String line = this.readLine();
        while (line != null && line.length() > 0) {
            // A request line is recognised only for GET and POST, by a case-sensitive prefix. Any
            // other method falls into the header branch and throws, because a request line has no
            // ": ".
            if (line.startsWith("GET ") || line.startsWith("POST ")) {
                if (line.charAt(0) == 'G') {
                    this.method = "GET";
                } else {
                    this.method = "POST";
                }
                // The second space-separated token is the target; "/a?x=1" becomes uri "/a", with
                // the query dropped.
                String[] strArr = line.split(" ");
                String tmp = strArr[1];

                int index = tmp.indexOf("?");
                if (index != -1) {
                    this.uri = tmp.substring(0, index);
                } else {
                    this.uri = tmp;
                }
            } else {
                // A header line must contain a colon followed by a space. The name is everything
                // before it and the value everything after, kept untrimmed.
                int index = line.indexOf(": ");
                if (index == -1) {
                    // illegal request
                    throw new RuntimeException(new StringBuilder("unsupported line:").append(line).toString());
                }
                String headName = line.substring(0, index);
                String headValue = line.substring(index + 2);
                if (!this.requestHeaders.containsKey(headName)) {
                    this.requestHeaders.put(headName, headValue);
                } else {
                    Object obj = this.requestHeaders.get(headName);
                    // The second occurrence turns the stored String into a Vector holding both
                    // values; later occurrences are appended to it.
                    if (!(obj instanceof Vector<?>)) {
                        Vector<String> v = new Vector<String>();
                        v.add(String.valueOf(obj));
                        v.add(headValue);
                        this.requestHeaders.put(headName, v);
                    } else {
                        Vector<String> v = (Vector<String>) obj;
                        v.add(headValue);
                    }
                }
            }
            line = this.readLine();
        }
        if (line != null && line.length() == 0) {

            if ("POST".equals(this.method)) {
                String lenKey = null;
                // Content-Length is matched ignoring case. If several keys match, the last one
                // iterated wins.
                for (String k : this.requestHeaders.keySet()) {
                    if ("Content-Length".equalsIgnoreCase(k))
                        lenKey = k;
                }
                if (lenKey == null) {
                    throw new RuntimeException("not found request header:Content-Length!");
                } else {
                    // A non-numeric value throws NumberFormatException, which reaches run's catch
                    // and closes the socket.
                    this.contentLen = Integer.parseInt((String) this.requestHeaders.get(lenKey));
                    // Example: 150 header bytes and a Content-Length of 30 give allLen 180.
                    this.allLen = this.contentLen + this.headLen;
                }
            } else {
                // GET
                this.requestDataOk = true;
                this.allLen = this.headLen;
            }

            // Unlike Content-Length, this lookup needs the exact name "Connection". keepAlive only
            // shows up in the log line, since the reply always says Connection: Close.
            if (this.requestHeaders.containsKey("Connection")) {
                if ("Keep-Alive".equalsIgnoreCase((String) this.requestHeaders.get("Connection"))) {
                    this.keepAlive = true;
                }
            }
        }
        return;
    }

    @Override
    public void run() {
        try {

            this.parseHttpHeader();
            if (!this.requestDataOk) {
                // POST request: the body follows the blank line after the headers,
                // skip its Content-Length bytes
                for (int i = 0; i < this.contentLen; i++) {
                    bis.read();
                }
            }
            // read all request data!
            String str = new StringBuilder("Now,Service@").append(System.currentTimeMillis()).append(";uri:")
                    .append(this.uri).append(";allLen:").append(this.allLen).append(";keepAlive:").append(this.keepAlive)
                    .toString();
            System.out.println(str);
            // Content-Length is the message's character count, which equals its byte count while
            // the text holds only single-byte characters.
            str = new StringBuilder("HTTP/1.1 200\r\n").append("Content-Length: ").append(str.length()).append("\r\n")
                    .append("Connection: Close\r\n").append("\r\n").append(str).toString();
            this.bw.write(str);
            this.bw.flush();
            // reset runs before close, leaving the worker's per-request fields empty.
            reset();
            this.socket.close();
        } catch (Exception e) {
            // Closes the socket first, then prints the original error.
            try {
                this.socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }

    }
}
