/*
 * Moves a bookmark node to another folder of the live bookmarks tree, and holds the static tree
 * helpers that MoveBookmarkDialog also calls. Folders are numbered in depth-first order.
 * countEntries gives a subtree's size in that numbering, countBefore gives a node's number, and
 * the adapter's findNodeAt turns a number back into a node. The spinner starts on the node's
 * current parent, that row is disabled, and OK is enabled only after another row is chosen.
 * Confirming moves the node and persists the bookmarks. The adapter lists the live tree directly.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.header.parser.TreeNode;

public class MoveBookmarkFragment extends DialogFragment
{
	private Spinner folderSpinner;
	private FolderAdapter folderAdapter;
	private TreeNode currentFolder = null;
	private int currentFolderPosition = -1;

	static MoveBookmarkFragment newInstance(TreeNode bookmarkNode)
	{
		MoveBookmarkFragment frag = new MoveBookmarkFragment();
		Bundle args = new Bundle();
		int[] indexPath = toIndexPath(bookmarkNode);
		args.putIntArray("bookmark-path", indexPath);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Counts ancestors first to size the array, then fills it from the deepest level upward. Each
	 * entry is the node's index among its parent's children, matched by identity. Example: root >
	 * X at index 1 > Y at index 0 gives [1, 0]; the root itself gives an empty array.
	 */
	public static int[] toIndexPath(TreeNode bookmark)
	{
		int depth = 0;
		TreeNode node = bookmark;
		for(node = node.getParent(); node != null; node = node.getParent())
			depth++;
		
		int[] result = new int[depth];

		while(depth > 0) {
			depth--;
			TreeNode parent = bookmark.getParent();
			int i;
			for(i = 0; (parent.getChild(i) != bookmark); i++)
				;
			result[depth] = i;
			bookmark = parent;
		}
		
		return result;
	}

	/**
	 * Number of folder rows in node's subtree, node included. Example: a folder holding two leaves
	 * and a subfolder with one leaf counts 1 + 0 + 0 + 1 = 2.
	 */
	public static int countEntries(TreeNode node)
	{
		// Subtrees under a node with a value are not visited either.
		if (node.getValue() != null) // leaf -- doesn't count
			return 0;

		int count = 1; // the entry
		for(int i = 0; i < node.childCount(); i++) {
			count += countEntries(node.getChild(i));
		}
		return count;
	}

	/**
	 * Row of node in the depth-first folder listing. The root is 0. Any other node gets one more
	 * than its parent's row, plus the rows of each earlier sibling's subtree. Example: root
	 * children [F0 holding one subfolder, a leaf, F1] give F1 = 1 + 2 + 0 + 0 = 3.
	 */
	public static int countBefore(TreeNode node)
	{
		if (node.getParent() == null)
			return 0;
		
		int count = 1;
		for(int i = 0; node.getParent().getChild(i) != node; i++)
		{
			TreeNode other = node.getParent().getChild(i);
			count += countEntries(other);
		}
		
		count += countBefore(node.getParent());
		return count;
	}
	
	boolean hasChangedSelection()
	{
		// False after onDestroyView clears the spinner.
		return folderSpinner != null && 
				folderSpinner.getSelectedItemPosition() != currentFolderPosition;
	}
	
	private class FolderSelectionListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View sView, int position, long id) 
		{
			AlertDialog alertDialog = (AlertDialog)getDialog();
			if (alertDialog != null) {
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasChangedSelection());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
		}
	}

	private class MoveConfirmListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			if (which == DialogInterface.BUTTON_POSITIVE) 
			{
				boolean dirty = false;

				if (countBefore(currentFolder.getParent()) != folderSpinner.getSelectedItemPosition()) {
					int position = folderSpinner.getSelectedItemPosition();
					// The adapter wraps the live tree, so the found node can go straight to
					// moveTo.
					TreeNode target = folderAdapter.findNodeAt(position);
					currentFolder.moveTo(target);

					dirty = true;
				}

				if (dirty)
					Bookmarks.persistBookmarks(getActivity());
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle b)
	{
		int[] indexPath = getArguments().getIntArray("bookmark-path");

		currentFolder = Bookmarks.getBookmarks(getActivity());
		for(int i = 0; i < indexPath.length; i++)
			currentFolder = currentFolder.getChild(indexPath[i]);

		Context dialogContext = MSDictApp.getDialogContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new MoveConfirmListener());

		View view = View.inflate(dialogContext, R.layout.move_bookmark, null);

		builder.setTitle(R.string.menu_move_bookmark); 

		folderAdapter = new FolderAdapter();
		folderSpinner = (Spinner) view.findViewById(R.id.folder);
		folderSpinner.setAdapter(folderAdapter);
		currentFolderPosition = countBefore(currentFolder.getParent());
		// Starting on the current parent keeps OK disabled until the user picks another row.
		folderSpinner.setSelection(currentFolderPosition);
		folderSpinner.setOnItemSelectedListener(new FolderSelectionListener());

		if (currentFolder.getValue() == null) // it's a folder, so don't show item location
			view.findViewById(R.id.location).setVisibility(View.GONE);

		builder.setView(view);
		
		return builder.create();
	}

	@Override
	public void onDestroyView()
	{
		folderSpinner = null;
		super.onDestroyView();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AlertDialog alertDialog = (AlertDialog)getDialog();
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasChangedSelection());
	}
	
	private class FolderAdapter extends ArrayAdapter
	{
		private TreeNode rootNode = null;

		public FolderAdapter()
		{
			super(MoveBookmarkFragment.this.getActivity(), 0);
			rootNode = Bookmarks.getBookmarks(MoveBookmarkFragment.this.getActivity());
		}
		
		/**
		 * Position 0 is the root. Otherwise one is taken off for the root's row, and each child's
		 * subtree is skipped by its countEntries size until pos falls inside one. That child is
		 * then entered, and one more is taken off for its own row. Example with the countBefore
		 * tree: pos 3 becomes 2, skipping F0 (2) brings it to 0, the leaf skips 0, and it lands on
		 * F1. Returns null past the end.
		 */
		private TreeNode findNodeAt(int pos)
		{
			TreeNode node = rootNode;

			if (pos == 0) return node;
			
			pos-=1;
			find_loop:
			while(true) {
				for(int i = 0; i < node.childCount(); i++) {
					TreeNode childNode = node.getChild(i);
					int count = countEntries(childNode);
					if (pos < count) {
						node = childNode;
						if (pos == 0) return node;
						pos--;
						continue find_loop;
					}
					pos -= count;
				}
				return null;
			}
		}

		public TreeNode getNodeAt(int pos)
		{
			return findNodeAt(pos);
		}

		@Override
		public int getCount()
		{
			return countEntries(rootNode);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView) convertView;
			if (view == null) {
				int itemLayout;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					itemLayout = android.R.layout.simple_spinner_dropdown_item;
				} else {
					itemLayout = android.R.layout.simple_list_item_activated_1;
				}
				view = (TextView) View.inflate(parent.getContext(), itemLayout, null);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				view.setTag(view.getTextColors());
			}
			
			// Drop-down rows show the full path, greyed out for the current parent.
			String value = MoveBookmarkDialog.buildPathLabel(
						findNodeAt(position));

			if (!isEnabled(position))
				view.setTextColor(Color.LTGRAY);
			else
				view.setTextColor((ColorStateList) view.getTag());
				
			view.setText(value);
			view.setWidth(parent.getWidth());

			return view;
		}

		@Override
		public Object getItem(int position) 
		{
			return getNodeAt(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView) convertView;
			if (view == null)
			{
				view = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_spinner_item, null);
				view.setEllipsize(null);
			}
			
			TreeNode node = findNodeAt(position);
			view.setText(node.getLabel());

			return view;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			// The current directory should be disabled
			return position != currentFolderPosition;
		}
	}
}
