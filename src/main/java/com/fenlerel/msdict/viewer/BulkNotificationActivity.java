/*
 * Shows a promotional web page in a WebView, with a buy button that starts a purchase, and leaves
 * for MainActivity on back, on a toolbar tap or after a purchase. On a fresh start it loads either
 * the target URL, after its redirects are resolved, or base64-encoded HTML from the intent; on
 * re-creation it restores the saved WebView state. WebView callbacks go through PageWebViewClient
 * into the activity's hooks. When a load fails while offline, a tappable error message is shown
 * and the page is blanked, and a tap or a later resume reloads targetUrl. A page whose URL
 * fragment names the host "colors" sets the status bar and toolbar colors, and from then on load
 * errors are ignored.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.net.tls.TlsSocketFactory;

import java.net.URL;
import java.nio.charset.Charset;

/**
 * Receives the buy button's clicks and TlsSocketFactory's redirect callback, which delivers the
 * final URL to load.
 */
public class BulkNotificationActivity extends PurchaseActivity implements View.OnClickListener, TlsSocketFactory.RedirectCallback {
    protected ProgressBar progressBar;
    protected TextView errorText;
    /**
     * URL of the last load that failed offline; onPageLoaded keeps the error visible when this
     * same URL finishes, then clears the field.
     */
    protected String failedUrl;
    protected boolean showErrorOnWarning;
    private WebView webView;
    private Toolbar toolbar;
    private Button buyButton;
    /**
     * Assigned in onCreate and used only by reloadErrorPage.
     */
    private String targetUrl;
    /**
     * Once true, onLoadError does nothing for the rest of this activity's life.
     */
    private boolean colorsApplied;

    /**
     * Forwards WebView events to the activity's public hooks so that subclasses can override them.
     */
    private class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            onPageLoadStarted();
            hideErrorMessage(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onPageLoaded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onLoadError(errorCode, description, failingUrl);
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Either the request or its URL may be null, so the failing URL may be null; a null
            // error reports code -1 and a null description.
            String failedUrl = (request == null || request.getUrl() == null ? null : request.getUrl().toString());
            onLoadError(error == null ? -1 : error.getErrorCode(), error == null ? null : error.getDescription().toString(), failedUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            String reason;
            int status = -1;
            String failingUrl = null;

            // getStatusCode and getReasonPhrase need API 21, so older devices and a null response
            // report status -1 with a null reason.
            if (errorResponse != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                status = errorResponse.getStatusCode();
                reason = errorResponse.getReasonPhrase();
            } else {
                reason = null;
            }

            // A null request throws here; the exception is swallowed and failingUrl stays null.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    failingUrl = request.getUrl().toString();
                }
            } catch (Exception e) {
            }

            onLoadError(status, reason, failingUrl);
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Reports code -11, then defers to the default handling, which cancels the load.
            onLoadError(-11, "SSL error", error.getUrl()); //$NON-NLS-1$
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse res = super.shouldInterceptRequest(view, url);
            return res;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A true result means the activity consumed the URL; otherwise the WebView's default
            // decides.
            boolean res = handleUrlLoad(view, request.getUrl().toString());
            if (res) {
                return res;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean res = handleUrlLoad(view, url);
            if (res) {
                return res;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    public void onPageLoadStarted() {
    }

    /**
     * Acts only while no page colors have been applied and the device is offline; online failures
     * such as HTTP or SSL errors change nothing here. Blanking the view loads about:blank, whose
     * start event hideErrorMessage skips, so the message set here stays on screen.
     */
    public void onLoadError(int errorCode, String description, String failingUrl) {
        if (!colorsApplied) {
            boolean online = DeviceUtils.isOnline(this);
            if (!online) {
                Resources resources = getResources();
                String errorText = resources.getString(R.string.msg_network_unavailable_title);
                if (this.errorText != null) {
                    this.errorText.setText(errorText);
                    this.errorText.setVisibility(View.VISIBLE);
                }

                // Hide the progress bar
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                this.failedUrl = failingUrl;

                clearWebView();

            }
        }
    }

    /**
     * Makes the WebView visible and always returns false, so each navigation stays inside the
     * WebView.
     */
    public boolean handleUrlLoad(WebView view, String url) {
        webView.setVisibility(View.VISIBLE);

        return false;
    }

    /**
     * Subclasses can return false to leave zoom off.
     */
    protected boolean isZoomEnabled() {
        return true;
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);

        if (isZoomEnabled()) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // Pinch zoom works without on-screen zoom buttons.
            settings.setDisplayZoomControls(false);
        }
        webView.setWebViewClient(new PageWebViewClient());

        // Lays the page out at its declared viewport width and zooms out so that it first fits the
        // screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        WebSettings.LayoutAlgorithm layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL;
        // TEXT_AUTOSIZING needs API 19; older devices keep NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING;
        }

        settings.setLayoutAlgorithm(layoutAlgorithm);

        if (shouldShowProgressBar()) {
            showProgressBar();
        }
    }

    @Override
    public void onPriceLoaded(String productId) {
        super.onPriceLoaded(productId);
        // Prices can arrive after the screen is shown, so the button text is rebuilt then.
        updateBuyButton();
    }

    @Override
    public void onProductPurchased(String productId) {
        super.onProductPurchased(productId);
        launchMainActivityDefault();
    }

    @Override
    protected void refreshDictionaryList() {
    }

    @Override
    protected void refreshMenu() {
    }

    @Override
    protected void onFreeVersion() {
    }

    @Override
    protected void onRegistered() {
    }

    /**
     * The remaining purchase hooks do nothing on this screen; the license check is still required.
     */
    @Override
    protected boolean isLicenseCheckRequired() {
        return true;
    }

    @Override
    protected void updateLicenseState() {
    }

    /**
     * Loads targetUrl directly, without the redirect resolution used by the first load.
     */
    protected void reloadErrorPage() {
        errorText.setVisibility(View.GONE);
        showProgressBar();
        webView.loadUrl(targetUrl);
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            startCardPayment();
        }
    }

    @Override
    protected void onResume() {
        webView.onResume();

        // A visible error means the last load failed offline, so returning to the screen retries
        // it.
        if (errorText.getVisibility() == View.VISIBLE) {
            reloadErrorPage();
        }

        // Prices may already have loaded before this activity existed; otherwise onPriceLoaded
        // updates the button later.
        if (BillingManager.arePricesLoaded()) {
            updateBuyButton();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    public void hideErrorMessage(String url) {
        // about:blank is skipped because clearWebView loads it right after an error, and hiding
        // the message then would erase the error just shown.
        if (errorText != null && !"about:blank".equals(url)) { //$NON-NLS-1$
            errorText.setVisibility(View.GONE);
        }
    }

    public void onPageLoaded(String pageUrl) {
        if (isFinishing()) {
            return;
        }
        if ("about:blank".equals(pageUrl)) { //$NON-NLS-1$
            return;
        }
        // A page that finishes while offline leaves the progress bar and error state as they are.
        if (!DeviceUtils.isOnline(this)) {
            return;
        }
        if (progressBar != null) {
            hideProgressBar();
        }
        // Reloading the very URL that failed keeps the error visible; a different URL hides it.
        // failedUrl is then cleared, so the next load hides the error normally.
        if ((failedUrl == null || !failedUrl.equals(pageUrl)) && errorText != null) {
            errorText.setVisibility(View.GONE);
        }
        failedUrl = null;

        URL url;
        try {
            url = new URL(pageUrl);
        } catch (Throwable th) {
            return;
        }
        // The fragment must parse with "colors" as its host, e.g. a page ending
        // "#//colors?statusBar=1a2b3c&toolbarTextColor=ffffff". Without a fragment, ref is null
        // and no colors are applied.
        String ref = url.getRef();
        Uri uri;
        try {
            uri = Uri.parse(ref);
        } catch (Throwable th) {
            return;
        }
        // The page fragment may carry the colors to apply to the status bar and the toolbar text
        if ("colors".equals(uri.getHost())) {
            colorsApplied = true;
            applyHexColors(uri.getQueryParameter("statusBar"), uri.getQueryParameter("toolbarTextColor"));
        }
    }

    @SuppressWarnings("deprecation")
    private void clearWebView() {
        if (webView != null) {
            // Below API 18 clearView is used; newer versions blank the page by loading
            // about:blank.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank"); //$NON-NLS-1$
            }
        }
    }

    /**
     * The target URL (the intent extra, else remote config) wins. Its redirects are resolved
     * first, and the final URL arrives in onRedirectResolved. With neither a URL nor HTML, nothing
     * is loaded.
     */
    protected void loadInitialContent() {
        String url = getTargetScreen();

        // Load the target URL first, if present
        if (!TextUtils.isEmpty(url)) {
            TlsSocketFactory.resolveRedirects(url, this);
        } else {
            // Try to load raw HTML
            String html = getIntent().getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(html)) {
                // Base64 encoding of the UTF-8 bytes keeps characters such as '#' and '%' in the
                // HTML from being read as URL syntax by loadData.
                String encoded = Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING);
                webView.loadData(encoded, "text/html; charset=utf-8", "base64");
            }
        }
    }

    @Override
    public void onRedirectResolved(String url) {
        // webView is null after onDestroy, and a finishing activity must not start a load; any
        // failure of loadUrl is swallowed.
        if (webView != null
                && !isFinishing())
        {
            try {
                webView.loadUrl(url);
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Nulling the field lets late callbacks see that the view is gone.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request code goes to handlePurchaseResult; any other result is offered to
        // BillingManager, and a handled one leads to the main screen. Exceptions are swallowed.
        if (requestCode == 4101) {
            handlePurchaseResult(resultCode, data);
        } else {
            try {
                boolean res = BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                if (res) {
                    launchMainActivityDefault();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and finishes this one instead of returning to the
        // previous screen.
        launchMainActivityDefault();
    }

    private void launchMainActivity(String filter) {
        Intent intent = new Intent(this, MainActivity.class);
        if (filter != null) {
            // A non-null filter becomes the intent action; null starts MainActivity with a plain
            // intent.
            intent.setAction(filter);
        }
        startActivity(intent);
        finish();
    }

    private String getTargetScreen() {
        // The intent extra wins and remote config is the fallback; the result may still be empty.
        String url = getIntent().getStringExtra("bulk_notification_target_screen");
        if (TextUtils.isEmpty(url))
            url = FirebaseRemoteConfig.getInstance().getString("bulk_notification_target_screen");
        return url;
    }

    /**
     * With a discount, the text shows the regular price struck through and the discounted price in
     * bold yellow; e.g. "$9.99" and "$4.99" give "$9.99  $4.99", with the strike over characters 0
     * to 5. If a discount exists but the regular price is null, the text is left unchanged.
     */
    private void updateBuyButton() {
        if (buyButton != null) {
            Spanned spanned;

            buyButton.setOnClickListener(this);
            buyButton.setBackground(ThemeDrawables.getBuyButtonDrawable(this));
            buyButton.setVisibility(View.VISIBLE);

            String message = getString(R.string.label_go_premium);
            String discountedPrice = BillingManager.getDiscountedPrice();
            if (discountedPrice != null) {
                String dictPrice = BillingManager.getRegularPrice(DictionaryManager.getInstance(this).getSelectedDictionaryName());
                if (dictPrice != null) {
                    message = dictPrice + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + discountedPrice + "</font></b>";
                    spanned = Html.fromHtml(message);

                    buyButton.setText(spanned, TextView.BufferType.SPANNABLE);
                    Spannable spannable = (Spannable) buyButton.getText();
                    spannable.setSpan(new StrikethroughSpan(), 0, dictPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                buyButton.setText(message);
            }
        }
    }

    protected boolean shouldShowProgressBar() {
        // Defaults to false, so the progress bar appears only when the intent asks for it.
        return getIntent().getBooleanExtra("show_progress_bar", false);
    }

    /**
     * Rechecks the intent extra, so reloads also honor it; returns true only when visibility
     * actually changed.
     */
    private boolean showProgressBar() {
        boolean shown = false;
        if (shouldShowProgressBar()) {
            if (progressBar != null
                    && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                shown = true;
            }
        }
        return shown;
    }

    private boolean hideProgressBar() {
        boolean hidden = false;
        if (progressBar != null
                && progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            hidden = true;
        }
        return hidden;
    }

    private void launchMainActivityDefault() {
        launchMainActivity(null);
    }

    public boolean isMultiPaneLayout() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    private void setupToolbar() {
        // Fixes the toolbar at 56dp, converted to pixels, with a transparent background.
        int toolbarHeight = (int) DisplayUtils.dpToPx(56.0F);
        toolbar.setMinimumHeight(toolbarHeight);
        toolbar.getLayoutParams().height = toolbarHeight;
        toolbar.requestLayout();
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // Anchor 0 removes the BELOW rule, so the WebView extends under the transparent toolbar.
        layoutParams.addRule(RelativeLayout.BELOW, 0);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Only multi-pane layouts recolor the system bars; exceptions are swallowed.
                if (isMultiPaneLayout()) {
                    setStatusBarColor(getResources().getColor(R.color.color_grey_18));
                    setNavigationBarColor(getResources().getColor(android.R.color.black));
                }
            } catch (Exception e) {
            }
        }
    }

    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(color);
            }
        }
    }

    private void setNavigationBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setNavigationBarColor(color);
            }
        }
    }

    /**
     * Each value is parsed as hex and forced opaque, e.g. "1a2b3c" gives 0x1A2B3C and then
     * 0xFF1A2B3C. Empty or unparsable strings keep -1 and are skipped, as is a parsed "-1";
     * eight-digit values above 7fffffff overflow the int parse and are ignored too. Any alpha that
     * is given is discarded.
     */
    private void applyHexColors(String statusBarStr, String toolbarStr) {
        if (!TextUtils.isEmpty(statusBarStr)) {
            int color = -1;
            try {
                color = Integer.valueOf(statusBarStr, 16);
            } catch (Exception e) {
            }
            if (color != -1) {
                setStatusBarColor((color & 0xFFFFFF) | 0xFF000000);
            }
        }

        if (!TextUtils.isEmpty(toolbarStr)) {
            int color = -1;
            try {
                color = Integer.valueOf(toolbarStr, 16);
            } catch (Exception e) {
            }
            if (color != -1) {
                setToolbarTextColor((color & 0xFFFFFF) | 0xFF000000);
            }
        }
    }

    private void setToolbarTextColor(int color) {
        toolbar.setTitleTextColor(color);
        tintNavigationIcon(color);
    }

    private void tintNavigationIcon(int color) {
        Drawable navIcon = toolbar.getNavigationIcon();
        if (navIcon != null) {
            // MULTIPLY tints the icon's existing pixels with the given color.
            navIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Single-pane (phone) layouts are locked to portrait.
        if (!isMultiPaneLayout()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.bulk_notification_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        errorText = (TextView) findViewById(R.id.webview_error_text);
        buyButton = (Button) findViewById(R.id.buttonBuy);

        // The WebView client and settings must be in place before anything is loaded below.
        setupWebView();

        // Handle tapping of the connection error message
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadErrorPage();
            }
        });

        Intent intent = getIntent();
        showErrorOnWarning = intent.getBooleanExtra("show_error_on_warning", false);

        // A fresh start loads content; on re-creation the WebView's saved history is restored
        // instead.
        if (savedInstanceState == null) {
            loadInitialContent();
        } else {
            webView.restoreState(savedInstanceState);
        }

        // Assigned after the initial load, so it serves only later reloads.
        targetUrl = getTargetScreen();

        setupToolbar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate restores.
        webView.saveState(outState);
    }

}
