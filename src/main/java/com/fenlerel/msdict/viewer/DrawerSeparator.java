package com.fenlerel.msdict.viewer;

/**
 * A drawer row that only separates groups of items; it cannot be selected.
 */
public class DrawerSeparator implements ListRow
{
    private final String label;
    private final int id;

    public DrawerSeparator(String label, int id)
    {
        this.label = label;
        this.id = id;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public RowType getType()
    {
        return RowType.TYPE_HEADER;
    }

    @Override
    public int getItemType()
    {
        return id;
    }
}
