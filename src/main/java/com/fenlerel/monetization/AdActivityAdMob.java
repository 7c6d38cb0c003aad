/*
 * Shows one cached native ad from AdsManager as a full-screen activity opened from an ad
 * notification. onCreate logs the open, reads the AD_NOTIFICATION_TYPE extra and chooses either
 * the content-ad path or the app-install-ad path. Each path inflates its own layout, wires that
 * layout's close image to onClick and fills the native ad view. The activity finishes at once when
 * the extra or the cached ad is missing, and it also finishes whenever it is paused.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.msdict.viewer.R;

import java.util.List;

public class AdActivityAdMob extends Activity implements  View.OnClickListener
{
    /**
     * Gets the content ad from the shared AdsManager singleton. setContentView has to run before
     * findViewById, or the close image and the ad container would not be in the view tree. With no
     * cached ad there is nothing to show, so the activity ends.
     */
    private void showContentAd()
    {
        NativeContentAd adMob = AdsManager.getInstance().getContentAd();

        if (adMob != null)
        {
            setContentView(R.layout.ad_activity_ad_mob_content);
            findViewById(R.id.ad_content_image_close).setOnClickListener(this);
            NativeContentAdView adView = findViewById(R.id.native_ad_layout);
            populateContentAd(adMob, adView);
        }
        else
            finish();
    }

    /**
     * Fills the install layout from the ad's assets, then registers each view with the ad view.
     * setNativeAd is called last, after all the asset views are known.
     */
    private void populateInstallAd(NativeAppInstallAd ad, NativeAppInstallAdView adView)
    {
        TextView headlineView = adView.findViewById(R.id.ad_install_text_headline);
        ImageView mainImageView = adView.findViewById(R.id.ad_install_image_primary);
        TextView bodyView = adView.findViewById(R.id.ad_install_text_body);
        ImageView iconView = adView.findViewById(R.id.ad_install_image_icon);
        Button actionButton = adView.findViewById(R.id.ad_install_button);
        TextView priceView = adView.findViewById(R.id.ad_install_text_price);
        RatingBar ratingBar = adView.findViewById(R.id.ad_install_rating);

        List<NativeAd.Image> images = ad.getImages();
        NativeAd.Image image = null;
        // When the ad has no images, the icon is used as the main image, so an empty list puts the
        // icon drawable in both image views.
        if (images != null && images.size() > 0)
            image = images.get(0);
        else
            image = ad.getIcon();

        headlineView.setText(ad.getHeadline());
        mainImageView.setImageDrawable(image.getDrawable());
        bodyView.setText(ad.getBody());
        iconView.setImageDrawable(ad.getIcon().getDrawable());
        actionButton.setText(ad.getCallToAction());
        // A null price leaves the price view as inflated. An empty price is shown as the localized
        // free string in upper case, and any other text is shown as it is.
        CharSequence price = ad.getPrice();
        if (price != null)
        {
            if (price.length() <= 0)
                price = getString(R.string.free).toUpperCase();
            priceView.setText(price);
        }

        // INVISIBLE rather than GONE keeps the rating bar's space, so the layout does not shift
        // when the ad has no rating.
        if (ad.getStarRating() != null)
        {
            ratingBar.setVisibility(View.VISIBLE);
            // The rating goes through its string form, so a value of 4.5 becomes "4.5" and then
            // 4.5f.
            ratingBar.setRating(Float.valueOf(ad.getStarRating().toString()));
        }
        else
            ratingBar.setVisibility(View.INVISIBLE);

        adView.setHeadlineView(headlineView);
        adView.setImageView(mainImageView);
        adView.setBodyView(bodyView);
        adView.setIconView(iconView);
        adView.setCallToActionView(actionButton);
        adView.setPriceView(priceView);
        adView.setStarRatingView(ratingBar);
        adView.setNativeAd(ad);
    }

    /**
     * Registers the asset views on the ad view first, then reads them back through its getters to
     * set their text. The casts therefore depend on these ids being text views.
     */
    private void populateContentAd(NativeContentAd ad, NativeContentAdView adView)
    {
        adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
        adView.setImageView(adView.findViewById(R.id.ad_content_image_primary));
        adView.setBodyView(adView.findViewById(R.id.ad_content_text_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));

        ((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView)adView.getBodyView()).setText(ad.getBody());
        ((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
        ((TextView)adView.getAdvertiserView()).setText(ad.getAdvertiser());

        List<NativeAd.Image> images = ad.getImages();

        // The main image is made visible only when the ad supplies at least one image. Otherwise
        // it keeps the visibility set in the layout.
        if (images.size() > 0)
        {
            ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            adView.getImageView().setVisibility(View.VISIBLE);
        }

        // The ad is bound after every asset view has been set on the ad view.
        adView.setNativeAd(ad);
    }

    /**
     * Mirrors showContentAd for the app-install layout and ad.
     */
    private void showInstallAd()
    {
        NativeAppInstallAd adMob = AdsManager.getInstance().getInstallAd();

        if (adMob != null)
        {
            setContentView(R.layout.ad_activity_ad_mob_install);
            findViewById(R.id.ad_install_image_close).setOnClickListener(this);
            NativeAppInstallAdView adView = findViewById(R.id.ad_install_native);
            populateInstallAd(adMob, adView);
        }
        else
            finish();
    }

    @Override
    public void onClick(View v)
    {
        // Both layouts route their close image to this listener, so either id ends the activity
        // and any other view is ignored.
        if (v.getId() == R.id.ad_install_image_close || v.getId() == R.id.ad_content_image_close)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The open is logged before the extras check, so it is counted even when no ad is shown.
        AnalyticsHelper.logNotificationOpen(this, "com.fenlerel.msdict.intent.action.AD");
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without the type extra there is no way to pick a layout, so the activity ends.
        if (extras == null || !extras.containsKey("AD_NOTIFICATION_TYPE"))
        {
            finish();
            return;
        }

        int type = extras.getInt("AD_NOTIFICATION_TYPE");

        // 301 marks a content ad, anything else an app install ad
        if (type == 301)
            showContentAd();
        else
            showInstallAd();
    }

    /**
     * Finishing on pause removes the ad screen as soon as it leaves the foreground, so returning
     * to the app does not show it again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        finish();
    }
}
