/*
 * Writes an HTTP response straight to a blocking socket's output stream, with a Connection: close
 * header. The inner HttpBodyOutputStream keeps body bytes in a 4096-byte array. If no flush has
 * sent the header by the time finish runs, the header goes out with the buffered size and the body
 * follows unframed. Otherwise the first flush sends the header with -1, and from then on every
 * flush writes a hex-length chunk, with a closing chunk at the end. Header text from the base
 * class collects in headBos until generateResponseHeader copies it to the socket, and respWriteLen
 * counts every byte written.
 */
package com.syvalor.http.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class DbHttpResponse extends AbstractHttpResponse
{
    private OutputStream rawOutputStream;

    private Socket socket;

    public DbHttpResponse(AbstractHttpServer server,Socket socket)
    {
        // This is set in the constructor, before the worker runs. HttpWorker.setConnectionHeader
        // only adds a Connection header when responseHeaders has none.
        this.putResponseHeader("Connection", "close");
        this.server = server;
        this.socket = socket;
        try
        {
            // A failure to get the stream is rethrown unchecked, so DbHttpServer.doARequest
            // catches it and closes the socket.
            this.rawOutputStream = socket.getOutputStream();
        }
        catch (IOException e)
        {
          throw new RuntimeException(e);
        }
    }

    public class HttpBodyOutputStream extends BodyOutputStream
    {
        protected byte buf[] = new byte[4096];
        protected int count;

        private ByteArrayOutputStream headBos;

        @Override
        protected void putMsgToHeader(String headerMsg)
        {
            // The header buffer is created lazily and set back to null after each
            // generateResponseHeader, so later header text starts a fresh buffer.
            if(headBos==null)
            {
                headBos = new ByteArrayOutputStream(512);
            }

            try
            {
                headBos.write(headerMsg.getBytes("ISO-8859-1"));
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        public HttpBodyOutputStream()
        {
        }

        /**
         * Sends the buffered bytes as one chunk: a hex length line, the data, then ENDCHUNK. For
         * example, a count of 4096 gives a length line of 1000. It does nothing when count is 0,
         * so an empty chunk is never written here.
         */
        protected void flushCache()
        {
            if (count > 0)
            {
                if (!this.alreadyToClient)
                    this.generateResponseHeader(-1);
                try
                {
                    byte chunkHead[] = new StringBuilder(Integer.toHexString(count))
                            .append("\r\n").toString().getBytes("US-ASCII");
                    rawOutputStream.write(chunkHead,0,chunkHead.length);
                    respWriteLen+=chunkHead.length;
                    rawOutputStream.write(buf,0,count);
                    respWriteLen+=count;
                    rawOutputStream.write(ENDCHUNK,0,ENDCHUNK.length);
                    respWriteLen+=ENDCHUNK.length;
                    count = 0;
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        
        protected void flushCacheWithAppend(byte[] bufferToAppend, int off, int len) 
        {
        	if (!alreadyToClient)
                generateResponseHeader(-1);
        	
		    try
		    {
		    	byte[] head = new StringBuilder(Integer.toHexString(count + len))
		    						.append("\r\n").toString().getBytes("US-ASCII");
		    	rawOutputStream.write(head, 0, head.length);
		    	respWriteLen += head.length;
		    	if (count > 0) {
		    		rawOutputStream.write(buf, 0, count);
		    		respWriteLen += count;
		    	}
		    	rawOutputStream.write(bufferToAppend, off, len);
		    	respWriteLen += len;
		    	rawOutputStream.write(ENDCHUNK,0,ENDCHUNK.length);
		        respWriteLen+=ENDCHUNK.length;
		        count = 0;
		    }	catch (IOException e)	{
		        throw new RuntimeException(e);
		    }
		}

        /**
         * Called only by finish, after the last data chunk, when the header already went out with
         * -1.
         */
        protected void writeClosingChunk() throws IOException
        {
            byte[] byteArr = new byte[]{48, 13, 10, 13, 10};
            rawOutputStream.write(byteArr);
            respWriteLen+=byteArr.length;
        }

        @Override
        public void write(int b)
        {
            // A full buffer is flushed as a chunk before the byte is stored, so count never
            // exceeds buf.length.
            if(count >= buf.length)
            {
                flushCache();
            }
            buf[count] = (byte) b;
            count++;
        }

        @Override
        public void generateResponseHeader(int bodySize)
        {
            // Header text that the base call passes to putMsgToHeader accumulates in headBos. It
            // is copied to the socket here, ahead of any body byte, and then the buffer is
            // dropped.
            super.generateResponseHeader(bodySize);
            try
            {
                headBos.writeTo(rawOutputStream);
                respWriteLen += headBos.size();
                headBos = null;
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

		@Override
		public void write(byte b[], int off, int len) {
			if(count+len > buf.length)
            {
				flushCacheWithAppend(b, off, len);
				return;
            }
			
		    if ((off < 0) || (off > b.length) || (len < 0) ||
		        ((off + len) > b.length) || ((off + len) < 0)) {
		        throw new IndexOutOfBoundsException();
		    } else if (len == 0) {
		        return;
		    }
		    System.arraycopy(b, off, buf, count, len);
		    count += len;
		}

        @Override
        public void flush() throws IOException
        {
            flushCache();
            rawOutputStream.flush();
        }

        @Override
        protected void finish() throws IOException
        {

            // If nothing has reached the client yet, the whole body is still in buf, so its size
            // is known and no chunk framing is needed. Otherwise the rest goes out as a chunk and
            // the closing chunk ends the body.
            if(alreadyToClient)
            {
                flushCache();
                writeClosingChunk();
            }
            else
            {
                generateResponseHeader(count);

                rawOutputStream.write(buf,0,count);
                respWriteLen+=count;
            }
        }

        @Override
        protected void clearBuffer()
        {
            // Clearing is refused once output has reached the client, because bytes already sent
            // cannot be taken back.
            if(alreadyToClient)
                throw new RuntimeException("message already to client!");
            count = 0;
        }
    }


    @Override
	protected BodyOutputStream newResponseBody()
    {
        this.bodyStream = new HttpBodyOutputStream();
        return this.bodyStream;
    }

    @Override
    protected boolean isSocketClosed()
    {
        return socket.isClosed();
    }

    public OutputStream getRawResponse()
    {
        return rawOutputStream;
    }
}
