/*
 * Builds drawables and colors for the current theme. Most getters resolve a theme attribute
 * through the activity's theme to a resource id and load the drawable or color it names. Several
 * getters combine these into state lists or ripple backgrounds, so one view can change look when
 * selected, enabled or pressed. Most helpers check for a null activity and then return null, 0 or
 * an uncolored shape.
 */
package com.fenlerel.msdict.viewer.theme;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;

import java.util.Arrays;

public class ThemeDrawables {

	/**
	 * Maps a drawer item id to two theme attributes, a selected image and a normal one; an id not
	 * in the switch returns an empty StateListDrawable with no states. For 201, a selected item
	 * shows drawer_recent_active and any other state shows drawer_recent.
	 */
	public static StateListDrawable getActivityImage(Activity activity, int childId) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		int drawableId = 0;
		int selectedDrawableId = 0;
		switch (childId) {
		case 100:
			selectedDrawableId = R.attr.drawer_home_active;
			drawableId = R.attr.drawer_home;
			break;
		case 101:
			selectedDrawableId = R.attr.drawer_dictionary_active;
			drawableId = R.attr.drawer_dictionary;
			break;
		case 102:
			selectedDrawableId = R.attr.drawer_special_active;
			drawableId = R.attr.drawer_special;
			break;
		case 104:
			selectedDrawableId = R.attr.drawer_go_premium_active;
			drawableId = R.attr.drawer_go_premium;
			break;
		case 201:
			selectedDrawableId = R.attr.drawer_recent_active;
			drawableId = R.attr.drawer_recent;
			break;
		case 202:
			selectedDrawableId = R.attr.drawer_favorites_active;
			drawableId = R.attr.drawer_favorites;
			break;
		case 301:
			selectedDrawableId = R.attr.drawer_wotd_active;
			drawableId = R.attr.drawer_wotd;
			break;
		case 402:
			selectedDrawableId = R.attr.drawer_invite_active;
			drawableId = R.attr.drawer_invite;
			break;
		case 501:
			selectedDrawableId = R.attr.drawer_settings_active;
			drawableId = R.attr.drawer_settings;
			break;
		case 502:
			selectedDrawableId = R.attr.drawer_help_active;
			drawableId = R.attr.drawer_help;
			break;
		case 503:
			selectedDrawableId = R.attr.drawer_about_active;
			drawableId = R.attr.drawer_about;
			break;
		default:
			return stateListDrawable;
		}

		// The selected state is added first because a StateListDrawable uses the first state set
		// that matches, and the empty set added after it matches every state.
		stateListDrawable.addState(new int[] {android.R.attr.state_selected}, getThemeDrawable(activity,
				selectedDrawableId));
		stateListDrawable.addState(new int[] {}, getThemeDrawable(activity, drawableId));
		return stateListDrawable;
	}


	public static Drawable getArticleStarInactiveDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.article_star_inactive);
	}

	public static Drawable getArticleStarInactiveWotdDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.article_star_inactive_wotd);
	}

	public static Drawable getArticleStarActiveDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.article_star_active);
	}

	public static Drawable getArticleTextInactiveDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.article_text_inactive);
	}

	public static Drawable getArticleTextActiveDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.article_text_active);
	}

	public static int getArticleFontSeekColor(Activity activity) {
		return getThemeColor(activity, R.attr.color_article_font_seek);
	}

	public static Drawable getSearchDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.search);
	}

	/**
	 * Enabled arrows show the active image, and the empty state set covers the disabled case.
	 */
	public static StateListDrawable getLeftArrowDrawable(Activity activity) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, getThemeDrawable(activity,
				R.attr.left_active));
		stateListDrawable.addState(new int[] {}, getThemeDrawable(activity, R.attr.left_inactive));
		return stateListDrawable;
	}

	public static StateListDrawable getRightArrowDrawable(Activity activity) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, getThemeDrawable(activity,
				R.attr.right_active));
		stateListDrawable.addState(new int[] {}, getThemeDrawable(activity, R.attr.right_inactive));
		return stateListDrawable;
	}

	/**
	 * Loads a fixed drawable, not a theme attribute, so it is the same in every theme, and it
	 * reads the activity's resources without a null check.
	 */
	public static Drawable getTrialCardDrawable(Activity activity) {
		return activity.getResources().getDrawable(R.drawable.home_trial_card);
	}

	public static Drawable getBuyTickDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.buy_tick);
	}

	public static int getWordsTextColor(Activity activity) {
		return getThemeColor(activity, R.attr.color_home_words_text);
	}

	public static int getPremiumButtonTextColor(Activity activity) {
		return getThemeColor(activity, R.attr.color_home_premium_button_text);
	}

	public static int getAudioButtonTextColor(Activity activity) {
		return getThemeColor(activity, R.attr.color_home_audio_button_text);
	}

	public static int getOfflineButtonTextColor(Activity activity) {
		return getThemeColor(activity, R.attr.color_home_offline_button_text);
	}

	public static int getRemoveAdsButtonTextColor(Activity activity) {
		return getThemeColor(activity, R.attr.color_home_remove_ads_button_text);
	}

	public static int getTextColor(Activity activity) {
		return getThemeColor(activity, R.attr.color_drawer_text);
	}

	public static int getSelectedTextColor(Activity activity) {
		return getThemeColor(activity, R.attr.color_drawer_text_selected);
	}

	/**
	 * Builds the same ripple as getAudioButtonDrawable from the same attribute, as a fresh object
	 * on each call.
	 */
	public static Drawable getAudioButtonDrawableCopy(Activity activity) {
		return getRippleButtonDrawable(activity, R.attr.color_home_audio_button);
	}

	public static int getAudioButtonTextColorCopy(Activity activity) {
		return getThemeColor(activity, R.attr.color_home_audio_button_text);
	}

	/**
	 * Returns typedValue.data, the value the attribute resolves to, instead of loading a color
	 * resource by id as getThemeColor does, so it also works when the attribute holds a literal
	 * color; a null activity gives 0.
	 */
	public static int getRecentTextColorData(Activity activity) {
		if (activity != null) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = activity.getTheme();
			theme.resolveAttribute(R.attr.color_text_recent, typedValue, true);
			return typedValue.data;
		}

		return 0;
	}

	public static Drawable getAudioButtonDrawable(Activity activity) {
		return getRippleButtonDrawable(activity, R.attr.color_home_audio_button);
	}

	public static Drawable getOfflineButtonDrawable(Activity activity) {
		return getRippleButtonDrawable(activity, R.attr.color_home_offline_button);
	}

	public static Drawable getPremiumButtonDrawable(Activity activity) {
		return getRippleButtonDrawable(activity, R.attr.color_home_premium_button);
	}

	/**
	 * Buy buttons use createStateDrawable, with 5 dp corners; the Oxford getters below use flat
	 * corners.
	 */
	public static StateListDrawable getBuyButtonDrawable(Activity activity) {
		return createStateDrawable(activity, R.attr.color_buy_button, R.attr.color_buy_button_pressed);
	}

	public static StateListDrawable getPromoBuyButtonDrawable(Activity activity) {
		return createStateDrawable(activity, R.attr.color_buy_button_promo, R.attr.color_buy_button_promo_pressed);
	}

	public static Drawable getAudioIconDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.home_audio_icon);
	}

	public static Drawable getOfflineIconDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.home_offline_icon);
	}

	public static Drawable getPremiumIconDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.home_premium_icon);
	}

	public static Drawable getThesaurusIconDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.home_thesaurus_icon);
	}

	public static Drawable getRemoveAdsButtonDrawable(Activity activity) {
		return getRippleButtonDrawable(activity, R.attr.color_home_remove_ads_button);
	}

	public static Drawable getRemoveAdsIconDrawable(Activity activity) {
		return getThemeDrawable(activity, R.attr.home_remove_ads_icon);
	}

	public static StateListDrawable getOxfordMoreDictionariesDrawable(Activity activity) {
		return createFlatStateDrawable(activity, R.attr.color_oxford_more_dictionaries,
				R.attr.color_oxford_more_dictionaries_pressed);
	}

	public static StateListDrawable getOxfordDictionaryDrawable(Activity activity) {
		return createFlatStateDrawable(activity, R.attr.color_oxford_dictionary,
				R.attr.color_oxford_dictionary_pressed);
	}

	public static StateListDrawable createStateDrawable(final Activity activity, final int colorDefaultAttr,
			final int colorPressedAttr) {
		return createRoundedStateDrawable(activity, colorDefaultAttr, colorPressedAttr, 5);
	}

	public static StateListDrawable createFlatStateDrawable(final Activity activity, final int colorDefaultAttr,
			final int colorPressedAttr) {
		return createRoundedStateDrawable(activity, colorDefaultAttr, colorPressedAttr, 0);
	}

	/**
	 * Returns null for a null activity. The radius is passed through DisplayUtils.dpToPx before it
	 * is used as the corner radius. The pressed drawable is added before the empty state set, so
	 * it wins only while pressed and the default color shows otherwise.
	 */
	public static StateListDrawable createRoundedStateDrawable(final Activity activity, final int colorDefaultAttr,
			final int colorPressedAttr, final int radius) {
		if (activity != null) {
			GradientDrawable defaultStateDrawable = new GradientDrawable();
			GradientDrawable pressedStateDrawable = new GradientDrawable();

			defaultStateDrawable.setCornerRadius(DisplayUtils.dpToPx(radius));
			pressedStateDrawable.setCornerRadius(DisplayUtils.dpToPx(radius));

			defaultStateDrawable.setColor(getThemeColor(activity, colorDefaultAttr));
			pressedStateDrawable.setColor(getThemeColor(activity, colorPressedAttr));

			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedStateDrawable);
			stateListDrawable.addState(new int[] {}, defaultStateDrawable);

			return stateListDrawable;
		}
		return null;
	}

	/**
	 * Always returns a GradientDrawable; with a null activity, no radius or color is set on it.
	 */
	public static Drawable createRoundedDrawable(final Activity activity, final int colorDefaultAttr, final int radius) {
		GradientDrawable defaultDrawable = new GradientDrawable();
		if (activity != null) {
			defaultDrawable.setCornerRadius(DisplayUtils.dpToPx(radius));
			defaultDrawable.setColor(getThemeColor(activity, colorDefaultAttr));
		}
		return defaultDrawable;
	}

	/**
	 * Fills a shape with 2 dp corners with the attribute's color, then wraps it in press feedback
	 * from RippleFactory.
	 */
	public static Drawable getRippleButtonDrawable(Activity activity, int colorDefaultAttr) {
		return RippleFactory.createRippleDrawable(getThemeColor(activity, colorDefaultAttr),
				createRoundedDrawable(activity, colorDefaultAttr, 2));
	}

	/**
	 * With resolveRefs true, resolveAttribute follows references, so resourceId names the final
	 * drawable; if the theme lacks the attribute, resourceId stays 0, which names no resource.
	 */
	private static Drawable getThemeDrawable(final Activity activity, final int drawableIdAttr) {
		Drawable drawable = null;

		if (activity != null) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = activity.getTheme();
			theme.resolveAttribute(drawableIdAttr, typedValue, true);
			drawable = activity.getResources().getDrawable(typedValue.resourceId);
		}

		return drawable;
	}

	/**
	 * Loads the color by typedValue.resourceId, so the attribute must point to a color resource; a
	 * null activity gives 0.
	 */
	private static int getThemeColor(final Activity activity, final int colorIdAttr) {
		int color = 0;
		if (activity != null) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = activity.getTheme();
			theme.resolveAttribute(colorIdAttr, typedValue, true);

			color = activity.getResources().getColor(typedValue.resourceId);
		}
		return color;
	}

	/**
	 * Chooses the press feedback by platform level: RippleDrawable exists only from Lollipop on,
	 * so older devices get a plain state list.
	 */
	public static class RippleFactory {

		public static Drawable createRippleDrawable(int color, Drawable content) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The ripple itself is light gray; the mask only bounds where the ripple is drawn,
				// so the color passed in paints the mask, not the ripple, and content is drawn
				// beneath.
				return new RippleDrawable(ColorStateList.valueOf(Color.LTGRAY), content,
						createRoundRectMask(color));
			} else {
				return createPressedStateDrawable(content);
			}
		}

		/**
		 * Pressed, focused and activated each replace the content with solid light gray. The empty
		 * set must come last because the first matching set wins.
		 */
		private static StateListDrawable createPressedStateDrawable(Drawable content) {
			StateListDrawable drawable = new StateListDrawable();

			ColorDrawable pressed = new ColorDrawable(Color.LTGRAY);
			drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
			drawable.addState(new int[] {android.R.attr.state_focused}, pressed);
			drawable.addState(new int[] {android.R.attr.state_activated}, pressed);
			drawable.addState(new int[] {}, content);

			return drawable;
		}

		private static Drawable createRoundRectMask(int color) {
			// RoundRectShape takes eight values, an x and a y radius for each of the four corners,
			// so filling all of them with 3 gives every corner a radius of 3 pixels, not converted
			// from dp.
			float[] outerRadius = new float[8];
			Arrays.fill(outerRadius, 3.0F);
			RoundRectShape roundRect = new RoundRectShape(outerRadius, null, null);
			ShapeDrawable shapeDrawable = new ShapeDrawable(roundRect);
			shapeDrawable.getPaint().setColor(color);

			return shapeDrawable;
		}
	}
}
