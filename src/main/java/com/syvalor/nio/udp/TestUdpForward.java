package com.syvalor.nio.udp;

public class TestUdpForward {

	public static void main(String[] args) {
		UdpForward udpForward = new UdpForward();
		udpForward.setBindPort(1111);
		udpForward.setProxyedIp("127.0.0.1");
		udpForward.setProxyedPort(5555);
		udpForward.setAdminConsoleOpen(false);
		udpForward.setInteractive(true);
		// Called after every setter so the instance starts with these settings.
		udpForward.start();
	}

}
