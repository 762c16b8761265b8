/*
 * Base for incremental parsing of an HTTP head held in a ByteBuffer's backing array, called again
 * each time more bytes arrive. parseHead scans from parseIndex up to the buffer position and turns
 * each CRLF-terminated line into a parseOneHead call. parseIndex is kept between calls, and the
 * blank line sets parseHeadOk and passes the buffer to the subclass's afterParseHead. parseOneHead
 * stores the first line separately, puts later lines in headMap and derives contentLen and
 * httpConnAction, which isKeepAlive reads. Subclasses must assign headMap, and reset must run
 * before the object parses a new message.
 */
package com.syvalor.nio.http;

import com.syvalor.util.log.AbstractLogger;

import java.nio.ByteBuffer;
import java.util.Map;

abstract public class HttpHead
{
    public static final int HTTP_CONN_NULL = 0;
    public static final int HTTP_CONN_KEEP = 1;
    public static final int HTTP_CONN_CLOSE = 2;
    
    protected String firstLine;
    protected Map<String, String> headMap;
    
    protected String headAllStr;
    protected boolean parseHeadOk;

    /**
     * -1 means no Content-Length header has been seen.
     */
    protected int contentLen = -1;
    protected int httpConnAction = HTTP_CONN_NULL;
    
    /**
     * Offset of the first unparsed byte; it stays put across calls, so a partial line is scanned
     * again once more data arrives.
     */
    protected int parseIndex = 0;
    
    protected String[] tmpHeadArr;
    /**
     * headMap is cleared rather than replaced, so it must already have been set by a subclass.
     */
    public void reset()
    {
        this.firstLine = null;
        this.headAllStr = null;
        
        this.parseHeadOk = false;
        this.httpConnAction = HTTP_CONN_NULL;
        this.contentLen = -1;
        this.parseIndex = 0;
        this.tmpHeadArr = null;
        
        this.headMap.clear();
    }
    
    protected boolean isCtrlChar(byte ch)
    {
        // byte is signed, so values 128 and above are negative and never count as control
        // characters.
        if ((ch >= 0 && ch <= 31) || (ch == 127))
            return true;
        return false;
    }
    
    protected boolean isSpOrHt(byte ch)
    {
        if (ch == 0x20 || ch == 0x09 ) //cntrlNoSpace(SP ,HT)
            return true;
        return false;
    }
    
    protected boolean isSeparator(byte ch)
    {
        if (ch == 0x28 || ch == 0x29  //s:()
                || ch == 0x3c || ch == 0x3e //s:<>  
                || ch == 0x40 || ch == 0x2c //s:@,  
                || ch == 0x3b || ch == 0x3a //s:;:  
                || ch == 0x5c || ch == 0x22 //s:quote  
                || ch == 0x2f  || ch == 0x5b   
                || ch == 0x5d || ch == 0x3f   
                || ch == 0x3d || ch == 0x7b   
                || ch == 0x7d   //s:{}  
                || isSpOrHt(ch)) // s:SP,HT,
            return true;
        return false;
    }
    
    protected  boolean isTokenChar(byte ch)
    {
        // Accepts only printable ASCII from 33 to 126 that is not a separator; non-ASCII bytes are
        // negative and fail.
        if (ch > 32 && ch < 127 && !isSeparator(ch))
            return true;
        return false;
    }
    
    protected void checkHeadName(String headName)
    {
        for (int i = 0; i < headName.length(); i++)
        {
            // Each char is cut to its low byte, so a name such as "X Y" fails on the space; an
            // empty name passes because the loop never runs.
            byte ch = (byte) headName.charAt(i);
            if (!isTokenChar(ch))
                throw new HttpException(headName+" is not a legal http headname");
        }
    }
    
    protected String[] splistString(String head)
    {
        String arrayOfString[] =
          { head, "" };
        
        // Splits at the first colon only, so "Host: a:80" gives "Host" and "a:80"; a line without
        // a colon gives the whole line as the name and an empty value.
        int i = head.indexOf(':');
        if (i != -1)
        {
            arrayOfString[0] = head.substring(0, i).trim();
            arrayOfString[1] = head.substring(i + 1).trim();
        }

        return arrayOfString;
    }
    
    public void parseOneHead(String head)
    {
        if (firstLine == null)
        {
            firstLine = head;
            return;
        }
        
        // multi line netstring
        if (isSpOrHt((byte)head.charAt(0)))
        {
            // Continuation lines are accepted but their text is dropped; one that comes before any
            // header is an error.
            if(headMap.size()==0)
                throw new HttpException("HttpRequestHead is Error,head:"+headAllStr+head);
            return;
        }

        tmpHeadArr = splistString(head);

        String headName = tmpHeadArr[0];
        String headValue = tmpHeadArr[1];
        
        checkHeadName(headName);
        // A repeated header name replaces the earlier value in headMap.
        headMap.put(headName, headValue);
        
        if (headName.equalsIgnoreCase("Content-Length"))
        {
            // A non-numeric value throws NumberFormatException out of parsing.
            this.contentLen = Integer.parseInt(headValue);
        }
        else
        if (headName.equalsIgnoreCase("Connection") )
        {
            // Any value other than close, e.g. Upgrade, counts as keep-alive.
            if (headValue.equalsIgnoreCase("close"))
                httpConnAction = HTTP_CONN_CLOSE;
            else
                httpConnAction = HTTP_CONN_KEEP;
        }
    }

    abstract public void afterParseHead(ByteBuffer buffer,AbstractLogger logger);
    
    protected String getStrFromByteBuffer(ByteBuffer buffer)
    {
        // Decodes bytes from 0 up to position with the platform default charset, for use in error
        // messages.
        byte arrayOfByte[] = buffer.array();
        int pos = buffer.position();
        return new String(arrayOfByte, 0,pos);
    }
    
    /**
     * Parse the http head lines in buffer up to its position;
     * a lone \r at the end waits for more data
     * @param buffer
     */
    public void parseHead(ByteBuffer buffer,AbstractLogger logger)
    {
        if (parseHeadOk)
            return;
        
        byte[] byArr = buffer.array();
        
        int bufferSize = buffer.position();
        
        // For "GET / HTTP/1.1\r\nHost: x\r\n\r\n" (27 bytes), the scan yields the first line and
        // sets parseIndex to 16, then the Host line with parseIndex 25; the empty line then sets
        // parseHeadOk with parseIndex 27.
        for (int i=parseIndex;i<bufferSize;i++)
        {
            byte bTmp = byArr[i];
            if (  bTmp == '\r'  )
            {
                // A \r as the last received byte stops the scan without moving parseIndex, so the
                // line is read again once its \n arrives.
                if (i >= bufferSize -1)
                    break;
                
                if (byArr[i+1] != '\n')
                    throw new HttpException("expect \\r\\n when parseHead;but only \\r;head:"+
                            getStrFromByteBuffer(buffer));
                
                String head = new String(byArr,parseIndex,i-parseIndex);
                parseIndex = i +2;
                
                if (head.length() == 0)
                {
                    // An empty line that comes before any line was parsed is rejected.
                    if (headAllStr == null || headAllStr.length()==0)
                        throw new HttpException("expect httphead,but not found!");
                    
                    this.parseHeadOk = true;
                    break;
                }
                
                parseOneHead(head);
                if (this.headAllStr != null)
                    this.headAllStr = this.headAllStr+head+"\r\n";
                else
                    this.headAllStr = head+"\r\n";
                // Skips the \n that was already checked.
                i++;
            }
            else
            if (  bTmp == '\n'  )
            {
                throw new HttpException("expect \\r\\n when parseHead;but only \\n;head:"+
                        getStrFromByteBuffer(buffer));
            }
        }
        
        
        if (this.parseHeadOk)
            afterParseHead(buffer,logger);
        else
        if (buffer.remaining() <= 0)
        {
            String msg = "HttpHead is too large to overflow,please inc reqBufferSize "+
            "or dec requestHeadSize;\r\nHttpHead:"+getStrFromByteBuffer(buffer);
            throw new HttpException(msg);
        }        
    }

    
    public String getHeadAllStr()
    {
        return headAllStr;
    }

    public boolean isParseHeadOk()
    {
        return parseHeadOk;
    }

    public int getContentLen()
    {
        return contentLen;
    }

    public String getHead(String headName)
    {
        return headMap.get(headName);
    }

    public int getParseIndex()
    {
        return parseIndex;
    }

    @Override
    public String toString()
    {
        StringBuffer sbf = new StringBuffer();
        toString(sbf);
        return sbf.toString();
    }
    private String getHttpConnActionDesc()
    {
        if (this.httpConnAction == HTTP_CONN_NULL)
            return "conn_noExist";
        else if (this.httpConnAction == HTTP_CONN_KEEP)
            return "conn_keep";
        else if (this.httpConnAction == HTTP_CONN_CLOSE)
            return "conn_close";
        return String.valueOf(this.httpConnAction);
    }
    public void toString(StringBuffer sbf)
    {
        String name = getClass().getSimpleName();
        sbf.append(name).append(":parseHeadOk:").append(this.parseHeadOk).append(";")
            .append("firstLine:").append(this.firstLine).append(";")
            .append("httpConnAction:").append(getHttpConnActionDesc()).append(";")
            .append("contenLen:").append(this.contentLen).append(";")
            .append("parseIndex:").append(this.parseIndex);
    }
    
    public boolean isKeepAlive()
    {
        if (this.httpConnAction == HTTP_CONN_KEEP)
            return true;
        else if (this.httpConnAction == HTTP_CONN_CLOSE)
            return false;
        
        
        // Without a Connection header, HTTP/1.0 defaults to close and anything else to keep-alive.
        // Only an exact HttpRequestHead instance has the version checked at the end of a request
        // line; every other class is checked as a response whose status line starts with it.
        if (getClass() == HttpRequestHead.class)
        {
            if (this.firstLine.endsWith("HTTP/1.0"))
                return false;
            else
                return true;
        }
        
        if (this.firstLine.startsWith("HTTP/1.0"))
            return false;
        else
            return true;
    }
}
