/*
 * Lists the apps returned by TTTReceiver.queryReceivers, minus excluded packages, as rows with an
 * icon and a radio button, followed by one extra "more dictionaries" row. onPrepareDialogBuilder
 * reloads this list each time the dialog opens, appends the extra row to local copies of the
 * entries and values, and hands them to DictAdapter. Tapping a dictionary row stores its package
 * name under "ttt_dict_package" in the default shared preferences, notifies the change listener
 * and closes the dialog. Tapping the last row instead calls the more-dictionaries listener and
 * logs an analytics event. The adapter reads entries, entryValues and resolveInfos from the outer
 * class, so they must be filled before the list is drawn.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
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

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.ThemeActivity;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list preference for choosing the dictionary used by tap to translate.
 */
public class DictChoiceListPreference extends ListPreference {
    /**
     * Collects every radio button the adapter binds; nothing removes entries from it.
     */
    private ArrayList<RadioButton> radioButtons;
    private LayoutInflater inflater;
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private DictAdapter dictAdapter;
    /**
     * Local copies of the ListPreference entries with the extra row appended, so they are one
     * longer than getEntries() and getEntryValues().
     */
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    /**
     * Same order as the dictionary rows, so row index i maps to resolveInfos.get(i) for its icon;
     * the extra last row has no match here.
     */
    private List<ResolveInfo> resolveInfos;
    private OnMoreDictsListener moreDictsListener;

    private int titleColor;
    private int summaryColor;

    public DictChoiceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflater = LayoutInflater.from(context);
        radioButtons = new ArrayList<>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // One editor is reused for every selection, and each save commits synchronously.
        prefsEditor = prefs.edit();

        titleColor = ThemeActivity.resolveAttrData(context, R.attr.color_text_preference_title);
        summaryColor = ThemeActivity.resolveAttrData(context, R.attr.color_text_preference_summary);
    }

    /**
     * Fill preference list with the available dictionaries installed on the Android device.
     */
    private void loadDictionaries() {
        // Builds the entries, values and resolve infos from the receiver query, keeping them
        // index-aligned, then selects the stored target package.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> receivers;
        receivers = TTTReceiver.queryReceivers(context);

        for (int i = 0; i < receivers.size(); i++) {
            ResolveInfo info = receivers.get(i);

            if (MSDictApp.isExcludedPackage(info.activityInfo.packageName)) {
                // Removing shifts later items down by one, so i-- makes the next pass revisit the
                // same index. For example, after removing index 2, the former item 3 is now at 2,
                // and i-- followed by i++ checks index 2 again.
                receivers.remove(info);
                i--;
            }
        }

        // Labels and package names are filled from the filtered list, so entries[i], values[i] and
        // receivers.get(i) all describe the same app.
        final CharSequence[] entries = new String[receivers.size()];
        final String[] values = new String[receivers.size()];

        for (int i = 0; i < receivers.size(); i++) {
            ResolveInfo info = receivers.get(i);

            entries[i] = info.loadLabel(pm);
            values[i] = info.activityInfo.packageName;
        }

        setEntryValues(values);
        setEntries(entries);
        setResolveInfos(receivers);

        setValue(TapToTranslatePrefs.getInstance().getTargetPackage());
    }

    public interface OnMoreDictsListener {
        void onMoreDictsRequested();
    }

    public void setMoreDictsListener(OnMoreDictsListener listener) {
        this.moreDictsListener = listener;
    }

    public void setResolveInfos(List<ResolveInfo> resolveInfos) {
        this.resolveInfos = resolveInfos;
    }

    /**
     * Enabled rows use the theme's preference title and summary colors; disabled rows fall back to
     * ThemeActivity's general text color.
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {
        View radioChoiceView = super.getView(convertView, parent);

        final TextView tvTitle =
                (TextView) radioChoiceView.findViewById(android.R.id.title);

        final TextView tvSummary =
                (TextView) radioChoiceView.findViewById(android.R.id.summary);

        tvTitle.setTextColor(isEnabled() ? titleColor : ThemeActivity.getTextColor(getContext()));
        tvSummary.setTextColor(isEnabled() ? summaryColor : ThemeActivity.getTextColor(getContext()));

        return radioChoiceView;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Runs on every dialog open, so newly installed or removed dictionaries appear without
        // recreating the preference.
        loadDictionaries();

        // Arrays.copyOf grows the array by one slot, and the "more dictionaries" label fills it.
        // The same string is also used as that row's value.
        entries = Arrays.copyOf(getEntries(), getEntries().length + 1);
        entries[entries.length - 1] = context.getString(R.string.btn_more_dicts);

        entryValues = Arrays.copyOf(getEntryValues(), getEntryValues().length + 1);
        entryValues[entryValues.length - 1] = context.getString(R.string.btn_more_dicts);

        if (entries == null || entryValues == null
                || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an _entries array and an _entryValues array which are both the same length");
        }

        // The stored package is read here so the adapter can pre-check the matching radio button.
        TapToTranslatePrefs.initialize(context);
        String pkg = TapToTranslatePrefs.getInstance().getTargetPackage();
        dictAdapter = new DictAdapter(context, pkg);
        // The dialog's own item click does nothing; selection is handled by the listeners that
        // DictAdapter.getView attaches to each row and radio button.
        builder.setAdapter(dictAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        // With no positive button, a tap on a row is the only way to commit a choice.
        builder.setPositiveButton(null, null);
    }

    /**
     * Cached on each row view through setTag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView name;
        RadioButton radio;
    }

    private class DictAdapter extends BaseAdapter {
        private String selectedValue;
        private HashMap<Integer, RadioButton> radioButtons;
        private Context context;

        public DictAdapter(Context context, String selectedValue) {
            this.context = context;
            this.selectedValue = selectedValue;

            radioButtons = new HashMap<>();
        }

        /**
         * Only on single-pane layouts, labels longer than 20 characters are cut to 18 characters
         * plus "..", giving 20. For example, a 25-character name shows its first 18 characters
         * followed by "..".
         */
        private String getTruncatedLabel(int position) {
            String label = (String) entries[position];
            if (!isMultiPane(context) && !TextUtils.isEmpty(label) && label.length() > 20) {
                label = label.substring(0, 18) + "..";
            }
            return label;
        }

        public boolean isMultiPane(Context context) {
            return context.getResources().getBoolean(R.bool.multi_pane_layout);
        }

        public int getCount() {
            return entries.length;
        }

        /**
         * Items are identified only by position; the data comes from the outer arrays.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dict_choice_item, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.imageDictIcon);
                holder.name = (TextView) convertView.findViewById(R.id.textDictName);
                holder.radio = (RadioButton) convertView.findViewById(R.id.radioDictionaryChoice);
            } else {
                // Recycled rows reuse the holder stored by the setTag call at the end of this
                // method.
                holder = (ViewHolder) convertView.getTag();
            }

            final String value = entryValues[position].toString();

            Drawable icon;
            // Positions past the last resolve info, which means only the extra last row, get a
            // bundled drawable instead of an app icon.
            if (position < resolveInfos.size()) {
                icon = resolveInfos.get(position).loadIcon(context.getPackageManager());
            } else {
                icon = context.getResources().getDrawable(R.drawable.more_dictionaries_settings);
            }

            String label = getTruncatedLabel(position);

            holder.name.setText(label);

            // Every row except the last is a dictionary and gets a radio button. The map is keyed
            // by position, so later binds of the same position replace the old button.
            if (position < (entries.length - 1)) {
                holder.radio.setVisibility(View.VISIBLE);
                holder.radio.setId(position);
                radioButtons.put(position, holder.radio);

                // When no package is stored, the radio's checked state is left as it is.
                if (!TextUtils.isEmpty(selectedValue)) {
                    holder.radio.setChecked(selectedValue.equals(value) ? true : false);
                }

                holder.radio.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Saves the choice the same way as a row tap, then checks only this
                        // position among the mapped buttons before closing.
                        String value = entryValues[position].toString();

                        prefsEditor.putString("ttt_dict_package", value);
                        prefsEditor.commit();

                        for (Map.Entry<Integer, RadioButton> rbPair : radioButtons.entrySet()) {
                            int rbPos = rbPair.getKey();
                            RadioButton radioButton = rbPair.getValue();

                            radioButton.setChecked((rbPos == position) ? true : false);
                        }

                        callChangeListener(value);

                        getDialog().dismiss();
                    }
                });
                DictChoiceListPreference.this.radioButtons.add(holder.radio);
            } else {
                holder.radio.setVisibility(View.GONE);
            }

            holder.icon.setImageDrawable(icon);

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // A dictionary row saves and reports its package; the last row opens the
                    // more-dictionaries path instead. Both then close the dialog.
                    if (position < entries.length - 1) {
                        String value = entryValues[position].toString();

                        prefsEditor.putString("ttt_dict_package", value);
                        prefsEditor.commit();

                        callChangeListener(value);
                    } else {
                        if (moreDictsListener != null) {
                            moreDictsListener.onMoreDictsRequested();
                        }

                        AnalyticsHelper.logSimpleEvent(context, "TTT_Settings_More_Dicts");
                    }

                    getDialog().dismiss();
                }
            });

            convertView.setTag(holder);

            return convertView;
        }
    }

}
