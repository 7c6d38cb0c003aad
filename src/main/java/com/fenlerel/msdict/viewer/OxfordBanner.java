/*
 * Wires up a banner of two clickable boxes found under a given root view. One box opens a
 * dictionary website in a browser, and the other hands control to a MoreDictsListener. Each click
 * that acts logs an analytics event. updateVisibility themes both boxes and shows the banner only
 * when an app check on the context and AdConfig.banner both allow it.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class OxfordBanner
{
	public interface MoreDictsListener
	{
		public void onMoreDictsClicked();
	}

	private View rootView;
	private MoreDictsListener moreDictsListener;
	
	private View oxfordSiteBox;
	private View moreDictsBox;

	private View oxfordBanner;
	
	public OxfordBanner(MoreDictsListener listener, View rootView)
	{
		moreDictsListener = listener;
		this.rootView = rootView;

		oxfordBanner = this.rootView.findViewById(R.id.oxford_banner);
		oxfordSiteBox = this.rootView.findViewById(R.id.oxford_site_box);
		moreDictsBox = this.rootView.findViewById(R.id.more_dicts_box);
		updateVisibility();
		setupClickListeners();
	}
	
	private void setupClickListeners()
	{
		if (oxfordSiteBox != null)
			oxfordSiteBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A click from a view without a context is ignored.
					if (view == null || view.getContext() == null)
						return;
					// Falls back to a toast when no browser can open the site.
					if (DeviceUtils.canOpenWebsite(view.getContext()))
					{
						rootView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.oxforddictionaries.com")));
						AnalyticsHelper.logSimpleEvent(rootView.getContext(), "Oxford_Banner_Oxford_Dictionaries");
					}
					else
						Toast.makeText(view.getContext(), R.string.no_browser_installed, Toast.LENGTH_LONG).show();
				}
			});

		if (moreDictsBox != null)
			moreDictsBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The listener is optional; the event is logged whether or not one is set.
					if (moreDictsListener != null)
						moreDictsListener.onMoreDictsClicked();
					AnalyticsHelper.logSimpleEvent(rootView.getContext(), "Oxford_Banner_More_Dictionaries");
				}
			});
	}

	public MoreDictsListener getListener()
	{
		return moreDictsListener;
	}

	public void updateVisibility()
	{
		// Backgrounds and visibility are changed only when the layout contains the banner view.
		if (oxfordBanner != null)
		{
			// rootView's context must be an Activity for these casts to succeed.
			oxfordSiteBox.setBackground(ThemeDrawables.getOxfordDictionaryDrawable((Activity) rootView.getContext()));
			moreDictsBox.setBackground(ThemeDrawables.getOxfordMoreDictionariesDrawable((Activity) rootView.getContext()));
			// GONE rather than INVISIBLE, so the hidden banner takes no space in the layout.
			oxfordBanner.setVisibility((MSDictApp.isOxford(rootView.getContext()) && AdConfig.banner != null) ? View.VISIBLE : View.GONE);
		}
	}
}
