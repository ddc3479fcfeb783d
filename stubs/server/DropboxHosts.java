/*
 * Sends https URLs for Dropbox's hosts to a local port: the first routeTo installs the JVM-wide
 * handler factory, which the JDK allows only once, and every routeTo rewrites the system property
 * that target reads per connection.
 */
package server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for Dropbox's service, for runs on this machine: the way from the Dropbox
 * SDK to StandInServer. The SDK calls fixed https hosts; an https handler, set once in the JVM,
 * carries those hosts to the stand-in over plain HTTP on 127.0.0.1, under a path that names the
 * host (https://api.dropboxapi.com/2/x becomes http://127.0.0.1:PORT/api.dropboxapi.com/2/x), and
 * leaves every other host to the JDK's own handler. The SDK pins Dropbox's certificates only on an
 * HttpsURLConnection; on this plain one it logs a warning and goes on.
 */
public final class DropboxHosts {

    /** The API, the content (uploads and downloads) and the web (the sign-in page). */
    static final List<String> HOSTS = Arrays.asList("api.dropboxapi.com", "content.dropboxapi.com", "www.dropbox.com");

    // A system property, not a static field: Robolectric may load this class in more than one
    // sandbox, and the JVM keeps the handler of the first.
    private static final String ADDRESS = "stand_in.dropbox";

    private DropboxHosts() {
    }

    /** From now on, in this JVM, Dropbox's hosts reach the stand-in server on that port. */
    public static synchronized void routeTo(int port) throws IOException {
        if (System.getProperty(ADDRESS) == null) {
            URL jdk = new URL("https://localhost/");  // made before the factory, so it keeps the JDK's handler
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Handler(jdk) : null);
        }
        System.setProperty(ADDRESS, "127.0.0.1:" + port);
    }

    private static final class Handler extends URLStreamHandler {

        private final URL jdk;

        Handler(URL jdk) {
            this.jdk = jdk;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return target(url).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return target(url).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }

        // A URL made in the context of jdk takes its handler.
        private URL target(URL url) throws MalformedURLException {
            return HOSTS.contains(url.getHost()) ? new URL("http://" + System.getProperty(ADDRESS) + "/" + url.getHost() + url.getFile())
                    : new URL(jdk, url.toExternalForm());
        }
    }
}
