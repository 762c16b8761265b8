package com.syvalor.nio.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs RtspClientService.main against GStreamer's RTSP server (rtsp_server.py beside this test, Debian
 * packages gir1.2-gst-rtsp-server-1.0 and python3-gi) serving two seconds of H.264 test video, and
 * checks the Annex B file written from RTP over TCP.
 */
public class RtspClientServiceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The NAL units of an Annex B stream, split at its 4-byte start codes. */
	private static List<byte[]> nalUnits(byte[] b)
	{
		List<byte[]> nals = new ArrayList<byte[]>();
		int start = -1;
		for (int i = 0; i + 3 < b.length; i++)
		{
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1)
			{
				if (start >= 0)
					nals.add(Arrays.copyOfRange(b, start, i));
				start = i + 4;
				i += 3;
			}
		}
		if (start >= 0)
			nals.add(Arrays.copyOfRange(b, start, b.length));
		return nals;
	}

	@Test(timeout = 60000)
	public void playsOverTcpAndWritesTheH264File() throws Exception
	{
		File script = new File(RtspClientServiceTest.class.getResource("rtsp_server.py").toURI());
		Process server = new ProcessBuilder("/usr/bin/python3", script.getAbsolutePath(), "0").redirectErrorStream(true)
				.start();
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			String line = br.readLine();
			assertTrue(String.valueOf(line), line != null && line.startsWith("LISTEN "));
			String port = line.substring(7).trim();
			File urlRes = tmp.newFile("rtspUrl.txt");
			Files.write(urlRes.toPath(), ("rtsp://127.0.0.1:" + port + "/test\n").getBytes(StandardCharsets.UTF_8));
			File out = new File(tmp.getRoot(), "received.h264");

			final String[] args = { "-ip", "127.0.0.1", "-port", port, "-rtspUrlRes", urlRes.getAbsolutePath(),
					"-rtpOverTcp", "true", "-h264File", out.getAbsolutePath() };
			Thread client = new Thread(() -> RtspClientService.main(args));
			client.setDaemon(true);
			client.start();
			// main polls every 10 s and returns once the server has closed the session at the stream's end
			client.join(30000);
			assertFalse("RtspClientService.main ends when the server closes", client.isAlive());

			byte[] h264 = Files.readAllBytes(out.toPath());
			assertArrayEquals(RTPPlayloadParser.STARTCODE4, Arrays.copyOf(h264, 4));
			List<byte[]> nals = nalUnits(h264);
			StringBuilder types = new StringBuilder();
			for (byte[] nal : nals)
				types.append(nal[0] & 0x1F).append(' ');
			// SPS and PPS of the SDP, then the stream's own SPS, PPS and IDR slice and 49 more slices: 50 frames
			StringBuilder expected = new StringBuilder("7 8 7 8 5 ");
			for (int i = 1; i < 50; i++)
				expected.append("1 ");
			assertEquals(expected.toString(), types.toString());
			// RtspSdp decoded sprop-parameter-sets into the parameter sets that the stream carries
			assertArrayEquals(nals.get(2), nals.get(0));
			assertArrayEquals(nals.get(3), nals.get(1));
		} finally
		{
			server.destroy();
		}
	}
}
