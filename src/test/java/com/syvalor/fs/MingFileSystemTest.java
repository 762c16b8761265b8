package com.syvalor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

public class MingFileSystemTest {

	/**
	 * The file system keeps its data in the working directory (./0, ./meta); nothing lets a caller set
	 * another root. Files are uploaded through the shared instance, then read back and the catalog saved
	 * through the console commands listFile and exit.
	 */
	@Test
	public void uploadsAndReadsBackThroughConsole() throws Exception {
		File data = new File("0");
		File meta = new File("meta");
		Assume.assumeTrue(!data.exists() && !meta.exists());
		File out = File.createTempFile("mingfs", ".out");
		InputStream stdin = System.in;
		try {
			byte[] first = "first file".getBytes("UTF-8");
			byte[] second = "the second file".getBytes("UTF-8");
			FileMeta fm1 = MingFileSystem.mfs.uploadFile("a.txt", new ByteArrayInputStream(first), first.length);
			FileMeta fm2 = MingFileSystem.mfs.uploadFile("b.txt", new ByteArrayInputStream(second), second.length);
			assertTrue(fm2.getStartPos() > fm1.getStartPos());
			assertEquals(36, fm1.getName().length());

			System.setIn(new ByteArrayInputStream(("listFile " + fm2.getName() + " " + out.getPath() + "\nexit\n").getBytes()));
			MingFileSystem.main(new String[0]);
			assertEquals("the second file", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
			// exit wrote the catalog to ./meta/db
			FileMeta saved = new MemoryFileCatalogDB(new FileSystemConfig()).listFile(fm1.getName());
			assertEquals("a.txt", saved.getBizName());
			assertEquals(first.length, saved.getDataLen());
		} finally {
			System.setIn(stdin);
			out.delete();
			data.delete();
			new File(meta, "db").delete();
			new File(meta, "fileset0").delete();
			meta.delete();
		}
	}
}
