/*
 * Stand-in for the web servers that the app reads and that are not here: the sermon server
 * (sermons.example) and the quote source (quotes.example). It serves the files below a folder,
 * stubs/www/<host>/<path>, to the app's own http and https URL calls, as a static web server
 * would; a missing file is the server's "not found", so opening its stream throws
 * FileNotFoundException. The start and the tests install it; the app's code is unchanged.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class StaticWeb extends URLStreamHandler implements URLStreamHandlerFactory {

    /** The sample files that come with the project. */
    public static final File SAMPLES = new File("stubs/www");

    private static volatile File root = SAMPLES;

    /** Serves the files below the given folder from now on. */
    public static void serve(File folder) {
        root = folder;
        try {
            URL.setURLStreamHandlerFactory(new StaticWeb());
        } catch (Error alreadyInstalled) {
            // a JVM takes one factory: the one installed before serves the new folder
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return protocol.equals("http") || protocol.equals("https") ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        final File file = new File(new File(root, url.getHost()), url.getPath());
        return new URLConnection(url) {
            @Override
            public void connect() throws IOException {
                if (!file.isFile()) {
                    throw new FileNotFoundException(url.toString());
                }
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                return new FileInputStream(file);
            }
        };
    }
}
