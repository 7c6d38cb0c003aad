package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

/**
 * The pages visited inside one article view, each with its scroll position. Going back keeps the
 * later entries until a new page is pushed over them.
 */
class NavigationHistory
{
    private final ArrayList<String> urls = new ArrayList<String>();
    private final ArrayList<Integer> scrollPositions = new ArrayList<Integer>();
    private int current = -1;

    /**
     * Adds url after the current entry, dropping any entries that followed it, and makes it the
     * current entry.
     */
    void push(String url)
    {
        truncateAfterCurrent();
        urls.add(url);
        scrollPositions.add(0);
        current = urls.size() - 1;
    }

    void setScrollPosition(int position)
    {
        if (current >= 0)
            scrollPositions.set(current, position);
    }

    int size()
    {
        return urls.size();
    }

    String currentUrl()
    {
        return current >= 0 ? urls.get(current) : null;
    }

    int currentScrollPosition()
    {
        return current >= 0 ? scrollPositions.get(current) : 0;
    }

    boolean canGoBack()
    {
        return current > 0;
    }

    void goBack()
    {
        if (canGoBack())
            current--;
    }

    void truncateAfterCurrent()
    {
        while (urls.size() > current + 1)
        {
            urls.remove(urls.size() - 1);
            scrollPositions.remove(scrollPositions.size() - 1);
        }
    }

    String getEntryUrl(int index)
    {
        return urls.get(index);
    }

    int getScrollPosition(int index)
    {
        return scrollPositions.get(index);
    }
}
