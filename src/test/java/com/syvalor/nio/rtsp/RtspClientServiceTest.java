package com.syvalor.nio.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs RtspClientService.main against the RTSP stand-in server of stubs/rtsp (started with the
 * JDK's source launcher) and compares the H.264 file written from RTP over TCP with the file served.
 */
public class RtspClientServiceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void nal(ByteArrayOutputStream os, Random rnd, int header, int len)
	{
		os.write(0);
		os.write(0);
		os.write(0);
		os.write(1);
		os.write(header);
		for (int i = 1; i < len; i++)
			os.write(1 + rnd.nextInt(255)); // no zero bytes, so no false start code
	}

	@Test(timeout = 60000)
	public void playsOverTcpAndWritesTheH264File() throws Exception
	{
		Random rnd = new Random(7);
		ByteArrayOutputStream h264 = new ByteArrayOutputStream();
		nal(h264, rnd, 0x67, 12); // SPS
		nal(h264, rnd, 0x68, 4); // PPS
		nal(h264, rnd, 0x65, 3500); // IDR slice: sent as FU-A fragments
		nal(h264, rnd, 0x41, 600);
		nal(h264, rnd, 0x41, 90);
		File served = tmp.newFile("served.h264");
		Files.write(served.toPath(), h264.toByteArray());

		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process stub = new ProcessBuilder(java, new File("stubs/rtsp/RtspStubServer.java").getAbsolutePath(), "0",
				served.getAbsolutePath()).redirectErrorStream(true).start();
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
			String line = br.readLine();
			assertTrue(String.valueOf(line), line != null && line.startsWith("LISTEN "));
			String port = line.substring(7).trim();
			File urlRes = tmp.newFile("rtspUrl.txt");
			Files.write(urlRes.toPath(), ("rtsp://127.0.0.1:" + port + "/served.h264\n").getBytes(StandardCharsets.UTF_8));
			File out = new File(tmp.getRoot(), "received.h264");

			final String[] args = { "-ip", "127.0.0.1", "-port", port, "-rtspUrlRes", urlRes.getAbsolutePath(),
					"-rtpOverTcp", "true", "-h264File", out.getAbsolutePath() };
			Thread client = new Thread(() -> RtspClientService.main(args));
			client.setDaemon(true);
			client.start();
			// main polls every 10 s and returns once the server has closed the session
			client.join(30000);
			assertFalse("RtspClientService.main ends when the server closes", client.isAlive());
			assertArrayEquals(h264.toByteArray(), Files.readAllBytes(out.toPath()));
		} finally
		{
			stub.destroy();
		}
	}
}
