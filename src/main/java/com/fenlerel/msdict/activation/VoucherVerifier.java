/*
 * Runs a single voucher check on its own thread. The check sends a GET request with the key,
 * product, site, device and optional id parameters, then reports the first byte of a 2xx response
 * body to the listener. Failures go to listener.onError, and cancel() suppresses any callback that
 * has not yet been made.
 */
package com.fenlerel.msdict.activation;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoucherVerifier extends Thread {

  private static final String PLATFORM_CODE = "16";

  /**
   * Volatile because cancel() is called from another thread while run() is in progress.
   */
  private volatile boolean   cancelled;
  private boolean            pending;
  private Listener           listener;
  private String             voucherKey;
  private String             imei;
  private String             hash;
  private boolean            checkOnly;
  private Context            context;

  private String             productId;
  private String             siteId;

  public VoucherVerifier(Context _context, Listener _listener, String _voucherKey, String _imei, String _hash, int _productId, int _siteId, boolean _checkOnly) {
    context = _context;
    listener = _listener;
    voucherKey = _voucherKey;
    imei = _imei;
    hash = _hash;
    productId = Integer.valueOf(_productId).toString();
    siteId = Integer.valueOf(_siteId).toString();
    checkOnly = _checkOnly;
  }

  private void notifyResult(int result) {
    if (listener != null)
      listener.onResult(result);
  }

  private void verify() throws IOException {
    String device = Build.DEVICE != null ?
      Build.DEVICE : "";
    String manufacturer = Build.MANUFACTURER != null ?
      Build.MANUFACTURER : "";
    // The setting msdict.licence.server points the licence server elsewhere (a local stand-in).
    String url = String.format(System.getProperty("msdict.licence.server", "https://activation.example") + "/voucher_verify.php?key=%1$s&PID=%2$s&SiteID=%3$s&platform=%6$s&device=%4$s&manufacturer=%5$s",
                               URLEncoder.encode(voucherKey, "UTF-8"),
                               URLEncoder.encode(productId, "UTF-8"),
                               URLEncoder.encode(siteId, "UTF-8"),
                               URLEncoder.encode(device, "UTF-8"),
                               URLEncoder.encode(manufacturer, "UTF-8"),
                               PLATFORM_CODE);
    if (imei != null) {
      url += "&imei=" + URLEncoder.encode(imei, "UTF-8");
    }
    if (hash != null) {
      url += "&hash=" + URLEncoder.encode(hash, "UTF-8");
    }
    if (checkOnly) {
      url += "&check=true";
    }
    HttpGet httpRequest = new HttpGet(url);
    HttpClient client = new DefaultHttpClient();
    HttpResponse response = client.execute(httpRequest);
    int status = response.getStatusLine().getStatusCode();
    // Set once a response arrives and cleared only after a body has been read, so a non-2xx status
    // or an empty entity ends in onError.
    pending = true;
    if (status / 100 == 2) {
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        InputStream stream = entity.getContent();
        int valid = stream.read();
        try {
          stream.close();
        } catch (IOException ex) {
        }
        pending = false;
        // A digit character is turned into its number, e.g. '3' becomes 3; any other byte is
        // passed on unchanged, and an empty body gives -1.
        if (valid >= '0' && valid <= '9') valid = valid - '0';
        if (!cancelled) notifyResult(valid);
      }
    }
    if (pending && !cancelled && listener != null) {
      listener.onError(new NetworkErrorException("Activation failed."));
    }
  }

  public void cancel() {
    cancelled = true;
  }

  @Override
  public void run() {
    // Both flags are reset here, so a cancel() issued before start() has no effect.
    cancelled = false;
    pending = false;
    try {
      verify();
    } catch (Throwable error) {
      if (!cancelled && listener != null)
        listener.onError(error);
    }
  }
}
