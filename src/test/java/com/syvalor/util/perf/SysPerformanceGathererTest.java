package com.syvalor.util.perf;

import static org.junit.Assert.assertTrue;

import com.syvalor.AppHelperMainTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * SysPerformanceGatherer started from the program's console writes this machine's figures to its
 * log (needs sigar's native library, see README).
 */
public class SysPerformanceGathererTest {
	@Test(timeout = 60000)
	public void gathersFromConsoleAndConsoleGoesOn() throws Exception {
		File dir = Files.createTempDirectory("sysperf").toFile();
		File log = new File(dir, "sysPerf.log");
		String out = AppHelperMainTest.runConsole("SysPerformanceGatherer -DlogFileName=" + log.getPath()
				+ " -DgatherIntervalSec=1 -DlogToConsole=false\nhelp Parser\n");
		assertTrue(out, out.contains("cmdLine:com.syvalor.exp.Parser"));
		SysPerformanceGatherer gatherer = SysPerformanceGatherer.getInstance();
		try {
			String text = "";
			// two gathers, one second apart
			for (int i = 0; i < 100 && text.indexOf("JavaThreadCnt") == text.lastIndexOf("JavaThreadCnt"); i++) {
				Thread.sleep(100);
				text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
			}
			for (String part : new String[] { "System Info Start:", "CPU states:", "Mem: ", "Swap: ", "ProcStat: ",
					"CurrProcMem: ", "JavaHeap:total:", "JavaThreadCnt: ", "FileSystem:", "IoStat:", "Netstat:",
					"NetWork:", "inet addr:127.0.0.1" }) {
				assertTrue(part + " in:\n" + text, text.contains(part));
			}
			// df, iostat, netstat and ifconfig only every tenth time
			assertTrue(text, text.indexOf("FileSystem:") == text.lastIndexOf("FileSystem:"));
		} finally {
			gatherer.removeGatherTask();
			gatherer.close();
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}
}
