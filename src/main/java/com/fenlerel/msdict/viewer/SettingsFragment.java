/*
 * Builds the settings screen from R.xml.settings. Each onResume resets the toolbar, then
 * recomputes every preference's enabled state, summary and click handler, or removes the
 * preference entirely. These decisions use DictionaryManager state, download and indexing status,
 * and the app's premium, subscription and redeem checks. Most actions are delegated to
 * MainActivity. onDismiss runs the cache-index check again after a dialog closes; the fragment
 * passes itself as that dialog's dismiss listener.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;

public class SettingsFragment extends BaseFragment implements DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener {

    private DictionaryManager appSettings;

    private void refreshIndexPref() {
        Preference pref = findPreference("cache_index");

        // Defaults to true, so while the manager is not loaded the preference shows as cached and
        // stays disabled.
        boolean indexAdded = true;
        DictionaryManager mgr = DictionaryManager.getInstance(getActivity());
        if (mgr.isLoaded()) {
            indexAdded = mgr.hasDatabase();
        }

        // Disabled while indexing or downloading is running, or once a database is present. It
        // becomes clickable only when none of these hold.
        if (MainActivity.isIndexInProgress(getActivity())
                || DownloadService.isDownloading()
                || indexAdded) {
            pref.setSummary(getString(R.string.index_cached));
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showCacheIndexDialog(SettingsFragment.this);
                    }
                    return true;
                }
            });
        }
    }

    private void updateTranslatePref() {
        Preference pref = findPreference("ttt_translate_group");

        if (MSDictApp.supportsTapToTranslate(getActivity())) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).showClipboardSettings();
                    return true;
                }
            });
        } else {
            // When tap-to-translate is unsupported, the preference is removed from the screen; the
            // null checks cover a preference that was already removed on an earlier resume.
            if (getPreferenceScreen() != null && pref != null) {
                getPreferenceScreen().removePreference(pref);
            }
        }
    }

    private void updateSharePref() {
        Preference pref = findPreference("circle_share");
        pref.setSummary(R.string.summary_circle_share);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = Boolean.valueOf(newValue.toString()).booleanValue();
                // Returning true lets the preference store the new value.
                return true;
            }
        });
    }

    private void updateRedeemPref() {
        Preference pref = findPreference("redeem_code");

        if (pref != null) {
            // Defaults to true when the manager is not loaded. Once it is loaded, the value is
            // whether Registration allows the entry count and max index.
            boolean haveData = true;
            if (appSettings.isLoaded()) {
                haveData = Registration.getInstance(getContext()).isAllowed(appSettings.getEntryCount(), appSettings.getMaxIndex());
            }

            // The item is removed only if data is allowed and redeeming is unsupported or the user
            // is premium or subscribed. For example, a premium user whose registration check fails
            // still keeps the item.
            if (haveData && (!MSDictApp.isRedeemCodeSupported(getContext()) || MSDictApp.isPremium(getActivity()) || MSDictApp.isSubscribed(getActivity()))) {
                getPreferenceScreen().removePreference(pref);
            } else {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showRedeemDialog(false);
                        }
                        return true;
                    }
                });
            }
        }
    }

    private void updateThemePref() {
        Preference pref = findPreference("theme");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                ((MainActivity) getActivity()).applyTheme(value, true);
                return true;
            }
        });
    }

    private void updateWordDayPref() {
        Preference pref = findPreference("word_day");
        pref.setSummary(R.string.summary_word_day);

        // Disabled while the dictionary manager is updating, and re-enabled on the next resume
        // once that has finished.
        if (appSettings.isUpdating()) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                boolean help = Boolean.valueOf(value).booleanValue();
                return true;
            }
        });
    }

    /**
     * Gives the same disabled state and summary as the busy branch of updateDownloadPref.
     */
    public void disableDownloadPref() {
        Preference p = findPreference("download_data");
        if (p != null) {
            p.setEnabled(false);
            p.setSummary(getString(R.string.settings_downloaded_summary));
        }
    }

    public void updateDownloadPref() {
        Preference p = findPreference("download_data");
        if (p != null) {
            // Clickable only when neither indexing nor a download is running; a click starts the
            // download through MainActivity.
            if (!MainActivity.isIndexInProgress(getActivity())
                    && !DownloadService.isDownloading()) {
                p.setEnabled(true);
                p.setSummary(getString(R.string.settings_download_summary));
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).startDownload();
                        }
                        return true;
                    }
                });
            } else {
                p.setEnabled(false);
                p.setSummary(getString(R.string.settings_downloaded_summary));
            }
        }
    }

    protected void showSettingsToolbar() {
        ((MainActivity) getActivity()).resetToolbar();
        ((MainActivity) getActivity()).setHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.dpToPx(88f));
        ((MainActivity) getActivity()).setHomeIconVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);

        ((MainActivity) getActivity()).getContentView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be loaded here, before onResume calls findPreference on them.
        addPreferencesFromResource(R.xml.settings);
        appSettings = DictionaryManager.getInstance(getContext());

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).updateActionBar();

        View v = super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        refreshIndexPref();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ((ListPreference) preference).setValue((String) newValue);
        preference.setSummary(((ListPreference) preference).getEntry());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is set first, then each preference is refreshed from the current state.
        showSettingsToolbar();
        updateDownloadPref();
        refreshIndexPref();
        updateWordDayPref();
        updateSharePref();
        updateRedeemPref();
        updateTranslatePref();
        updateThemePref();
        // In the dark theme the list gets a black background and a 3-pixel divider in the
        // separator color.
        if (ThemeActivity.isDarkTheme(getActivity())) {
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(
                    getActivity().getResources().getColor(R.color.color_pref_separator)));
            getListView().setDividerHeight(3);
        }
    }
}
