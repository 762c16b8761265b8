/*
 * Serves the SOCKS5 handshake on an accepted client socket, then hands that socket over to a
 * SocketProxyChnl relay. The single buffer bb collects incoming bytes across reads and, after a
 * clear, holds each reply. Replies switch interest to OP_WRITE, and writeData switches back to
 * OP_READ once the reply is sent. phase moves from METHOD to AUTH or REQUEST, then to OK once the
 * target connection is made. A reply flagged with closeAfterWrite closes the socket after it is
 * sent. After the OK reply is written, the selection key is reattached to a new SocketProxyChnl
 * paired with the channel to the target.
 */
package com.syvalor.nio.channel;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SocketProxy;
import com.syvalor.nio.Socks5Proxy;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class Socks5ProxyChannel extends NIOTcpChannel{

    //缓冲数据区
	protected ByteBuffer bb ;
	//接收头信息的区域最大长度;final常量在afterConstruction(先于字段初始化运行)中即可用
	protected final int dataMaxLen = 1024;
	
	public static final byte VER_SOCKS5 = 5;
	public static final int  PHASE_METHOD= 1;
	public static final int  PHASE_AUTH= 2;
	public static final int  PHASE_REQUEST= 3;
	public static final int  PHASE_OK= 4;
	
	protected int  phase =PHASE_METHOD;
		
	public static final byte NO_AUTH = 0x00;
	public static final byte BASIC_AUTH = 0x02;
	public static final byte NO_ACCEPTABLE_AUTH_METHOD = (byte)0xFF;
	
	private byte []methodArr;
	/**
	 * Channel to the requested target; it is created in instanceSocketPeer and paired with the new
	 * client-side relay in writeData.
	 */
	private SocketProxyChnl reqChnl = null; 
	/**
	 * Set when a reply reports failure; writeData closes the socket once that reply is fully sent.
	 */
	private boolean closeAfterWrite = false;
	
	public Socks5ProxyChannel(SelectableChannel selectableChnl, NIOSelectorsServer server,NIOSelectorMgr selMgr,int ops) {
		super(selectableChnl, server,selMgr, ops,null);
	}
	
	protected void afterConstruction(Object custArg) {
	    super.afterConstruction(custArg);
		bb = ByteBuffer.allocate(dataMaxLen);//为了修改方便,把分配操作放到外面
	}

	public void readData() throws IOException{
		SocketChannel sc = (SocketChannel)selKey.channel();
		// Reads append to bb, so each parse sees every byte received so far, with bb.position() as
		// the total.
		int len = sc.read(bb);
		AbstractLogger logger = server.getLogger();
		if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
			logger.debug(new StringBuilder("read data:").append(len).append(";channel:").append(sc).toString()); 
		}
		if(len > 0)//分批读取内容等待2次通知没有关系,没有去修改注册读取事件
			parseReadData();//解析内容
		else{
			if(len == -1)
				close("socket peer close");
		}
	}

	private void parseReadData() throws UnknownHostException {
		if(phase == PHASE_METHOD)
			parseMethodData();
		else if(phase == PHASE_AUTH)
			parseAuthData();
		else if(phase == PHASE_REQUEST)
			praseRequestData();
	}

	/**
	 * Builds a 10-byte reply carrying the given code: version 5, the code, a reserved zero,
	 * address type IPv4, then a zero address and a zero port, flipped ready to send.
	 */
	private void encodeReqReplyPacket(byte reply){
		bb.clear();
		bb.put(VER_SOCKS5);
		bb.put(reply) ;
		bb.put((byte)0);
		bb.put((byte)1);//ipv4
		bb.putInt(0);
		bb.putShort((short)0) ;
		bb.flip() ;
	}
	//请求
	private void praseRequestData() throws UnknownHostException {
		// At least 9 bytes must arrive before parsing: version, command, reserved byte, address
		// type, then the address.
		int len = bb.position();
		if(len > 8){
			byte ver =  bb.get(0);
			if(ver != VER_SOCKS5)
				throw new RuntimeException(new StringBuilder("version is not 0x5(").append(ver).append(")").toString());
			
			// Only CONNECT (1) is accepted. Any other command is answered with code 7, and the
			// socket is closed after the reply.
			byte cmd = bb.get(1) ;
			//只支持tcp   CONNECT
			if(cmd != 0x01){
				//失败的话返回0消息，然后不再读入
				
//    x'00' succeeded
//    x'01' general SOCKS server failure
//    x'02' connection not allowed by ruleset
//    x'03' Network unreachable
//    x'04' Host unreachable
//    x'05' Connection refused
//    x'06' TTL expired
//    x'07' Command not supported
//    x'08' Address type not supported
//    x'09' to X'FF' unassigned
				
				encodeReqReplyPacket((byte)0x07) ;
				selKey.interestOps(SelectionKey.OP_WRITE);
				closeAfterWrite = true;//发送成功后关闭
				return;
			}
			
			byte addressType = bb.get(3);
			InetSocketAddress isa = null;
			//ipv4
			if(addressType == 0x01){
				// The IPv4 total is 10 bytes, with the port at offset 8 read as unsigned through &
				// 0xFFFF; for example, port bytes 0x1F 0x90 give 8080.
				int allLen = 2 + 4 + 4;//头4字节+地址4字节+端口2字节
				// Lengths must match exactly; extra bytes after the request throw instead of being
				// kept.
				if(len == allLen){//此时可以读入内容进内存
					byte[] addrArr = new byte[4];
					for(int i = 0 ; i < addrArr.length;i++)
						addrArr[i] = bb.get(i + 4);
					int port = bb.getShort(4+ 4) & 0xFFFF;
					isa = new InetSocketAddress(InetAddress.getByAddress(addrArr),port);
				}else if(len > allLen){
					throw new RuntimeException("request info is long!");
				}else//不完整的消息,等待下一次消息通知
					return;
			//domain
			}else if (addressType == 0x03) {
				// Example: a domain length of 11 gives 4 + 1 + 11 + 2 = 18 bytes, with the name at
				// offsets 5 to 15 and the port at 16.
				int domainLen = bb.get(4) & 0xFF;
				int allLen = 4 + 1 + domainLen + 2;//此时可以读入内容进内存
				if(len == allLen){
					byte[] addrArr = new byte[domainLen];
					for(int i = 0 ; i < addrArr.length;i++)
						addrArr[i] = bb.get(4+1 + i);
					// The name is decoded with the platform default charset and resolved when the
					// InetSocketAddress is created.
					String domain = new String(addrArr);
					int port = bb.getShort(4+1+ domainLen) & 0xFFFF;
					isa = new InetSocketAddress(domain, port);
				}else if(len > allLen){
					throw new RuntimeException("request info is long!");
				}else//不完整的消息,等待下一次消息通知
					return;
			}else{//不支持的地址类型
				//0x04 ipv6,暂时不支持
				encodeReqReplyPacket((byte)0x08) ;
				selKey.interestOps(SelectionKey.OP_WRITE);
				closeAfterWrite = true;//发送成功后关闭
				return;
			}
			if(isa != null){//可以在这里连接真实服务
				instanceSocketPeer(isa);
			}
		}else
			return;
	}
	
	private void instanceSocketPeer(InetSocketAddress isa) {
		SocketChannel sc = null;
		AbstractLogger logger = server.getLogger();
		try{
			// SocketChannel.open(isa) connects in blocking mode on the selector thread; only
			// afterwards is the channel switched to non-blocking.
			sc = SocketChannel.open(isa);
			sc.socket().setTcpNoDelay(true) ;
			sc.configureBlocking(false) ;
			if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
				logger.info(new StringBuilder("connectReqServer return:").append(sc).toString());
			// Registered on this channel's selector with no interest; it starts reading only after
			// the success reply has been sent.
			SelectionKey reqSelKey = sc.register(selKey.selector(),0);
			reqChnl = new SocketProxyChnl(reqSelKey, (SocketProxy) server,selMgr,true); 
			reqSelKey.attach(reqChnl);
			
			encodeReqReplyPacket((byte)0x00) ;
			// The success reply is patched in place. After the first flip, position is 0 and limit
			// is 10. The bound local address bytes go in from offset 4 and the port at offset 8.
			// The second flip again leaves position 0 and limit 10.
			byte[] addArr = sc.socket().getLocalAddress().getAddress() ;
			int port = sc.socket().getLocalPort();
			bb.position(4);
			bb.put(addArr) ;
			bb.position(8);
			bb.putShort((short)port) ;
			bb.flip() ;
			selKey.interestOps(SelectionKey.OP_WRITE);
			phase = PHASE_OK;
		}catch(IOException e){
			AbstractLogger.errorMsg(logger, new StringBuilder("create sokect request Channel(").append(isa).append(") error").toString(), e);
			try{
				if(sc != null)
					sc.close();
			}catch(IOException ex){
				AbstractLogger.errorMsg(logger, "SocketChannel.close error", ex);
			}
			//目标机不可到达   
			closeAfterWrite = true;
			bb.put(1,(byte)0x4); //4 Host unreachable
			bb.flip() ;
			selKey.interestOps(SelectionKey.OP_WRITE);
		}
		
	}

	//只有账户密码2个字段
	private void parseAuthData(){
		// Layout is version, user length, user, password length, password; the version byte is not
		// checked.
		int len = bb.position();
		//最少4,当用户名和密码都是空的时候(理论上账户密码都不能为空)
		if(len > 2){
			int userLen = bb.get(1) & 0xFF;
			// The password length byte sits at offset userLen + 2 and is read once more than
			// userLen + 3 bytes have arrived. Example: user "ab" with password "xyz" needs 2 + 3 +
			// 3 = 8 bytes.
			if(len > userLen + 3 ){
				byte []userArr = new byte[userLen];
				for(int i = 0 ; i < userArr.length ;i++)
					userArr[i]= bb.get(i + 2) ;
				int pwdLen = bb.get(userLen + 2) & 0xFF;
				int  allLen = (userLen + pwdLen) + 3;
				if(len == allLen){//此时可以读入内容进内存
					byte []pwdArr = new byte[pwdLen];
					for(int i = 0 ; i < pwdArr.length ;i++)
						pwdArr[i]= bb.get(i + userLen + 3) ;
					String user = new String(userArr);
					String pwd = new String(pwdArr);
					
					boolean userPass = ((Socks5Proxy)server).validateUser(user, pwd);
					// Replies 1,0 on success or 1,1 on failure. phase advances to REQUEST either
					// way, and a failed check closes the socket after the reply.
					bb.clear();
					bb.put((byte)1);
					if(userPass)
						bb.put((byte)0);
					else{
						//错误,关闭连接
						bb.put((byte)1);
						closeAfterWrite = true;
					}
					bb.flip();
					selKey.interestOps(SelectionKey.OP_WRITE);
					phase = PHASE_REQUEST;
				}else if(len > allLen){
					throw new RuntimeException("auth info is long!");
				}else//不完整的消息,等待下一次消息通知
					return;
			}else//不完整消息
				return;
		}else//不完整消息
			return;
	}

	protected void parseMethodData(){
		int len = bb.position();
		// More than 2 bytes are needed, so at least one method byte must be present.
		if(len > 2){//需要先有ver和nMethods两个字段
			byte ver =  bb.get(0);
			if(ver != VER_SOCKS5)
				throw new RuntimeException(new StringBuilder("version is not 0x5(").append(ver).append(")").toString());
			int nMethods = bb.get(1) & 0xFF;
			// Example: 05 02 00 02 gives nMethods 2 and a 4-byte message. Because 0x02 is offered,
			// the reply is 05 02 and the phase becomes AUTH.
			int methodLen = 2 + nMethods;//改为需要的字节数量
			if(len == methodLen){//此时可以读入内容进内存
				methodArr = new byte[nMethods] ;
				boolean hasUserPwd = false;
				for(int i = 0 ; i < nMethods;i++){
					methodArr[i] = bb.get(i + 2) ;
					if(methodArr[i] == BASIC_AUTH)
						hasUserPwd = true;
				}
				bb.clear() ;
				//客户端支持用户名/密码模式时优先使用,否则视是否允许匿名而定
				bb.put(VER_SOCKS5);
				if(hasUserPwd){
					bb.put(BASIC_AUTH);
					phase = PHASE_AUTH;
				}else{
					Socks5Proxy socks5Ser = (Socks5Proxy)server;
					if(socks5Ser.isAllowAnonymouse()){
						bb.put(NO_AUTH);
						phase = PHASE_REQUEST;
					}else{
						bb.put(NO_ACCEPTABLE_AUTH_METHOD);
						closeAfterWrite = true;
					}
				}
				bb.flip() ;
				selKey.interestOps(SelectionKey.OP_WRITE);
			}else if(len > methodLen){
				throw new RuntimeException("method is long!");
			}else
				return;
			
		}else
			return;
	}

	/**
	 * 向客户端发往数据
	 */
	public void writeData() throws IOException{
		SocketChannel sc = (SocketChannel)selKey.channel();
		int len = sc.write(bb);
		AbstractLogger logger = server.getLogger();
		if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
			logger.debug(new StringBuilder("write data:").append(len).append(";channel:").append(sc).toString()); 
		}
		// A partial write keeps the rest in bb for the next OP_WRITE event. Only a fully sent
		// reply is followed by a close or a switch back to reading.
		if(bb.remaining() <=0){
			bb.clear();
			if(closeAfterWrite){
				close("Socks5Proxy close socket");
			}else{//取消写注册,重注册读注册
				selKey.interestOps(SelectionKey.OP_READ);
				// After the success reply, the client key is reattached to a relay channel and
				// both keys read; this object no longer serves the key. The relay borrows its
				// buffer on its first read.
				if (phase == PHASE_OK) {
					//重新申请一个channel,由SocketProxyChnl进行代理转发
					SocketProxyChnl sktChnl = new SocketProxyChnl(selKey, (SocketProxy) server,selMgr);
					selKey.attach(sktChnl);
					sktChnl.setPeer(reqChnl);//指定peer为后面的realRequest,进行双向转发
					reqChnl.getSelKey().interestOps(SelectionKey.OP_READ);
				}
			}
		}
	}


    /**
     * Left empty: this channel sets its own interest ops directly in its parse and write methods.
     */
    @Override
	public void selKeyInterestOps() {
        
    }
}
