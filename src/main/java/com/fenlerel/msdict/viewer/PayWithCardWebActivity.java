/*
 * Hosts a card-payment checkout page in a WebView and turns what the page reports into an activity
 * result for the caller. The checkout URL is built from the billing price, device id, stored
 * nonce, SKU and dictionary name, passed through TlsSocketFactory redirect resolution, and the
 * final address is loaded in onRedirectResolved. When a page finishes, onPageLoaded reads its URL
 * fragment as a command: recolor bars, note the CVV dialog, store a nonce, or finish with a
 * result. Load errors and the polling TimeoutThread both end in onLoadError, which either shows a
 * tappable retry message when offline or finishes with code 50.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.billing.ProductPrice;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.net.tls.TlsSocketFactory;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Result codes put in RESPONSE_CODE, each with RESULT_OK: 0 purchase succeeded, 1 cancelled by
 * back, 6 result without a transaction id, 50 page failed to load.
 */
public class PayWithCardWebActivity extends ThemeActivity implements TlsSocketFactory.RedirectCallback
{

	protected ProgressBar progressBar;
	protected TextView errorText;
	/**
	 * Set when a load fails while offline; onPageLoaded keeps the error text visible if that same
	 * URL later finishes.
	 */
	protected String failedUrl;
	protected boolean showErrorOnWarning;

	private WebView webView;
	private Toolbar toolbar;
	private String initialUrl;

	/**
	 * Started in onCreate; cancelled on full progress, on any load error and in onDestroy, and a
	 * cancelled thread never resumes.
	 */
	private TimeoutThread timeoutThread;
	/**
	 * Also guards the Time_Out_Page event in onLoadError, so at most one of Page_Loaded and
	 * Time_Out_Page is logged per activity.
	 */
	private boolean pageLoadedLogged;
	private boolean errorLogged;
	private boolean timeoutLoggedPayment;
	/**
	 * Once the page has sent its colors, onLoadError stops showing errors or finishing, so later
	 * subresource failures do not end the checkout.
	 */
	private boolean colorsReceived;
	/**
	 * While true, back steps through WebView history instead of cancelling; each finished page
	 * clears it unless its fragment reports the CVV dialog again.
	 */
	private boolean cvvDialogShown;

	/**
	 * Format expected for the createTime query parameter, read in the default locale and time
	 * zone.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private PurchaseData parsePurchase(Uri uri, String redirectUrl)
	{
		if (uri == null)
			return null;

		String transactionId = uri.getQueryParameter("transactionId");
		String createTime = uri.getQueryParameter("createTime");

		if (transactionId == null)
			return null;

		PurchaseData data = new PurchaseData();

		// A missing createTime leaves purchaseTime null, while an unparseable one becomes the
		// current time (see parseDate).
		data.purchaseTime = parseDate(createTime);
		data.transactionId = transactionId;

		Uri u = null;
		try
		{
			// A parse failure leaves u null, which yields a null SKU rather than an exception.
			u = Uri.parse(redirectUrl);
		}
		catch (Throwable t)
		{
		}

		data.inAppSku =
				u == null ?
						null :
						u.getQueryParameter("inapp");


		return data;
	}

	private Date parseDate(String s)
	{
		if (s == null)
			return null;

		try
		{
			return dateFormat.parse(s);
		}
		catch(Throwable t)
		{
		}

		return new Date();
	}

	/**
	 * MULTIPLY scales each icon pixel by the color, so white becomes the given color and
	 * transparent areas stay transparent.
	 */
	private void tintNavigationIcon(int color)
	{
		Drawable backDrawable = toolbar.getNavigationIcon();
		if (backDrawable != null)
		{
			backDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
	}

	private void setNavigationBarColor(int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();
			if (window != null)
				window.setNavigationBarColor(color);
		}
	}

	private void setStatusBarColor(int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			if (window != null)
				window.setStatusBarColor(color);
		}
	}

	private void setToolbarTextColor(int color)
	{
		toolbar.setTitleTextColor(color);
		tintNavigationIcon(color);
	}

	/**
	 * Each argument is six hex digits without '#', and alpha is forced opaque: "1A2B3C" gives
	 * 0xFF1A2B3C. -1 marks a failed parse, so text that is not hex or overflows an int, such as
	 * "FFFFFFFF", leaves that color unchanged.
	 */
	private void applyColors(String statusBarColor, String toolbarTextColor)
	{
		if (!TextUtils.isEmpty(statusBarColor))
		{
			int color = -1;
			try
			{
				color = Integer.valueOf(statusBarColor, 16);
			}
			catch (Exception t)
			{
			}

			if (color != -1)
				setStatusBarColor(0xFF000000 | (0x00FFFFFF & color));
		}

		if (!TextUtils.isEmpty(toolbarTextColor))
		{
			int color = -1;
			try
			{
				color = Integer.valueOf(toolbarTextColor, 16);
			}
			catch (Exception t)
			{
			}

			if (color != -1)
				setToolbarTextColor(0xFF000000 | (0x00FFFFFF & color));
		}
	}

	/**
	 * True for any non-empty error parameter, which makes the caller keep the activity open; only
	 * payment, client and timeout log analytics, each event at most once per activity.
	 */
	private boolean handleErrorUri(Uri uri)
	{
		if (uri == null)
			return false;

		String errorType = uri.getQueryParameter("error");

		if ("payment".equals(errorType) ||
				"client".equals(errorType))
		{
			if (!errorLogged)
			{
				AnalyticsHelper.logPaymentCard(this, "Error");
				errorLogged = true;
			}
			return true;
		}

		if ("timeout".equals(errorType))
		{
			if (!timeoutLoggedPayment)
			{
				AnalyticsHelper.logPaymentCard(this, "Time_Out_Payment");
				timeoutLoggedPayment = true;
			}
			return true;
		}

		return errorType != null && !errorType.isEmpty();
	}

	/**
	 * Returns "&nonce=<url-encoded value>" for the nonce saved by a request message, or an empty
	 * string when none is stored or encoding fails.
	 */
	private String getNonceParam()
	{
		Context context = this;

		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(context);

		String nonce = sp.getString("nonce", "");
		if (!TextUtils.isEmpty(nonce))
		{
			try
			{
				nonce = URLEncoder.encode(nonce, "UTF-8");
			}
			catch(Throwable t)
			{
				nonce = "";
			}
		}

		nonce = !TextUtils.isEmpty(nonce) ?
			"&nonce=" + nonce:
			nonce;

		return nonce;
	}

	/**
	 * Builds the checkout query from the current price, e.g. 4990000 price micros becomes
	 * amount=4.99 via float division. With no product price, amount, currency and inapp are sent
	 * empty.
	 */
	private String buildPaymentUrl()
	{
		String url = getString(R.string.payment_url_card);

		String amount = "?amount=";
		String currency = "&currency=";

		ProductPrice productPrice = BillingManager.getProductPrice();

		if (productPrice != null)
		{
			amount += productPrice.getPriceMicros() / 1000000.0f;
			currency += productPrice.getCurrencyCode();
		}

		// initialize must run before getInstance so the device id is available.
		LicenseManager.initialize(this);

		String id = "&id=" +
				LicenseManager.getInstance().getDeviceId();

		String nonce =
				getNonceParam();

		String inApp = "&inapp=" + (productPrice != null ? productPrice.getSku() : "");
		// Only spaces are removed from the dictionary name before it is appended.
		String name = "&name=" +
				DictionaryManager.getInstance(this).getDictionaryName().replace(" ", "");

		// amount carries the '?' and so must come first; every later parameter starts with '&'.
		String resultUrl =
				url + amount + currency + "&lang=en" + id + nonce + inApp + name;


		return resultUrl;
	}

	/**
	 * Returns whether the visibility actually changed.
	 */
	private boolean hideProgressBar()
	{
		if (progressBar != null && progressBar.getVisibility() != View.GONE)
		{
			progressBar.setVisibility(View.GONE);
			return true;
		}
		return false;
	}


	/**
	 * Makes the toolbar a 56dp transparent overlay; removing the BELOW rule lets the web view
	 * extend underneath it.
	 */
	private void setupToolbar()
	{
		final int tbHeight = (int) DisplayUtils.dpToPx(56);
		toolbar.setMinimumHeight(tbHeight);
		ViewGroup.LayoutParams toolbarParams = toolbar.getLayoutParams();
		toolbarParams.height = tbHeight;
		toolbar.requestLayout();
		toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) webView.getLayoutParams();

		layoutParams.addRule(RelativeLayout.BELOW, 0);

		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_grey_17), PorterDuff.Mode.MULTIPLY);

		// A tap anywhere on the toolbar acts as back, not only on the navigation icon.
		toolbar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				if (isMultiPane())
				{
					setStatusBarColor(getResources().getColor(R.color.color_grey_18));
					setNavigationBarColor(getResources().getColor(android.R.color.black));
				}
			}
			catch(Exception ex)
			{
			}
		}
	}

	/**
	 * Blanking the page keeps the offline error text visible, because onPageLoaded and
	 * hideErrorMessage ignore about:blank.
	 */
	private void clearWebPage()
	{
		if(webView != null)
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				webView.clearView();
			}
			else
			{
				webView.loadUrl("about:blank");
			}
		}
	}

	/**
	 * Clearing translucency and enabling system bar drawing lets later setStatusBarColor calls
	 * take effect; onCreate runs this before super.onCreate.
	 */
	private void makeStatusBarTransparent()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();
			if (window != null)
			{
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			}
		}
	}

	private void finishWithErrorCode()
	{
		Intent intent = new Intent();
		intent.putExtra("RESPONSE_CODE", 50);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * JavaScript is enabled for the checkout page. The chrome client, and with it progress-driven
	 * timeout cancellation, is attached only when the show_progress_bar extra is true.
	 */
	private void setupWebView()
	{
		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);

		if(supportsZoom())
		{
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
		}

		webView.setWebViewClient(new PageClient());

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLayoutAlgorithm(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
				WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING :
				WebSettings.LayoutAlgorithm.NORMAL);

		if (shouldShowProgressBar())
		{
			showProgressBar();
			webView.setWebChromeClient(new ProgressChromeClient());
		}
	}

	private boolean showProgressBar()
	{
		if (shouldShowProgressBar() && progressBar != null && progressBar.getVisibility() != View.VISIBLE)
		{
			progressBar.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	public void hideErrorMessage(String url)
	{
		if (errorText != null && !"about:blank".equals(url))
		{
			errorText.setVisibility(View.GONE);
		}
	}

	protected boolean supportsZoom()
	{
		return true;
	}


	public void onPageLoaded(String url)
	{
		if (isFinishing())
			return;

		if ("about:blank".equals(url))
			return;

		if(!DeviceUtils.isOnline(PayWithCardWebActivity.this))
			return;

		if(progressBar != null)
			hideProgressBar();

		// Hides the error text unless this finish is the same URL that failed while offline.
		if ((failedUrl == null || !failedUrl.equals(url))&& errorText != null)
			errorText.setVisibility(View.GONE);

		failedUrl = null;
		cvvDialogShown = false;

		if (!pageLoadedLogged)
		{
			AnalyticsHelper.logPaymentCard(this, "Page_Loaded");
			pageLoadedLogged = true;
		}

		// The payment page reports its state through the URL fragment
		Uri redirectUrl = null;
		// A page whose fragment is missing or not parseable ends processing here.
		URL u = null;

		try
		{
			u = new URL(url);
		}
		catch (Throwable t)
		{
		}

		if (u == null)
			return;

		// The fragment is parsed as its own URI, so it needs a // authority to carry a command:
		// #//colors?statusBar=1A2B3C gives host colors.
		String ref = u.getRef();

		try
		{
			redirectUrl = Uri.parse(ref);
		}
		catch (Throwable t)
		{
		}

		if (redirectUrl == null)
			return;

		String host = redirectUrl.getHost();

		if ("colors".equals(host))
		{
			colorsReceived = true;
			applyColors(redirectUrl.getQueryParameter("statusBar"), redirectUrl.getQueryParameter("toolbarTextColor"));
		}
		else if ("dialog".equals(host))
		{
			String dialogType = redirectUrl.getQueryParameter("type");
			if ("cvv".equals(dialogType))
			{
				// Opaque mid-grey tint marks the icon while the CVV dialog is open.
				tintNavigationIcon(0xFF808080);
				cvvDialogShown = true;
			}
		}
		else if ("request".equals(host))
		{
			// The stored nonce reaches the server via getNonceParam on the next URL build;
			// initialUrl already built in onCreate keeps the old value.
			String nonce = redirectUrl.getQueryParameter("nonce");
			if (nonce != null && !nonce.isEmpty())
			{
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString("nonce", nonce);
				editor.apply();
			}
		}
		else if ("result".equals(host))
		{
			// A result carrying an error parameter leaves the activity open on the page instead of
			// finishing.
			if (handleErrorUri(redirectUrl))
				return;

			PurchaseData purchaseData = parsePurchase(redirectUrl, url);

			if (purchaseData != null)
			{
				AnalyticsHelper.logPaymentCard(this, "Successful");

				Intent intent = new Intent();
				intent.putExtra("RESPONSE_CODE", 0);
				// PurchaseData is Serializable so it can travel as an intent extra.
				intent.putExtra("INAPP_PURCHASE_DATA", purchaseData);
				setResult(Activity.RESULT_OK, intent);
			}
			else
			{

				if (!errorLogged)
				{
					AnalyticsHelper.logPaymentCard(this, "Error");
					errorLogged = true;
				}

				Intent intent = new Intent();
				intent.putExtra("RESPONSE_CODE", 6);
				setResult(Activity.RESULT_OK, intent);
			}

			finish();
		}
	}

	public void onPageStartedHook()
	{
	}

	/**
	 * The URL goes through TlsSocketFactory.resolveRedirects, and the WebView is loaded later in
	 * onRedirectResolved. HTML from the html_to_load extra is base64-encoded from UTF-8 bytes for
	 * loadData.
	 */
	protected void loadPaymentPage()
	{
		String url = buildPaymentUrl();
		if (!TextUtils.isEmpty(url))
			TlsSocketFactory.resolveRedirects(url, this);
		else
		{
			String htmlToLoad = getIntent().getStringExtra("html_to_load");
			if (!TextUtils.isEmpty(htmlToLoad))
			{
				String encoded = Base64.encodeToString(htmlToLoad.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING);
				webView.loadData(encoded, "text/html; charset=utf-8", "base64");
			}
		}
	}

	protected boolean shouldShowProgressBar()
	{
		return getIntent().getBooleanExtra("show_progress_bar", false);
	}

	protected void cancelTimeout()
	{
		if (timeoutThread != null)
			timeoutThread.cancel();
	}

	/**
	 * Returning false lets the WebView load every navigation itself; the hook only makes the view
	 * visible.
	 */
	public boolean onNavigate(WebView view, String url)
	{
		webView.setVisibility(View.VISIBLE);
		return false;
	}

	public boolean isMultiPane()
	{
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	/**
	 * Offline before colors arrive: shows retryable error text and blanks the page. Online before
	 * colors: finishes with code 50, and code -100 from TimeoutThread logs Time_Out_Page if no
	 * page has loaded. After colors: errors only stop the timeout.
	 */
	public void onLoadError(int errorCode, String description, String failingUrl)
	{
		if (timeoutThread != null)
			timeoutThread.cancel();

		if (!colorsReceived && !DeviceUtils.isOnline(this))
		{
			final String text = getResources().getString(R.string.msg_network_unavailable_title);

			if (errorText != null)
			{
				errorText.setText(text);
				errorText.setVisibility(View.VISIBLE);
			}

			if(progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}

			failedUrl = failingUrl;

			clearWebPage();
		}
		else if (!colorsReceived)
		{
			if (errorCode == -100 && !pageLoadedLogged)
			{
				AnalyticsHelper.logPaymentCard(this, "Time_Out_Page");
				pageLoadedLogged = true;
			}

			finishWithErrorCode();
		}
	}


	private class PageClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			onPageLoaded(url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			onPageStartedHook();
			hideErrorMessage(url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			onLoadError(errorCode, description, failingUrl);
		}

		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// API 23+ path; a null request or URL gives a null failing URL, and a null error is
			// reported as code -1.
			String failingUrl = (request != null && request.getUrl() != null) ?
					request.getUrl().toString() :
					null;

			onLoadError(error == null ? -1 : error.getErrorCode(), error != null ? error.getDescription().toString() : null, failingUrl);
		}

		/**
		 * Called for HTTP error responses of any resource, subresources included; the status stays
		 * -1 and the URL null before Lollipop.
		 */
		@Override
		public void onReceivedHttpError(
				WebView view,
				WebResourceRequest request,
				WebResourceResponse errorResponse)
		{
			int statusCode = -1;
			String description = null;
			String url = null;

			if (errorResponse != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				statusCode = errorResponse.getStatusCode();
				description = errorResponse.getReasonPhrase();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				try
				{
					url = request.getUrl().toString();
				}
				catch(Exception e)
				{
				}
			}

			onLoadError(statusCode, description, url);
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Reports code -11. The default super implementation cancels the load, so the page is
			// not shown over a certificate error.
			onLoadError(-11, "SSL error", error.getUrl());
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public WebResourceResponse
		shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Both overloads defer to super whenever onNavigate returns false.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			boolean result = onNavigate(view, request.getUrl().toString());
			return result ? result : super.shouldOverrideUrlLoading(view, request);
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(
				WebView view,
				String url)
		{
			boolean result = onNavigate(view, url);
			return result ? result : super.shouldOverrideUrlLoading(view, url);
		}
	}

	private class ProgressChromeClient extends WebChromeClient
	{
		/**
		 * Returning true marks page console messages as handled so they are not passed on.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress)
		{
			// Reaching 100 cancels the timeout, so after the first full load only errors can
			// finish the activity.
			if (progress < 100)
			{
				showProgressBar();
				onLoadingStarted();
			}
			else
			{
				hideProgressBar();
				cancelTimeout();
			}
		}
	}

	/**
	 * Polls every 2 seconds against the web_checkout_timeout seconds from remote config. With 30,
	 * the first check after 30000 ms has elapsed fires, roughly 30 to 32 seconds after start.
	 */
	private class TimeoutThread extends Thread
	{

		/**
		 * Volatile because resetStartTime runs on the UI thread while run reads it on this thread;
		 * cancelled is shared the same way.
		 */
		private volatile long startTime;
		private volatile boolean cancelled;
		private int timeoutSeconds;

		private TimeoutThread()
		{
			cancelled = false;

			FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			timeoutSeconds = (int) remoteConfig.getLong("web_checkout_timeout");
		}

		/**
		 * The timeout is handled on the UI thread, and startTime is zeroed first so the check in
		 * run never fires again for this thread.
		 */
		private void notifyTimeout()
		{
			if (isFinishing())
				return;

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					resetStartTime();
					onLoadError(-100, null, null);
				}
			});
		}

		private void resetStartTime()
		{
			startTime = 0L;
		}

		private void cancel()
		{
			cancelled = true;
		}

		/**
		 * Swallows any throwable from interrupting so onDestroy can call it without guarding.
		 */
		@Override
		public void interrupt()
		{
			try
			{
				super.interrupt();
			}
			catch (Throwable t)
			{
			}
		}

		@Override
		public void run()
		{
			startTime = System.currentTimeMillis();

			// sleep clears the interrupt status when it throws, so after an interrupt the loop
			// exits through cancelled; onDestroy sets it before interrupting.
			while (!cancelled && !isInterrupted())
			{
				try
				{
					if (startTime != 0L && System.currentTimeMillis() - startTime > timeoutSeconds * 1000L)
					{
						notifyTimeout();
					}
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
				}
			}

		}

	}


	protected void onLoadingStarted()
	{
	}

	/**
	 * Reloads initialUrl directly, without redirect resolution, and assumes errorText and webView
	 * are still set.
	 */
	protected void retryLoad()
	{
		errorText.setVisibility(View.GONE);
		showProgressBar();
		webView.loadUrl(initialUrl);
	}

	@Override
	public void onRedirectResolved(String redirect)
	{
		if (webView != null && !this.isFinishing())
		{
			try
			{
				webView.loadUrl(redirect);
			}
			catch (Throwable t)
			{
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		if (cvvDialogShown)
		{
			if (webView != null && webView.canGoBack())
				webView.goBack();
		}
		else
		{
			AnalyticsHelper.logPaymentCard(this, "Cancelled");
			Intent intent = new Intent();
			intent.putExtra("RESPONSE_CODE", 1);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		makeStatusBarTransparent();

		super.onCreate(savedInstanceState);

		if (!isMultiPane())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.activity_pay_with_card);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
		errorText = (TextView) findViewById(R.id.webview_error_text);

		setupWebView();

		errorText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				retryLoad();
			}
		});

		showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);

		if (savedInstanceState == null)
			loadPaymentPage();
		else
			webView.restoreState(savedInstanceState);

		// Built again independently of loadPaymentPage so retryLoad has a URL even after state
		// restoration.
		initialUrl = buildPaymentUrl();
		pageLoadedLogged = false;
		errorLogged = false;
		timeoutLoggedPayment = false;

		setupToolbar();

		// Started on every creation, including restores, so each instance gets its own timeout
		// window.
		timeoutThread = new TimeoutThread();
		timeoutThread.start();
	}

	@Override
	public void onDestroy()
	{
		// The WebView is destroyed and nulled before stopping the thread; a late
		// onRedirectResolved then skips loading.
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}

		if (timeoutThread != null)
		{
			timeoutThread.cancel();
			timeoutThread.interrupt();
			timeoutThread = null;
		}
		super.onDestroy();
	}


	@Override
	public void onPause()
	{
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onResume()
	{
		webView.onResume();
		// Returning to the activity with the error text showing triggers an automatic retry.
		if(errorText.getVisibility() == View.VISIBLE)
			retryLoad();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}


	/**
	 * Filled by parsePurchase; transactionId is non-null, while inAppSku and purchaseTime may be
	 * null.
	 */
	public static class PurchaseData implements Serializable
	{
		public String inAppSku;
		public String transactionId;
		public Date purchaseTime;
	}
}
