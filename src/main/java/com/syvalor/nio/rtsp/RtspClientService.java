/*
 * Runs a command-line RTSP client that can drive many streams at once. main parses options into
 * one or more RtspClientContext objects, starts the service and calls launchRtsp. It then prints
 * aggregate statistics every 10 seconds until every context has an end time. launchRtsp connects
 * to each server, attaches an RtspClientSession to the channel as its data and sends the first
 * request. RtspEvent then moves the handshake forward by passing each RTSP response to the
 * session's doRtspResponse and writing whatever request it returns. Interleaved RTP_TCP objects
 * are counted and unpacked into an H.264 file, and 301 or 302 responses relaunch the stream on the
 * Location URL.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.ClientCodecChannel;
import com.syvalor.nio.codec.ClientCodecSessionEvent;
import com.syvalor.nio.codec.CodecClient;
import com.syvalor.nio.codec.CodecFactory;
import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.SignatureCodecFactory;
import com.syvalor.nio.codec.WaitConnResult;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.stream.StreamUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

public class RtspClientService extends CodecClient {

    /**
     * One instance is created per context in launchRtsp, so h264Ctx and its output file belong to
     * a single stream.
     */
    static class RtspEvent extends ClientCodecSessionEvent
    {
    	RtspClientContext context;
    	
    	public RtspEvent(RtspClientContext context) {
			super();
			this.context = context;
		}

		@Override
        public void onConnect(boolean connected, ClientCodecChannel channel)
        {
            if(context.debug)System.out.println("connected:" + connected + ";"
                    + channel);
            
        }

        @Override
        public void onClosed(InetSocketAddress sktAddr, ClientCodecChannel channel)
        {
            if(context.debug)System.out.println("closed:" + sktAddr);
            // A nonzero end time is what isAllEnd checks, so every closed connection counts toward
            // letting main finish.
            context.rtspDataStat.setEndTime(System.currentTimeMillis());
            
            // The session was stored as channel data by launchRtsp before the first request was
            // sent.
            RtspClientSession session = (RtspClientSession)channel.getData();
            session.close();
            // The H.264 context is created only when the first RTP_TCP packet arrives, so it is
            // null for UDP streams or streams that never played.
            if(h264Ctx != null){
            	try {
            		h264Ctx.os.close();
            	} catch (IOException e) {
            		
            	}
            }
        }
        
        /**
         * Nothing here assigns this field, so every RTP_TCP packet goes to the H.264 unpacker.
         */
        private boolean saveH264 = true;
        
        private RTPPlayloadParser.H264StreamContext h264Ctx;

        @Override
        public void onRecvCodecObj(CodecObject codecObj,
                ClientCodecChannel channel)
        {
        	if(codecObj.getCodecMsgDef().getBizName().equals("RTP_TCP")){//receive rtp in tcp
        		if(saveH264){
	        		RtspClientSession session = (RtspClientSession)channel.getData();
	            	byte[] sps = session.getVideoSdp().getSpsBytes();
	            	byte[] pps = session.getVideoSdp().getPpsBytes();
	            	try {
	            		// On the first interleaved packet, the file is opened and the SPS and PPS
	            		// from the video SDP are written ahead of any unpacked payload.
	            		if(h264Ctx == null){
	            			h264Ctx = new RTPPlayloadParser.H264StreamContext();
	            			h264Ctx.os = new FileOutputStream(context.h264File);
	            			RTPPlayloadParser.writeSpsPps(sps, pps, h264Ctx.os);
	            		}
	            		
						RTPPlayloadParser.unpackRTPH264((RtpInTcpMsgObj)codecObj, h264Ctx);
					} catch (IOException e) {
						// Wrapped in an unchecked exception because this callback cannot throw
						// IOException.
						throw new RuntimeException(e);
					}
        		}
        		
        		Short chnlNum = (Short)codecObj.getBizFieldValue("CHANNEL_NUM");
        		// Even interleaved channels carry RTP and odd ones carry RTCP, matching the pairs
        		// requested in SETUP: with video and audio, 0 and 2 are RTP, and 1 and 3 are RTCP.
        		if(chnlNum % 2 == 0){//rtp
        			int rtpLen = (Integer)codecObj.getBizFieldValue("DATA_LEN");
        			context.rtspDataStat.incRtp(1, rtpLen);
        		}else{//rtcp
        			int rtcpLen = (Integer)codecObj.getBizFieldValue("DATA_LEN");
        			context.rtspDataStat.incRtcp(1, rtcpLen);
        		}
        		if(context.debug){
        			System.out.println("");
                    System.out.println("recv:");
                    System.out.println(codecObj);
        		}
                // Returning here keeps interleaved media out of the RTSP response handling below.
                return;
        	}
        	
            
            if(context.debug){
            	System.out.println("");
                System.out.println("recv:");
                System.out.println(codecObj);
            }
            
            //rtsp response
            CodecClient codecClient = (CodecClient)channel.getServer();
			CodecFactory codecFactory = codecClient.getCodecFactory();
            
            RtspClientSession session = (RtspClientSession)channel.getData();
            RtspRespHead respHead = (RtspRespHead)codecObj.getBizFieldValue("HEAD");
            RtspRespBody respBody = (RtspRespBody)codecObj.getBizFieldValue("BODY");

            // Null means no further request follows: either a redirect status, or the answer to
            // PLAY.
            RtspReqHead rtspReqHead = session.doRtspResponse(respHead, respBody, channel);
            if(rtspReqHead == null){
            	int responseStatus = respHead.getRespStatus();
            	switch(responseStatus){
            	// A 200 with no next request means PLAY was answered and the stream is running.
            	case 200:break;
            	case 301:
            	case 302:{//redirect
            		String newUri = respHead.getHeadMap().get("Location");
        			// The old connection is closed first, then a copy of the context named with a
        			// _redirect suffix is launched on the new URI.
        			channel.close("redirect to " + newUri);
        			
        			RtspClientContext newContext = context.newInstance(context.name + "_redirect");
        			newContext.rtspUrl = newUri;
        			
        			RtspClientService service = (RtspClientService)codecClient;
        			// launchRtsp stores this one-element array as rtspContexts, so
        			// printAllRtspStat and isAllEnd afterwards see only the redirected context.
        			service.launchRtsp(new RtspClientContext[]{newContext});
        			break;
            	}
            	}
            	return;
            }
            
            // Builds an outgoing request from the RtspReqMsgObj registered in start, then fills
            // its head and an empty body.
            CodecObject reqObj = codecFactory.getCodecObject("RTSP_REQ");
            reqObj.setBizFieldValue("HEAD", rtspReqHead);
            reqObj.setBizFieldValue("BODY", new RtspReqBody());
        
            if(context.debug){
            	System.out.println("");
                System.out.println("send:");
                System.out.println(rtspReqHead);
            }
            
            channel.pushWriteObj(reqObj);
        }

        
    }

    public RtspClientService()
    {
        super();
    }

    public RtspClientService(AbstractLogger logger)
    {
        super(logger);
    }
    
    private RtspClientContext[] rtspContexts;
    /**
     * Sums packet and byte counts over all contexts and uses the earliest nonzero RTP start time
     * as the base for the overall rate.
     */
    private void printAllRtspStat(){
    	System.out.println("------------------------------AllStat------------------------------");
    	int rtpPkg = 0;
    	long rtpBytes = 0l;
    	
    	long start = 0l;
    	for(RtspClientContext context : this.rtspContexts){
    		System.out.println(context);
    		rtpPkg += context.rtspDataStat.rtpPkgCnt.get();
    		rtpBytes += context.rtspDataStat.rtpBytes.get();
    		
    		long s = context.rtspDataStat.rtpStartTime;
    		// 0 means no start time taken yet, so that context is skipped; otherwise the first value is adopted.
    		if(s == 0l){
    			continue;
    		}
    		if(start == 0l){
    			start = s;
    		}else if(s < start){
    			start = s;
    		}
    	}
    	// Subtracts the 12-byte fixed RTP header per packet; 1000 packets totalling 1,412,000
    	// bytes leave 1,400,000 payload bytes. Dividing by milliseconds gives about KB per second.
    	long rtpPayLoadBytes = rtpBytes - 12 * rtpPkg;
    	System.out.println("all data:rtpPkg:" + rtpPkg + ";rtpBytes:" + rtpBytes + ";rtpPayLoadBytes:" + rtpPayLoadBytes  
    			+ ";rate:" + rtpPayLoadBytes / (System.currentTimeMillis() - start) + "KByte/s");
    }
    
    /**
     * True only when every context has recorded an end time; an empty array also yields true.
     */
    private boolean isAllEnd(){
    	for(RtspClientContext context : this.rtspContexts){
    		if(context.rtspDataStat.endTime == 0L){
    			return false;
    		}
    	}
    	return true;
    }
    
    @Override
    public void start()
    {
        //set selector cnt
        int selectorCnt = Runtime.getRuntime().availableProcessors();
        // Uses one selector per available processor.
        this.setSelectorCnt(selectorCnt);

        //set codec factory
        SignatureCodecFactory codecFactory = new SignatureCodecFactory();
        // This one factory decodes incoming RTP_TCP objects and RTSP responses, and builds
        // outgoing RTSP_REQ objects.
        codecFactory.addCodecObject(new RtpInTcpMsgObj());
        codecFactory.addCodecObject(new RtspRespMsgObj());
        codecFactory.addCodecObject(new RtspReqMsgObj());
        this.setCodecFactory(codecFactory);

        super.start();
    }

    /**
     * Each session reserves four consecutive ports: video RTP and RTCP, then audio RTP and RTCP.
     * The first session uses 16022 to 16025 and the next starts at 16026.
     */
    private int nextRtpPort = 16022;
    public void launchRtsp(RtspClientContext[] rtspContexts){
    	this.rtspContexts = rtspContexts;
    	for(RtspClientContext context : rtspContexts){
    		context.rtspService = this;
    		RtspEvent rtspEvent = new RtspEvent(context);
    		WaitConnResult connResult = this.connectServer(context.ip, context.port, rtspEvent);
    		
    		// Waits up to 2000 ms for the connection; on failure it prints the error and moves to
    		// the next context.
    		if(connResult.waitDone(2000)){
    			ClientCodecChannel chnl = connResult.getCltChannel();
    			RtspClientSession session = new RtspClientSession(context);
    			session.setRtpPort(nextRtpPort);
    			nextRtpPort += 4;
    			chnl.setData(session);
    			
    			// A null response makes the session start the handshake with OPTIONS.
    			RtspReqHead rtspReqHead = session.doRtspResponse(null, null, chnl);
    			CodecObject reqObj = codecFactory.getCodecObject("RTSP_REQ");
    			reqObj.setBizFieldValue("HEAD", rtspReqHead);
    			reqObj.setBizFieldValue("BODY", new RtspReqBody());
                
                if(context.debug){
                	System.out.println("send:");
                	System.out.println(rtspReqHead.toString());
                }
                chnl.pushWriteObj(reqObj);
    		}else{
    			System.out.println(connResult.getErrorMsg());
    		}
    	}
    }
    
    /**
     * Default URL list, replaced when -rtspUrlRes names a resource.
     */
    private static String[] rtspUrlArr = new String[]{
    	"rtsp://127.0.0.1/tzf26.mp4"
    };
    private static int rtspUrlIdx = 0;
    /**
     * Hands out URLs round robin: with three URLs, successive calls return indexes 0, 1, 2, 0.
     */
    private static String getNextRtspUrl(){
    	int idx = rtspUrlIdx;
    	if(++rtspUrlIdx >= rtspUrlArr.length){
    		rtspUrlIdx = 0;
    	}
    	return rtspUrlArr[idx];
    }
    /**
     * Reads one URL per line from a classpath resource; if the resource is not found, the default
     * list stays.
     */
    private static void  loadRtspUrl(String resName){
    	URL url = StreamUtil.getResource(resName);
    	if(url != null){
    		InputStream is = null;
    		try {
				is = url.openStream();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
    		try{
    			rtspUrlArr = StreamUtil.readLinesFromStream(is);
    		}finally{
    			try {
					is.close();
				} catch (IOException e) {
					
				}
    		}
    	}
    }
    
    public static void main(String[] args)
    {
    	int rtspTaskIdx = 0;
    	int rtspTaskCnt = 1;
    	
    	RtspClientContext context = new RtspClientContext("rtsp_" + (++rtspTaskIdx));
    	context.ip = "127.0.0.1";
    	context.port = 554;
    	// Interleaved TCP is the default unless -rtpOverTcp false is given.
    	Boolean rtpOverTcp = true;
    	   	
    	// Only prints a warning; parsing still goes ahead.
    	if(args.length < 0 || args.length % 2 != 0){
    		System.out.println("must have args and count of args is even number!");
    	}
    	
    	for(int i=0; i<args.length; i++){
    		String arg = args[i];
    		if(arg.equals("-rtspUrlRes")){
    			arg = args[++i];
    			loadRtspUrl(arg);
    		}else if(arg.equals("-debug")){
    			arg = args[++i];
    			context.debug = Boolean.parseBoolean(arg);
    		}else if(arg.equals("-rtpOverTcp")){
    			arg = args[++i];
    			rtpOverTcp = Boolean.valueOf(arg);
    		}else if(arg.equals("-ip")){
    			arg = args[++i];
    			context.ip = arg;
    		}else if(arg.equals("-port")){
    			arg = args[++i];
    			context.port = Integer.parseInt(arg);
    		}else if(arg.equals("-h264File")){
    			arg = args[++i];
    			context.h264File = arg;
    		}else if(arg.equals("-count")){
    			arg = args[++i];
    			rtspTaskCnt = Integer.parseInt(arg);
    		}else{
    			// An unknown flag stops the program before anything connects.
    			throw new IllegalArgumentException("not supported arg["+ arg +"]");
    		}
    	}
    	context.rtspUrl = getNextRtspUrl();
    	if(rtpOverTcp != null){
    		context.rtpOverTcp = rtpOverTcp;
    	}

    	RtspClientContext[] contextArr;
    	// Extra contexts copy the first one, take the next URL and suffix the output file with
    	// their name, for example rtp.h264_rtsp_2.
    	if(rtspTaskCnt > 1){
	    	contextArr = new RtspClientContext[rtspTaskCnt];
	    	contextArr[0] = context;
	    	for(int i=1; i<rtspTaskCnt; i++){
	    		contextArr[i] = context.newInstance("rtsp_" + (++rtspTaskIdx));
	    		contextArr[i].rtspUrl = getNextRtspUrl();
	    		if(context.h264File != null){
	    			contextArr[i].h264File = context.h264File + "_" + contextArr[i].name;
	    		}
	    		if(rtpOverTcp == null){
	    			contextArr[i].rtpOverTcp = i%2 == 0;
	    		}
	    	}
    	}else{
    		contextArr = new RtspClientContext[]{context};
    	}
    	
        final RtspClientService service = new RtspClientService();
        service.start();
        service.launchRtsp(contextArr);
        
        // When the JVM shuts down, this stops the service and prints the final totals.
        Runtime.getRuntime().addShutdownHook(new Thread(){
        	public void run(){
        		service.stop();
        		service.printAllRtspStat();
        	}
        });
        
        // Polls every 10 seconds and exits once every stream has closed.
        while(true){
        	try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
        	service.printAllRtspStat();
        	
        	if(service.isAllEnd()){
        		service.stop();
        		return;
        	}
        }
    }

}
