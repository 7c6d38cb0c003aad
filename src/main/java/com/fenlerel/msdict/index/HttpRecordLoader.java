/*
 * Fetches dictionary data over HTTP from a base URL, appending parameters with '&': "&header" for
 * the record count and "&record=N" for one record's bytes. A response is accepted only with the
 * exact content type the code checks. Record fetches follow redirects by hand and adopt the
 * redirected base URL for later requests. The last record fetch also leaves its X-MSDict-Timestamp
 * value in timestamp.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.debug.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRecordLoader {

    protected String url;
    /**
     * Set by fetchRecordCount from the X-MSDict-Total-Length header, 0 when absent; the record
     * count itself is only returned.
     */
    protected int recordCount;
    protected String timestamp = null;

    public HttpRecordLoader(String url) {
        this.url = url;
    }

    /**
     * Returns the X-MSDict-Record-Count header, which must be positive. A missing or different
     * content type, or a bad count, raises IOException. That and any other failure leave through
     * sneakyThrow, so getRecordCount declares no checked exception yet can throw one.
     */
    private int fetchRecordCount(String urlName) {
        URLConnection con = null;
        try {
            Assert.log("[RecordHttpLoader] ", "Loading Record count:" + urlName);
            URL url = new URL(urlName);
            con = url.openConnection();
            con.connect();

            String contentType = con.getContentType();
            if (contentType == null
                    || !contentType.equals("aplication/x-msdict-header")) {
                throw new IOException("Invalid server response.");
            }

            int recordCount = con.getHeaderFieldInt("X-MSDict-Record-Count",
                    -1);

            if (recordCount <= 0) {
                throw new IOException("Invalid server response.");
            }

            this.recordCount = con
                    .getHeaderFieldInt("X-MSDict-Total-Length", 0);

            Assert.log("[RecordHttpLoader] ", "Record count loaded successfully:"
                    + urlName + ", RecordCount: " + recordCount + ".");
            return recordCount;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            // Only an HTTP connection has a disconnect to call.
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).disconnect();
            }
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased at run time, so t is thrown unchanged. Callers write throw
        // sneakyThrow(t) so the compiler sees that path end.
        throw (T) t;
    }

    private void fetchRecord(int recordIndex, OutputStream dest)
            throws IOException {
        Assert.log("[RecordHttpLoader] ", "Loading record from: " + url
                + "&record=" + recordIndex);

        HttpURLConnection connection = null;
        try {

            for (;;) {
                connection = (HttpURLConnection) new URL(url + "&record="
                        + recordIndex).openConnection();

                // Redirects are handled in the loop so the new base URL can be captured.
                connection.setInstanceFollowRedirects(false);
                connection.connect();

                if (connection.getResponseCode() >= 300
                        && connection.getResponseCode() < 400) {
                    String newUrl = connection.getHeaderField("Location");
                    int idx = newUrl == null ? -1 : newUrl.indexOf("&record=");
                    if (idx < 0) {
                        throw new IOException("Invalid server response.");
                    }
                    url = newUrl.substring(0, idx);
                    connection.disconnect();
                } else {
                    break;
                }
            }

            // A missing timestamp header is stored as "n/a".
            timestamp = connection.getHeaderField("X-MSDict-Timestamp");
            if (timestamp == null) {
                timestamp = "n/a";
            }

            String contentType = connection.getContentType();

            if (contentType == null
                    || !contentType.equals("aplication/x-msdict-record")) {
                throw new IOException(
                        "Cannot load content-type from server or content-type wrong.");
            }

            copyStream(connection.getInputStream(), dest);

            Assert.log("[RecordHttpLoader] ",
                    "Record loaded successfully:" + url + "&record="
                            + recordIndex);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Copies in 65535-byte chunks until the end of the stream; neither stream is closed here.
     */
    void copyStream(InputStream source, OutputStream dest) throws IOException {
        int readCount = 0;
        byte[] buf = new byte[65535];

        while (readCount != -1) {
            readCount = source.read(buf);

            if (readCount > 0) {
                dest.write(buf, 0, readCount);
            }
        }
    }

    /**
     * Returns the record count from the "&header" request; the total length goes into the
     * recordCount field.
     */
    public int getRecordCount() {
        return fetchRecordCount(url + "&header");
    }

    public void loadRecord(int recordIndex, OutputStream dest)
            throws IOException {
        fetchRecord(recordIndex, dest);
    }
}
