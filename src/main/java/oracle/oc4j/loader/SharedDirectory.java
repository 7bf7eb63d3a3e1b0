package oracle.oc4j.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.jar.Manifest;

/**
 * A SharedCodeSource implementation for an exploded directory.
 */
public class SharedDirectory extends SharedCodeSource {
    private File    directory;

    /**
     * These values are only fed into the digest, and changing either changes every directory
     * digest.
     */
    private static final byte TRUE_AS_BYTE = (byte)0;
    private static final byte FALSE_AS_BYTE = (byte)1;



    /**
     * Protected Constructor.
     */
    protected SharedDirectory(File codeSourceDir, URL location) throws IOException {
        // list() returns null for a missing or unreadable directory, so this requires an existing
        // directory. "Size" here counts immediate entries, not bytes, and doGetSize must count the
        // same way.
        super(location, codeSourceDir.lastModified(), codeSourceDir.list().length); // Assume directory has one entry per file.
        directory = codeSourceDir;
    }

    
    
    // *****************************************************************************
    // Implementation of abstract methods.
    // *****************************************************************************
    
    /**
     * Checks that the directory exists and is a directory.
     */
    protected void doOpen() throws IOException {
        // Something that exists but is neither a file nor a directory passes this check.
        if(!directory.exists()) {
            throw new IOException(directory+" does not exist.");
        } else if(directory.isFile()) {
            throw new IOException(directory+" is not a directory.");
        }
    }
    
    
    /**
     * Returns the last modified time.
     */
    protected long doGetLastModifiedTime() throws IOException {
        return directory.lastModified();
    }
    
    
    /**
     * Returns the size.
     */
    protected long doGetSize() throws IOException {
        // Counts immediate entries, to match the constructor.
        return directory.list().length;
    }
    

    /**
     * Get the manifest for this code source.
     * @return null if none exists.
     */
    protected Manifest doGetManifest() throws IOException {
        File manifestFile = getFile("META-INF/MANIFEST.MF");
        if(manifestFile != null && manifestFile.exists()) {
            // The manifest is read from disk on each call, and the stream is closed even if
            // parsing throws.
            FileInputStream in = new FileInputStream(manifestFile);
            try {
                return new Manifest(in);
            } finally {
                in.close();
            }
        }
        return null;
    }
    
    
    /**
     * Fills up the buffer with resource bytes.
     */
    protected RecoverableByteBuffer doGetResourceBytes(int ticks, String path, RecoverableByteBuffer rbytes) throws IOException {
        File res = new File(directory, path);
        if(res.exists()) {
            InputStream is = new FileInputStream(res);
            try {
                // The buffer is sized from available() before reading. A buffer passed in by the
                // caller is reused instead of being allocated.
                int size = is.available();
                if(rbytes == null)
                    rbytes = new RecoverableByteBuffer(size);
                rbytes.read(ticks, is, size);
            } finally {
                is.close();
            }
            return rbytes;
        }
        // A missing file yields null, not an exception.
        return null;
    }


    
    /**
     * Returns the URL for a resource of the designated path. 
     *
     * @param   path       A relative path within the code source.
     *
     * @return  URL        URL for the resource, or null if it doesn't exist.
     */
    protected URL doGetResource(String path) throws IOException {
        File res = new File(directory, path);
        if(res.exists()) {
            // Opening this URL goes back through SharedCodeSourceSet.getResourceStream and then
            // doGetStream.
            return SharedCodeSourceURL.create(getLocation(), path);
        }
        return null;
    }

    
    
    /**
     * Returns the InputStream for a resource of the designated path.
     *
     * @param   path       A relative path within the code source.
     *
     * @return  InputStream        Stream for the resource.
     */
    protected InputStream doGetStream(String path) throws IOException  {
        // Throws FileNotFoundException for a missing file, the same as the jar implementation.
        return new FileInputStream(new File(directory, path));
    }


    
    /**
     * Returns the File for a code source aresource or underlying file
     *
     * @param   path       null for the code source file or a relative path within the code source.
     *
     * @return  File        The File or null.
     */
    protected File doGetFile(String path) {
        // A null path means the directory itself. A missing resource yields null.
        if(path == null)
            return directory;
        
        File result = new File(directory, path);
        if(result.exists())
            return result;
        else
            return null;
    }


    
    /**
     * Close all resources used by this code source.
     */
    protected void doClose() {
        // Do nothing.
    }
    
    
    
    // *****************************************************************************
    // Code for digesting this code source.
    // *****************************************************************************
    
    /**
     * Updates the designated code source checksum to account for this component.
     */
    protected void doUpdateDigest(MessageDigest digest) throws IOException {
        // One buffer is shared by the whole recursive walk.
        byte[] buff = new byte[4096];
        // Examine full path for each designated path
        String[] files = directory.list();
        // The digest depends on the order in which File.list returns names, and the platform does
        // not specify that order.
        for(int i=0; i < files.length;i++) {
            digestFile(directory, "", files[i], buff, digest);
        }   
    }
    
    
    /**
     * Adds the relative paths of all files and directories.  Returns false.
     */
    protected boolean addPaths(ArrayList paths) {
        // Examine full path for each designated path
        String[] files = directory.list();
        for(int i=0; i < files.length;i++) {
            appendPaths(directory, "", files[i], paths);
        }   
        return false;
    }
        
    
    
    /**
     * Adds the relative path of the designated file, and recursively of its contents.
     */
    private void appendPaths(File root, String rootPath, String filename, ArrayList paths) {
        // Example: for "com" under the root this gives "com/", and then "com/Foo.class" below it.
        String contentName = rootPath+filename;
        
        File file = new File(root, filename);
        if(file.isDirectory()) {
            // Directory names end in '/', in the same form as jar entry names.
            if(contentName.endsWith("/") == false)
                contentName = contentName+'/';
            
            paths.add(contentName);                
            
            String[] files = file.list();
            for(int i=0; i < files.length;i++) {
                appendPaths(file, contentName, files[i], paths);
            }   
        } else {
            paths.add(contentName);
        }
    }

    
    
    /**
     * Updates the designated digest with the designated file checksum.
     */
    private void digestFile(File root, String rootPath, String filename, byte[] buff, MessageDigest digest) throws IOException {
        String contentName = rootPath+filename;
        
        // In the digest input every name, including plain files, ends with '/', unlike in
        // appendPaths.
        if(contentName.endsWith("/") == false)
            contentName = contentName+'/';
    
        File file = new File(root, filename);
        boolean isDir = file.isDirectory();

        // Per entry, the order is name, time, size and the three flag bytes, then children or
        // content. Reordering these changes every digest. getBytes uses the platform default
        // charset, so non-ASCII names digest differently under different charsets.
        digest.update(contentName.getBytes());
        long time = file.lastModified();
        digest.update((byte)((time & 0xFF000000L) >> 24));
        digest.update((byte)((time & 0x00FF0000L) >> 16));
        digest.update((byte)((time & 0x0000FF00L) >> 8));
        digest.update((byte)(time & 0x000000FFL));
        long fileSize = file.length();
        digest.update((byte)((fileSize & 0xFF000000L) >> 24));
        digest.update((byte)((fileSize & 0x00FF0000L) >> 16));
        digest.update((byte)((fileSize & 0x0000FF00L) >> 8));
        digest.update((byte)(fileSize & 0x000000FFL));
        digest.update(file.canRead()?TRUE_AS_BYTE:FALSE_AS_BYTE);
        digest.update(file.canWrite()?TRUE_AS_BYTE:FALSE_AS_BYTE);
        digest.update(file.isHidden()?TRUE_AS_BYTE:FALSE_AS_BYTE);
        
        // A directory's own metadata is digested before its children, depth first.
        if(isDir) {
            String[] files = file.list();
            for(int i=0; i < files.length;i++) {
                digestFile(file, contentName, files[i], buff, digest);
            }
        } else {
            int size = 0;
            FileInputStream fis = new FileInputStream(file);
            try {
                while((size = fis.read(buff,0,buff.length)) != -1) {
                    digest.update(buff,0,size);
                }            
            } finally {
                fis.close();
            }
        }
    }
}
