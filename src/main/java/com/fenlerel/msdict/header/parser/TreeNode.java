package com.fenlerel.msdict.header.parser;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Mutable tree of label/value nodes that keeps children without a value ahead of those with one:
 * addChild puts them first, addChildWithValue and moveTo insert at the first valued child, and
 * every sort comparator orders valueless nodes first. Children are created lazily and reach their
 * parent only through a weak reference, so the parent must stay reachable elsewhere for getParent
 * to work. Value lookups search the subtree depth first.
 */
public class TreeNode
{
	
	/**
	 * Null until the constructor gets a positive capacity or insertChild first runs; getChild,
	 * valueAt and labelAt need it present.
	 */
	private ArrayList<TreeNode> children = null;
	private WeakReference<TreeNode> parentRef = null;
	private String label, value;
	private boolean selected;
	/**
	 * insertChild sets this to the child count after insertion minus one, not to the insert
	 * position; inserting at 0 into two children gives 2.
	 */
	private int index;
	
	public TreeNode(String label, String value, int childCapacity)
	{
		this.label = label;
		this.value = value;
		if (childCapacity > 0)
			this.children = new ArrayList<TreeNode>(childCapacity);
	}
	
	private void ensureChildren()
	{
		if (this.children == null)
			this.children = new ArrayList<TreeNode>(1);
	}

	public void setSelected(boolean isSelected)
	{
		this.selected = isSelected;
	}
	
	public boolean isSelected()
	{
		return this.selected;
	}
	
	// Detaches this node from its parent and inserts it into target after the leading children without value.
	public int moveTo(TreeNode target)
	{
		// Needs a parent. Returns the position used in target; children (null, null, "x") by value
		// give 2.
		this.getParent().removeChild(this.indexInParent());
		int pos;
		for (pos = 0; pos < target.childCount() && target.childWithoutValue(pos) != null; pos++)
			;
		target.insertChild(this, pos);
		return pos;
	}
	
	public TreeNode copy()
	{
		// Copies label, value and children in order; selected is not copied and index is
		// reassigned by insertChild.
		TreeNode selStat = new TreeNode(this.getLabel(), this.getValue(), this.childCount());
		if (this.children != null)
			for (TreeNode child : children)
				selStat.insertChild(child.copy(), -1);
		return selStat;
	}

	public TreeNode getChild(int index)
	{
		return this.children.get(index);
	}
	
	public final String getLabel()
	{
		return this.label;
	}

	public void insertChild(TreeNode node, int pos)
	{
		ensureChildren();
		if (pos >= 0)
			this.children.add(pos, node);
		else
			this.children.add(node);
		node.setIndex(this.children.size() - 1);
		node.parentRef = new WeakReference<TreeNode>(this);
	}
	
	public void addChild(String label)
	{
		insertChild(new TreeNode(label, null, 0), 0);
	}
	
	public void removeChild(int pos)
	{
		this.children.remove(pos);
	}
	
	public void addChildWithValue(String label, String value)
	{
		TreeNode selStat = new TreeNode(label, value, 0);
		// -1 appends; it stays -1 when there are no children or none has a value.
		int pos = -1;
		if (children != null)
		{
			for (pos = 0; pos < children.size(); pos++)
				if (children.get(pos).getValue() != null)
					break;
			if (pos == children.size())
				pos = -1;
		}
		insertChild(selStat, pos);
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	public final String getValue()
	{
		return this.value;
	}

	@Override
	public Object clone()
	{
		return copy();
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public final int childCount()
	{
		return children != null ? children.size() : 0;
	}

	public TreeNode childWithoutValue(int index)
	{
		TreeNode pc = children.get(index);
		return pc.getValue() != null ? null : pc;
	}

	public final void setLabel(String label)
	{
		this.label = label;
	}

	public TreeNode findNode(String guid)
	{
		// Matches on value, not label, checking this node before its children, left to right; guid
		// must be non-null once a node with a value is reached.
		if (getValue() != null && guid.equals(getValue()))
			return this;
		for (int a = 0 ; a < childCount() ; a++)
		{
			TreeNode c = getChild(a).findNode(guid);
			if (c != null)
				return c;
		}
		return null;
	}

	/**
	 * Searches each child's subtree by value through findNode and returns that child's index, or
	 * -1 for a null argument or no match.
	 */
	public int indexOfLabel(String label)
	{
		if (label != null)
		{
			for (int a = 0 ; a < childCount() ; a++)
			{
				TreeNode c = getChild(a).findNode(label);
				if (c != null)
					return a;
			}
		}
		return -1;
	}
	
	public String valueAt(int idx)
	{
		return children.get(idx).value;
	}

	public String labelAt(int idx)
	{
		return children.get(idx).label;
	}

	public final TreeNode getParent()
	{
		return this.parentRef == null ? null : this.parentRef.get();
	}
	
	/**
	 * Ordinal counts children with a non-empty value from 1; values "", "a", "b" with ordinal 2
	 * count 0, 1, 2 and return the "b" node. Every child needs a non-null value. Ordinal 0 returns
	 * the first child only if its value is empty.
	 */
	public TreeNode findByOrdinal(int ordinal)
	{
		int count = 0;
		TreeNode result = null;
		for (int a = 0 ; a < this.childCount() ; a++)
		{
			TreeNode child = this.getChild(a);
			if (child.getValue().length() > 0)
				count ++;
			if (count == ordinal)
			{
				result = child;
				break;
			}
		}
		return result;
	}
	
	public boolean hasNoValue()
	{
		return this.value == null;
	}

	public void detach()
	{
		// ArrayList.remove(Object) uses equals, which TreeNode does not override, so this exact
		// node is removed; a parent is required.
		this.getParent().children.remove(this);
	}
	
	public void clearChildren()
	{
		if (children != null)
			children.clear();
	}

	public void sortByLabel()
	{
		if (children != null)
		{
			// Valueless first; otherwise labels compare after toLowerCase, and a null or empty
			// label on either side counts as equal. Collections.sort is stable, so ties keep their
			// order.
			Collections.sort(children, new Comparator() 
			{
			    @Override
			    public int compare(Object obj1, Object obj2)
			    {
			    	TreeNode node1 = (TreeNode)obj1, node2 = (TreeNode)obj2;
		    		if (node1.hasNoValue() && !node2.hasNoValue())
		    			return -1;
		    		else
		    		if (!node1.hasNoValue() && node2.hasNoValue())
		    			return 1;
		    		else
			    		if (!TextUtils.isEmpty(node1.label) && !TextUtils.isEmpty(node2.label))
			    			return node1.label.toLowerCase().compareTo(node2.label.toLowerCase());
			    	return 0;
			    }
			});
		}
	}
	
	public void sortByLabelDesc()
	{
		if (children != null)
		{
			Collections.sort(children, new Comparator() 
			{
			    @Override
			    public int compare(Object obj1, Object obj2)
			    {
			    	TreeNode node1 = (TreeNode)obj1, node2 = (TreeNode)obj2;
		    		if (node1.hasNoValue() && !node2.hasNoValue())
		    			return -1;
		    		else
		    		if (!node1.hasNoValue() && node2.hasNoValue())
		    			return 1;
		    		else
			    		if (!TextUtils.isEmpty(node1.label) && !TextUtils.isEmpty(node2.label))
			    			return -node1.label.toLowerCase().compareTo(node2.label.toLowerCase());
		    		return 0;
			    }
			});
		}
	}
	
	public void sortByIndex()
	{
		if (children != null)
		{
			// Orders by the index field set at insertion, valueless children still first.
			Collections.sort(children, new Comparator() 
			{
			    @Override
			    public int compare(Object obj1, Object obj2)
			    {
			    	TreeNode node1 = (TreeNode)obj1, node2 = (TreeNode)obj2;
		    		if (node1.hasNoValue() && !node2.hasNoValue())
		    			return -1;
		    		else
		    		if (!node1.hasNoValue() && node2.hasNoValue())
		    			return 1;
		    		else
		    			return node1.index - node2.index;
			    }
			});
		}
	}

	public void sortByIndexDesc()
	{
		if (children != null)
		{
			Collections.sort(children, new Comparator() 
			{
			    @Override
			    public int compare(Object obj1, Object obj2)
			    {
			    	TreeNode node1 = (TreeNode)obj1, node2 = (TreeNode)obj2;
		    		if (node1.hasNoValue() && !node2.hasNoValue())
		    			return -1;
		    		else
		    		if (!node1.hasNoValue() && node2.hasNoValue())
		    			return 1;
		    		else
		    			return node2.index - node1.index;
			    }
			});
		}
	}
	
	public int indexInParent()
	{
		if (parentRef == null)
			return -1;
		else
		{
			// Identity scan; gives -1 when there is no parent or the parent no longer lists this
			// node.
			for (int a = 0 ; a < this.getParent().childCount() ; a++)
			{
				if (this.getParent().getChild(a) == this)
					return a;
			}
		}
		return -1;
	}

	public int countNamed()
	{
		// Starts from the total and subtracts each valueless child, leaving the number of children
		// with a value.
		int count = childCount();
		for (int a = count - 1 ; a >= 0 ; a--)
		{
			if (childWithoutValue(a) != null)
				count --;
		}
		return count;
	}
}
