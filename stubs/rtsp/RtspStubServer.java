/*
 * STAND-IN (stubs/): a small RTSP server used by the RTSP client test in place of a real one.
 * It serves one H.264 Annex B file to one client: OPTIONS, DESCRIBE (an SDP whose
 * sprop-parameter-sets are the file's SPS/PPS), SETUP (RTP over TCP, interleaved) and PLAY, then
 * sends the file's other NAL units as RTP packets (FU-A for large ones) plus one RTCP sender
 * report on the interleaved channels, and closes the connection at the end of the file.
 *
 * Run with the JDK's source launcher: java RtspStubServer.java <port|0> <file.h264>
 * It prints "LISTEN <port>" once it listens on 127.0.0.1.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RtspStubServer
{
	static final int MAX_RTP_PAYLOAD = 1400;
	static final int SSRC = 0x1A2B3C4D;

	public static void main(String[] args) throws Exception
	{
		List<byte[]> nals = splitAnnexB(Files.readAllBytes(Paths.get(args[1])));
		byte[] sps = null, pps = null;
		List<byte[]> media = new ArrayList<byte[]>();
		for (byte[] nal : nals)
		{
			int type = nal[0] & 0x1F;
			if (type == 7) sps = nal;
			else if (type == 8) pps = nal;
			else media.add(nal);
		}
		try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress()))
		{
			System.out.println("LISTEN " + ss.getLocalPort());
			System.out.flush();
			try (Socket s = ss.accept())
			{
				serve(s, sps, pps, media);
			}
		}
	}

	/** NAL units of an Annex B stream (split at 00 00 01 / 00 00 00 01). */
	static List<byte[]> splitAnnexB(byte[] data)
	{
		List<byte[]> nals = new ArrayList<byte[]>();
		int start = -1;
		int i = 0;
		while (i + 2 < data.length)
		{
			if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1)
			{
				if (start >= 0) nals.add(trimZeros(data, start, i));
				i += 3;
				start = i;
			} else
				i++;
		}
		if (start >= 0) nals.add(trimZeros(data, start, data.length));
		return nals;
	}

	static byte[] trimZeros(byte[] data, int from, int to)
	{
		while (to > from && data[to - 1] == 0)
			to--;
		byte[] r = new byte[to - from];
		System.arraycopy(data, from, r, 0, r.length);
		return r;
	}

	static String readHead(InputStream in) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c, state = 0;
		while ((c = in.read()) != -1)
		{
			baos.write(c);
			state = (c == '\r' && (state == 0 || state == 2)) ? state + 1 : (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
			if (state == 4) return baos.toString("UTF-8");
		}
		return null;
	}

	static void serve(Socket s, byte[] sps, byte[] pps, List<byte[]> media) throws IOException
	{
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		String session = "5A17C0DE";
		String head;
		while ((head = readHead(in)) != null)
		{
			String[] lines = head.split("\r\n");
			String[] first = lines[0].split(" ");
			Map<String, String> heads = new LinkedHashMap<String, String>();
			for (int i = 1; i < lines.length; i++)
			{
				int idx = lines[i].indexOf(':');
				if (idx > 0) heads.put(lines[i].substring(0, idx).trim(), lines[i].substring(idx + 1).trim());
			}
			String len = heads.get("Content-Length");
			if (len != null) in.readNBytes(Integer.parseInt(len));
			String method = first[0];
			String url = first[1];
			StringBuilder resp = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: ").append(heads.get("CSeq")).append("\r\n");
			String body = "";
			if (method.equals("OPTIONS"))
				resp.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n");
			else if (method.equals("DESCRIBE"))
			{
				body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=RtspStubServer\r\nt=0 0\r\n"
						+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
						+ "a=fmtp:96 packetization-mode=1;sprop-parameter-sets="
						+ Base64.getEncoder().encodeToString(sps) + "," + Base64.getEncoder().encodeToString(pps) + "\r\n"
						+ "a=control:trackID=0\r\n";
				resp.append("Content-Base: ").append(url).append("/\r\nContent-Type: application/sdp\r\n");
			} else if (method.equals("SETUP"))
			{
				String transport = heads.get("Transport");
				if (transport == null || !transport.contains("/TCP"))
				{
					resp = new StringBuilder("RTSP/1.0 461 Unsupported Transport\r\nCSeq: ").append(heads.get("CSeq")).append("\r\n");
				} else
				{
					resp.append("Session: ").append(session).append("\r\nTransport: ").append(transport)
							.append(";ssrc=").append(Integer.toHexString(SSRC).toUpperCase()).append("\r\n");
				}
			} else if (method.equals("PLAY"))
				resp.append("Session: ").append(session).append("\r\nRange: npt=0.000-\r\n");
			else if (method.equals("TEARDOWN"))
			{
				out.write(resp.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
				return;
			} else
				resp = new StringBuilder("RTSP/1.0 501 Not Implemented\r\nCSeq: ").append(heads.get("CSeq")).append("\r\n");
			byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
			if (bodyBytes.length > 0) resp.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
			resp.append("\r\n");
			out.write(resp.toString().getBytes(StandardCharsets.UTF_8));
			out.write(bodyBytes);
			out.flush();
			if (method.equals("PLAY"))
			{
				play(out, media);
				return;
			}
		}
	}

	static void play(OutputStream out, List<byte[]> media) throws IOException
	{
		int seq = 1;
		long ts = 0;
		boolean srSent = false;
		for (byte[] nal : media)
		{
			if (nal.length <= MAX_RTP_PAYLOAD)
				sendRtp(out, seq++, ts, true, nal, 0, nal.length, null);
			else
			{
				byte indicator = (byte) ((nal[0] & 0xE0) | 28);
				int type = nal[0] & 0x1F;
				int pos = 1;
				while (pos < nal.length)
				{
					int n = Math.min(MAX_RTP_PAYLOAD - 2, nal.length - pos);
					int fuHead = type | (pos == 1 ? 0x80 : 0) | (pos + n == nal.length ? 0x40 : 0);
					sendRtp(out, seq++, ts, pos + n == nal.length, nal, pos, n, new byte[] { indicator, (byte) fuHead });
					pos += n;
				}
			}
			ts += 3000;
			if (!srSent) sendRtcpSenderReport(out, ts);
			srSent = true;
		}
		out.flush();
	}

	static void sendRtp(OutputStream out, int seq, long ts, boolean marker, byte[] data, int off, int len, byte[] prefix)
			throws IOException
	{
		int payloadLen = len + (prefix == null ? 0 : prefix.length);
		int rtpLen = 12 + payloadLen;
		ByteArrayOutputStream p = new ByteArrayOutputStream(4 + rtpLen);
		p.write(0x24);
		p.write(0); // interleaved channel 0: RTP
		p.write(rtpLen >> 8);
		p.write(rtpLen);
		p.write(0x80); // V=2
		p.write((marker ? 0x80 : 0) | 96);
		p.write(seq >> 8);
		p.write(seq);
		writeInt(p, (int) ts);
		writeInt(p, SSRC);
		if (prefix != null) p.write(prefix);
		p.write(data, off, len);
		out.write(p.toByteArray());
	}

	static void sendRtcpSenderReport(OutputStream out, long ts) throws IOException
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0x24);
		p.write(1); // interleaved channel 1: RTCP
		p.write(0);
		p.write(28);
		p.write(0x80);
		p.write(200); // SR
		p.write(0);
		p.write(6);
		writeInt(p, SSRC);
		long ntp = System.currentTimeMillis();
		writeInt(p, (int) (ntp / 1000 + 2208988800L));
		writeInt(p, 0);
		writeInt(p, (int) ts);
		writeInt(p, 1);
		writeInt(p, 0);
		out.write(p.toByteArray());
	}

	static void writeInt(ByteArrayOutputStream p, int v)
	{
		p.write(v >> 24);
		p.write(v >> 16);
		p.write(v >> 8);
		p.write(v);
	}
}
