/*
 * Keeps one bookmark tree in memory, loaded lazily from SharedPreferences, where each node's keys
 * carry a prefix made of its parent's prefix plus its child index. The selected flag on a node
 * marks it as awaiting an update. resetBookmarks selects every node that has a value.
 * syncWithListener enqueues a DictionaryDownload for each selected node, and that download's
 * onCount callback rewrites the node's index, deselects it, persists the whole tree and runs the
 * stored listener. Because the tree is cached in a static field, persistBookmarks writes nothing
 * until getBookmarks has loaded it.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.header.parser.TreeNode;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;

/**
 * Utility methods for manipulating bookmarks
 */
public class Bookmarks
{
    /**
     * Set by syncWithListener and run after each bookmark finishes updating; being static, only
     * the most recently passed listener is kept.
     */
    private static Runnable syncListener;
    /**
     * Cached tree shared by every method here; it stays null until the first getBookmarks call and
     * is never reloaded afterwards.
     */
    private static TreeNode root;

    public static TreeNode getBookmarks(Context context)
    {
        if (root != null)
        {
            return root;
        }

        SharedPreferences prefs = MSDictApp.getBookmarksPrefs(context);
        root = loadBookmarks(prefs);
        // A root stored without a title, including one read from empty preferences, gets the
        // localized bookmarks title instead.
        if (root.getLabel().length() == 0)
        {
            root.setLabel(context.getResources().getString(
                    R.string.bookmarks_title));
        }
        return root;
    }

    public static TreeNode loadBookmarks(SharedPreferences prefs)
    {
        return loadBookmarkTree(prefs, "");
    }


    private static TreeNode loadBookmarkTree(SharedPreferences prefs, String prefix)
    {
        // Key layout example: the root uses "title", "url" and "numChilds"; its first child uses
        // "0title"; that child's second child uses "01title".
        String title = prefs.getString(prefix + "title", "");
        String url = prefs.getString(prefix + "url", null);
        // A stored empty url is treated the same as a missing one, so the node ends up with no
        // value.
        if (url != null && url.length() == 0)
        {
            url = null;
        }
        int numChilds = prefs.getInt(prefix + "numChilds", 0);
        TreeNode n = new TreeNode(title, url, numChilds);
        for (int i = 0; i < numChilds; i++)
        {
            TreeNode child = loadBookmarkTree(prefs, prefix + i);
            n.insertChild(child, -1);
        }
        return n;
    }

    /**
     * Walks depth-first, processing each child's subtree before the child itself; the node passed
     * in is never processed. The |= operators do not short-circuit, so every node is visited. Only
     * mode 2 can make the result true.
     */
    public static boolean updateBookmarks(TreeNode node, int what, Context context)
    {
        if (node == null)
        {
            return false;
        }

        boolean result = false;
        for (int i = 0; i < node.childCount(); i++)
        {
            TreeNode n = node.getChild(i);
            if (n != null)
            {
                result |= updateBookmarks(n, what, context);
                result |= processBookmark(n, what, context);
            }
        }
        return result;
    }

    public static int countAllBookmarks(Context context)
    {
        return countBookmarks(getBookmarks(context), context);
    }

    /**
     * Counts selected nodes and descends only into selected ones. For example, a root with
     * selected A (selected child B, unselected child C) and unselected D (selected child E) gives
     * 2, because E sits under an unselected node.
     */
    public static int countBookmarks(TreeNode node, Context context)
    {
        if (node == null)
        {
            return 0;
        }

        int result = 0;
        for (int i = 0; i < node.childCount(); i++)
        {
            TreeNode n = node.getChild(i);
            if (n == null || !n.isSelected())
            {
                continue;
            }
            result++;
            result += countBookmarks(n, context);
        }

        return result;
    }

    /**
     * Mode 0 selects each node that has a value, mode 1 starts the update of each selected valued
     * node, and mode 2 only reports the opus-url test; any other mode does nothing.
     */
    private static boolean processBookmark(TreeNode node, int what, Context context)
    {
        boolean result = false;
        switch (what)
        {
            case 0:
                if (!node.hasNoValue())
                {
                    node.setSelected(true);
                }
                break;
            case 1:
                if (node.isSelected() && !node.hasNoValue())
                {
                    String url = node.getValue();
                    // we must make sure opus url's are updated
                    url = rewriteOpusUrl(context, url);
                    node.setValue(url);
                    // Only the download uses the query-stripped url; the node keeps the rewritten
                    // url with its query.
                    url = DictionaryManager.stripQuery(url);
                    String title = node.getLabel();
                    if (hasMultipleDicts(context))
                    {
                        // With more than one dictionary, everything from the last " (" onward is
                        // dropped, so "apple (x)" becomes "apple".
                        int multiDickPos = node.getLabel().lastIndexOf(" (");
                        if (multiDickPos != -1)
                        {
                            title = title.substring(0, multiDickPos);
                        }
                    }
                    if (url != null)
                    {
                        final DictionaryDownload task = new DictionaryDownload(context, node, url, title);
                        final DictionaryManager dictMgr = DictionaryManager.getInstance(context);
                        dictMgr.enqueueTask(task);
                    }
                }
                break;
            case 2:
                result = isOpusUrl(context, node.getValue());
                break;
        }

        return result;
    }

    /**
     * Inserts "opus." after the display name and its dot, so "name.x" becomes "name.opus.x", but
     * only when isOpusUrl accepts the url.
     */
    private static String rewriteOpusUrl(Context context, String url)
    {
        if (Bookmarks.isOpusUrl(context, url))
        {
            url = url.replace(
                    MSDictApp.getDictionaryDisplayName(context) + ".",
                    MSDictApp.getDictionaryDisplayName(context) + ".opus.");
        }
        return url;
    }

    private static boolean hasMultipleDicts(Context context)
    {
        final DictionaryManager dictMgr = DictionaryManager.getInstance(context);
        return dictMgr.getDictionaries().length > 1;
    }

    /**
     * Returns false for null input and for urls that already contain "opus". Otherwise it strips
     * the query and compares the rest with the path of each dictionary whose url contains "opus",
     * after "opus." is removed from that path. For example, "a.b?q=1" matches a path "a.opus.b".
     */
    public static boolean isOpusUrl(Context context, String p)
    {
        if (p == null || p.contains("opus"))
        {
            return false;
        }
        DictionaryInfo[] info =
                DictionaryManager.getInstance(context).getDictionaries();

        p = p.split("[?]")[0];
        for (DictionaryInfo element : info)
        {
            if (element.getUrl().contains("opus"))
            {
                String str = element.getPath().replace("opus.", "");
                if (str.equals(p))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static void resetBookmarks(Context context)
    {
        final TreeNode root = getBookmarks(context);
        updateBookmarks(root, 0, context);
    }

    public static boolean hasPendingDownloadsIn(Context context)
    {
        final TreeNode root = getBookmarks(context);
        return hasPendingDownloads(root, context);
    }

    /**
     * Stops at the first selected node it finds, and unlike countBookmarks it also searches
     * beneath unselected nodes.
     */
    public static boolean hasPendingDownloads(TreeNode node, Context context)
    {
        if (node == null)
        {
            return false;
        }

        boolean result = false;
        for (int i = 0; !result && i < node.childCount(); i++)
        {
            TreeNode n = node.getChild(i);
            if (n != null)
            {
                result = n.isSelected() || hasPendingDownloads(n, context);
            }
        }

        return result;
    }

    public static void persistBookmarks(Context context)
    {
        final TreeNode root = Bookmarks.root;
        if (root != null)
        {
            final SharedPreferences prefs = MSDictApp.getBookmarksPrefs(context);
            Bookmarks.saveBookmarks(prefs, root);
        }
    }

    /**
     * Stores the listener that is run after a bookmark has been updated and
     * starts updating the selected bookmarks.
     */
    public static void syncWithListener(Context context, Runnable onSync)
    {
        syncListener = onSync;
        final TreeNode root = getBookmarks(context);
        updateBookmarks(root, 1, context);
    }

    /**
     * Clearing first ensures that keys left from an earlier, larger tree do not survive. commit
     * writes synchronously and reports success.
     */
    public static boolean saveBookmarks(SharedPreferences prefs, TreeNode root)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        saveBookmarkTree(editor, root, "");

        return editor.commit();
    }

    /**
     * Recursively store the tree nodes in the shared preferences editor
     */
    private static void saveBookmarkTree(SharedPreferences.Editor editor, TreeNode node, String prefix)
    {
        editor.putString(prefix + "title", node.getLabel());
        String url = node.getValue();
        editor.putString(prefix + "url", url);
        editor.putInt(prefix + "numChilds", node.childCount());

        for (int i = 0; i < node.childCount(); i++)
        {
            TreeNode child = node.getChild(i);
            saveBookmarkTree(editor, child, prefix + i);
        }
    }

    /**
     * Queued on DictionaryManager by processBookmark mode 1; the request url is built before the
     * superclass is constructed, which is why buildDownloadUrl is static.
     */
    private static class DictionaryDownload extends ErrorHandler
    {
        private Context context;
        private TreeNode bookmark;

        public DictionaryDownload(Context context, TreeNode bookmark, String url, String title)
        {
            super(buildDownloadUrl(url, title));
            this.context = context;
            this.bookmark = bookmark;
        }

        @Override
        protected Context getContext2()
        {
            return context;
        }

        private static String buildDownloadUrl(String url, String title)
        {
            final LocationWriter lw = new LocationWriter();
            lw.setMethod((byte) 2);
            lw.setText(title);
            // The LocationWriter output, carrying the title with method 2, becomes the query after
            // "?".
            return url + "?" + lw.toString();
        }

        @Override
        public void onCount(int count)
        {
            updateIndex(bookmark, context, count);
        }

        /**
         * Replaces everything from the last "&idx=" with the new count, so "...&idx=3" with count
         * 7 becomes "...&idx=7". A url without "&idx=" is left as it is, but the node is still
         * deselected and saved. A node with no url stays selected, and neither the save nor the
         * listener happens.
         */
        private static void updateIndex(TreeNode bookmark, Context context, int count)
        {
            String url = bookmark.getValue();
            if (url != null)
            {
                int idx = url.lastIndexOf("&idx=");
                if (idx != -1)
                {
                    url = url.substring(0, idx);
                    url += "&idx=" + count;
                    bookmark.setValue(url);
                    bookmark.setIndex(count);
                }
                bookmark.setSelected(false);

                persistBookmarks(context);
                if (syncListener != null)
                {
                    syncListener.run();
                }
            }
        }
    }
}
