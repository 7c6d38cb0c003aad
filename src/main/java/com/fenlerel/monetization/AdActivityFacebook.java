/*
 * Logs the notification open, inflates a fixed layout and fills it with the cached native ad that
 * AdsManager holds. The views are looked up first. When AdsManager holds no ad, the inflated
 * layout stays as it is. Otherwise the ad's values fill the title, social context, body and
 * call-to-action text, the icon and media views are bound, and an ad choices view is added to its
 * container. Finally a list of views is handed to the ad together with the window's decor view.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.l;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;
import java.util.List;

public class AdActivityFacebook extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.logNotificationOpen(this, "com.fenlerel.msdict.intent.action.AD");
        setContentView(R.layout.ad_activity_facebook);

        // Create native UI using the ad metadata.
        ImageView nativeAdIcon = findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = findViewById(R.id.native_ad_call_to_action);

        // A null ad skips all of the binding below, and the activity keeps showing the unfilled
        // layout.
        l nativeAd = AdsManager.getInstance().getFacebookAd();

        if (nativeAd != null)
        {
            nativeAd.s();

            // Set the Text.
            nativeAdTitle.setText(nativeAd.f());
            nativeAdSocialContext.setText(nativeAd.i());
            nativeAdBody.setText(nativeAd.g());
            nativeAdCallToAction.setText(nativeAd.h());

            // Display the ad icon.
            l.a(nativeAd.d(), nativeAdIcon);

            nativeAdMedia.setNativeAd(nativeAd);

            // Add the Ad choices icon
            LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
            // The ad choices view is built from this activity and the ad, then added into
            // ad_choices_container at run time.
            com.facebook.ads.b adChoicesView = new com.facebook.ads.b(this, nativeAd, true);
            adChoicesContainer.addView(adChoicesView);

            //Adds all the views that should be clickable to handle the click event
            List<View> listOfClickableViews = new ArrayList<View>();
            listOfClickableViews.add(nativeAdIcon);
            listOfClickableViews.add(nativeAdTitle);
            listOfClickableViews.add(nativeAdMedia);
            listOfClickableViews.add(nativeAdCallToAction);
            listOfClickableViews.add(nativeAdSocialContext);
            listOfClickableViews.add(nativeAdBody);
            listOfClickableViews.add(nativeAdCallToAction);

            nativeAd.a(getWindow().getDecorView(), listOfClickableViews);

        }
    }
}
