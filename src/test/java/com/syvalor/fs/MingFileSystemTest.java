package com.syvalor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.AppProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MingFileSystemTest {

	/** A short example: uploads a file per argument ("data of <name>"), prints name=uuid, then runs the console. */
	public static void main(String[] args) throws Exception {
		for (String name : args) {
			byte[] data = ("data of " + name).getBytes("UTF-8");
			System.out.println(name + "=" + MingFileSystem.mfs.uploadFile(name, new ByteArrayInputStream(data), data.length).getName());
		}
		MingFileSystem.main(new String[0]);
	}

	/**
	 * The console in its working directory (./0, ./meta): uploaded files are listed and written back,
	 * testThread uploads its test file from 200 threads, and after exit a new start still has them all.
	 */
	@Test
	public void consoleListsFilesAndKeepsThemOverRestart() throws Exception {
		File dir = Files.createTempDirectory("mingfs").toFile();
		File testFile = new File(dir, "t.log");
		Files.write(testFile.toPath(), "thread upload".getBytes("UTF-8"));
		try (AppProcess first = new AppProcess(dir, "-DtestFile=" + testFile, MingFileSystemTest.class.getName(),
				"a.txt", "b.txt")) {
			int at = first.waitFor("b.txt=");
			String out = first.getOutput();
			String uuidB = out.substring(at, out.indexOf('\n', at));
			first.type("iterateFile");
			at = first.waitFor("2:name:" + uuidB + ";bizName:b.txt", first.waitFor(";bizName:a.txt", at));
			first.type("listFile " + uuidB + " b.out");
			first.type("nosuchcmd");
			at = first.waitFor("unsupported method:nosuchcmd", at);
			assertEquals("data of b.txt", new String(Files.readAllBytes(new File(dir, "b.out").toPath()), "UTF-8"));
			// an unknown uuid: the lookup gives null, the console reports it and goes on
			first.type("listFile 00000000-0000-0000-0000-000000000000");
			at = first.waitFor("file not found:00000000-0000-0000-0000-000000000000", at);
			first.type("testThread");
			at = first.waitFor("cost:", at);
			first.type("exit");
			assertTrue(first.waitExit());

			try (AppProcess second = new AppProcess(dir, MingFileSystem.class.getName())) {
				second.type("iterateFile 202 300");
				second.waitFor("202:");
				second.type("listFile " + uuidB);
				second.type("exit");
				assertTrue(second.waitExit());
				second.waitFor("data of b.txt");
			}
		}
	}
}
