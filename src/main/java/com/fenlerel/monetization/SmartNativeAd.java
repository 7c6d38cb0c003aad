/*
 * A frame layout that shows one native ad, choosing the ad network from an order read from
 * Firebase Remote Config and moving to the next network when one has no configured id or fails to
 * load. showNextAd marks an ad as requested, reads the order and calls loadAdOfType, which picks a
 * network through resolveAdType and getNextAdNetwork and starts an AdMob or Facebook request. The
 * inner listeners fill an inflated layout when the ad arrives, report it to the
 * SmartNativeAdListener with the network name, and on failure call loadAdOfType with their own
 * network so the next entry in the order is tried. The adRequested flag, set by showNextAd and
 * cleared by hideAd, gates new requests, retries and the showing of AdMob content, AdMob install
 * and Facebook results.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.g;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class SmartNativeAd extends FrameLayout {

	/**
	 * Host callback: onAdLoaded3 receives the loaded ad object with "admob" or "facebook" as its
	 * type, and onAdUnavailable is called when the resolved network is "none" or the screen is too
	 * small.
	 */
	public interface SmartNativeAdListener {
		public void onAdLoaded3(Object ad, String adType);

		public void onAdUnavailable();
	}

	/**
	 * Receives the results of one AdMob request; loadAdmobAd creates a fresh instance for each
	 * request after releasing the ads held by the previous one.
	 */
	private class AdmobListener extends AdListener implements
			NativeAppInstallAd.OnAppInstallAdLoadedListener,
			NativeContentAd.OnContentAdLoadedListener,
			UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
		/**
		 * Kept so that releaseAds can destroy these ads when the next request is made or when
		 * destroyAds runs.
		 */
		private NativeAppInstallAd installAd;
		private NativeContentAd contentAd;
		private Context context;

		private AdmobListener(Context context) {
			this.context = context;
		}

		private void releaseAds() {
			if (contentAd != null) {
				contentAd.destroy();
			}
			if (installAd != null) {
				installAd.destroy();
			}
		}

		/**
		 * Hides both child layouts and clears admobView first, then attaches the new view only
		 * while an ad is still requested, so a result arriving after hideAd is dropped.
		 */
		private void showAdView(View adView) {
			hideAdViews();
			admobView.removeAllViews();
			if (isAdRequested()) {
				admobView.setVisibility(View.VISIBLE);
				admobView.addView(adView);
			}
		}

		/**
		 * Passing "admob" makes getNextAdNetwork step to the entry after admob: with order
		 * "admob-facebook" the retry goes to facebook, and a later failure there resolves to
		 * "none", which hides the ad. No retry happens once hideAd has cleared the flag.
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			if (isAdRequested()) {
				loadAdOfType(context, "admob");
			}
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
		}

		/**
		 * The layout is inflated against admobView without attaching it, so it gets admobView's
		 * layout params; showAdView attaches it later.
		 */
		@Override
		public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
			installAd = ad;
			// Inflates the layout holding the NativeAppInstallAdView.
			View adView = LayoutInflater.from(context).inflate(
					R.layout.article_native_admob_install,
					admobView, false);
			NativeAppInstallAdView installAppView = (NativeAppInstallAdView) adView
					.findViewById(R.id.ad_install_native);
			ImageView image = (ImageView) installAppView
					.findViewById(R.id.imageLarge);
			TextView title = (TextView) installAppView
					.findViewById(R.id.ad_install_text_headline);
			ImageView icon = (ImageView) installAppView
					.findViewById(R.id.ad_install_image_icon);
			Button button = (Button) installAppView
					.findViewById(R.id.ad_install_button);
			TextView price = (TextView) installAppView
					.findViewById(R.id.ad_install_text_price);
			RatingBar rating = (RatingBar) installAppView
					.findViewById(R.id.ad_install_rating);

			// Only the first image is shown, and a missing list or null entry leaves the image
			// view as inflated.
			List<NativeAd.Image> images = ad.getImages();
			if (images != null && images.size() > 0) {
				NativeAd.Image img = images.get(0);
				if (img != null) {
					image.setImageDrawable(img.getDrawable());
				}
			}
			title.setText(ad.getHeadline());
			icon.setImageDrawable(ad.getIcon().getDrawable());
			button.setText(ad.getCallToAction());
			// A null price leaves the price view as inflated; an empty price is shown as the
			// upper-cased "free" string.
			CharSequence priceText = ad.getPrice();
			if (priceText != null) {
				if (priceText.length() > 0) {
					price.setText(priceText);
				} else {
					price.setText(context.getString(
							R.string.free).toUpperCase());
				}
			}
			// The rating goes through its string form, e.g. 4.5 becomes "4.5" and then 4.5f;
			// INVISIBLE keeps the bar's space in the layout when there is no rating.
			if (ad.getStarRating() != null) {
				rating.setVisibility(View.VISIBLE);
				rating.setRating(Float.valueOf(ad.getStarRating().toString()));
			} else {
				rating.setVisibility(View.INVISIBLE);
			}

			// Assign native ad object to the native view.
			installAppView.setHeadlineView(title);
			installAppView.setImageView(image);
			installAppView.setIconView(icon);
			installAppView.setCallToActionView(button);
			installAppView.setPriceView(price);
			installAppView.setStarRatingView(rating);
			// The ad is set after every asset view is registered, so that all of them are tracked.
			installAppView.setNativeAd(ad);

			showAdView(adView);

			// Here the view is shown before the listener hears of it, unlike the content ad path
			// below.
			if (listener != null) {
				listener.onAdLoaded3(ad, "admob");
			}
		}

		/**
		 * Inflates the content layout with no parent and binds image, logo, headline, call to
		 * action and advertiser views before filling them from the ad.
		 */
		@Override
		public void onContentAdLoaded(NativeContentAd ad) {
			contentAd = ad;
			View adView = LayoutInflater.from(context).inflate(
					R.layout.article_native_admob_content, null);
			NativeContentAdView contentAppView = (NativeContentAdView) adView
					.findViewById(R.id.native_ad_layout);
			contentAppView
					.setImageView(contentAppView
							.findViewById(R.id.imageLarge));
			contentAppView.setLogoView(contentAppView
					.findViewById(R.id.ad_content_icon));
			contentAppView.setHeadlineView(contentAppView
					.findViewById(R.id.ad_content_text_headline));
			contentAppView.setCallToActionView(contentAppView
					.findViewById(R.id.ad_content_button));
			contentAppView.setAdvertiserView(contentAppView
					.findViewById(R.id.ad_content_text_advertiser));

			List<NativeAd.Image> images = ad.getImages();
			if (images != null && images.size() > 0) {
				NativeAd.Image img = images.get(0);
				if (img != null) {
					((ImageView) contentAppView.getImageView())
							.setImageDrawable(img.getDrawable());
				}
			}

			((TextView) contentAppView.getHeadlineView()).setText(ad
					.getHeadline());
			((TextView) contentAppView.getCallToActionView()).setText(ad
					.getCallToAction());
			((TextView) contentAppView.getAdvertiserView()).setText(ad
					.getAdvertiser());
			// Without a logo the view is GONE, so it takes no space.
			NativeAd.Image logo = ad.getLogo();
			if (logo != null) {
				((ImageView) contentAppView.getLogoView())
						.setVisibility(View.VISIBLE);
				((ImageView) contentAppView.getLogoView())
						.setImageDrawable(logo.getDrawable());
			} else {
				((ImageView) contentAppView.getLogoView())
						.setVisibility(View.GONE);
			}
			contentAppView.setNativeAd(ad);

			if (listener != null) {
				listener.onAdLoaded3(ad, "admob");
			}

			showAdView(adView);
		}

		/**
		 * The previous unified view is destroyed and removed so the frame holds at most one. The
		 * new view is added straight to this frame rather than to admobView, so hideAdViews does
		 * not hide it, and this path does not check isAdRequested.
		 */
		@Override
		public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
			if (unifiedAdView != null) {
				unifiedAdView.destroy();
				removeView(unifiedAdView);
			}

			unifiedAdView = createUnifiedAdView(context);

			addView(unifiedAdView);

			// Assets are filled after the view is added to the frame; the listener is told last.
			populateUnifiedAdView(context, ad, unifiedAdView);

			if (listener != null) {
				listener.onAdLoaded3(ad, "admob");
			}
		}
	}

	/**
	 * Receives the results of one Facebook request; loadFacebookAd creates a new instance for each
	 * request.
	 */
	private class FacebookListener implements com.facebook.ads.AdListener {
		private Context context;

		private FacebookListener(Context context) {
			this.context = context;
		}

		/**
		 * Fills facebookView from the assets of facebookAd. Each step sits in its own
		 * NullPointerException catch that logs a numbered "NativeFacebookListener.onAdLoaded"
		 * event and goes on, so one failing lookup or asset skips only that step.
		 */
		@Override
		public void a(Ad ad) {
			try {
				try {
					hideAdViews();
				} catch (NullPointerException exc) {
					AnalyticsHelper.logSimpleEvent(context,
							"NativeFacebookListener.onAdLoaded.1");
				}

				// After hideAd has cleared the flag the method stops here, leaving both child
				// layouts hidden.
				if (!isAdRequested()) {
					return;
				}
				if (facebookView != null) {
					try {
						facebookView.setVisibility(View.VISIBLE);
					} catch (NullPointerException exc) {
						AnalyticsHelper.logSimpleEvent(context,
								"NativeFacebookListener.onAdLoaded.2");
					}
					// Left null when a lookup fails, so later steps touching that view land in
					// their own catch and log instead of stopping the rest.
					ImageView imageLarge = null;
					ImageView imageIcon = null;
					Button buttonCTA = null;
					TextView title = null;
					TextView body = null;
					LinearLayout linearAdChoices = null;
					try {
					imageLarge = (ImageView) facebookView
							.findViewById(R.id.imageLarge);
					} catch (NullPointerException exc) {
						AnalyticsHelper.logSimpleEvent(context,
								"NativeFacebookListener.onAdLoaded.27");
					}
					try {
					imageIcon = (ImageView) facebookView
							.findViewById(R.id.imageIcon);
					} catch (NullPointerException exc) {
						AnalyticsHelper.logSimpleEvent(context,
								"NativeFacebookListener.onAdLoaded.3");
					}
					try {
					buttonCTA = (Button) facebookView
							.findViewById(R.id.buttonCallToAction);
					} catch (NullPointerException exc) {
						AnalyticsHelper.logSimpleEvent(context,
								"NativeFacebookListener.onAdLoaded.4");
					}
					try {
					title = (TextView) facebookView
							.findViewById(R.id.textTitle);
					} catch (NullPointerException exc) {
						AnalyticsHelper.logSimpleEvent(context,
								"NativeFacebookListener.onAdLoaded.5");
					}
					try {
					body = (TextView) facebookView
							.findViewById(R.id.textBody);
					} catch (NullPointerException exc) {
						AnalyticsHelper.logSimpleEvent(context,
								"NativeFacebookListener.onAdLoaded.6");
					}
					try {
					linearAdChoices = (LinearLayout) facebookView
							.findViewById(R.id.linearAdChoices);
					} catch (NullPointerException exc) {
						AnalyticsHelper.logSimpleEvent(context,
								"NativeFacebookListener.onAdLoaded.7");
					}
					// Assets come from the facebookAd field, while the listener below gets the ad
					// passed to this method.
					if (facebookAd != null) {
						try {
						facebookAd.s();
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.8");
						}
						com.facebook.ads.NativeAd.Image adCoverImage = null;
						com.facebook.ads.NativeAd.Image adIcon = null;
						try {
						adCoverImage = facebookAd.e();
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.28");
						}
						try {
						com.facebook.ads.NativeAd.downloadAndDisplayImage(adCoverImage, imageLarge);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.29");
						}
						try {
						adIcon = facebookAd.d();
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.9");
						}
						try {
						com.facebook.ads.NativeAd.downloadAndDisplayImage(adIcon, imageIcon);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.10");
						}
						try {
						buttonCTA.setText(facebookAd.h());
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.11");
						}

						String adTitle = null;
						try {
						adTitle = facebookAd.f();
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.12");
						}
						// Line counts balance title and body: a 24-character title gets two title
						// lines and one body line, a 12-character title one title line and two
						// body lines. An empty title leaves the title text and both limits as they
						// were.
						if (!TextUtils.isEmpty(adTitle)) {
							if (adTitle.length() > 20) {
								try {
								title.setMaxLines(2);
								} catch (NullPointerException exc) {
									AnalyticsHelper.logSimpleEvent(context,
											"NativeFacebookListener.onAdLoaded.13");
								}
								try {
								body.setMaxLines(1);
								} catch (NullPointerException exc) {
									AnalyticsHelper.logSimpleEvent(context,
											"NativeFacebookListener.onAdLoaded.14");
								}
							} else {
								try {
								title.setMaxLines(1);
								} catch (NullPointerException exc) {
									AnalyticsHelper.logSimpleEvent(context,
											"NativeFacebookListener.onAdLoaded.15");
								}
								try {
								body.setMaxLines(2);
								} catch (NullPointerException exc) {
									AnalyticsHelper.logSimpleEvent(context,
											"NativeFacebookListener.onAdLoaded.16");
								}
							}
							
							try {
							title.setText(adTitle);
							} catch (NullPointerException exc) {
								AnalyticsHelper.logSimpleEvent(context,
										"NativeFacebookListener.onAdLoaded.17");
							}
						}
						// The body is set whether or not a title was shown.
						try {
						body.setText(facebookAd.g());
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.18");
						}

						// The AdChoices view replaces whatever linearAdChoices held, so repeated
						// loads into the same layout do not stack them.
						AdChoicesView adChoicesView = null;
						try {
						adChoicesView = new AdChoicesView(context,
								facebookAd, true);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.19");
						}
						try {
						linearAdChoices.removeAllViews();
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.20");
						}
						try {
						linearAdChoices.addView(adChoicesView);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.21");
						}

						// Image, icon, button, title and body are registered as the clickable
						// parts of facebookView.
						List<View> clickableViews = new ArrayList<View>();
						try {
						clickableViews.add(imageLarge);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.22");
						}
						try {
						clickableViews.add(imageIcon);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.22");
						}
						try {
						clickableViews.add(buttonCTA);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.23");
						}
						try {
						clickableViews.add(title);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.24");
						}
						try {
						clickableViews.add(body);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.25");
						}
						try {
						facebookAd.registerViewForInteraction(facebookView, clickableViews);
						} catch (NullPointerException exc) {
							AnalyticsHelper.logSimpleEvent(context,
									"NativeFacebookListener.onAdLoaded.26");
						}

						// Reported only when facebookAd was set, with the ad passed to this method
						// and the type "facebook".
						if (listener != null) {
							listener.onAdLoaded3(ad,
									"facebook");
						}
					}
				}
			} catch (NullPointerException exc) {
				// Catches a NullPointerException from any step not wrapped on its own, such as the
				// visibility check or the listener call.
				AnalyticsHelper.logSimpleEvent(context,
						"NativeFacebookListener.onAdLoaded.27");
			}
		}

		/**
		 * Retries with the entry after facebook in the order, e.g. order "facebook-admob" moves on
		 * to admob; only while the ad is still requested.
		 */
		@Override
		public void onError(Ad ad, AdError error) {
			if (isAdRequested()) {
				loadAdOfType(context, "facebook");
			}
		}

		@Override
		public void b(Ad ad) {
		}

		@Override
		public void c(Ad ad) {
		}
	}

	public static List<g> ads = new ArrayList<g>();

	/**
	 * Both ids are read from DictionaryManager once in the constructor and used for every request.
	 */
	private String facebookPlacementId;
	private String admobUnitId;

	/**
	 * The Facebook and AdMob layouts are children added in the constructor; unifiedAdView is added
	 * when a unified AdMob ad arrives.
	 */
	private View facebookView;
	private FrameLayout admobView;
	private UnifiedNativeAdView unifiedAdView;

	private com.facebook.ads.NativeAd facebookAd;
	private AdmobListener admobListener;
	/**
	 * True from showNextAd until hideAd; while true, further showNextAd calls do nothing.
	 */
	private boolean adRequested = false;
	private boolean paused = false;
	private boolean failed = false;
	private SmartNativeAdListener listener;

	/**
	 * -1 means no request yet; otherwise the time in milliseconds used by the 1500 ms request
	 * throttle.
	 */
	private long lastAdmobRequestTime = -1;
	private long lastFacebookRequestTime = -1;

	/**
	 * Network names in the order they are tried, or null when Remote Config gives an empty string.
	 */
	private String adOrder[];

	/**
	 * Both child layouts are added and hidden before the first request. No listener can be set
	 * yet, so a small screen or an unavailable result sends no onAdUnavailable from here.
	 */
	public SmartNativeAd(Context context, AttributeSet attrSet) {
		super(context, attrSet);

		admobUnitId = DictionaryManager.getInstance(context).getBackupPath();
		facebookPlacementId = DictionaryManager.getInstance(context)
				.getLanguageCode();

		facebookView = createFacebookView(context);
		admobView = createAdmobLayout(context);

		addView(facebookView);
		addView(admobView);
		hideAdViews();

		showNextAd(context);
	}

	// Tries up to two networks from the configured order; falls back to
	// "none" when neither of them is available.
	private String resolveAdType(Context context, String type) {
		String nextType = type;
		boolean hasAd = false;
		// At most two entries after type are checked. With order "xyz-admob-facebook" and type
		// "none", the first pass yields "xyz", an unknown name that counts as unavailable, and the
		// second yields "admob", which is used when AdManager.hasAdKey is true.
		for (int i = 0; i < 2 && !hasAd; i++) {
			nextType = getNextAdNetwork(nextType);
			switch (nextType) {
			case "admob":
				hasAd = AdManager.hasAdKey(context);
				break;

			case "facebook":
				hasAd = AdManager.hasAdUnitId(context);
				break;

			// "none" counts as available, so it is returned as is; with a null order
			// getNextAdNetwork hands back the input unchanged, so a "none" start gives "none".
			case "none":
				hasAd = true;
				break;

			default:
				break;
			}
		}
		// When neither checked network is available the result is "none", so callers only ever see
		// "admob", "facebook" or "none".
		return hasAd ? nextType : "none";
	}

	// Returns the network following the given one in the configured order;
	// a type not found in the order yields the first entry.
	private String getNextAdNetwork(String type) {
		// A null or empty order, or a null type, returns type unchanged.
		String nextType = type;
		if (adOrder != null && adOrder.length > 0 && nextType != null) {
			int currentAdIndex = -1;
			for (int i = 0; i < adOrder.length; i++) {
				if (nextType.equals(adOrder[i])) {
					currentAdIndex = i;
					break;
				}
			}
			// With order ["admob","facebook"]: "admob" is at index 0 and gives "facebook";
			// "facebook" is last and gives "none"; "none" is not found, the index stays -1 and the
			// result is "admob".
			if (currentAdIndex < adOrder.length - 1) {
				nextType = adOrder[currentAdIndex + 1];
			} else {
				nextType = "none";
			}
		}
		return nextType;
	}

	/**
	 * Binds the asset views of the inflated unified layout and fills them from the ad; the ad
	 * itself is set last.
	 */
	private void populateUnifiedAdView(Context context,
			UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
		ImageView icon = (ImageView) adView
				.findViewById(R.id.ad_image);
		MediaView mediaView = (MediaView) adView
				.findViewById(R.id.ad_media);
		TextView title = (TextView) adView
				.findViewById(R.id.ad_text_headline);
		Button button = (Button) adView
				.findViewById(R.id.ad_button);
		TextView author = (TextView) adView
				.findViewById(R.id.ad_content_text_advertiser);
		TextView price = (TextView) adView
				.findViewById(R.id.ad_text_price);
		RatingBar rating = (RatingBar) adView
				.findViewById(R.id.ad_rating);

		// The icon is set only when the ad has one; otherwise the view keeps its inflated content.
		if (nativeAd.getIcon() != null) {
			icon.setImageDrawable(nativeAd.getIcon().getDrawable());
		}
		author.setText(nativeAd.getAdvertiser());
		title.setText(nativeAd.getHeadline());
		button.setText(nativeAd.getCallToAction());

		// Same price rule as the install ad: null leaves the view alone, empty shows the
		// upper-cased "free" string.
		CharSequence priceText = nativeAd.getPrice();
		if (priceText != null) {
			if (priceText.length() > 0) {
				price.setText(priceText);
			} else {
				price.setText(context.getString(R.string.free)
						.toUpperCase());
			}

		}

		// Rating and advertiser swap: a rated ad shows the bar and hides the advertiser, an
		// unrated one shows the advertiser. INVISIBLE keeps each view's space.
		if (nativeAd.getStarRating() != null) {
			rating.setRating(Float.valueOf(nativeAd.getStarRating().toString()));
			rating.setVisibility(View.VISIBLE);
			author.setVisibility(View.INVISIBLE);
		} else {
			rating.setVisibility(View.INVISIBLE);
			author.setVisibility(View.VISIBLE);
		}

		adView.setIconView(icon);
		adView.setHeadlineView(title);
		adView.setMediaView(mediaView);
		adView.setHeadlineView(title);
		adView.setCallToActionView(button);
		adView.setPriceView(price);
		adView.setStarRatingView(rating);
		adView.setAdvertiserView(author);
		// The ad is set after every asset view is registered, so that all of them are tracked.
		adView.setNativeAd(nativeAd);
	}

	/**
	 * Inflated with no parent; the constructor adds it to this frame.
	 */
	private FrameLayout createAdmobLayout(Context context) {
		return (FrameLayout) LayoutInflater.from(context).inflate(
				R.layout.article_native_admob, null);
	}

	/**
	 * type is the network just tried, or "none" to start at the first entry. The network is
	 * resolved before checking whether ads may be shown.
	 */
	private void loadAdOfType(Context context, String type) {
		String nativeAdType = resolveAdType(context, type);

		// When ads are turned off or the device is offline, the ad is hidden without telling the
		// listener.
		if (isAdAllowed(context)) {
			// Needed because hideAd may have set this frame to GONE on an earlier pass.
			setVisibility(View.VISIBLE);

			switch (nativeAdType) {
			case "admob":
				loadAdmobAd(context);
				break;

			case "facebook":
				loadFacebookAd(context);
				break;

			// No network can serve, so the ad is hidden and the listener, if set, is told.
			case "none":
				hideAd();
				if (listener != null) {
					listener.onAdUnavailable();
				}
				break;

			default:
				throw new UnsupportedOperationException(
						"ArticleNativeAd.getNextAdType(" + type
								+ ") returned an unknown native Ad type: "
								+ nativeAdType);
			}
		} else {
			hideAd();
		}
	}

	/**
	 * Inflated against this frame without attaching, so it gets this frame's layout params; the
	 * constructor adds it.
	 */
	private View createFacebookView(Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.article_native_facebook, this, false);
	}

	private UnifiedNativeAdView createUnifiedAdView(Context context) {
		return (UnifiedNativeAdView) LayoutInflater.from(context).inflate(
				R.layout.ad_unified, null);
	}

	/**
	 * Touches only the two child layouts; the unified view added to this frame stays as it is.
	 */
	private void hideAdViews() {
		if (facebookView != null) {
			facebookView.setVisibility(View.GONE);
		}

		if (admobView != null) {
			admobView.setVisibility(View.GONE);
		}
	}

	/**
	 * Skipped silently while throttled, with no callback. The previous listener's ads are released
	 * before a new listener replaces it, and only the unified native format is requested.
	 */
	private void loadAdmobAd(Context context) {
		if (canRequestAdmob()) {
			AdLoader.Builder ab = new AdLoader.Builder(context, admobUnitId);

			if (admobListener != null) {
				admobListener.releaseAds();
			}
			admobListener = new AdmobListener(context);

			ab.forUnifiedNativeAd(admobListener);
			// Video starts muted and the AdChoices icon goes in the top-right corner.
			VideoOptions videoOptions = new VideoOptions.Builder()
					.setStartMuted(true).build();
			NativeAdOptions adOptions = new NativeAdOptions.Builder()
					.setVideoOptions(videoOptions)
					.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
					.build();
			ab.withNativeAdOptions(adOptions);
			ab.withAdListener(admobListener).build()
					.loadAd((new AdRequest.Builder().build()));
			// Stamped after the request is issued, starting the 1500 ms window checked by
			// canRequestAdmob.
			lastAdmobRequestTime = System.currentTimeMillis();
		}
	}

	/**
	 * Measures the height of the window's visible frame in dp; under 400 counts as small, e.g. a
	 * visible height of 380 dp.
	 */
	private boolean isSmallScreen() {
		boolean isSmall = false;

		// check screen height to prevent showing the native Ad on small screen
		// size
		Rect rectgle = new Rect();
		getWindowVisibleDisplayFrame(rectgle);
		float screenHeight = DisplayUtils.pxToDp(rectgle.height());
		if (screenHeight < 400.0F) {
			isSmall = true;
		}
		return isSmall;
	};

	/**
	 * Splits the Remote Config value on "-", e.g. "facebook-admob" becomes ["facebook","admob"];
	 * an empty value leaves the order null, which resolves to "none".
	 */
	private void readAdOrder() {
		String adOrderStr = FirebaseRemoteConfig.getInstance().getString(
				"article_native_ad");
		adOrder = null;
		if (!TextUtils.isEmpty(adOrderStr)) {
			adOrder = adOrderStr.split("-");
		}
	}

	/**
	 * Throttled like AdMob; each request builds a new Facebook ad object with its own
	 * FacebookListener and stamps the request time.
	 */
	private void loadFacebookAd(Context context) {
		if (canRequestFacebook()) {
			
			if (facebookAd != null) {
				facebookAd.s();
			}
			facebookAd = new com.facebook.ads.NativeAd(context, facebookPlacementId);
			facebookAd.setAdListener(new FacebookListener(context));
			facebookAd.b();
			lastFacebookRequestTime = System.currentTimeMillis();
		}
	}

	/**
	 * True on the first request or when more than 1500 ms have passed: a last request at 10,000 ms
	 * and a call at 11,000 ms gives 1000, so the answer is false.
	 */
	private boolean canRequestAdmob() {
		if (lastAdmobRequestTime == -1
				|| System.currentTimeMillis() - lastAdmobRequestTime > 1500) {
			return true;
		}
		return false;
	}

	/**
	 * The non-short-circuit & evaluates both checks; ads need both permission and a connection.
	 */
	private boolean isAdAllowed(Context context) {
		boolean isAdAllowed = AdManager.shouldShowAds(context)
				& DeviceUtils.isOnline(context);
		return isAdAllowed;
	}

	/**
	 * Also true when there is no Facebook ad object yet, whatever the time.
	 */
	private boolean canRequestFacebook() {
		if (lastFacebookRequestTime == -1 || facebookAd == null
				|| System.currentTimeMillis() - lastFacebookRequestTime > 1500) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the request flag so retries stop and later AdMob content, install and Facebook
	 * results are not shown, hides the whole frame, and unsets the listener that loadFacebookAd
	 * set on the Facebook ad.
	 */
	public void hideAd() {
		adRequested = false;
		setVisibility(View.GONE);
		if (facebookAd != null) {
			facebookAd.setAdListener((com.facebook.ads.AdListener) null);
		}
	}

	/**
	 * On a small screen the ad is hidden and the listener told, but only when a listener is set.
	 * Otherwise a new request starts only when none is active, re-reading the order each time and
	 * beginning at its first entry.
	 */
	public void showNextAd(Context context) {
		if (isSmallScreen()) {
			if (listener != null) {
				hideAd();
				listener.onAdUnavailable();
			}
		} else if (!isAdRequested()) {
			
			adRequested = true;
			readAdOrder();
			// check if it will allow loading an Ad
			loadAdOfType(context, "none");
		}
	};

	/**
	 * Destroys the AdMob content and install ads held by the current listener and the unified
	 * view, dropping the unified view reference.
	 */
	public void destroyAds() {
		if (admobListener != null) {
			admobListener.releaseAds();
		}
		if (unifiedAdView != null) {
			unifiedAdView.destroy();
			unifiedAdView = null;
		}
	}

	public boolean isAdRequested() {
		return adRequested;
	}

	/**
	 * Set after construction, so it only receives results that arrive after this call.
	 */
	public void setSmartNativeAdListener(SmartNativeAdListener listener) {
		this.listener = listener;
	}

}
