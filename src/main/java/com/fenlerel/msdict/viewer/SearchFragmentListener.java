/*
 * Base fragment for search panes that debounces refreshes and supplies a list adapter skeleton.
 * scheduleRefresh posts a shared runnable on the fragment's view 200 ms later, cancelling any
 * pending one, so a burst of calls collapses into a single run. onResume schedules the runnable
 * and onPause cancels it. When it runs, the host activity, cast to RefreshCheck, decides whether
 * onRefresh is called.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

public abstract class SearchFragmentListener extends AdFragment
{
    public static interface RefreshCheck
    {
        boolean shouldRefresh(SearchFragmentListener src);
    }

    RefreshRunnable refreshTask = new RefreshRunnable();
    class RefreshRunnable implements Runnable
    {
        public void run()
        {
            // The host activity must implement RefreshCheck or this cast throws; a detached
            // fragment has no activity and skips the refresh.
            RefreshCheck m = (RefreshCheck) getActivity();
            if (m == null)
                return;
            if (m.shouldRefresh(SearchFragmentListener.this))
                onRefresh();
        }
    }

    protected abstract void onRefresh();

    void scheduleRefresh()
    {
        // Without a view there is nothing to post on, so calls before onCreateView or after
        // onDestroyView do nothing.
        if (getView() == null)
            return;
        getView().removeCallbacks(refreshTask);
        getView().postDelayed(refreshTask, 200);
    }

    /**
     * Static, so it holds the id of whichever fragment most recently built a context menu, across
     * all instances.
     */
    static int lastMenuId;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        lastMenuId = getId();
    }

    static class MenuAdapter extends BaseAdapter implements ListAdapter
    {
        private boolean dirty = false;
        private boolean ready = false;

        int selectedPosition = -1;

        void setSelectedPosition(int pos)
        {
            // Notifies the list only on a real change, avoiding redundant redraws.
            if (selectedPosition == pos)
                return;
            selectedPosition = pos;
            notifyDataSetChanged();
        }

        /**
         * Reports no items as written, so isEmpty is true unless getCount is overridden.
         */
        public int getCount()
        {
            return 0;
        }

        public Object getItem(int index)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public boolean hasStableIds()
        {
            return true;
        }

        public int getViewTypeCount()
        {
            return 1;
        }

        public int getItemViewType(int position)
        {
            return 0;
        }

        public boolean isEmpty()
        {
            return getCount() == 0;
        }

        public boolean areAllItemsEnabled()
        {
            return true;
        }

        public boolean isEnabled(int position)
        {
            return true;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // A recycled row is reused as is; a row is inflated only when none is passed in.
            if (v == null)
                v = View.inflate(parent.getContext(), R.layout.icon_text_list_item, null);
            ImageView iv = (ImageView) v.findViewById(R.id.menu_icon);
            // The listener is set again on every bind, so the captured position matches the row's
            // current position rather than the one it had before it was recycled.
            if (iv != null)
                iv.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v)
                    {
                        onItemIconClick(position, v);
                    }

                });
            return v;
        }

        public void onItemIconClick(int position, View v)
        {
        }
    }

    @Override
    public void onPause()
    {
        getView().removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        scheduleRefresh();
    }

}
