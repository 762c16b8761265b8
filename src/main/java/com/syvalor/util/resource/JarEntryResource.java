/*
 * Adapts one entry of a jar to the Resource interface: size, timestamp, name and description come
 * from the entry's metadata, and content is read through the jar that holds the entry. Existence,
 * readability and openness are reported as true without checking, and no URL, URI or file is
 * offered.
 */
package com.syvalor.util.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryResource implements Resource
{

    private JarFile jarFile;
    private ZipEntry zipEntry;

    public JarEntryResource(JarFile jarFile,ZipEntry zipEntry)
    {
        this.zipEntry = zipEntry;
        this.jarFile = jarFile ;
    }

    public boolean exists()
    {
        return true;
    }

    public boolean isReadable()
    {
        return true;
    }

    public boolean isOpen()
    {
        return true;
    }

    public URL getURL() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public URI getURI() throws IOException
    {
        try {
            // Always ends in the UnsupportedOperationException thrown by getURL.
            return getURL().toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public File getFile() throws IOException
    {
        return null;
    }

    public long contentLength() throws IOException
    {
        // Yields -1 when the entry's uncompressed size is not known.
        return zipEntry.getSize();
    }

    public long lastModified() throws IOException
    {
        return zipEntry.getTime();
    }

    public String getFilename()
    {
        return zipEntry.getName();
    }

    public String getDescription()
    {
        return zipEntry.toString();
    }

    public InputStream getInputStream() throws IOException
    {
        // Each call opens a new stream, which needs the jar to still be open.
        return jarFile.getInputStream(zipEntry);
    }

}
