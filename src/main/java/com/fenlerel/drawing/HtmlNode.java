/*
 * Builds and walks a tree of document nodes. Each node is typed by an integer that doubles as an
 * index into the tag-name table. Text nodes (type 1) carry characters and no style, while other
 * nodes may carry a CharFormat style and up to seven attributes. Children form a doubly linked
 * list under each parent, which appendChild and detach keep consistent. Style and attribute
 * lookups climb parent links toward the root, so a node picks up what its ancestors set.
 * getNextNode and getPreviousNode step through the whole tree in document order, not just one
 * subtree.
 */
package com.fenlerel.drawing;

import com.fenlerel.util.Assert;

// HTML tree node.
public class HtmlNode {
    /**
     * Indexed by node type. Types 1 and 11 have no tag, and tagNameOf maps any type from 26 upward
     * to null.
     */
    private static String[] tagNames = {"body", null, "p", "span", "table", "tr", "td", "a", "ul", "li", "br", null, "div", "img", "h1", "h2", "h3", "h4", "h5", "h6", "strong", "em", "b", "italic", "sup", "sub"};

    public static HtmlNode create(int v) {
        return new HtmlNode(v);
    }

    public static String tagNameOf(int tagNameId) {
        // Only the upper bound is guarded, so a negative id throws ArrayIndexOutOfBoundsException.
        return tagNameId < tagNames.length ? tagNames[tagNameId] : null;
    }

    protected HtmlNode(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getType() {
        return this.nodeType;
    }

    public void setText(String text) {
        Assert.check(this.nodeType == 1);
        setTextChars(text, text.length());
    }

    public void setTextChars(String s, int len) {
        Assert.check(this.nodeType == 1);
        // Replaces any previous text with a new array of the first len chars of s. A len greater
        // than s.length() makes getChars throw.
        this.text = new char[len];
        s.getChars(0, len, this.text, 0);
    }

    public HtmlNode appendChild(HtmlNode child) {
        // The child's nextSibling is not reset, so pass a new or detached node. previousSibling is
        // read before lastChild changes, so it points at the old last child, or null for a first
        // child.
        child.previousSibling = this.lastChild;
        child.parent = this;
        if (this.firstChild == null) {
            this.firstChild = this.lastChild = child;
        } else {
            this.lastChild.nextSibling = child;
            this.lastChild = child;
        }
        return child;
    }

    public String getTextRange(int start, int len) {
        Assert.check(this.nodeType == 1);
        int textLen = this.text.length;
        // A start past the end yields an empty string, and a start equal to the length also does,
        // through actual = 0. Example: with 5 chars, start 3 and len 10, the length is clamped to
        // 2 chars.
        if (start > textLen) {
            return "";
        }
        int actual = len;
        if (len > textLen - start) {
            actual = textLen - start;
        }
        return new String(this.text, start, actual);
    }

    public void setAttribute(int key, String value) {
        // The seven-slot array is created only when a non-null value arrives, so clearing a key on
        // a node without attributes does nothing. Keys outside 0..6 throw.
        if (value != null || this.attributes != null) {
            if (this.attributes == null) {
                this.attributes = new String[7];
            }
            if (value != null) {
                this.attributes[key] = value;
            } else {
                this.attributes[key] = null;
            }
        }
    }

    public void setStyle(CharFormat style) {
        Assert.check(this.nodeType != 1);
        this.style = style;
    }

    // Merges the styles of this node and its ancestors into inherited; relative alignment
    // steps (6 and 7) are summed and applied once, clamped to 0..5.
    protected void applyStyle(CharFormat inherited, int mask) {
        // Nothing is done when the mask shares no bit with 0x39ad5, the same set that renderStyle
        // restricts its mask to.
        if ((0x39ad5 & mask) == 0) {
            return;
        }

        int indent = 0;
        HtmlNode current = this;
        do {
            // When bit 16 is present and align is the relative value 6 or 7, the step is counted
            // and the bit is cleared. This keeps the full-mask test below from stopping the walk
            // as if alignment were settled.
            if ((inherited.flags & mask & 16) != 0) {
                if (inherited.align == 6) {
                    indent--;
                    inherited.flags &= -17;
                } else if (inherited.align == 7) {
                    indent++;
                    inherited.flags &= -17;
                }
            }

            // Stops once every requested bit is present, so no farther ancestor is merged.
            if ((inherited.flags & mask) == mask) {
                break;
            }

            if (current.getStyle() != null) {
                inherited.mergeFrom(current.getStyle(), mask);
            }

            current = current.getParent();
        } while (current != null);

        // Example: a final align of 4 with indent +3 gives 7, clamped to 5; align 1 with indent -2
        // clamps to 0.
        if (0 != indent) {
            if (inherited.align + indent < 0) {
                inherited.align = 0;
            } else if (inherited.align + indent > 5) {
                inherited.align = 5;
            } else {
                inherited.align += indent;
            }
            Assert.check((inherited.flags & 16) != 0);
        }
    }

    public void appendText(String text) {
        appendTextChars(text, text.length());
    }

    /**
     * Concatenates the first newLen chars of s onto the existing text in a new array; for example,
     * "ab" plus ("cde", 2) gives "abcd". With no existing text, the call goes through setTextChars
     * and its type 1 check.
     */
    public void appendTextChars(String s, int newLen) {
        if (this.text == null) {
            setTextChars(s, newLen);
            return;
        }
        int oldLen = this.text.length;
        int totalLen = oldLen + newLen;
        char[] merged = new char[totalLen];
        System.arraycopy(this.text, 0, merged, 0, oldLen);
        s.getChars(0, newLen, merged, oldLen);
        this.text = merged;
    }

    public HtmlNode appendNewChild(int nodeType) {
        return appendChild(create(nodeType));
    }

    public void renderStyle(CharFormat inherited, int mask) {
        HtmlNode current = this;
        // Text nodes carry no style, so the walk starts at their parent. A parentless text node
        // leaves inherited untouched.
        if (getType() == 1) {
            Assert.check(this.style == null);
            current = getParent();
            if (current == null) {
                return;
            }
        }

        if (current.getStyle() != null) {
            // The starting node's own style overwrites inherited completely before ancestors fill
            // in the masked properties.
            inherited.copyFrom(current.getStyle());
        }

        if (current.getParent() != null) {
            current.getParent().applyStyle(inherited, mask & 0x39ad5);
        }
    }

    public String getAttribute(int key) {
        String value = null;
        if (this.attributes != null) {
            value = this.attributes[key];
        }
        return value;
    }

    public HtmlNode getParent() {
        return this.parent;
    }

    public String findAttribute(int key) {
        HtmlNode current = this;
        do {
            // Text nodes are skipped, and the first non-null value from this node or the nearest
            // ancestor is returned.
            if (current.getType() != 1) {
                String value = current.getAttribute(key);
                if (value != null) {
                    return value;
                }
            }
            current = current.getParent();
        } while (current != null);
        return null;
    }

    public HtmlNode getPreviousSibling() {
        return this.previousSibling;
    }

    public HtmlNode getNextSibling() {
        return this.nextSibling;
    }

    public HtmlNode getFirstChild() {
        return this.firstChild;
    }

    public HtmlNode getLastChild() {
        return this.lastChild;
    }

    /**
     * Pre-order successor: the first child, or else the next sibling of this node or of the
     * nearest ancestor that has one. Returns null after the last node of the tree.
     */
    public HtmlNode getNextNode() {
        if (getFirstChild() != null) {
            return getFirstChild();
        }
        HtmlNode cur = this;
        while (cur != null) {
            if (cur.getNextSibling() != null) {
                cur = cur.getNextSibling();
                break;
            }
            cur = cur.getParent();
        }
        return cur;
    }

    public HtmlNode getPreviousNode() {
        // Reverse pre-order: the deepest last descendant of the previous sibling, or the parent
        // when this node is a first child.
        HtmlNode node = getPreviousSibling();
        if (node != null) {
            node = getPreviousSibling();
            while (node.getLastChild() != null) {
                node = node.getLastChild();
            }
            return node;
        }
        return getParent();
    }

    public int getNodeLength() {
        int len = 0;
        // A text node counts its characters, or 0 when it has none. Types 10, 11 and 13 count as
        // one position each, and every other type counts as zero.
        if (getType() == 1) {
            if (this.text != null) {
                len = this.text.length;
            } else {
                len = 0;
            }
        } else if (getType() == 10 || getType() == 11) {
            len = 1;
        } else if (getType() == 13) {
            len = 1;
        }
        return len;
    }

    public char[] getText() {
        return this.text;
    }

    public boolean isContainer() {
        int type = getType();
        return type != 1 && type != 3 && type != 7 && type != 26;
    }

    public boolean hasLinkTarget() {
        HtmlNode node = this;
        do {
            // True when this node or any ancestor is a type 7 node with attribute key 1 set.
            if (node.getType() == 7 && node.getAttribute(1) != null) {
                return true;
            }
            node = node.getParent();
        } while (node != null);
        return false;
    }

    public String getTagName() {
        return tagNameOf(getType());
    }

    public CharFormat getStyle() {
        Assert.check((getType() == 1) ? this.style == null : true);
        return this.style;
    }

    /**
     * Clears this node's data and unlinks it from its siblings. When it sat at either end of its
     * parent's child list, the parent's firstChild or lastChild is patched.
     */
    public void detach() {
        this.text = null;
        this.style = null;

        if (getPreviousSibling() != null) {
            getPreviousSibling().nextSibling = getNextSibling();
        } else if (getParent() != null) {
            getParent().firstChild = getNextSibling();
        }

        if (getNextSibling() != null) {
            getNextSibling().previousSibling = getPreviousSibling();
        } else if (getParent() != null) {
            getParent().lastChild = getPreviousSibling();
        }

        // Detach descendants bottom-up, always removing a first child that has no children.
        HtmlNode node = this;
        // Each recursive detach acts on a leaf, so its own loop ends at once and recursion stays
        // one level deep. Removing that leaf advances its parent's firstChild, which moves this
        // loop forward until it climbs back to this node.
        while (true) {
            if (node.getFirstChild() == null) {
                if (node == this) {
                    break;
                }
                node = node.getParent();
            } else {
                while (node.getFirstChild().getFirstChild() != null) {
                    node = node.getFirstChild();
                }
                node.getFirstChild().detach();
            }
        }

        // Cleared last, because the loop above follows firstChild to reach descendants.
        this.firstChild = null;
        this.lastChild = null;
        this.previousSibling = null;
        this.nextSibling = null;
        this.parent = null;
    }

    public String toString() {
        // Emits the open tag, then the children, then this node's own text, then the close tag.
        // Untagged types, text nodes among them, output only their contents.
        StringBuffer buf = new StringBuffer();
        String tag = getTagName();
        if (tag != null) {
            buf.append('<');
            buf.append(getTagName());
            buf.append('>');
        }

        HtmlNode child = getFirstChild();
        while (child != null) {
            buf.append(child.toString());
            child = child.getNextSibling();
        }

        if (this.text != null && this.text.length > 0) {
            buf.append(this.text);
        }

        if (tag != null) {
            buf.append('<');
            buf.append('/');
            buf.append(getTagName());
            buf.append('>');
        }
        return buf.toString();
    }

    /**
     * Per-parent doubly linked child list. All five links are null for a node that is unattached
     * and childless.
     */
    protected HtmlNode parent;
    protected HtmlNode previousSibling;
    protected HtmlNode nextSibling;
    protected HtmlNode firstChild;
    protected HtmlNode lastChild;
    protected int nodeType;
    protected char[] text;
    /**
     * Package-private, with seven slots indexed by key, and null until the first non-null
     * setAttribute.
     */
    String[] attributes;
    protected CharFormat style;
}
