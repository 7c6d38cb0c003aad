/*
 * Turns an HtmlNode tree into a LayoutBox tree by a pre-order walk: buildFrom calls processStart
 * on entering each node and finishElement on leaving it. current marks where new boxes are
 * appended. Consecutive inline nodes share one ParagraphBox held in pendingBlock. Before a
 * block-level box opens or closes, closeBlock finishes that paragraph with the last inline element
 * and moves current back to the paragraph's parent. build returns the root, or resets the partial
 * tree and returns null when processStart fails.
 */
package com.fenlerel.drawing;

import com.fenlerel.debug.Assert;

public class LayoutBuilder {
    LayoutBox root,
              current;
    private ParagraphBox pendingBlock;
    /**
     * Last element seen while the paragraph was open; closeBlock passes it to finishParagraph.
     */
    private HtmlNode pendingElement;



    public LayoutBox build(HtmlNode parm) {
        if (!buildFrom(parm)) {
            if (root != null) root.reset();
            return null;
        }
        return root;
    }


    protected void closeBlock() {
       if (pendingBlock != null) {
          // The open paragraph must be the insertion point, so every box opened inside it must
          // already be closed.
          Assert.check(current == pendingBlock);
          pendingBlock.finishParagraph(pendingElement);
          current      = pendingBlock.getParent();
          pendingBlock = null;
       }
    }


    boolean processStart(HtmlNode parm) {
        Assert.check(current != null);

        LayoutBox newCurrent = null;

        switch (parm.getType()) {
            case 0 :
                Assert.check(root != null && root == current);
                return true;

            default :
                Assert.check(false);
                // falls through

            case 1 :
            case 3 :
            case 7 :
            case 10 :
            case 11 :
                // inline content joins the open paragraph, or opens a new one
                pendingElement = parm;
                // With a paragraph already open no box is created and current stays on it;
                // otherwise control falls into case 2, which opens one.
                if (pendingBlock != null)
                    return true;

            case 2 :
                closeBlock();
                newCurrent = pendingBlock = ParagraphBox.createParagraph(parm);
                pendingElement = parm;
                break;

            case 4 :
                closeBlock();
                newCurrent = TextBox.createTextBox(parm);
                break;

            case 5 :
                Assert.check(pendingBlock == null);
                closeBlock();
                return true;

            case 6 :
            case 8 :
            case 12 :
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :
            case 19 :
                closeBlock();
                newCurrent = LayoutBox.createBox(parm);
                break;

            case 9 :
                closeBlock();
                newCurrent = ListItemBox.createListItem(parm);
                break;

            case 13 :
                // images are placed inside a paragraph, opened here if needed
                if (pendingBlock == null) {
                    if ((pendingBlock = ParagraphBox.createParagraph(parm)) == null)
                        return false;
                    // A paragraph opened for an image is appended and made current here, so the
                    // image becomes its child and finishElement for type 13 returns to it.
                    current.appendChild(pendingBlock);
                    current = pendingBlock;
                }
                newCurrent = ImageBox.createImageBox(parm);
                pendingElement = parm;
                break;
        }

        // A factory returning null stops the build.
        if (newCurrent == null) return false;
        current.appendChild(newCurrent);
        current = newCurrent;
        return true;
    }


    void finishElement(HtmlNode parm) {
        switch(parm.getType()) {
            case 0 :
                // At the root's end any trailing paragraph is closed, which must leave current
                // back at the root.
                closeBlock();
                Assert.check(current == root);
                return;

            case 1 :
            case 3 :
            case 7 :
            case 10 :
            case 11 :
                // Inline nodes opened no box of their own, so current stays where it is.
                return;

            case 2 :
                // closeBlock itself moves current to the paragraph's parent.
                closeBlock();
                return;

            case 4 :
            case 6 :
            case 8 :
            case 9 :
            case 12 :
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :
            case 19 :
                closeBlock();
                break;

            case 5 :
                closeBlock();
                return;

            case 13 :
                Assert.check(pendingBlock != null);
                break;

            default :
                Assert.check(false);
                return;
        }
        current = current.getParent();
    }


    boolean buildFrom(HtmlNode document) {
        Assert.check(document != null);

        root =
        current = LayoutBox.createBox(document);
        pendingBlock   = null;
        pendingElement = null;

        if (document == null) return false;

        HtmlNode parm = document;
        while (processStart(parm)) {
            // A leaf makes the walk call finishElement for it and each ancestor that has no next
            // sibling; reaching document ends the build with success.
            if (parm.getFirstChild() == null) {
                for (;;) {
                    finishElement(parm);
                    if (parm == document)
                        return true;
                    if (parm.getNextSibling() != null) {
                        parm = parm.getNextSibling();
                        break;
                    }
                    parm = parm.getParent();
                }
            } else
                parm = parm.getFirstChild();
        }

        return false;
    }
}
