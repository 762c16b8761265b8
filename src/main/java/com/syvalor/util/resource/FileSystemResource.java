package com.syvalor.util.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

/**
 * 文件系统中的资源
 */
public class FileSystemResource implements Resource
{
    private final File file;

    public FileSystemResource(File file)
    {
        this.file = file;
    }

    public boolean exists()
    {
        return file.exists();
    }

    public boolean isReadable()
    {
        return file.canRead() && !file.isDirectory();
    }

    public boolean isOpen()
    {
        return false;
    }

    public URL getURL() throws IOException
    {
        return file.toURI().toURL();
    }

    public URI getURI() throws IOException
    {
        return file.toURI();
    }

    public File getFile() throws IOException
    {
        return file;
    }

    public long contentLength() throws IOException
    {
        return file.length();
    }

    public long lastModified() throws IOException
    {
        return file.lastModified();
    }

    public String getFilename()
    {
        return file.getName();
    }

    public String getDescription()
    {
        return "file [" + file.getAbsolutePath() + "]";
    }

    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(file);
    }
}
