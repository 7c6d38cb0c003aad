/*
 * Shows a dialog that renames one bookmark node in place and saves the bookmark tree when the
 * label changes. newInstance stores the node as a path of child indices from the root, and
 * onCreateDialog walks that path from the bookmark root to find the node again. A text watcher and
 * onStart keep the OK button enabled only while the typed name is non-empty and differs from the
 * label the dialog opened with. The OK listener applies the label, persists the bookmarks, and
 * hides the soft keyboard, which onDestroyView also hides.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.header.parser.TreeNode;

public class RenameBookmarkDialog extends DialogFragment
{
    /**
     * Found again in onCreateDialog from the stored path, so it is set whenever the dialog is
     * built, including after the fragment is recreated; the OK listener renames this node
     * directly.
     */
    TreeNode bookmark = null;
    /**
     * Label captured when the dialog was built; isNameValid rejects it, so OK stays disabled until
     * the text actually changes.
     */
    String originalName = null;
    EditText nameField;
    
    /**
     * Create an instance of the dialog for given node.
     */
    static RenameBookmarkDialog newInstance(TreeNode bookmark)
    {
        RenameBookmarkDialog f = new RenameBookmarkDialog();
        Bundle args = new Bundle();
        // A Bundle holds plain values, so the node is kept as index steps from the root that
        // onCreateDialog replays with getChild.
        args.putIntArray("bookmark-path", bookmarkPath(bookmark));
        f.setArguments(args);
        return f;
    }
    
    private void hideKeyboard()
    {
        // A detached fragment has no activity to ask for the input service or the focused view.
        if(isAdded())
        {
            // hide the keyboard if a view has focus
            InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    
            if (getActivity().getCurrentFocus() != null && imm != null)
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
    
    /**
     * Counts ancestors to size the array, then climbs one level at a time, storing the node's
     * index within its parent from the deepest slot upward. Example: a node that is child 2 of a
     * node that is child 0 of the root gives level 2, then result[1] = 2, result[0] = 0, so {0,
     * 2}. The root itself gives an empty array.
     */
    static int[] bookmarkPath(TreeNode n)
    {
        // count parents
        int level = 0;
        for(TreeNode p = n.getParent(); p != null; p = p.getParent())
            level += 1;
        
        // construct array
        int[] result = new int[level];
        
        for(; level > 0; level -= 1)
        {
            // find index
            TreeNode p = n.getParent();
            // Children are matched by identity, not by label, so two bookmarks with equal labels
            // still give distinct indices.
            for(int i = 0; ; i += 1)
            {
                if(p.getChild(i) == n)
                {
                    result[level - 1] = i;
                    break;
                }
            }
            n = p;
        }
        
        return result;
    }

    
    boolean isNameValid()
    {
        String name = nameField.getText().toString();
        // An empty name or the unchanged original name both disable OK.
        return name != null && name.length() != 0 && !name.equals(originalName);
    }
    
    class RenameClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            if(whichButton == AlertDialog.BUTTON_POSITIVE)
            {
                boolean changed = false;
                
                // rename bookmark
                String name = nameField.getText().toString();
                // The tree is only written when the label really changes.
                if(!name.equals(bookmark.getLabel()))
                {
                    bookmark.setLabel(name);
                    changed = true;
                }
                
                // persist changes
                if(changed)
                    Bookmarks.persistBookmarks(getActivity());
                
                // hide keyboard
                hideKeyboard();
            }
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // find the bookmark to rename
        int[] path = getArguments().getIntArray("bookmark-path");
        
        // Starts at the root and follows one child index per level; an empty path leaves the root
        // itself as the node.
        bookmark = Bookmarks.getBookmarks(getActivity());
        for(int i = 0; i < path.length; ++i)
            bookmark = bookmark.getChild(path[i]);

        // create dialog
        Context context = MSDictApp.getDialogContext(getActivity());         
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new RenameClickListener());
               
        View view = View.inflate(context, R.layout.rename_bookmark, null);
        nameField = ((EditText)view.findViewById(R.id.name));
        nameField.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                AlertDialog dialog = (AlertDialog) getDialog();
                // getDialog is still null while onCreateDialog runs, for example when setText
                // below fires this watcher, so onStart sets the first button state.
                if(dialog != null)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isNameValid());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        originalName = bookmark.getLabel();
        nameField.setText(originalName);
        
        builder.setTitle(R.string.menu_rename_bookmark);
        builder.setView(view);
        return builder.create();
    }
    
    @Override
    public void onDestroyView()
    {
        // The field is dropped with the view; hideKeyboard only uses the activity's focused view.
        nameField = null;
        hideKeyboard();
        super.onDestroyView();
    }
    
    @Override
    public void onStart()
    {
        // The dialog's buttons exist only once super.onStart has shown it, so the initial enabled
        // state is set after that call.
        super.onStart();
        
        // enable or disable the positive button
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isNameValid());
    }
}
