package com.syvalor;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the program (AppHelperMain) in its own JVM, in a temporary working directory,
 * types lines into its standard input and waits for text on its standard output. close() ends the
 * JVM, which stops the servers it started.
 */
public class AppProcess implements AutoCloseable {
	private final Process proc;
	private final Writer stdin;
	private final StringBuffer out = new StringBuffer();
	private final File dir;

	public AppProcess() throws IOException {
		this(Files.createTempDirectory("apphelper").toFile(), AppHelperMain.class.getName());
	}

	/** Runs java [-Dname=value ...] mainClass [args] in dir. */
	public AppProcess(File dir, String... javaArgs) throws IOException {
		this.dir = dir;
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("--add-") || arg.startsWith("-Dorg.hyperic") || arg.startsWith("-Djava.library.path")) {
				cmd.add(arg);
			}
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(java.util.Arrays.asList(javaArgs));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		proc = pb.start();
		stdin = new OutputStreamWriter(proc.getOutputStream());
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
					String line;
					while ((line = br.readLine()) != null) {
						out.append(line).append('\n');
					}
				} catch (IOException e) {
					out.append(e).append('\n');
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public File getDir() {
		return dir;
	}

	public void type(String line) throws IOException {
		stdin.write(line + "\n");
		stdin.flush();
	}

	public void closeInput() throws IOException {
		stdin.close();
	}

	public String getOutput() {
		return out.toString();
	}

	/** Waits until the output holds text (counted from fromIndex) and returns the index after it. */
	public int waitFor(String text, int fromIndex) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			int i = out.indexOf(text, fromIndex);
			if (i >= 0) {
				return i + text.length();
			}
			Thread.sleep(50);
		}
		fail("no [" + text + "] in output:\n" + out);
		return -1;
	}

	public int waitFor(String text) throws InterruptedException {
		return waitFor(text, 0);
	}

	public boolean waitExit() throws InterruptedException {
		return proc.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
	}

	public void close() throws Exception {
		proc.destroyForcibly();
		proc.waitFor();
		if (dir.exists())
			try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
				paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	public static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}
}
