/*
 * An SSLSocketFactory wrapper that limits every socket it creates to TLSv1.2, plus static helpers
 * that install it and follow HTTP redirects. enableTls12 swaps the factory into an HTTPS
 * connection only on API levels from JELLY_BEAN up to, but not including, LOLLIPOP.
 * resolveRedirects runs on the AsyncTask thread pool and follows 301, 302 and 303 responses one
 * hop at a time, applying enableTls12 to each connection. It hands the last URL it reached to the
 * callback on the main thread.
 */
package com.fenlerel.net.tls;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
    /**
     * The only protocol left enabled on the SSL sockets this factory creates, because
     * setEnabledProtocols replaces the whole enabled list.
     */
    private static final String[] protocols =
    {
        "TLSv1.2"
    };
    /**
     * Creates the actual sockets, and every override forwards to it.
     */
    final SSLSocketFactory delegate;

    /**
     * Receives the resolved URL on the main thread from onPostExecute.
     */
    public interface RedirectCallback
    {
        void onRedirectResolved(String url);
    }

    public TlsSocketFactory(SSLSocketFactory base)
    {
        this.delegate = base;
    }

    /**
     * A socket that is not an SSLSocket is passed back unchanged.
     */
    private Socket applyProtocols(Socket socket)
    {
        if (socket instanceof SSLSocket)
            ((SSLSocket)socket).setEnabledProtocols(protocols);
        return socket;
    }

    public static void resolveRedirects(@NonNull String url, @NonNull final RedirectCallback callback)
    {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                String initialUrl = params[0];
                // Every URL reached is recorded, so a loop such as A to B to A stops instead of
                // running forever.
                Set<String> visited = new HashSet<>();
                visited.add(initialUrl);
                try
                {
                    // Each pass opens one connection. It returns on a non-redirect status and
                    // breaks out on a missing, self-referencing or repeated target.
                    while (true)
                    {
                        URL httpUrl = new URL(initialUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection)httpUrl.openConnection();
                        try
                        {
                            enableTls12(urlConnection);
                            urlConnection.setReadTimeout(10000);
                            urlConnection.setConnectTimeout(15000);
                            // Redirects are followed by hand so that each Location can be checked
                            // and TLS 1.2 applied to the next hop's connection.
                            urlConnection.setInstanceFollowRedirects(false);
                            int responseCode = urlConnection.getResponseCode();
                            // Any other status counts as final, including 307 and 308, so a 200
                            // returns the current URL.
                            boolean redirect = responseCode == 301 || responseCode == 302 || responseCode == 303;
                            if (!redirect)
                                return initialUrl;
                            String location = urlConnection.getHeaderField("Location");
                            // stop on a missing or self-referencing redirect target
                            if (location == null || location.equals(initialUrl))
                                break;
                            // A Location is resolved against the current URL, so a path-only value
                            // keeps the current scheme and host.
                            initialUrl = new URL(httpUrl, location).toString();
                            // stop when the chain returns to a URL already visited
                            if (!visited.add(initialUrl))
                                break;
                        }
                        finally
                        {
                            // Runs on every exit from the pass, including the return, the breaks
                            // and exceptions.
                            urlConnection.disconnect();
                        }
                    }
                }
                catch (Throwable e)
                {
                    //ignore the exception and just return the last resolved url
                }
                // Reached after a break or any error. It returns the last URL assigned, which may
                // be the repeated target or one that failed to open.
                return initialUrl;
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                callback.onRedirectResolved(result);
            }
        };
        // The pool executor lets several resolutions run in parallel instead of queueing on the
        // serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void enableTls12(URLConnection connection)
    {
        // Connections that are not HTTPS, and devices outside the API range, keep their default
        // socket factory.
        if (connection instanceof HttpsURLConnection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use its default key managers, trust managers and
                // random source.
                sc.init(null, null, null);
                ((HttpsURLConnection)connection).setSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));
            }
            catch (Exception e)
            {
                // On failure the error is logged and the connection keeps its default factory.
                Log.e("", "Error while setting TLS 1.2", e);
            }
        }
    }

    /**
     * Every createSocket overload forwards its arguments unchanged and then limits the new
     * socket's protocols.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return applyProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return applyProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Layers SSL over an existing socket. The result is limited to TLSv1.2 like the others.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        return applyProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    /**
     * Cipher suites pass straight through, so only the protocol list differs from the delegate.
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }
}
