/*
 * Stores uploaded streams in pooled file sets, records their metadata in a catalog, and offers a
 * console to list and read them back. An upload asks the catalog for a FileMeta, uses that meta's
 * set index to pick a FileSet from the pool, lets the set write the stream, copies the returned
 * start position onto the meta and then saves the meta. Every set shares the one FileSetMeta built
 * for index 0. A single static instance backs the console commands and the threaded upload test,
 * and main closes the catalog and the set meta once its command loop ends.
 */
package com.syvalor.fs;

import com.syvalor.util.obj.ObjectPool;
import com.syvalor.util.stream.StreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MingFileSystem {
	protected FileSystemConfig fsConfig;
	protected FileCatalogDB fsCatalogDB;
	protected FileSetMeta fileSetMeta;
	protected ObjectPool fileSetPool = new ObjectPool("fileSetPool");

	public MingFileSystem() {
		fsConfig = new FileSystemConfig();
		fsCatalogDB = new MemoryFileCatalogDB(fsConfig);
		fileSetMeta = new FileSetMeta(this.fsConfig, 0);
	}

	ObjectPool.ShrinkStrategy dftShrink = new ObjectPool.LRUShrink(300L);

	/**
	 * Looks up the FileSet through the pool keyed by the meta's set index; the helper supplies a
	 * factory that builds a FileSet with the shared config and that same index, plus the shared
	 * LRU shrink strategy.
	 */
	protected FileSet getFileSetByFileMeta(final FileMeta fm) {
		final int index = fm.getFileSetIndex();
		return (FileSet) fileSetPool.getObject(index, new ObjectPool.ObjectInstAndShrink() {

			@Override
			public Object instance() {
				return new FileSet(fsConfig, index);
			}

			@Override
			public ObjectPool.ShrinkStrategy getShrink() {
				return dftShrink;
			}
		});
	}

	/**
	 * The argument is ignored: the single FileSetMeta made in the constructor is returned for
	 * every set.
	 */
	protected FileSetMeta getFileSetMetaByFileSet(FileSet fs) {
		return fileSetMeta;
	}

	/**
	 * Order matters: the catalog must create the meta first because it carries the set index, and
	 * the start position must be copied from the insert result before saveFileMeta, or the saved
	 * meta would lack it. The stream is passed to insertFile and is not closed here.
	 */
	public FileMeta uploadFile(String fileName, InputStream is, int dataSize) {
		// 1.create FileMeta object by fsCatalogDB;
		FileMeta fm = fsCatalogDB.instanceFile(fileName, dataSize);
		// 2.save input stream into the FileSet;
		FileSet fs = this.getFileSetByFileMeta(fm);
		FileSetMeta fsm = this.getFileSetMetaByFileSet(fs);
		FileInSetMeta fism = fs.insertFile(fm, fsm, is);
		fm.setStartPos(fism.getStartPos());
		// 3.save FileMeta data into fsCatalogDB;
		fsCatalogDB.saveFileMeta(fm);

		return fm;
	}

	/**
	 * One worker of the threaded test: it uploads the file named by the testFile system property
	 * under a name ending in its index, using the shared static instance, and closes the stream in
	 * finally.
	 */
	public static class Test implements Runnable {
		private int index;

		public Test(int index) {
			this.index = index;
		}

		public void run() {
			String filePath = System.getProperty("testFile", "c:\\bdkv_install.log");
			File file = new File(filePath);
			FileInputStream fis = null;
			try {
				// A missing file throws before the try below, so the finally block never sees a
				// null stream.
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				throw new RuntimeException(e1);
			}

			try {
				System.out.println("Test-" + index + " start!");
				// The cast to int keeps only the low 32 bits of the file length.
				FileMeta fm = mfs.uploadFile("asdfasd" + index + ".log", fis, (int) file.length());
				System.out.println("Test-" + index + " end!uuid:" + fm.getName());
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * The shared instance that Test and every console command work on, created when the class
	 * loads.
	 */
	public static MingFileSystem mfs = new MingFileSystem();

	/**
	 * Builds all 200 threads before starting any, then joins each one, so a caller's timing covers
	 * every upload.
	 */
	public static void testUpload() throws Exception {
		int threadCnt = 200;
		Thread[] threadArr = new Thread[threadCnt];
		for (int i = 0; i < threadCnt; i++) {
			threadArr[i] = new Thread(new Test(i));
		}
		System.out.println(mfs.fsCatalogDB.toString());
		for (int i = 0; i < threadCnt; i++) {
			threadArr[i].start();
		}
		for (int i = 0; i < threadCnt; i++) {
			threadArr[i].join();
		}
	}

	private static void printHelp() {
		System.out.println("iterateFile [start [end]] ,listFile [name [localPath]],exit");
	}

	/**
	 * Prints catalog entries numbered from 1 whose position lies between start and end inclusive
	 * (defaults 1 and 20); "iterateFile 5 7" prints entries 5, 6 and 7 and then stops. A
	 * non-numeric argument throws, and main catches it.
	 */
	private static void iterateFile(String cmdLine, String[] cmdArgs) {
		int start = 1;
		int end = 20;
		if (cmdArgs.length >= 1) {
			start = Integer.valueOf(cmdArgs[0]);
		}
		if (cmdArgs.length >= 2) {
			end = Integer.valueOf(cmdArgs[1]);
		}
		int index = 0;
		FileCatalogDB.FileMetaIterator fmItr = mfs.fsCatalogDB.iterateFile();
		while (fmItr.hasNext()) {
			index++;
			FileMeta fm = fmItr.next();
			if (index >= start) {
				String msg = index + ":" + fm.toString();
				System.out.println(msg);
			}
			if (index >= end)
				break;
		}
	}

	/**
	 * Needs a uuid as the first argument; it prints the meta, then copies the content to the local
	 * path if one is given, otherwise to standard output.
	 */
	private static void listFile(String cmdLine, String[] cmdArgs) {
		String uuid = null;
		String filePath = null;
		if (cmdArgs.length >= 1) {
			uuid = cmdArgs[0];
		} else {
			System.out.println("uuid is null!");
			return;
		}
		if (cmdArgs.length >= 2) {
			filePath = cmdArgs[1];
		}
		FileMeta fm = mfs.fsCatalogDB.listFile(uuid);
		if (fm == null) {
			System.out.println("file not found:" + uuid);
			return;
		}
		System.out.println(fm.toString());
		FileSet fs = mfs.getFileSetByFileMeta(fm);

		// This stream is passed on to StreamUtil and not closed in this method.
		InputStream is = fs.getFile(fm);
		if (filePath != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filePath);
				StreamUtil.inputStreamMoveOutputStream(is, fos);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		} else {
			StreamUtil.inputStreamMoveOutputStream(is, System.out);
		}
	}

	public static void main(String[] args) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			try {
				String cmdLine = br.readLine();
				if (cmdLine == null) {
					break;
				}
				String[] cmdArr = cmdLine.split(" ");
				cmdLine = cmdArr[0];
				// The first token is the command and the rest are arguments: "listFile abc" gives
				// one argument "abc". An empty line gives no arguments and the command "", which
				// is reported as unsupported.
				String[] cmdArgs = new String[cmdArr.length - 1];
				System.arraycopy(cmdArr, 1, cmdArgs, 0, cmdArgs.length);
				if (cmdLine.equals("help")) {
					printHelp();
				} else if (cmdLine.equals("iterateFile")) {
					iterateFile(cmdLine, cmdArgs);
				} else if (cmdLine.equals("listFile")) {
					listFile(cmdLine, cmdArgs);
				} else if (cmdLine.equals("exit")) {
					break;
				} else if (cmdLine.equals("testThread")) {
					long l1 = System.currentTimeMillis();
					testUpload();
					l1 = System.currentTimeMillis() - l1;
					System.out.println("cost:" + l1);
				} else {
					System.out.println("unsupported method:" + cmdLine);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Reached on end of input or on "exit"; the catalog is closed first, then the shared set
		// meta.
		mfs.fsCatalogDB.close();
		mfs.fileSetMeta.close();
	}
}
