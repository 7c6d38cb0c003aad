/*
 * Keeps a most-recent-first list of visited entries, each a URI with a display label. A single
 * process-wide instance is loaded once from history preferences and written back by save. add
 * moves a revisited URI to the front, keeps labels unique and trims the list to 50 entries.
 * selectedIndex marks the entry being shown, so adding that entry again changes nothing.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class RecentHistory
{
    public class Entry
    {
        protected String uri;
        protected String displayText;

        public Entry(String uri, String displayText)
        {
            this.uri = uri;
            this.displayText = displayText;
        }

        public String getUri()
        {
            return this.uri;
        }

        public String getDisplayText()
        {
            return displayText;
        }
    }

    /**
     * Set by load before entries are read, so later load calls return the same object without
     * touching preferences.
     */
    protected static RecentHistory instance;

    public static RecentHistory load(Context context)
    {
        if (instance != null)
            return instance;
        RecentHistory res = new RecentHistory();
        instance = res;
        SharedPreferences prefs = MSDictApp.getHistoryPrefs(context);
        // Loading stops at the first incomplete entry
        for (int i = prefs.getInt("size", 0) - 1; i > -1; i--)
        {
            String uri = prefs.getString(Integer.toString(i) + "URI", null);
            if (uri == null)
                break;
            String displayText = prefs.getString(Integer.toString(i) + "displayText", null);
            if (displayText == null)
                break;
            instance.add(uri, displayText);
        }
        return instance;
    }

    List<Entry> entries = new ArrayList<RecentHistory.Entry>();
    int selectedIndex = -1;

    private String uniqueDisplayText(String displayText)
    {
        String res = displayText;
        // Appends (1), (2) and so on until no entry has the label; e.g. with cat and cat(1)
        // present, cat becomes cat(2).
        for (int i = 1; containsDisplayText(res); res = displayText
                + "(" + i + ")", i++)
            ;
        return res;
    }

    private boolean containsDisplayText(String displayText)
    {
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).getDisplayText().equals(displayText))
                return true;
        return false;
    }

    public int size()
    {
        return entries.size();
    }

    int indexOfUri(String uri)
    {
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).getUri().equals(uri))
                return i;
        return -1;
    }

    public void setSelectedIndex(int index)
    {
        selectedIndex  = index;
    }

    public void add(String uri, String displayText)
    {
        int idx = indexOfUri(uri);
        // A URI that is already the selected entry stays in place with its selection; any other
        // duplicate is removed before reinsertion, and the selection is cleared because indices
        // shift.
        if (idx >= 0)
            if (idx == selectedIndex)
                return;
            else
                entries.remove(idx);
        selectedIndex = -1;
        displayText = uniqueDisplayText(displayText);
        Entry e = new Entry(uri, displayText);
        entries.add(0, e);
        // Drops the oldest entries from the end to keep at most 50.
        while (entries.size() > 50)
            entries.remove(entries.size() - 1);
    }

    public Entry get(int index)
    {
        return entries.get(index);
    }

    public void clear()
    {
        entries.clear();
    }

    public void save(Context context)
    {
        SharedPreferences.Editor prefs = MSDictApp.getHistoryPrefs(context).edit();
        int i = entries.size();
        // Keys above the new size from an earlier, longer save stay in preferences, but load reads
        // only indices below size.
        prefs.putInt("size", entries.size());
        for (--i; i > -1; i--)
        {
            Entry e = get(i);
            prefs.putString(Integer.toString(i) + "URI", e.getUri());
            prefs.putString(Integer.toString(i) + "displayText", e.getDisplayText());
        }
        // commit writes synchronously on the calling thread.
        prefs.commit();
    }

    public void remove(int index)
    {
        entries.remove(index);
    }
}
