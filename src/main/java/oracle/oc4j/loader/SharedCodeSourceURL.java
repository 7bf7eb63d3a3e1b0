package oracle.oc4j.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * a URL handler for the <code>code-source:path#filename</code> URL format used 
 * to identify a resource within a code-source.  The complete URL must be
 * used to identify a resource within a code source.
 * Use when the URL specifies a code source (a directory, jar, or zip)
 * and a resource within a code source.
 * <br>
 * Example: code-source:/oc4j_home/j2ee/home/applications/fruits/fruits/EJBModule/classes/ejb-intf.jar#javax/naming/Context.class
 * <br>
 * See SharedCodeSource for more info.
 */
public class SharedCodeSourceURL extends URLStreamHandler implements URLStreamHandlerFactory
{
    /**
     * URLs look like code-source:/dir/lib.jar#pkg/Res.class. The part before "#" is the
     * code-source key, and the fragment is the resource path inside it.
     */
    public static final String   PROTOCOL = "code-source";
    public static final SharedCodeSourceURL HANDLER = new SharedCodeSourceURL();

    
    /**
     * Sets up this JVM to look for a SharedCodeSourceURL.HANDLER when creating
     * code-source URLs.
     */
    public static void register() throws Exception
    {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error after
        // that. register therefore fails if any factory is already installed. The throwaway URL
        // that follows makes the JVM resolve the handler now.
        URL.setURLStreamHandlerFactory(HANDLER);

        // Resolve the protocol now.
        new URL(SharedCodeSourceURL.PROTOCOL+":/foo");
    }
    
    
    /**
     * Returns a URL of form code-source:<path>
     *
     * @param   file                The directory or jar file.
     *
     * @return  The created URL using this handler.
     */
    private static URL create(File file) throws IOException
    {
        // Returns null for a missing file rather than throwing.
        if(file.exists())
        {
            String path = getCanonicalPath(file);
            // Passing HANDLER directly lets the URL work even if register was never called.
            return new URL(PROTOCOL,null,0,path,HANDLER);
        }
        else
            return null;
    }
    

    /**
     * Returns the full path of the designated file using forward slashes and
     * ending with a slash all directories.
     *
     * @param   file                The file.
     */
    private static String getCanonicalPath(File file) throws IOException
    {
        // Example: on Windows, directory C:\oc4j\lib becomes /C:/oc4j/lib/.
        StringBuffer result = new StringBuffer(file.getCanonicalPath());
        
        // Use forward slashes on all platforms.
        if(File.separatorChar != '/')
        {
            int size = result.length();
            for(int i=0; i < size; i++)
            {   if(result.charAt(i) == File.separatorChar)
                    result.setCharAt(i,'/');
            }
        }
        
        // Make sure path starts with forward slash
        if(result.charAt(0) != '/')
            result.insert(0,'/');
            
        // Make sure path ends with forward slash if it is a directory.
        if(result.charAt(result.length()-1) != '/')
        {   if(file.isDirectory())
                result.append('/');
        }
            
        return result.toString();
    }
    
    
    
    
    /**
     * Returns a URL of form code-source:<path>#<filename>
     *
     * @param   codeSourceURL           The URL whose path names the code source
     * @param   filename                A filename or "" to access all or to "boss/ejb-intf.jar" to access a path.
     */
    public static URL create(URL codeSourceURL, String filename) throws IOException
    {
        // getPath drops any fragment of the base URL, so both file: and code-source: bases work. A
        // filename of "" yields "path#".
        String path = codeSourceURL.getPath();

        // Capacity is exact: path, '#' and filename.
        StringBuffer result = new StringBuffer(path.length()+filename.length()+1);
        result.append(path).append('#').append(filename);
        return new URL(PROTOCOL,null,0,result.toString(),HANDLER);
    }

    
    
    
    // ********************************************************
    // URLStreamHandler Methods
    // ********************************************************

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        // Returning null for other protocols leaves them to the JVM's built-in handlers.
        if(protocol.equals(PROTOCOL))
            return HANDLER;
        else
            return null;
    }
    
    
    protected URLConnection openConnection(URL u) throws IOException
    {
        return new Connection(u);
    }



    // ********************************************************
    // URLConnection implementation class
    // ********************************************************
    
    static class Connection extends URLConnection
    {
        public Connection(URL url)
        {   super(url); 
        }
        
        /**
         * Nothing to connect. The stream is resolved in getInputStream.
         */
        public void connect()
        {
        }
        
        public InputStream getInputStream()  throws IOException
        {
            // Always resolves through the global set, so the URL fails with IOException once its
            // code source is removed from the set.
            return SharedCodeSourceSet.getResourceStream(url);
        }
    }
    
    
}
