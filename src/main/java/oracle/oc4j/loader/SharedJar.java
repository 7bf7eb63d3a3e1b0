package oracle.oc4j.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A SharedCodeSource implementation for a jar file.
 */
public class SharedJar extends SharedCodeSource {
    /**
     * file is fixed at construction.
     */
    File    file;
    /**
     * jar is null until doOpen and again after doClose. The methods that read entries need it
     * open.
     */
    JarFile jar;

    /**
     * Protected Constructor.
     */
    protected SharedJar(File codeSourceFile, URL location) throws IOException {
        // The time and size recorded here are what subscribe compares against the file on disk to
        // detect a change.
        super(location, codeSourceFile.lastModified(), codeSourceFile.length());
        file = codeSourceFile;
    }    
    

    
    // *****************************************************************************
    // Implementation of abstract methods.
    // *****************************************************************************

    /**
     * Open resources used by this code source.
     */
    protected void doOpen() throws IOException {
        // Each call opens a new JarFile, so a closed source reopens through this method.
        jar = new JarFile(file);
    }
    
    
    /**
     * Returns the last modified time.
     */
    protected long doGetLastModifiedTime() throws IOException {
        return file.lastModified();
    }


    /**
     * Returns the size.
     */
    protected long doGetSize() throws IOException {
        return file.length();
    }
    

    /**
     * Get the manifest for this code source.
     * @return null if none exists.
     */
    protected Manifest doGetManifest() throws IOException {
        // Null when the jar has no manifest.
        return jar.getManifest();
    }
        

    /**
     * Fills up the buffer with resource bytes.
     */
    protected RecoverableByteBuffer doGetResourceBytes(int ticks, String path, RecoverableByteBuffer rbytes) throws IOException {
        JarEntry entry = jar.getJarEntry(path);
        if(entry != null) {
            // getSize is -1 when the entry does not record its size, and the int cast keeps only
            // the low 32 bits.
            int size = (int)entry.getSize();
            if(rbytes == null)
                rbytes = new RecoverableByteBuffer(size);
            InputStream is = null;
            try {
                is = jar.getInputStream(entry);
                rbytes.read(ticks, is, size);
            } finally {
                if(is != null) {
                    is.close();
                }
            }
            return rbytes;
        }
        return null;
    }


    
    /**
     * Returns the URL of the designated resource.
     *
     * @param   path                A relative path within the code source.
     *
     * @return  The URL for the resource
     *          or null if it doesnt exist.
     */
    protected URL doGetResource(String path) throws IOException  {
        JarEntry resource = jar.getJarEntry(path);
        if(resource != null) {
            return SharedCodeSourceURL.create(getLocation(), path);
        }
        return null;
    }

    
    
    /**
     * Returns the InputStream of the designated resource.
     *
     * @param   path                A relative path within the code source.
     *
     * @return  The InputStream for the resource.
     * @throws  FileNotFoundException if it doesnt exist.
     */
    protected InputStream doGetStream(String path) throws IOException  {
        JarEntry resource = jar.getJarEntry(path);
        if(resource != null) {
            return jar.getInputStream(resource);
        }
        // Throws for a missing entry, whereas doGetResource returns null.
        throw new FileNotFoundException(path+" not found in "+getLocation());
    }


    
    /**
     * Returns the File for a code source aresource or underlying file
     *
     * @param   path       null for the code source file or a relative path within the code source.
     *
     * @return  File        The jar file if path is null, otherwise null.
     */
    protected File doGetFile(String path) {
        // Entries inside a jar have no File of their own.
        if(path == null)
            return file;
        else
            return null;
    }

    
    
    /**
     * Close resources used by this code source.
     */
    protected void doClose() throws IOException {
        if(jar != null) {
            // The field is cleared before close, so a close that throws still leaves jar null and
            // a repeat call does nothing.
            JarFile theJar = jar;
            jar = null;
            theJar.close();
        }
    }
    
    
    
    // *****************************************************************************
    // Code for digesting this code source.
    // *****************************************************************************


    /**
     * Updates the designated code source checksum to account for this component.
     */
    protected void doUpdateDigest(MessageDigest digest) throws IOException {
        // The digest covers the raw jar bytes, unlike the directory digest, which also mixes in
        // metadata.
        FileInputStream fis = null;

        try {
         byte[] buff = new byte[4096];
         fis = new FileInputStream(file);
         // read returns -1 at end of stream. With a non-empty buffer it never returns 0.
         for(int count; (count = fis.read(buff)) > 0;)
            digest.update(buff, 0, count);
        } finally {
            if(fis != null)
                fis.close();
       }
    }

    
    /**
     * Adds the paths.
     */
    protected boolean addPaths(ArrayList paths) {
        // Requires the jar to be open. Names are added as stored, and directory entries end in
        // '/'.
        for(Enumeration entries = jar.entries(); entries.hasMoreElements();) {
            JarEntry entry = (JarEntry) entries.nextElement();
            paths.add(entry.getName());
        }
        return true;
    }    
}
