package com.fenlerel.msdict.viewer;

/**
 * A drawer row that opens a screen. Its item type is its id (100 Home, 101 Dictionary, ...); the
 * adapter picks its icon by that id, not by the icon it is made with.
 */
public class DrawerItem implements ListRow
{
    private final String label;
    private final int id;

    public DrawerItem(String label, int icon, int id)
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
        return RowType.TYPE_ITEM;
    }

    @Override
    public int getItemType()
    {
        return id;
    }

    public int getId()
    {
        return id;
    }
}
