/*
 * Shows theme choices as a custom dialog of colour swatches with radio buttons instead of the
 * stock list preference dialog. When the dialog is prepared, the dark and auto entries are dropped
 * on builds where the auto theme is unavailable. The remaining values are snapshotted into
 * entryValuesCopy, and an adapter is built that checks the row matching the stored "theme" value.
 * Tapping a row or its radio button writes the value to the default shared preferences under
 * "theme", notifies the change listener and dismisses the dialog. The preference's title and
 * summary are also recoloured according to its enabled state.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.ThemeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ThemesListPreference extends ListPreference {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Snapshot taken in onPrepareDialogBuilder after filtering. The adapter's row count and every
	 * click handler index into it.
	 */
	private CharSequence[] entryValuesCopy;
	private ThemeAdapter adapter;
	private SharedPreferences preferences;
	private SharedPreferences.Editor prefsEditor;

	private int titleColor;
	private int summaryColor;

	private static class ViewHolder {
		ImageView icon;
		TextView text;
		RadioButton radioButton;
	}

	private class ThemeAdapter extends BaseAdapter {

		private Context context;
		private String selectedTheme;
		/**
		 * Maps each row position to the radio button most recently bound for it. A radio click can
		 * then uncheck every other row's button that has been bound so far.
		 */
		private HashMap<Integer, RadioButton> radioButtonsByPosition;

		public ThemeAdapter(Context context, String selectedTheme) {
			this.context = context;
			this.selectedTheme = selectedTheme;
			radioButtonsByPosition = new HashMap<Integer, RadioButton>();
		}

		@Override
		public int getCount() {
			return entryValuesCopy.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.theme_choice_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.imageThemeIcon);
				holder.radioButton = (RadioButton) convertView
						.findViewById(R.id.radioThemeChoice);
				holder.text = (TextView) convertView
						.findViewById(R.id.text);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String theme = entryValuesCopy[position].toString();
			holder.radioButton.setId(position);
			radioButtonsByPosition.put(position, holder.radioButton);

			// With no stored theme, the checked state of a recycled button is left as it was.
			if (!TextUtils.isEmpty(selectedTheme)) {
				if (selectedTheme.equals(theme)) {
					holder.radioButton.setChecked(true);
				} else {
					holder.radioButton.setChecked(false);
				}
			}

			holder.radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String theme = entryValuesCopy[position].toString();
					prefsEditor.putString("theme", theme);
					// The value is committed before the listener runs, so the listener sees the
					// new preference.
					prefsEditor.commit();
					for (Map.Entry<Integer, RadioButton> e : radioButtonsByPosition
							.entrySet()) {
						int btnIdx = e.getKey().intValue();
						RadioButton btn = e.getValue();
						btn.setChecked(btnIdx == position);
					}
					callChangeListener(theme);
					getDialog().dismiss();
				}
			});
			int iconColor;
			// When the auto theme is available, rows are 0 auto, 1 dark and 2 to 5 colours. The
			// auto row's swatch is brown while a dark theme is active, and otherwise shows the
			// colour of the current named theme.
			if (ThemesListPreference.isAutoThemeAvailable(context) && position==0) {
				if (ThemeActivity.isDarkTheme(context)) {
					iconColor = R.color.color_brown_7;
				} else {
					iconColor = getThemeColor(ThemesListPreference.getThemeIndex(context));
				}
			} else {
				iconColor = getThemeColor(position);
			}
			holder.icon.setImageResource(iconColor);
			String nightmode = "";
			// Only the auto and dark rows get a label, and colour rows get an empty string.
			if (position == 1 && ThemesListPreference.isAutoThemeAvailable(ThemesListPreference.this.context)) {
				nightmode = context.getString(R.string.night_mode);
			} else if (position == 0 && ThemesListPreference.isAutoThemeAvailable(ThemesListPreference.this.context)) {
				nightmode = context.getString(R.string.auto);
			}
			holder.text.setText(nightmode);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String theme = entryValuesCopy[position].toString();
					prefsEditor.putString("theme", theme);
					prefsEditor.commit();
					callChangeListener(theme);
					getDialog().dismiss();
				}
			});

			convertView.setTag(holder);
			return convertView;
		}
	}

	public ThemesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		prefsEditor = preferences.edit();

		titleColor = ThemeActivity.resolveAttrData(context, R.attr.color_text_preference_title);
		summaryColor = ThemeActivity.resolveAttrData(context, R.attr.color_text_preference_summary);
	}


	/**
	 * Maps the current theme name to its row position in the auto-enabled list. Any other name
	 * gives -1.
	 */
	private static int getThemeIndex(Context context) {
		int result = -1;
		String themeName = ThemeActivity.getThemeName(context);
		switch (themeName) {
			case "blue-dark":
				result = 2;
				break;
			case "blue-light":
				result = 3;
				break;
			case "orange":
				result = 4;
				break;
			case "red":
				result = 5;
				break;
		}
		return result;
	}

	/**
	 * With the auto theme, positions 1 to 5 map to colours and anything else gives 0. Without it
	 * the list holds only the four colour entries, so the position indexes the array directly: 0
	 * is blue 15 and 3 is red.
	 */
	private int getThemeColor(int position) {
		int color = 0;
		if (ThemesListPreference.isAutoThemeAvailable(this.context)) {
			switch (position) {
				case 1: { //dark
					color = R.color.color_brown_7;
					break;
				}
				case 2: {
					color = R.color.color_blue_15;
					break;
				}
				case 3: {
					color = R.color.color_blue_14;
					break;
				}
				case 4: {
					color = R.color.color_orange_1;
					break;
				}
				case 5: {
					color = R.color.color_red_2;
					break;
				}
			}
		} else {
			int[] colors = new int[]{
				R.color.color_blue_15,
				R.color.color_blue_14,
				R.color.color_orange_1,
				R.color.color_red_2
			};
			color = colors[position];
		}
		return color;
	}

	private void filterEntryValues() {
		// Filtering only replaces the entry values when the auto theme is unavailable. In that
		// case entries equal to the dark or auto theme strings are removed.
		CharSequence[] entryValues = Arrays.copyOf(getEntryValues(), getEntryValues().length);
		if (!isAutoThemeAvailable(this.context)) {
			ArrayList<CharSequence> list = new ArrayList<CharSequence>();
			for (CharSequence t : entryValues) {
				if (!this.context.getString(R.string.theme_dark).equals(t)
					&& !this.context.getString(R.string.theme_auto).equals(t)) {
					list.add(t);
				}
			}
			setEntryValues(list.toArray(new CharSequence[list.size()]));
		}
	}

	public static boolean isAutoThemeAvailable(Context context) {
		// The auto theme is offered only when none of the six build-type checks is true.
		return !(MSDictApp.isPartnerBuild(context) || MSDictApp.isOemBuild(context) || MSDictApp.isBrandedBuild(context) || MSDictApp.isPublisherBuild(context) || MSDictApp.isLicensedBuild(context) || MSDictApp.isWhiteLabelBuild(context));
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		// An enabled preference uses the colours resolved from theme attributes in the
		// constructor. A disabled one uses the shared text colour.
		title.setTextColor(isEnabled() ? titleColor : ThemeActivity.getTextColor(getContext()));
		summary.setTextColor(isEnabled() ? summaryColor : ThemeActivity.getTextColor(getContext()));
		return view;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Filtering runs before the snapshot, so the adapter's count matches the rows actually
		// offered.
		filterEntryValues();
		CharSequence[] entryValues = getEntryValues();
		this.entryValuesCopy = Arrays.copyOf(entryValues, getEntryValues().length);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String theme = prefs.getString("theme", null);
		this.adapter = new ThemeAdapter(context, theme);
		// The dialog's own item listener does nothing because the adapter's click listeners handle
		// selection. A null positive button leaves no OK button, so a choice is made only by
		// tapping a row.
		builder.setAdapter(this.adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(null, null);
	}

}
