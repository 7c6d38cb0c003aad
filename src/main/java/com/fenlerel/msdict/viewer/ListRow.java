package com.fenlerel.msdict.viewer;

/**
 * Base interface for the rows of a list, either items or headers.
 */
public interface ListRow
{
    public static enum RowType { TYPE_ITEM, TYPE_HEADER };
    
    public String getLabel();
    public RowType getType();
    public int getItemType();
}
