/*
 * Provides a dialog that creates a bookmark or folder, or renames, moves or removes an existing
 * bookmark node. newInstance stores the target node as a path of child indexes, and onCreateDialog
 * walks that path from the bookmark root to find the node again and builds the views. onStart then
 * sets the initial state of the OK button, and later text or folder changes update it through
 * isSaveEnabled. Folders are numbered in pre-order by countNodes, getFolderIndex and
 * FolderSpinnerAdapter.getFolder, which must agree for spinner positions to map to the right
 * nodes. When OK makes a change, or Remove is pressed, the tree is saved through
 * Bookmarks.persistBookmarks and the optional listener is told.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.header.parser.TreeNode;

public class EditBookmarkDialogFragment extends DialogFragment {
	public interface OnBookmarksChangedListener {
		void onBookmarksChanged();
	}

	/**
	 * OK and Remove are wired to this listener, while Cancel has none. In create mode, a URL adds
	 * a leaf under the chosen folder and no URL adds a folder under the target node. In edit mode,
	 * the node is renamed and/or moved, and the tree is saved only if one of those happened.
	 */
	class ButtonClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				EditBookmarkDialogFragment fragment = EditBookmarkDialogFragment.this;
				String name = fragment.nameField.getText().toString();
				boolean needsPersisting = false;
				if (createMode) {
					if (bookmarkUrl != null) {
						int i = fragment.folderSpinner.getSelectedItemPosition();
						TreeNode parent = fragment.folderAdapter.getFolder(i);
						parent.addChildWithValue(name, bookmarkUrl);
					} else {
						fragment.bookmark.addChild(name);
					}
					needsPersisting = true;
				} else {
					if (!name.equals(fragment.bookmark.getLabel())) {
						needsPersisting = true;
						fragment.bookmark.setLabel(name);
					}
					// Both values use pre-order folder numbering, so equal numbers mean the parent
					// folder was not changed.
					int currentParentIdx = getFolderIndex(fragment.bookmark.getParent());
					if (currentParentIdx != fragment.folderSpinner
							.getSelectedItemPosition()) {
						needsPersisting = true;
						int i = fragment.folderSpinner.getSelectedItemPosition();
						TreeNode parent = fragment.folderAdapter.getFolder(i);
						fragment.bookmark.moveTo(parent);
					}
				}
				if (needsPersisting) {
					Bookmarks.persistBookmarks(fragment.getActivity());
					if (changeListener != null) {
						changeListener.onBookmarksChanged();
					}
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				fragment = EditBookmarkDialogFragment.this;
				fragment.bookmark.detach();
				Bookmarks.persistBookmarks(fragment.getActivity());
				if (changeListener != null) {
					changeListener.onBookmarksChanged();
				}
				break;
			default:
				// Any other button returns here, before the keyboard is hidden.
				return;
			}
			hideKeyboard();
		}
	}

	/**
	 * Lists every folder in pre-order with the root at position 0. The count is taken once when
	 * the adapter is built, and observers are ignored, so later tree changes are not shown.
	 */
	class FolderSpinnerAdapter implements SpinnerAdapter {
		int folderCount;
		TreeNode rootFolder;

		FolderSpinnerAdapter() {
			rootFolder = Bookmarks.getBookmarks(getActivity());
			folderCount = countNodes(rootFolder);
		}

		/**
		 * Walks down the tree, skipping whole sibling subtrees by their folder counts. Example: a
		 * root holding folder A (which holds folder B), leaf x and folder C. Position 3 becomes 2
		 * after the root; 2 is not below A's count of 2, so it drops to 0; x counts 0; C's count
		 * is 1, so C is returned. Position 2 becomes 1, falls inside A, becomes 0 there and
		 * returns B.
		 */
		TreeNode getFolder(int i) {
			if (i == 0)
				return rootFolder;
			i--;
			TreeNode parent = rootFolder;
			while (parent != null) {
				boolean found = false;
				for (int n = 0; n < parent.childCount(); n++) {
					int numChildren = countNodes(parent.getChild(n));
					if (i < numChildren) {
						parent = parent.getChild(n);
						if (i == 0)
							return parent;
						i--;
						found = true;
						break;
					}
					i -= numChildren;
				}
				if (!found) {
					return null;
				}
			}
			return null;
		}

		@Override
		public int getCount() {
			return folderCount;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			// Two spaces are added for each ancestor, so the root has no indent and B in the
			// example above gets four spaces.
			TextView label = (TextView) view;
			if (label == null) {
				// Before Honeycomb, the plain dropdown layout is used instead of the activated
				// list layout.
				int resId = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? android.R.layout.simple_spinner_dropdown_item
						: android.R.layout.simple_list_item_activated_1;
				view = View.inflate(parent.getContext(), resId, null);
				label = (TextView) view;
			}
			TreeNode item = getFolder(position);
			String text = item.getLabel();
			while (item.getParent() != null) {
				item = item.getParent();
				text = "  " + text; //$NON-NLS-1$
			}
			label.setText(text);
			return view;
		}

		@Override
		public Object getItem(int i) {
			return getFolder(i);
		}

		@Override
		public long getItemId(int i) {
			// Every id is 0, which matches hasStableIds returning false.
			return 0;
		}

		@Override
		public int getItemViewType(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TextView label = (TextView) view;
			if (label == null) {
				view = View.inflate(parent.getContext(),
						android.R.layout.simple_spinner_item, null);
				label = (TextView) view;
				label.setEllipsize(null);
			}
			label.setText(getFolder(position).getLabel());
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			// Returns false whatever the folder count is.
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	/**
	 * Always sets create-bookmark to true. Without a URL, target is the folder that receives the
	 * new folder; with a URL, the parent comes from the spinner instead.
	 */
	static EditBookmarkDialogFragment newInstance(TreeNode target, String url) {
		EditBookmarkDialogFragment f = new EditBookmarkDialogFragment();

		Bundle args = new Bundle();
		args.putIntArray("bookmark-path", getBookmarkPath(target)); //$NON-NLS-1$
		args.putBoolean("create-bookmark", true); //$NON-NLS-1$
		if (url != null) {
			args.putString("bookmark-url", url); //$NON-NLS-1$
		}
		f.setArguments(args);

		return f;
	}

	/**
	 * First counts the depth, then fills the path from the deepest level up by finding each node
	 * among its parent's children by identity. Example: the node at root child 2, child 0 gives
	 * depth 2 and the path [2, 0], which onCreateDialog replays from the root.
	 */
	static int[] getBookmarkPath(TreeNode t) {
		TreeNode parent = t.getParent();
		int depth = 0;
		while (parent != null) {
			parent = parent.getParent();
			depth++;
		}
		int[] path = new int[depth];
		while (depth > 0) {
			depth--;
			parent = t.getParent();
			int i = 0;
			while (parent.getChild(i) != t) {
				i++;
			}
			path[depth] = i;
			t = parent;
		}
		return path;
	}

	/**
	 * A node with a value is a leaf and counts 0. A folder counts itself plus every folder below
	 * it.
	 */
	static int countNodes(TreeNode n) {
		String value = n.getValue();
		if (value != null) {
			return 0; // not a folder
		}
		int count = 1;
		for (int i = 0; i < n.childCount(); i++) {
			count += countNodes(n.getChild(i));
		}
		return count;
	}

	/**
	 * Gives the pre-order folder number. The root is 0; any other node is 1, plus the folders in
	 * the subtrees of its earlier siblings, plus its parent's number. For C in the example above,
	 * this is 1 + 2 + 0 + 0 = 3, which matches getFolder(3).
	 */
	static int getFolderIndex(TreeNode bookmark) {
		if (bookmark.getParent() == null) {
			return 0;
		}
		int folderIndex = 1;
		for (int i = 0;; i++) {
			if (bookmark.getParent().getChild(i) == bookmark) {
				break;
			}
			folderIndex += countNodes(bookmark.getParent().getChild(i));
		}
		return folderIndex + getFolderIndex(bookmark.getParent());
	}

	/**
	 * In edit mode, this is the node being edited. In create mode, it is the target passed to
	 * newInstance.
	 */
	TreeNode bookmark = null;

	boolean createMode = false;

	String bookmarkUrl = null;

	/**
	 * Stays null in create mode, so any non-empty name counts as a change.
	 */
	String originalName = null;

	EditText nameField;

	Spinner folderSpinner;

	/**
	 * Spinner position when the dialog opened, or -1 when there is no spinner.
	 */
	int selectedFolderIndex = -1;

	FolderSpinnerAdapter folderAdapter;

	private OnBookmarksChangedListener changeListener;

	public EditBookmarkDialogFragment() {
	}

	private void hideKeyboard() {
		if (isAdded()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (getActivity().getCurrentFocus() != null && imm != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	public void setChangeListener(OnBookmarksChangedListener l) {
		changeListener = l;
	}

	/**
	 * True only for a non-empty name that differs from originalName or comes with a different
	 * folder selection. When creating a folder there is no spinner, so only the name matters.
	 */
	boolean isSaveEnabled() {
		boolean enabled = false;
		String name = nameField.getText().toString();
		if (name != null && name.length() != 0) {
			if (this.folderSpinner != null
					&& (this.folderSpinner.getSelectedItemPosition() != this.selectedFolderIndex)) {
				enabled = true;
			}
			if (!name.equals(originalName)) {
				enabled = true;
			}
		}
		return enabled;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The path is replayed from the root to find the same node that getBookmarkPath encoded.
		int[] location = getArguments().getIntArray("bookmark-path");
		createMode = getArguments().getBoolean("create-bookmark", false); //$NON-NLS-1$
		bookmarkUrl = getArguments().getString("bookmark-url"); //$NON-NLS-1$
		bookmark = Bookmarks.getBookmarks(getActivity());
		for (int i = 0; i < location.length; i++) {
			bookmark = bookmark.getChild(location[i]);
		}
		// Built in every mode, even when the folder row is hidden, because OK reads folders
		// through it.
		folderAdapter = new FolderSpinnerAdapter();

		Context context = MSDictApp.getDialogContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(android.R.string.cancel, null);
		// Remove is offered only when editing an existing node.
		if (!createMode) {
			builder.setNeutralButton(
					R.string.btn_remove_bookmark,
					new ButtonClickListener());
		}
		builder.setPositiveButton(android.R.string.ok,
				new ButtonClickListener());

		View editView = View.inflate(context, R.layout.edit_bookmark, null);
		nameField = (EditText) editView.findViewById(R.id.name);
		// getDialog is still null while onCreateDialog runs, for example when setText below fires
		// this watcher, so the check avoids touching the button then.
		nameField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence charSequence, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			public void afterTextChanged(Editable editable) {
				AlertDialog dialog = (AlertDialog) getDialog();
				if (dialog != null) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isSaveEnabled());
				}
			}
		});

		if (createMode) {
			if (bookmarkUrl != null) {
				builder.setTitle(R.string.title_edit_bookmark);
				folderSpinner = (Spinner) editView.findViewById(R.id.folder);
				folderSpinner.setAdapter(folderAdapter);
				// A new bookmark goes to the root folder unless the user picks another.
				selectedFolderIndex = 0;
				folderSpinner.setSelection(selectedFolderIndex);
			} else {
				builder.setTitle(R.string.title_new_folder);
				View locationGroup = editView.findViewById(R.id.location);
				locationGroup.setVisibility(View.GONE);
			}
		} else {
			builder.setTitle(R.string.title_edit_bookmark);
			originalName = bookmark.getLabel();
			nameField.setText(originalName);
			folderSpinner = (Spinner) editView.findViewById(R.id.folder);

			folderSpinner.setAdapter(folderAdapter);
			// Preselects the node's current parent, so OK moves the node only if the selection
			// changes.
			selectedFolderIndex = getFolderIndex(bookmark.getParent());
			folderSpinner.setSelection(selectedFolderIndex);
			folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
					AlertDialog dialog = (AlertDialog) getDialog();
					if (dialog != null) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isSaveEnabled());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			String content = bookmark.getValue();
			// A folder (no value) has its location row hidden, so its parent can't be changed
			// here.
			if (content == null) {
				View locationGroup = editView.findViewById(R.id.location);
				locationGroup.setVisibility(View.GONE);
			}
		}

		builder.setView(editView);

		return builder.create();
	}

	@Override
	public void onDestroyView() {

		// The view references are dropped before the keyboard is hidden. hideKeyboard only uses
		// the activity's focused view.
		nameField = null;
		folderSpinner = null;
		hideKeyboard();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog's buttons exist only once it is shown, so their initial state is set here.
		// For example, in create mode with an empty name, OK starts disabled.
		AlertDialog dialog = (AlertDialog) getDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isSaveEnabled());
	}
}
