/*
 * Demo that starts one reader thread and one writer thread on the same ObjInMapFileQueue and
 * prints the result of each call.
 */
package com.syvalor.util.mapfile;

public class TestMappedBuffer {
	
	public static class ReadWork implements Runnable {
		ReadMappedBuffer readBuffer;
		public ReadWork(ObjInMapFileQueue omfq) {
			this.readBuffer = omfq.getReadMappedBuffer();
		}
		public void run() {
			byte[] bs = null;
			while(true){
				// A null result means no block arrived within the timeout; the loop keeps polling
				// without end.
				bs = readBuffer.getBlock();
				if(bs!=null) System.out.println("Read:"+new String(bs));
				else System.out.println("Read:null");
			}
		}
		
	}
	
	public static class WriteWork implements Runnable {
		WriteMappedBuffer writeBuffer;
		public WriteWork(ObjInMapFileQueue omfq) {
			this.writeBuffer = omfq.getWriteMappedBuffer();
		}
		public void run() {
			boolean result = false;
			for(int i=1;i<1000000;i++){
				String msg = "testtesttest"+i;
				// A false result means no space was freed within the timeout; the message is
				// reported as failed and skipped.
				result = writeBuffer.putBlock(msg.getBytes());
				if(result)System.out.println("Write OK:"+msg);
				else  System.out.println("Write Fail:"+msg);
			}
		}
		
	}
	
	public static void main(String[] args) {
		String filePath = "G:\\map.txt";
		ObjInMapFileQueue omfq = new ObjInMapFileQueue(filePath);
		ReadWork rw = new ReadWork(omfq);
		WriteWork ww = new WriteWork(omfq);
		new Thread(rw).start();
		new Thread(ww).start();
	}

	
}
