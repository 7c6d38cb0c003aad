/*
 * A list entry that implements Bitmap2 and falls back on one static shared object for its size and
 * data when it has none of its own. setShared fixes that shared object once. getData, getWidth and
 * getHeight prefer the item's own values and fall back to the shared ones. Each instance takes a
 * serial from a static counter.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.drawing.Bitmap2;

public class ListItem implements Bitmap2
{

    /**
     * Incremented by every constructor; the new value becomes that instance's serial, so the first
     * item gets 1.
     */
    private static int instanceCount = 0;
    private static int seed = 1;
    
    private int serial = 0;
    private String title;

    private int width = 0;
    private int height = 0;
    private int childCount = 0;
    private boolean resolved = false;
    private Object data = null;
    
    private static Object sharedData;
    private static int sharedWidth;
    private static int sharedHeight;
    
    public ListItem(String title)
    {
        width = 0;
        height = 0;
        data = null;
        this.title = title;
        instanceCount++;
        serial = instanceCount;
    }

    /**
     * Items built with non-null data start resolved, so getData will never fall back to the shared
     * object for them.
     */
    public ListItem(Object data, int width, int height, int childCount, String title)
    {
        this.width = width;
        this.height = height;
        this.childCount = childCount;
        this.data = data;
        this.title = title;
        if (this.data != null)
            resolved = true;
        instanceCount++;
        serial = instanceCount;
    }

    /**
     * The first non-null shared object wins; later calls are ignored, and passing null leaves it
     * unset.
     */
    public static void setShared(Object sharedData, int width, int height)
    {
        if (ListItem.sharedData == null)
        {
            ListItem.sharedData = sharedData;
            ListItem.sharedWidth = width;
            ListItem.sharedHeight = height;
        }
    }
    
    public static Object getShared()
    {
        return ListItem.sharedData;
    }
    
    /**
     * A width of zero or less means "use the shared width", but only once shared data exists;
     * otherwise it is 0.
     */
    @Override
    public int getWidth()
    {
        if (width > 0)
            return width;
        else if (ListItem.sharedData != null)
            return ListItem.sharedWidth;
        else
            return 0;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    /**
     * Clears data that is present, or stores the given object when there is none.
     */
    public void toggleData(Object data)
    {
        this.data = this.data != null ? null : data;
    }
    
    void setResolved(boolean resolved)
    {
        this.resolved = resolved;
    }
    
    @Override
    public int getHeight()
    {
        if (height > 0)
            return height;
        else if (ListItem.sharedData != null)
            return ListItem.sharedHeight;
        else
            return 0;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    /**
     * An unresolved item without data shows the shared object, while a resolved item without data
     * returns null.
     */
    public Object getData()
    {
        if (data != null)
            return data;
        else if (!resolved)
            return ListItem.sharedData;
        else
            return null;
    }
    
    public void setChildCount(int childCount)
    {
        this.childCount = childCount;
    }
    
    /**
     * The child count is hidden as 0 while the item has no data of its own.
     */
    public int getChildCount()
    {
        if (data != null)
            return childCount;
        else
            return 0;
    }

    public String getTitle()
    {
        return title;
    }
    
    public boolean isResolved()
    {
        return resolved;
    }

    /**
     * Makes getData fall back to the shared object again; width and height are kept.
     */
    void reset()
    {
        resolved = false;
        childCount = 0;
        data = null;
    }
    
}
