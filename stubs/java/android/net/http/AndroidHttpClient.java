/*
 * Stands in for android.net.http.AndroidHttpClient, which is gone from the Android SDK (removed
 * after API 22; not in SDK 35). Only the members this app calls: newInstance, execute and close.
 * Requests are handed on to Apache HttpClient 4.5, set up as the platform class was: the given
 * user agent, 60 second timeouts, and no redirects unless a request's own parameters ask for them.
 * The https socket factory is made on first https use only, so that plain http also works where
 * the platform's older copies of org.apache.http classes come first on the class path.
 */
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final CloseableHttpClient delegate;

    private AndroidHttpClient(CloseableHttpClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Create a new client with the given user agent.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
                .setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
                .setRedirectsEnabled(false)
                .build();
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new LazySslSocketFactory())
                        .build());
        CloseableHttpClient client = HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(config)
                .setConnectionManager(connections)
                .build();
        return new AndroidHttpClient(client);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    /**
     * Release resources associated with this client. Call this when the client is no longer used.
     */
    public void close() {
        try {
            delegate.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /** The default https socket factory, made when first needed. */
    private static final class LazySslSocketFactory implements LayeredConnectionSocketFactory {
        private LayeredConnectionSocketFactory ssl;

        private synchronized LayeredConnectionSocketFactory ssl() {
            if (ssl == null) {
                ssl = SSLConnectionSocketFactory.getSocketFactory();
            }
            return ssl;
        }

        public Socket createSocket(HttpContext context) throws IOException {
            return ssl().createSocket(context);
        }

        public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            return ssl().connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
        }

        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            return ssl().createLayeredSocket(socket, target, port, context);
        }
    }
}
