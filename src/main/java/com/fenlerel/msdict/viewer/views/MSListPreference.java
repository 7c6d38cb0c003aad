package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.ThemeActivity;

/**
 * A list preference whose title and summary colors follow the theme.
 */
public class MSListPreference extends ListPreference {

    /**
     * Resolved once at construction, so a theme change takes effect only after the preference is
     * recreated.
     */
    private int titleColor;
    private int summaryColor;

    public MSListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        titleColor = ThemeActivity.resolveAttrData(context, R.attr.color_text_preference_title);
        summaryColor = ThemeActivity.resolveAttrData(context, R.attr.color_text_preference_summary);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // The framework builds the standard row first; only the colors of its title and summary
        // views change here.
        View view = super.getView(convertView, parent);

        final TextView tvTitle = (TextView) view.findViewById(android.R.id.title);
        final TextView tvSummary = (TextView) view.findViewById(android.R.id.summary);

        tvTitle.setTextColor(isEnabled() ? titleColor : ThemeActivity.getTextColor(getContext()));
        tvSummary.setTextColor(isEnabled() ? summaryColor : ThemeActivity.getTextColor(getContext()));

        return view;
    }

}
