/*
 * Shows the recent-word history in a list or grid whose rows can be opened, starred as bookmarks,
 * or swiped left to delete with a short undo window. The RecentAdapter reads RecentHistory afresh
 * on each call, and deletions are written back to it with save. A swipe only marks a word as
 * pending and shows an undo button; a 3000 ms delayed task, flushPending, or onStop performs the
 * actual removal. Opening a word sends the hosting activity a window of nearby history URIs plus
 * the index of the chosen one. A listener on the history preferences keeps the empty-list view in
 * step while the fragment is resumed.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.header.parser.TreeNode;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.cursor.TitleIndex;
import com.fenlerel.msdict.viewer.text.TextStyler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(11)
public class HistoryFragment extends AdFragment {

    /**
     * History index to open once the fragment resumes, or -1 for none; it is filled from the
     * arguments or the saved state in onCreate.
     */
    private int position;

    private RecyclerView recyclerView;
    private TextView emptyView;

    private RecentAdapter adapter;

    private ImageView menuIcon;

    /**
     * Any change to the history preferences, whatever the key, re-checks whether the list or the
     * empty text should be shown. It is registered in onResume and unregistered in onStop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            updateEmptyView();
        }
    };

    /**
     * Implemented by the host activity to receive the URI window built in showWordAt and the
     * position of the selected word within it.
     */
    public interface HistoryCallback {
        void onWordSelected(ArrayList<String> article, int index);
    }

    /**
     * True as soon as one history URI passes Bookmarks.isOpusUrl; it is false when the history
     * can't be loaded or has no entries.
     */
    private boolean hasFavoritedWord() {
        RecentHistory history = RecentHistory.load(getActivity());
        if (history == null)
            return false;

        for (int i = 0; i < history.size(); i++) {
            String uri = history.get(i).getUri();
            if (Bookmarks.isOpusUrl(getActivity(), uri))
                return true;
        }

        return false;
    }

    private void setupRecyclerView() {

        LinearLayoutManager layoutManager;
        // In a multi-pane layout, rows are laid out in a grid with 3 columns in landscape and 2 in
        // portrait; otherwise a single vertical list is used. GridLayoutManager is a
        // LinearLayoutManager, so getOrientation below works in both cases.
        if (DisplayUtils.isMultiPaneLayout(getActivity())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutManager = new GridLayoutManager(getActivity(), 3);
            } else {
                layoutManager = new GridLayoutManager(getActivity(), 2);
            }
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
        }

        recyclerView.setLayoutManager(layoutManager);

        adapter = new RecentAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                layoutManager.getOrientation());

        Drawable spacer = getResources().getDrawable(R.drawable.recent_list_spacer);
        dividerItemDecoration.setDrawable(spacer);

        recyclerView.addItemDecoration(dividerItemDecoration);

        // Must run after setAdapter, because the swipe callbacks cast recyclerView.getAdapter() to
        // RecentAdapter.
        setupSwipeToDelete();
    }

    private void setupSwipeToDelete() {
        // Only leftward swipes are enabled, and drag-to-move is disabled because onMove always
        // returns false.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Rows whose position is no longer valid, and rows already waiting for removal,
                // return 0 here and so cannot be swiped. This prevents a second removal from being
                // scheduled for the same word.
                if (position == RecyclerView.NO_POSITION) {
                    return 0;
                }

                RecentAdapter adapter = (RecentAdapter) recyclerView.getAdapter();
                if (adapter.isPending(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                    int actionState, boolean isCurrentlyActive) {
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                // While a row is being dragged left it is drawn at half opacity; at rest or when
                // dragged right it is fully opaque.
                float alpha = dX < 0 ? 0.5f : 1.0f;
                viewHolder.itemView.setAlpha(alpha);
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The row is only marked as pending here. scheduleRemoval replaces it with an undo
                // button and deletes it after the delay.
                int swiped = viewHolder.getAdapterPosition();
                RecentAdapter rvAdapter = (RecentAdapter) recyclerView.getAdapter();
                rvAdapter.scheduleRemoval(swiped);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void updateEmptyView() {
        if (isHistoryEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the activity a window of up to 35 URIs on each side of pos. For example, pos 50 in a
     * 60-entry history gives startPos 15 and endPos 59, so 45 URIs are sent with selectedIndex 35,
     * which points back at entry 50. For pos 10, startPos would be -25, so it is clamped to 0 and
     * selectedIndex stays 10.
     */
    protected void showWordAt(int pos) {
        MSDictApp.FragmentListener listener = (MSDictApp.FragmentListener) getActivity();

        RecentHistory history = RecentHistory.load(getActivity());
        // The selected position is recorded on the loaded history object before the window is
        // built.
        history.setSelectedIndex(pos);

        ArrayList<String> uris = new ArrayList<String>();

        int endPos = Math.min(history.size() - 1, pos + 35);
        int startPos = pos - 35;
        int selectedIndex = pos;
        if (startPos > 0)
            selectedIndex = 35;
        else
            startPos = 0;

        for (int i = startPos; i <= endPos; i++) {
            String uri = history.get(i).getUri();
            uris.add(uri);
        }

        // Nothing is delivered when the activity does not implement HistoryCallback.
        if (getActivity() instanceof HistoryCallback) {
            ((HistoryCallback) getActivity()).onWordSelected(uris, selectedIndex);
        }
    }

    public boolean isHistoryEmpty() {
        RecentHistory history = RecentHistory.load(getActivity());
        return history.size() == 0;
    }

    /**
     * Empties the stored history and saves it. Words still pending removal are handled separately
     * through clearPending.
     */
    void clearHistory() {
        RecentHistory history = RecentHistory.load(getActivity());
        history.clear();
        history.save(getActivity());
    }

    void confirmClearHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.clear_history_dialog_title);
        builder.setMessage(R.string.clear_history_dialog_description);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Once the history is cleared, any scheduled removals and undo marks are
                    // dropped as well, because they refer to entries that no longer exist.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        clearHistory();
                        if (adapter != null) {
                            adapter.clearPending();
                        }
                    }
                }
            });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void openMainPage() {
        ((MainActivity) getActivity()).resetToolbar();
        ((MainActivity) getActivity()).setHomeIconVisible(true);
        ((MainActivity) getActivity()).getTitleImage().setVisibility(View.GONE);

        ((MainActivity) getActivity()).setTitlePadding((int) DisplayUtils.dpToPx(24.0F));
        ((MainActivity) getActivity()).setTitleVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.drawer_recent));

        // menuIcon is the activity's right title image, taken in onCreateView. It is shown here
        // and hidden again in onStop.
        menuIcon.setVisibility(View.VISIBLE);
        menuIcon.setImageResource(R.drawable.redesign_recent_white);
        ((MainActivity) getActivity()).getTitleImageRight().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).getSearchButton().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getTitleView().setVisibility(View.VISIBLE);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precedence: on first creation a "position" argument is used, and on re-creation the
        // saved state is used; otherwise the value stays -1.
        position = -1;

        if (savedInstanceState == null) {
            if (getArguments() != null && getArguments().containsKey("position")) {
                savedInstanceState = getArguments();
                position = savedInstanceState.getInt("position");
            }
        } else if (savedInstanceState.containsKey("position")) {
            position = savedInstanceState.getInt("position");
        }

        // If any history URI is an opus URL according to Bookmarks, the whole history is cleared
        // before any view is built.
        if (hasFavoritedWord()) {
            clearHistory();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_swipe_list,
                container, false);

        // onCreateView needs the host to be a MainActivity; the cast fails for any other activity.
        menuIcon = ((MainActivity) getActivity()).getTitleImageRight();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        emptyView = (TextView) rootView.findViewById(R.id.textNoItems);

        // recyclerView must be looked up before setupRecyclerView runs, because that method and
        // the swipe helper both attach to it.
        setupRecyclerView();

        ((MainActivity) getActivity()).updateActionBar();
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks...
        int id = item.getItemId();
        // Clearing asks for confirmation first; the actual clearing happens in the dialog's OK
        // handler.
        if (id == R.id.clear_history) {
            confirmClearHistory();
            return true;
        }
        if (id == R.id.menu_flashcards) {
            // Words swiped away leave the shared history before the cards are built on it, and
            // with no word left no cards start, as when the item is disabled.
            if (adapter != null)
                adapter.flushPending();
            if (isHistoryEmpty())
                return true;
            // The recent words come right after the bookmark sections in TitleIndex's numbering.
            int source = new TitleIndex(Bookmarks.getBookmarks(getActivity()), null).getTitleCount();
            startActivity(new Intent(getActivity(), FlashcardActivity.class)
                    .putExtra("TITLE", getString(R.string.drawer_recent)).putExtra("SOURCE", source));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        RecentHistory history = RecentHistory.load(getActivity());
        // Both the Clear and Flashcards items are enabled only when the history holds at least one
        // entry.
        menu.findItem(R.id.clear_history).setEnabled(history.size() > 0);
        menu.findItem(R.id.menu_flashcards).setEnabled(history.size() > 0);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DisplayUtils.isMultiPaneLayout(getActivity())) {
            View searchView = getActivity().findViewById(R.id.search_view);
            if (searchView != null)
                searchView.setVisibility(View.VISIBLE);

            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).resetSearchView();
            }
        } else {
            View searchView = getActivity().findViewById(R.id.search_view);
            if (searchView != null)
                searchView.setVisibility(View.GONE);
        }

        openMainPage();

        SharedPreferences preferences = MSDictApp.getHistoryPrefs(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(prefsListener);

        updateEmptyView();

        // The pending position is consumed here and reset to -1, so a later resume does not reopen
        // it. The post defers showWordAt until after the current resume pass has finished.
        if (position != -1) {
            final int pos = position;
            position = -1;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showWordAt(pos);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // After onResume has consumed the position, -1 is saved here, so a re-created fragment
        // does not reopen the word.
        outState.putInt("position", position);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        SharedPreferences preferences = MSDictApp.getHistoryPrefs(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);

        menuIcon.setVisibility(View.GONE);

        // Words still waiting in their undo window are deleted now instead of being kept for a
        // later return.
        if (adapter != null) {
            adapter.flushPending();
        }

        super.onStop();
    }

    private class RecentAdapter extends RecyclerView.Adapter {

        /**
         * Bookmark tree read once when the adapter is created and used to mark starred rows when
         * binding.
         */
        private TreeNode wordStore = Bookmarks.getBookmarks(getActivity());
        private Handler handler = new Handler();
        /**
         * Maps each pending URI to its delayed removal task so that Undo can cancel that one task.
         * Entries are keyed by URI, not position, because positions shift as rows are removed.
         */
        private HashMap<String, Runnable> undoRunnables = new HashMap<String, Runnable>();
        private List<String> pendingWords = new ArrayList<String>();

        public RecentAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new RecentViewHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            final RecentViewHolder holder = (RecentViewHolder) viewHolder;

            final RecentHistory history = RecentHistory.load(getActivity());

            final String uri = history.get(i).getUri();

            // A pending row hides its content and shows only the Undo button. Undo cancels the
            // delayed task, drops the pending mark, and rebinds the row at its current adapter
            // position.
            if (pendingWords.contains(uri)) {
                holder.rowContent.setVisibility(View.GONE);
                holder.undoButton.setVisibility(View.VISIBLE);

                holder.undoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Runnable pendingRemovalRunnable = undoRunnables.get(uri);
                        if (pendingRemovalRunnable != null) {
                            undoRunnables.remove(uri);
                            handler.removeCallbacks(pendingRemovalRunnable);
                        }

                        pendingWords.remove(uri);

                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });

            } else {
                // A non-null node means the URI is already bookmarked, so the star starts out
                // selected.
                final TreeNode node = wordStore.findNode(uri);

                final String displayTitle = history.get(i).getDisplayText();

                holder.rowContent.setVisibility(View.VISIBLE);
                holder.rowContent.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(
                        getActivity(), R.attr.color_background_wotd));

                TextStyler.setStyledText(holder.title, displayTitle, TextStyler.TextSize.Smaller);

                if (node != null) {
                    holder.favoriteButton.setSelected(true);
                } else {
                    holder.favoriteButton.setSelected(false);
                }

                holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selected = toggleFavorite(uri, displayTitle);
                        holder.favoriteButton.setSelected(selected);

                    }
                });

                holder.undoButton.setVisibility(View.GONE);
                holder.undoButton.setOnClickListener(null);

                holder.rowContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is looked up by URI when the row is clicked rather than using
                        // the bound position, since removals may have shifted the rows since
                        // binding.
                        int index = history.indexOfUri(uri);
                        showWordAt(index);
                    }
                });
            }
        }

        /**
         * Returns the new bookmark state. An existing node is detached, otherwise a child carrying
         * the display title and URI is added; either way the bookmarks are persisted.
         */
        protected boolean toggleFavorite(String uri, String word) {

            TreeNode wordStore = Bookmarks.getBookmarks(getActivity());
            boolean favorite = false;
            TreeNode node = wordStore.findNode(uri);
            if (node != null) {
                node.detach();
                Bookmarks.persistBookmarks(getActivity());
            } else {
                wordStore.addChildWithValue(word, uri);
                favorite = true;

                Bookmarks.persistBookmarks(getActivity());
            }

            return favorite;
        }

        @Override
        public int getItemCount() {
            RecentHistory history = RecentHistory.load(getActivity());
            return history.size();
        }

        /**
         * Cancels every task posted on this adapter's handler and forgets all pending words
         * without removing anything from the history.
         */
        public void clearPending() {
            if (handler != null)
                handler.removeCallbacksAndMessages(null);

            if (pendingWords != null)
                pendingWords.clear();
        }

        /**
         * Cancels the delayed tasks and removes each pending word right away. Each removeAt call
         * also drops that URI from pendingWords, which is what ends the loop.
         */
        public void flushPending() {
            if (pendingWords == null)
                return;

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            RecentHistory history = RecentHistory.load(getActivity());
            while (pendingWords.size() > 0) {
                String pendingUri = pendingWords.get(0);
                int index = history.indexOfUri(pendingUri);
                removeAt(index);
            }
        }

        /**
         * A URI already pending is ignored, so a word gets at most one scheduled task. The task
         * looks the URI up again when it runs, because the position may have changed during the
         * 3000 ms wait.
         */
        public void scheduleRemoval(int position) {
            final RecentHistory history = RecentHistory.load(getActivity());

            final String uri = history.get(position).getUri();
            if (!pendingWords.contains(uri)) {
                pendingWords.add(uri);
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        RecentHistory history = RecentHistory.load(getActivity());

                        int i = history.indexOfUri(uri);
                        removeAt(i);
                    }
                };

                handler.postDelayed(pendingRemovalRunnable, 3000);

                undoRunnables.put(uri, pendingRemovalRunnable);

                // Rebinding this row switches it to the Undo button view.
                notifyItemChanged(position);
            }
        }

        /**
         * Deletes the entry, saves the history, and animates the row out. The URI is also dropped
         * from pendingWords so that flushPending and later binds do not treat it as pending.
         */
        public void removeAt(int pos) {
            final RecentHistory history = RecentHistory.load(getActivity());

            String uri = history.get(pos).getUri();
            if (pendingWords.contains(uri)) {
                pendingWords.remove(uri);
            }

            history.remove(pos);
            history.save(getActivity());
            notifyItemRemoved(pos);

            updateEmptyView();
        }

        /**
         * Checks by URI, so the answer follows the word even after other rows have moved.
         */
        public boolean isPending(int pos) {
            RecentHistory history = RecentHistory.load(getActivity());

            String uri = history.get(pos).getUri();
            return pendingWords.contains(uri);
        }
    }

    /**
     * Holds the views of one history row: the clickable content area, the title, the bookmark
     * star, and the Undo button that replaces the content while the word is pending.
     */
    static class RecentViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rowContent;

        TextView title;
        ImageView favoriteButton;
        Button undoButton;

        public RecentViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_recent, parent, false));
            rowContent = (RelativeLayout) itemView.findViewById(R.id.relativeRowContent);
            title = (TextView) itemView.findViewById(R.id.textWordTitle);
            favoriteButton = (ImageView) itemView.findViewById(R.id.imageFavorite);
            undoButton = (Button) itemView.findViewById(R.id.buttonUndo);
        }
    }
}
