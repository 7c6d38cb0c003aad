/*
 * Keeps a position inside a chain of nodes as the current node plus a character offset into it,
 * and counts the characters passed since the last reset. reset must be called first, since it sets
 * the start node and the end bound that every later ParagraphBox.nextNode call uses.
 */
package com.fenlerel.layout;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.drawing.ParagraphBox;

public class
    RunCursor
{
    public int
        advance( int count )
    {
        int res = 0;
        while( res < count && run != null )
        {
            // Whatever remains of the current node is either used up, moving to the next non-empty
            // node, or the request ends inside it. Example: node length 5 at offset 3 with count 4
            // takes 2 and moves on, then a 10-long node gets offset 2, so res reaches 4.
            int part = run.getNodeLength() - offset;
            if( part <= count - res )
            {
                res += run.getNodeLength() - offset;
                offset = 0;
                do
                    run = ParagraphBox.nextNode( run, endRun );
                while( run != null && run.getNodeLength() == 0 );
            }
            else
            {
                offset += count - res;
                res = count;
            }
        } // while
        
        // res falls short of count only when the chain ran out.
        consumed += res;
        return res;
    } // advance()
    
    public HtmlNode
        getRun() { return run; }
    
    public boolean
        reset( HtmlNode r, HtmlNode after )
    {
        endRun = after;
        offset = 0;
        consumed = 0;
        // skip empty runs
        for( run = r; run != null && run.getNodeLength() == 0; run = ParagraphBox.nextNode( run, endRun ) )
                ;
        // False when no non-empty node lies between r and the end bound.
        return run != null;
    } // reset()
    
    public int
        getOffset() { return offset; }
    
    public int
        getConsumed() { return consumed; }
    
    HtmlNode run;
    HtmlNode endRun;
    int offset;
    int consumed;
} // class RunCursor
