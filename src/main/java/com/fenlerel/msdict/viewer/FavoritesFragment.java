/*
 * Shows one folder of the bookmark tree as a list and lets the user open, rename, move or remove
 * its rows. The folder is never cached: the adapter, menus and click handler each find it through
 * getFolder, which walks the int path from the root that Bookmarks returns. Removing and clearing
 * persist the tree through Bookmarks and then refresh the list. While the fragment is resumed, any
 * change to the bookmarks preference file also refreshes it. Tapping a folder hands its path
 * string to the host, which must implement both MSDictApp.FragmentListener and Listener.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.header.parser.TreeNode;
import com.fenlerel.msdict.viewer.cursor.TitleIndex;
import com.fenlerel.msdict.viewer.dialogs.ClearBookmarksDialog;

import java.util.ArrayList;

/**
 * Browses the bookmark tree: the root by default, or the folder a "//bookmarks/i/j" path names
 * (child indexes from the root). A folder opens its own list; a bookmark opens the article pager
 * over the bookmarks of the folder. Long press renames, moves or removes a row.
 */
public class FavoritesFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * The host opens the articles of the bookmarks shown.
     */
    public static interface Listener
    {
        /**
         * The uris are the bookmark values of the folder in order, and the index is the position
         * of the one to show first.
         */
        void showArticles(ArrayList<String> uris, int index);

        void onSearchResultsReady();
    }

    /**
     * The argument key under which newInstance stores the path and onCreate reads it back.
     */
    private static final String PATH = "bookmark-path";
    /**
     * Ties the ClearBookmarksDialog result to onActivityResult.
     */
    private static final int REQUEST_CLEAR = 1;

    /**
     * Child indexes from the root, where an empty path means the root itself. It is set from the
     * arguments in onCreate and reset to the root after a clear.
     */
    private int[] path = new int[0];
    private ListView listView;
    private View emptyView;
    private final FolderAdapter adapter = new FolderAdapter();

    /**
     * The key is ignored: any write to the bookmarks preference file redraws the list. The
     * listener is registered in onResume and unregistered in onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener bookmarksListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            refresh();
        }
    };

    /**
     * The path goes into the fragment arguments, which the framework restores when it recreates
     * the fragment.
     */
    public static FavoritesFragment newInstance(int[] path)
    {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putIntArray(PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * "//bookmarks/0/2" gives {0, 2}; the root and anything unreadable give an empty path.
     */
    public static int[] parsePath(String uri)
    {
        // Strips the "//bookmarks" prefix and one optional slash, so "//bookmarks/0/2" becomes
        // "0/2". A null uri is treated like the root.
        String rest = uri == null ? "" : uri.replaceFirst("^//bookmarks/?", "");
        if (rest.length() == 0)
            return new int[0];
        // Splitting "0/2" gives {0, 2}. A single part that is not a number, as in "0/x", empties
        // the whole path rather than keeping a partial one.
        String[] parts = rest.split("/");
        int[] result = new int[parts.length];
        try
        {
            for (int i = 0; i < parts.length; i++)
                result[i] = Integer.parseInt(parts[i]);
        }
        catch (NumberFormatException e)
        {
            return new int[0];
        }
        return result;
    }

    /**
     * The reverse of parsePath. Each index from RenameBookmarkDialog.bookmarkPath is appended
     * after "//bookmarks", and an empty index list leaves just "//bookmarks".
     */
    static String buildPath(TreeNode folder)
    {
        StringBuilder sb = new StringBuilder("//bookmarks");
        for (int index : RenameBookmarkDialog.bookmarkPath(folder))
            sb.append('/').append(index);
        return sb.toString();
    }

    /**
     * The folder shown, or null when the path no longer names a folder.
     */
    TreeNode getFolder()
    {
        TreeNode node = Bookmarks.getBookmarks(getActivity());
        for (int index : path)
        {
            // Stops at the first index outside the children at its level. For example, path {3}
            // under a root with two children gives null, as does a negative index parsed from a
            // uri.
            if (node == null || index < 0 || index >= node.childCount())
                return null;
            node = node.getChild(index);
        }
        return node;
    }

    void refresh()
    {
        // This makes the ListView ask getCount again, which walks the path anew. emptyView is null
        // until onCreateView has run.
        adapter.notifyDataSetChanged();
        if (emptyView != null)
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps no data of its own; each call resolves the folder again, so the rows follow the
     * current tree.
     */
    private class FolderAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The count is 0 while the fragment has no activity, because getFolder needs one to
            // load the tree.
            TreeNode folder = getActivity() != null ? getFolder() : null;
            return folder == null ? 0 : folder.childCount();
        }

        @Override
        public TreeNode getItem(int position)
        {
            return getFolder().getChild(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the id, so ids change whenever rows are added, moved or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
                view = View.inflate(parent.getContext(), R.layout.icon_text_list_item, null);
            TreeNode node = getItem(position);
            ((TextView) view.findViewById(R.id.text)).setText(node.getLabel());
            ImageView arrow = (ImageView) view.findViewById(R.id.menu_icon);
            // The arrow marks folders, which are nodes without a value.
            arrow.setVisibility(node.hasNoValue() ? View.VISIBLE : View.GONE);
            return view;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the path stays empty and the root is shown.
        if (getArguments() != null && getArguments().getIntArray(PATH) != null)
            path = getArguments().getIntArray(PATH);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.toc, container, false);
        listView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        if (emptyView instanceof TextView)
            ((TextView) emptyView).setText(R.string.label_no_bookmarks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
        refresh();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TreeNode folder = getFolder();
        // A subfolder shows its own label as the title. The root, or a path that no longer
        // resolves, shows the favorites title.
        if (getActivity() instanceof MainActivity)
        {
            if (folder != null && path.length > 0)
                ((MainActivity) getActivity()).setTitle(folder.getLabel());
            else
                ((MainActivity) getActivity()).setTitle(R.string.drawer_favorites);
        }
        // Changes made while the fragment was paused were not observed, so the list is refreshed
        // after registering.
        MSDictApp.getBookmarksPrefs(getActivity()).registerOnSharedPreferenceChangeListener(bookmarksListener);
        refresh();
    }

    @Override
    public void onPause()
    {
        MSDictApp.getBookmarksPrefs(getActivity()).unregisterOnSharedPreferenceChangeListener(bookmarksListener);
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        TreeNode node = adapter.getItem(position);
        // A folder is not opened here; the host receives its path string, such as
        // "//bookmarks/0/2".
        if (node.hasNoValue())
        {
            ((MSDictApp.FragmentListener) getActivity()).onFragmentResult(this, buildPath(node));
            return;
        }
        // The pager pages over the bookmarks of this folder, starting at the one tapped.
        TreeNode folder = getFolder();
        ArrayList<String> uris = new ArrayList<String>();
        int index = 0;
        // Subfolders are skipped, so the index counts bookmarks only. For children [folder A, b,
        // c], tapping c gives uris [b, c] and index 1.
        for (int i = 0; i < folder.childCount(); i++)
        {
            TreeNode child = folder.getChild(i);
            if (child.hasNoValue())
                continue;
            if (child == node)
                index = uris.size();
            uris.add(child.getValue());
        }
        ((Listener) getActivity()).showArticles(uris, index);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, R.id.menu_new_folder, Menu.NONE, R.string.title_new_folder);
        menu.add(Menu.NONE, R.id.menu_clear_bookmarks, Menu.NONE, R.string.clear_bookmarks_dialog_title);
        menu.add(Menu.NONE, R.id.menu_flashcards, Menu.NONE, R.string.menu_flashcards);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem clear = menu.findItem(R.id.menu_clear_bookmarks);
        if (clear != null)
            clear.setEnabled(Bookmarks.getBookmarks(getActivity()).childCount() > 0);
        MenuItem cards = menu.findItem(R.id.menu_flashcards);
        if (cards != null)
            cards.setEnabled(getFolder() != null && getFolder().countNamed() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_new_folder)
        {
            TreeNode folder = getFolder();
            if (folder != null)
                EditBookmarkDialogFragment.newInstance(folder, null).show(getParentFragmentManager(), "new-folder");
            return true;
        }
        if (item.getItemId() == R.id.menu_flashcards)
        {
            // The folder's section number in TitleIndex's numbering, which FlashcardActivity reads.
            TreeNode root = Bookmarks.getBookmarks(getActivity());
            TitleIndex index = new TitleIndex(root, null);
            // Counts section numbers up from 0 until TitleIndex.findNode returns this very folder,
            // compared by identity rather than by label.
            int source = 0;
            while (index.findNode(source, root) != getFolder())
                source++;
            startActivity(new Intent(getActivity(), FlashcardActivity.class).putExtra("SOURCE", source)
                    .putExtra("TITLE", path.length > 0 ? getFolder().getLabel() : getString(R.string.drawer_favorites)));
            return true;
        }
        if (item.getItemId() == R.id.menu_clear_bookmarks)
        {
            ClearBookmarksDialog dialog = new ClearBookmarksDialog();
            // The target fragment routes the dialog's answer back to onActivityResult under
            // REQUEST_CLEAR.
            dialog.setTargetFragment(this, REQUEST_CLEAR);
            dialog.show(getParentFragmentManager(), "clear-bookmarks");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        if (requestCode == REQUEST_CLEAR)
        {
            // A result code of 1 confirms the clear; any other code leaves the tree untouched.
            if (resultCode == 1)
            {
                Bookmarks.getBookmarks(getActivity()).clearChildren();
                Bookmarks.persistBookmarks(getActivity());
                // Returns to the root, since any folder the path named is gone once the root has
                // no children.
                path = new int[0];
                refresh();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position of the long-pressed row, which names the node in the menu header.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.setHeaderTitle(adapter.getItem(position).getLabel());
        menu.add(Menu.NONE, R.id.menu_rename_bookmark, Menu.NONE, R.string.menu_rename_bookmark);
        menu.add(Menu.NONE, R.id.menu_move_bookmark, Menu.NONE, R.string.menu_move_bookmark);
        menu.add(Menu.NONE, R.id.menu_remove_bookmark, Menu.NONE, R.string.btn_remove_bookmark);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context selections from other views are passed on, and so are those arriving while this
        // fragment is not resumed.
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) || !isResumed())
            return super.onContextItemSelected(item);
        TreeNode node = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (item.getItemId() == R.id.menu_rename_bookmark)
        {
            RenameBookmarkDialog.newInstance(node).show(getParentFragmentManager(), "rename-bookmark");
            return true;
        }
        if (item.getItemId() == R.id.menu_move_bookmark)
        {
            MoveBookmarkDialog.newInstance(node).show(getParentFragmentManager(), "move-bookmark");
            return true;
        }
        if (item.getItemId() == R.id.menu_remove_bookmark)
        {
            // The node leaves its parent before the tree is persisted. The preference listener may
            // then refresh the list a second time.
            node.detach();
            Bookmarks.persistBookmarks(getActivity());
            refresh();
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
