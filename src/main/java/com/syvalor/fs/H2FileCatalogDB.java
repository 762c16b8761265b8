package com.syvalor.fs;

/**
 * H2 file system data base
 * 
 */
public class H2FileCatalogDB extends FileCatalogDB {
	/**
	 * @param fsConfig
	 */
	public H2FileCatalogDB(FileSystemConfig fsConfig) {
		// Every operation is empty: saves are dropped, and listFile, rmFile and iterateFile return
		// null, so callers must handle null.
		super(fsConfig);
	}

	/* (non-Javadoc)
	 * @see com.syvalor.fs.FileCatalogDB#saveFileMeta(com.syvalor.fs.FileMeta)
	 */
	@Override
	public void saveFileMeta(FileMeta meta) {

	}

	/* (non-Javadoc)
	 * @see com.syvalor.fs.FileCatalogDB#listFile(java.lang.String)
	 */
	@Override
	public FileMeta listFile(String name) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.syvalor.fs.FileCatalogDB#rmFile(java.lang.String)
	 */
	@Override
	public FileMeta rmFile(String name) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.syvalor.fs.FileCatalogDB#iterateFile()
	 */
	@Override
	public FileMetaIterator iterateFile() {
		return null;
	}
}
