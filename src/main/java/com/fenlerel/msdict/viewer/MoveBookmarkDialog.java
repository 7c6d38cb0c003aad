/*
 * Lets the user pick a new parent folder for one bookmark node, which is named in the arguments by
 * its child-index path from the bookmarks root. The spinner lists the folder nodes (null value) of
 * a copy of the tree in depth-first order. The moved node and its subtree are cut out of that
 * copy, so they cannot be chosen. On OK, the chosen copy node is mapped back to the live tree by
 * index path, the live node is moved there, and the bookmarks are persisted.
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

public class MoveBookmarkDialog extends DialogFragment
{
	private Spinner folderSpinner;
	private FolderAdapter folderAdapter;
	/**
	 * The live node being moved, resolved in onCreateDialog by following the stored index path.
	 */
	private TreeNode currentFolder = null;
	/**
	 * Spinner row of the node's current parent, computed by countBefore on the live tree. The
	 * parent comes before the moved node in depth-first order, so cutting that node out of the
	 * copy does not shift this row.
	 */
	private int currentFolderPosition = -1;

	public static MoveBookmarkDialog newInstance(TreeNode bookmarkNode)
	{
		MoveBookmarkDialog frag = new MoveBookmarkDialog();
		Bundle args = new Bundle();
		int[] indexPath = MoveBookmarkFragment.toIndexPath(bookmarkNode);
		args.putIntArray("bookmark-path", indexPath);
		frag.setArguments(args);
		return frag;
	}

	private boolean hasChangedSelection()
	{
		// False once onDestroyView has cleared the spinner, which leaves OK disabled.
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
	
	/**
	 * Depth-first search under compat for the first descendant whose label equals on's label,
	 * checking each child before its subtree; returns null when nothing matches.
	 */
	private static TreeNode findEquivalentNode(TreeNode compat, TreeNode on)
	{
		TreeNode result = null;
		for (int i = 0; result == null && i < compat.childCount(); i++) {
			TreeNode child = compat.getChild(i);
			if (child.getLabel().equals(on.getLabel()))
				result = child;
			if (result == null) {
				result = findEquivalentNode(child, on);
			}
		}
		return result;
	}

	/**
	 * Maps a node of the pruned copy to the live node at the same place, allowing for the
	 * sibling removed at removedPath.
	 */
	private static TreeNode findLiveNode(TreeNode liveRoot, TreeNode copyNode, int[] removedPath)
	{
		int[] path = MoveBookmarkFragment.toIndexPath(copyNode);
		TreeNode node = liveRoot;
		boolean onBranch = true;
		for (int i = 0; i < path.length; i++) {
			int idx = path[i];
			// At the removed node's depth, copy indices at or past its index are one lower than in
			// the live tree. They are shifted up only while the walk still follows the removed
			// node's ancestors. Example: removedPath [2,1] and copy path [2,1,0] give live path
			// [2,2,0].
			if (onBranch && i == removedPath.length - 1 && idx >= removedPath[i])
				idx++;
			// Once the walk leaves the removed node's ancestors, no deeper index needs shifting.
			onBranch = onBranch && i < removedPath.length && idx == removedPath[i];
			node = node.getChild(idx);
		}
		return node;
	}

	private static void applyIndexPath(TreeNode start, int[] indexPath)
	{
		for (int i = 0; i < indexPath.length; i++)
			start = start.getChild(indexPath[i]);

		// Emptying and detaching the moved node keeps it and its whole subtree out of the spinner
		// rows.
		start.clearChildren();
		start.detach();
	}
	
	private class MoveConfirmListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			if (which == DialogInterface.BUTTON_POSITIVE) 
			{
				boolean dirty = false;

				// When the selection still equals the current parent's row, nothing is moved or
				// saved.
				if (MoveBookmarkFragment.countBefore(currentFolder.getParent()) != folderSpinner.getSelectedItemPosition()) {
					int position = folderSpinner.getSelectedItemPosition();
					// Positions index the copy, whose nodes are not in the live tree. The live
					// node is therefore looked up by its index path before the move.
					TreeNode fakeTarget = folderAdapter.findNodeAt(position);

					// find the compatible node
					TreeNode target = findLiveNode(Bookmarks.getBookmarks(getActivity()), fakeTarget,
							getArguments().getIntArray("bookmark-path"));
					// A null target skips the move and leaves dirty false, so nothing is
					// persisted.
					if (target != null) {
						currentFolder.moveTo(target);
						dirty = true;
					}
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

		// The live tree is used here because moveTo must act on the real node; only the adapter
		// works on the copy.
		currentFolder = Bookmarks.getBookmarks(getActivity());
		for(int i = 0; i < indexPath.length; i++)
			currentFolder = currentFolder.getChild(indexPath[i]);

		Context dialogContext = MSDictApp.getDialogContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new MoveConfirmListener());

		View view = View.inflate(dialogContext, R.layout.move_bookmark, null);

		folderAdapter = new FolderAdapter();
		builder.setTitle(R.string.menu_move_bookmark); 

		folderSpinner = (Spinner) view.findViewById(R.id.folder);
		folderSpinner.setAdapter(folderAdapter);
		currentFolderPosition = MoveBookmarkFragment.countBefore(currentFolder.getParent());
		folderSpinner.setOnItemSelectedListener(new FolderSelectionListener());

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
		// Sets the first OK state here, once the dialog has been shown and its buttons exist.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasChangedSelection());
	}
	
	private class FolderAdapter extends ArrayAdapter
	{
		private TreeNode rootNode;
		
		public FolderAdapter()
		{
			super(MoveBookmarkDialog.this.getActivity(), 0);
			// A copy, so pruning the moved node leaves the live bookmarks untouched.
			rootNode = Bookmarks.getBookmarks(MoveBookmarkDialog.this.getActivity()).copy();
			int[] indexPath = getArguments().getIntArray("bookmark-path");
			applyIndexPath(rootNode, indexPath);
		}
		
		/**
		 * Inverse of countBefore over the pruned copy. Each child subtree is skipped whole by its
		 * countEntries size until pos falls inside one. Returns null past the last row.
		 */
		public TreeNode findNodeAt(int pos)
		{
			TreeNode node = rootNode;

			if (pos == 0) return node;
			
			pos-=1;
			find_loop:
			while(true) {
				for(int i = 0; i < node.childCount(); i++) {
					TreeNode childNode = node.getChild(i);
					int count = MoveBookmarkFragment.countEntries(childNode);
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
			return MoveBookmarkFragment.countEntries(rootNode);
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
				// Keeps the theme's own text colors so that a recycled row that was greyed out can
				// be restored.
				view.setTag(view.getTextColors());
			}
			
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
				// The closed spinner shows only the label, unshortened; drop-down rows show the
				// full path.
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
	
	
	/**
	 * Joins labels from the node upward with " / " and stops below an ancestor labelled Favorites
	 * (any case). When that ancestor stopped the walk, a leading " / " is added. Example:
	 * Favorites > A > B gives " / A / B". Under a root with another label, the root's label is
	 * included and no slash leads.
	 */
	public static String buildPathLabel(TreeNode node)
	{
		String value = node.getLabel();
		while (node.getParent() != null && !node.getParent().getLabel().equalsIgnoreCase("Favorites")) {
			node = node.getParent();
			value = node.getLabel() + " / " + value;
		}
		if (node.getParent() != null && node.getParent().getLabel().equalsIgnoreCase("Favorites")) {
			value = " / " + value;
		}
		return value;
	}
}
