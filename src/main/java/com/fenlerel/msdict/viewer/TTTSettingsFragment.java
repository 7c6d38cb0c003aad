/*
 * Settings screen for tap-to-translate, with an on/off switch, the dictionary package used for
 * lookups and the prompt type. On each resume it first copies the state held by
 * TapToTranslatePrefs into the default SharedPreferences that back the preference widgets, then
 * registers this fragment as change listener. Each change is written back to TapToTranslatePrefs
 * and logged as an analytics event. The switch and the dictionary choice are announced through
 * TTTReceiver below Android O and through TTTProvider from O on.
 */
package com.fenlerel.msdict.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;
import com.fenlerel.msdict.viewer.views.DictChoiceListPreference;

public class TTTSettingsFragment extends BaseFragment implements Preference.OnPreferenceChangeListener, DictChoiceListPreference.OnMoreDictsListener {

	private DictionaryManager translationSettings;

	/**
	 * Static so that other code can toggle the feature with the same save, notify, refresh and log
	 * sequence as the switch on this screen.
	 */
	public static void setTranslationEnabled(Context context, boolean enabled) {
		// save settings
		TapToTranslatePrefs.getInstance().setEnabled(enabled, true, context);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			TTTReceiver.notifyEnabled(context, enabled);
		}
		else {
			TTTProvider.notifyEnabledChanged(context, enabled);
		}
		MSDictApp.updateTapToTranslate(context);
		AnalyticsHelper.logSimpleEvent(context, enabled ? "TTT_Settings_Enabled" : "TTT_Settings_Disabled");
	}

	private void onDictionaryChanged(Preference preference, Object newValue) {
		// newValue is the chosen package name; it is stored before the version-specific
		// notification and the app-wide refresh.
		String packageName = newValue.toString();
		TapToTranslatePrefs.getInstance().setTargetPackage(packageName, true, getActivity());
		AnalyticsHelper.logSimpleEvent(getActivity(), "TTT_Settings_Dict_Changed");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			TTTReceiver.notifySelectedPackage(getActivity(), packageName);
		}
		else {
			TTTProvider.queryOthers(getActivity(), packageName);
		}
		MSDictApp.updateTapToTranslate(getActivity());
	}

	private void onPromptTypeChanged(Preference preference, Object newValue) {
		String value = newValue.toString();
		TapToTranslatePrefs.getInstance().setEntryValue(value, true, getActivity());
		// Unlike the other two settings, the prompt type goes through TTTReceiver on every Android
		// version.
		TTTReceiver.notifyPromptType(getActivity(), value);
		AnalyticsHelper.logSimpleEvent(getActivity(), "TTT_Settings_Prompt_Type_Changed");
	}

	public static TTTSettingsFragment newInstance() {

		Bundle b = new Bundle();
		TTTSettingsFragment fragment = new TTTSettingsFragment();
		fragment.setArguments(b);
		return fragment;
	}


	private void setupDictPreference() {
		DictChoiceListPreference preference = (DictChoiceListPreference) findPreference("ttt_dict_package");
		preference.setOnPreferenceChangeListener(this);
		preference.setMoreDictsListener(this);
	}

	private void setupPromptPreference() {
		ListPreference preference = (ListPreference) findPreference("ttt_prompt_type");
		// The list shows TapToTranslatePrefs' value, which syncPreferences has just copied into
		// the stored preference too.
		preference.setValue(TapToTranslatePrefs.getInstance().getEntryValue());
		preference.setOnPreferenceChangeListener(this);
	}

	private void setupSwitchPreference() {
		Preference preference = findPreference("ttt_translate_switch");
		preference.setOnPreferenceChangeListener(this);
		boolean enabled = TapToTranslatePrefs.getInstance().isEnabled();
		((SwitchPreference)preference).setChecked(enabled);
	}

	// copies the tap-to-translate state into the default preferences shown on this screen
	private void syncPreferences()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();

		// The defaults true, null and null apply only when a key is missing. If the switch key is
		// absent and the feature is disabled, false gets written.
		boolean key_bool = preferences.getBoolean("ttt_translate_switch", true);
		String key_str_1 = preferences.getString("ttt_dict_package", null);
		String key_str_2 = preferences.getString("ttt_prompt_type", null);

		// initialize must come before getInstance, and loadState runs on every resume before any
		// value is read.
		TapToTranslatePrefs.initialize(getActivity());
		TapToTranslatePrefs.getInstance().loadState(getActivity());

		boolean isEnabled = TapToTranslatePrefs.getInstance().isEnabled();
		boolean changed = isEnabled != key_bool;
		if (changed) {
			editor.putBoolean("ttt_translate_switch", isEnabled);
		}
		String packageName = TapToTranslatePrefs.getInstance().getTargetPackage();
		if (!TextUtils.equals(packageName, key_str_1)) {
			editor.putString("ttt_dict_package", packageName);
		}
		String entryValue = TapToTranslatePrefs.getInstance().getEntryValue();
		if (!TextUtils.equals(entryValue, key_str_2)) {
			editor.putString("ttt_prompt_type", entryValue);
		}
		// commit writes synchronously, so the widgets that onResume sets up right after read the
		// synced values.
		editor.commit();
	}

	/**
	 * Requires the host to be MainActivity, since every call casts to it; 88 dp is converted to
	 * pixels for the toolbar height.
	 */
	protected void configureToolbar()
	{
		((MainActivity) getActivity()).showToolbar();
		((MainActivity) getActivity()).setHomeAsUpEnabled(true);
		((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
		((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.dpToPx(88.0F));
		((MainActivity) getActivity()).setTitleVisible(true);
		((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));
		((MainActivity) getActivity()).getTitleImage().setVisibility(View.GONE);
		((MainActivity) getActivity()).getTitleView().setVisibility(View.VISIBLE);

	}

	@Override
	public void onMoreDictsRequested() {
    	// Opens a store search. When no app handles the market URI, a MainActivity host shows its
    	// own message and any other host shows nothing.
    	try {    
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse("market://search?q=publisher:fenlerel"));
    		startActivity(intent);
    	}
    	catch (ActivityNotFoundException e) {
			if(getActivity() instanceof MainActivity){
				((MainActivity)getActivity()).showMarketNotFound();
			}
    	}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_clipboard);

		translationSettings = DictionaryManager.getInstance(getContext());

		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		((MainActivity) getActivity()).onSettingsOpened();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The switch passes a Boolean, so toString gives "true" or "false". Returning true for
		// every key lets the preference store the new value itself.
		switch (preference.getKey()) {
			case "ttt_translate_switch":
				boolean enabled = Boolean.valueOf(newValue.toString());
				setTranslationEnabled(getActivity(), enabled);
				break;

			case "ttt_dict_package":
				onDictionaryChanged(preference, newValue);
				break;

			case "ttt_prompt_type":
				onPromptTypeChanged(preference, newValue);
				break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		configureToolbar();
		// Must run before the setup methods so the widgets show the current tap-to-translate
		// state. In the dark theme the list gets a black background and a 3-pixel separator.
		syncPreferences();
		setupSwitchPreference();
		setupDictPreference();
		setupPromptPreference();
		if (ThemeActivity.isDarkTheme(getActivity())){
			getListView().setBackgroundColor(0xFF000000);
			getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.color_pref_separator)));
			getListView().setDividerHeight(3);
		}
	}
}
