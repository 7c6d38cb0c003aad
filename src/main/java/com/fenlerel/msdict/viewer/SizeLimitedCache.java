/*
 * Caches ListItem objects by key under a budget counted as the sum of their getChildCount values,
 * 2*1024*1024 by default. keyOrder lists keys from least to most recently put or updated. evict
 * walks keyOrder from the oldest key, resetting items to free their count while keeping them in
 * the map. put and update hold the entries lock while they adjust currentSize, evict and move the
 * key to the end.
 */
package com.fenlerel.msdict.viewer;

import java.util.Hashtable;
import java.util.Vector;

public class SizeLimitedCache
{
    private int maxSize = 2 * 1024 * 1024;
    private int currentSize = 0;
    private Vector keyOrder = new Vector();
    private Hashtable entries = new Hashtable();

    public SizeLimitedCache()
    {
    }

    public SizeLimitedCache(int maxSize)
    {
        super();
        this.maxSize = maxSize;
    }

    public ListItem get(String key)
    {
        return (ListItem) entries.get(key);
    }

    void evict(int dataSize)
    {
        // Stops as soon as the incoming size fits: with maxSize 10, currentSize 8 and dataSize 5,
        // items are reset from the oldest until currentSize is 5 or less; items already at zero
        // are skipped.
        for (int i = 0; i < keyOrder.size() && currentSize + dataSize > maxSize; i++)
        {
            String k = (String) keyOrder.elementAt(i);
            ListItem resultObject = (ListItem) entries.get(k);
            if (resultObject != null && resultObject.getChildCount() > 0)
            {
                currentSize -= resultObject.getChildCount();
                resultObject.reset();
            }
        }
    }

    public void put(String key, ListItem resultObject)
    {
        synchronized(entries)
        {
            // A replaced item's count is subtracted first so it is not counted twice.
            ListItem previous = (ListItem) entries.remove(key);
            if (previous != null)
                currentSize -= previous.getChildCount();
            if (resultObject != null)
            {
                evict(resultObject.getChildCount());
                currentSize += resultObject.getChildCount();
            }
            for (int i = 0; i < keyOrder.size(); i++)
            {
                String s = (String) keyOrder.elementAt(i);
                if (s.compareTo(key) == 0)
                    keyOrder.removeElementAt(i);
            }
            // Any earlier position of the key is dropped and the key is appended, marking it most
            // recent.
            keyOrder.addElement(key);
            entries.put(key, resultObject);
        }
    }

    public void update(String key, Object data, int width, int height,
            int size)
    {
        synchronized (entries)
        {
            ListItem resultObject = (ListItem)entries.get(key);
            if (resultObject == null)
                return;
            // Space for the new size is freed before the item's old count is swapped for the new
            // one; an unknown key returns above without changes.
            evict(size);
            currentSize -= resultObject.getChildCount();
            resultObject.toggleData(data);
            resultObject.setWidth(width);
            resultObject.setHeight(height);
            resultObject.setChildCount(size);
            resultObject.setResolved(true);
            currentSize += resultObject.getChildCount();
            for (int i = 0; i < keyOrder.size(); i++)
            {
                String s = (String) keyOrder.elementAt(i);
                if (s.compareTo(key) == 0)
                    keyOrder.removeElementAt(i);
            }
            keyOrder.addElement(key);
        }
    }

    public boolean isFull()
    {
        return currentSize >= maxSize;
    }

    public boolean containsKey(Object key)
    {
        synchronized(entries)
        {
            return entries.containsKey(key);
        }
    }
}
