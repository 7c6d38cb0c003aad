/*
 * Positions and draws the lines of one paragraph. For each line it picks a start x from the
 * paragraph alignment and first-line indent, then splits the line's characters into alternating
 * left-to-right and right-to-left stretches. Each node piece goes to a LineDrawer with a box and a
 * merged style. One RunCursor, shared by all the drawing methods, walks the paragraph's nodes, and
 * each draw advances it by the characters it drew, so lines must be handled in order.
 * countDirectionRun and measureWidth look ahead with their own cursors and leave the shared one
 * where it was.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;
import com.fenlerel.drawing.CharFormat;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.drawing.LayoutBox;
import com.fenlerel.drawing.ParagraphBox;
import com.fenlerel.drawing.Rect2;
import com.fenlerel.drawing.TextLayout;

public class
    TextFlow
{
    public static interface
        LineDrawer
    {
        // Receives each positioned run; text is null for inline (non-text) nodes.
        void
            draw
            ( 
                CharFormat runStyle,
                Rect2      box,
                int        align,
                char []    text,
                int        at,
                int        len,
                boolean    forward   
            );
    }

    
    public
    TextFlow
    ( 
        ParagraphBox  theLayout,
        TextLayout    theSink,
        LineDrawer    theDrawer,
        boolean       noBidi
    )
    {
        layout = theLayout;
        sink   = theSink;
        drawer = theDrawer;
        skipBidi = noBidi;
        cursor = new RunCursor();
        // Puts the shared cursor on the first non-empty node; an empty paragraph is allowed to
        // have none.
        Assert.check
        (
            cursor.reset
            (
                theLayout.getFirstNode(), 
                theLayout.getEndNode()
            )
            || theLayout.getLength() == 0
        );
        // Read once from the first node; layoutLine and countDirectionRun take alignment, indent
        // and paragraph direction (revision 0 or 1) from it.
        paraParams = new CharFormat();
        LayoutBox.applyStyle
        (
            theLayout.getFirstNode(), 
            paraParams, 
            133125, 
            theSink
        );
    } // ctor
    
    
    public RunCursor
        getCursor() { return cursor; }
    
    
    public void
        layoutLines( int from, int count )
    {
        Assert.check( from < layout.getLineCount() );
        Assert.check( from + count <= layout.getLineCount() );
        
        int left = layout.getLeft();
        int top  = layout.getTop();
        for(int l = 0; l < from + count; ++l )
        {
            ParagraphBox.RunSpan span = (ParagraphBox.RunSpan)layout.lines.elementAt(l);
            if( l < from )
                cursor.advance( span.length );
            else
                layoutLine( left, top, span, l == 0 );
            
            top += span.height;
        }
    } // layoutLines()

    
    void
        layoutLine
        (
            int           left,
            int           top,
            ParagraphBox.RunSpan span,
            boolean       firstLine
        )
    {
        // span.width serves as the line's used width and is later compared with the inner width to
        // align it.
        int lineHeight = span.height;
        int baseLine   = span.width;
        
        CharFormat r = paraParams;
        if( firstLine )
        {
            // The indent narrows the first line. It moves the start only in non-revision-1
            // paragraphs, because revision 1 lines are placed from their right end.
            int indent = layout.getIndent( r.weight );
            baseLine -= indent;
            if( r.revision != 1 )
                left += indent;
        }

        // Example: inner width 300 and baseLine 200 add 100 for case 1 and 50 for case 2. Values
        // outside 0 to 2 right-align only in revision 1 paragraphs.
        switch( r.fontIndex )
        {
            case 1: 
                left += layout.getInnerWidth() - baseLine; 
                break; // FA_RIGHT
            
            case 2: 
                left += (layout.getInnerWidth() - baseLine) / 2; 
                break; // FA_CENTER
            
            case 0: 
                break; // FA_LEFT
            
            default:
                if( paraParams.revision == 1 )
                    left += layout.getInnerWidth() - baseLine;
            break;
        } // switch
        
        // Example: a 30-high line becomes 20 for width 1 and 15 for width 2; other width values
        // keep the full height.
        if( ( r.flags & 0x800 ) != 0 )
        {
            switch( r.width ) 
            {
                case 1:
                    lineHeight = lineHeight * 2 / 3; 
                    break;
                
                case 2:
                    lineHeight >>= 1; 
                    break;
            }
        }
        else
        {
            Assert.check( false );
            lineHeight = lineHeight * 2 / 3;
        }
                
        int len = span.length;
        // The left-to-right stretch is measured before drawRuns because drawing moves the cursor
        // past it. The measurement is skipped when the stretch ends the line. For the
        // right-to-left stretch, left first jumps to that stretch's right end, so it is already
        // the start of the next stretch. Example: 6 LTR characters 60 wide, then 4 RTL characters
        // 40 wide, draw the first at left and the second from left + 100 back to left + 60.
        if( paraParams.revision == 0 )
        {
            while( len > 0 )
            {
                int direction = countDirectionRun( true, len ); // count LTR
                int shift     = 0;
                if( direction < len )
                    shift = measureWidth( direction );
                drawRuns( direction, span.align, left, top, lineHeight );
                left += shift;
                len  -= direction;
                
                direction = countDirectionRun( false, len ); // count RTL
                left += measureWidth( direction );
                drawRunsReverse( direction, span.align, left, top, lineHeight );
                len  -= direction;
            }
        }
        else
        {
            Assert.check( paraParams.revision == 1 );
            // Mirror of the branch above: left serves as the running right edge and moves
            // leftward, starting at the line's right end.
            left += baseLine;
            while( len > 0 )
            {
                int direction = countDirectionRun( false, len ); // count RTL
                int shift     = 0;
                if( direction < len )
                    shift = measureWidth( direction );
                
                drawRunsReverse( direction, span.align, left, top, lineHeight );
                left -= shift;
                len  -= direction;
                
                direction = countDirectionRun( true, len ); // count LTR
                left -= measureWidth( direction );
                drawRuns( direction, span.align, left, top, lineHeight );
                len  -= direction;
            }
        }
    } // layoutLine
    
    
    /**
     * A single CharFormat is reset and handed out again on each call, so a result holds only until
     * the next call.
     */
    CharFormat
        getTempParams()
    {
        if( tmpParams == null )
            tmpParams = new CharFormat();
        tmpParams.reset();
        return tmpParams;
    } // getTempParams()
    
    
    /**
     * The same Rect2 is rewritten on every call, so a LineDrawer that keeps the box sees it
     * change.
     */
    Rect2
        obtainBox( int l, int t, int w, int h )
    {
        if( box == null )
            box = new Rect2( l, t, w, h );
        else
        {
            box.moveTo( l, t );
            box.setSize( w, h );
        }
        return box;
    } // obtainBox()
    
    
    /**
     * Draws count characters from the cursor, left to right, one piece per node. Each piece is
     * clipped to whatever is left in the node and in count. Text pieces get a box as wide as their
     * measured text. Inline nodes move left by their LayoutBox width but are drawn with a
     * zero-width box.
     */
    void
        drawRuns( int count, int align, int left, int bottom, int height )
    {
        while( count > 0 )
        {
            HtmlNode innode = cursor.getRun();
            int offset      = cursor.getOffset();
            int len         = innode.getNodeLength() - offset;
            if( len > count )
                len = count;
            
            CharFormat runStyle = getTempParams();
            // The node's own style comes first, then the sink's current style is merged in.
            innode.renderStyle( runStyle, 1048575 );
            runStyle.mergeFrom( sink.getStyle(), 1048575 );

            int shift = 0;
            if( innode.getType() == 1 ) // text run
            {
                // sumOffsets restyles the sink with ancestor styles, so it runs before selectFont
                // sets the run's own style for measureText.
                int runAlign = align + sumOffsets( innode, sink );
                sink.selectFont
                (
                    runStyle.indent,
                    runStyle.align,
                    runStyle.keepFlags, 
                    runStyle.tabStop
                );
                shift = sink.measureText( innode.getText(), offset, len );
                Rect2 box = obtainBox( left, bottom, shift, height );
                drawer.draw( runStyle, box, runAlign, innode.getText(), offset, len, true );
            }
            else
            {
                if( innode.getNodeLength() > 0 ) // inline node
                {
                    LayoutBox box = layout.getBox( innode );
                    if( box != null )
                        shift = box.getWidth();
                    drawer.draw( runStyle, obtainBox( left, bottom, 0, height ), align, null, 0, 0, true );
                }
            }
            
            left += shift;
            // Moves the shared cursor past this piece so the next piece, stretch or line starts
            // after it.
            cursor.advance( len );
            count -= len;
        }
    } // drawRuns()

    
    /**
     * Walks from node up through its parents. Each node with flag 0x20 selects its font on the
     * sink and shifts by half of size minus height plus one: style 2 subtracts this and style 1
     * adds it. Example: size 16 and height 12 give (16 - 12 + 1) / 2 = 2. The sink is left on the
     * last font selected.
     */
    public static int
        sumOffsets( HtmlNode node, TextLayout sink )
    {
        int shift = 0;
        for( ; node != null; node = node.getParent() )
        {
            CharFormat f = node.getStyle();
            if( f == null || ( f.flags & 0x20 ) == 0 )
                continue;
            
            CharFormat temp = new CharFormat();
            switch( f.style )
            {
                case 2: 
                {
                    temp.reset();
                    node.renderStyle( temp, 69840 );
                    sink.selectFont( temp.indent, temp.align, temp.keepFlags, temp.tabStop );
                    shift -= ( sink.getSize() - sink.getHeight() + 1 ) / 2;
                }
                break;
                
                case 1: 
                {
                    temp.reset();
                    node.renderStyle( temp, 69840 );
                    sink.selectFont( temp.indent, temp.align, temp.keepFlags, temp.tabStop );
                    shift += ( sink.getSize() - sink.getHeight() + 1 ) / 2;
                }
                break;
                
                case 0:
                    break;
                
                default:
                    Assert.check( false );
            } // switch
            
        } // for
        return shift;
    } // sumOffsets()
    
    
    /**
     * Characters in the listed blocks count as right-to-left; every other character, digits and
     * punctuation included, counts as left-to-right.
     */
    public static boolean
        isLtr( char ch )
    {
        return (ch < 0x0600 || ch > 0x6ff) && // Arabic 
            (ch < 0x0590 || ch > 0x05ff)  &&   // Hebrew
            (ch < 0x07C0 || ch > 0x07ff)  &&   // Nk'o
            (ch < 0x0700 || ch > 0x074f)  &&   // Syriac
            (ch < 0x0780 || ch > 0x07bf);     // Thaana
    } // isLtr()
    
    
    /**
     * Controls, space, digits and ASCII punctuation below 'A', plus '[' and ']', are weak and
     * never decide a direction.
     */
    static boolean
        isWeakChar( char ch )
    {
        return ch < '\u0041' || ch == '\u005b' || ch == '\u005d';
    } // isWeakChar()
    
    
    /**
     * Weak characters are ignored; the result is true at the first strong character whose
     * direction differs from ltr, and false for an empty range.
     */
    public static boolean
        hasMixedDirection( boolean ltr, char [] text, int at, int len )
    {
        for( int c = at; c < at + len; ++c )
        {
            if( isWeakChar( text[c] ) )
                continue;
            if( isLtr( text[c] ) != ltr )
                return true;
        }
        return false;
    } // hasMixedDirection()
    
    
    /**
     * Counts how many characters from the cursor, up to limit, form a stretch in the given
     * direction. Weak characters and non-text nodes extend the stretch, and right tracks one past
     * its last strong character. At the first strong opposite character, trailing weak characters
     * stay in the stretch only when it has the paragraph direction. Example: in an LTR paragraph,
     * two RTL letters, a space and a Latin letter return 2 for ltr false. The result can be 0 when
     * the first strong character is opposite.
     */
    int
        countDirectionRun( boolean ltr, int limit )
    {
        if( skipBidi )
            return limit;
        
        // Copies the shared cursor's position: it starts at the same node with no end bound and
        // advances by its offset.
        RunCursor counter = new RunCursor();
        counter.reset( cursor.getRun(), null );
        counter.advance( cursor.getOffset() );
                
        boolean isLtrPara = paraParams.revision == 0;
        
        int left  = 0;
        int right = 0;
        while( left < limit )
        {
            HtmlNode node = counter.getRun();
            Assert.check( node != null );
            
            if( node.getType() == 1 ) // text run
            {
                char ch = node.getText()[ counter.getOffset() ];
                if( !isWeakChar( ch ) )
                {
                    boolean isLtrChar = isLtr( ch );
                    if( isLtrChar != ltr )
                    {
                        // trailing weak chars belong to the run only when it has the paragraph's direction
                        if( ltr == isLtrPara )
                            return left;
                        return right;
                    }
                    right = left + 1;
                }
            }
            ++left;
            counter.advance( 1 );
        } // while
        
        return left;
    } // countDirectionRun(boolean, int)
    
    
    /**
     * Sums the widths of the next count characters without moving the shared cursor. Text is
     * measured in the node's merged font, and inline nodes add their LayoutBox width when they
     * have one.
     */
    int
        measureWidth( int count )
    {
        int            width   = 0;
        RunCursor      counter = new RunCursor();
        counter.reset( cursor.getRun(), null );
        counter.advance( cursor.getOffset() );
        while( count > 0 )
        {
            HtmlNode node = counter.getRun();
            int offset    = counter.getOffset();
            
            int len = node.getNodeLength() - offset;
            if( len > count )
                len = count;
            
            if( node.getType() == 1 ) // text run
            {
                CharFormat runStyle = new CharFormat();
                node.renderStyle( runStyle, 1048575 );
                runStyle.mergeFrom( sink.getStyle(), 69840 );
                sink.selectFont( 
                    runStyle.indent, 
                    runStyle.align, 
                    runStyle.keepFlags, 
                    runStyle.tabStop 
                );
                width += sink.measureText
                ( 
                    node.getText(), 
                    offset, 
                    len 
                );
            }
            else
            {
                LayoutBox box = layout.getBox( node );
                if( box != null )
                    width += box.getWidth();
            }
            counter.advance( len );
            count -= len;
        } // while
        
        return width;
    } // measureWidth()
    
    
    /**
     * Mirror of drawRuns where right is a moving right edge. Each piece is measured first and
     * right moves left by its width before the box is built, so successive pieces run from right
     * to left and are passed with forward false.
     */
    void
        drawRunsReverse( int count, int align, int right, int bottom, int height )
    {
        while( count > 0 )
        {
            HtmlNode node = cursor.getRun();
            int offset = cursor.getOffset();
            
            int len = node.getNodeLength() - offset;
            if( len > count )
                len = count;
            
            CharFormat runStyle = getTempParams();
            node.renderStyle( runStyle, 1048575 );
            runStyle.mergeFrom( sink.getStyle(), 1048575 );
            
            if( node.getType() == 1 ) // text run
            {
                int runAlign = align + sumOffsets( node, sink );
                sink.selectFont
                (
                    runStyle.indent, 
                    runStyle.align, 
                    runStyle.keepFlags, 
                    runStyle.tabStop
                );
                int w = sink.measureText( node.getText(), offset, len );
                right -= w;
                Rect2 box = new Rect2( right, bottom, w, height );
                drawer.draw( runStyle, box, runAlign, node.getText(), offset, len, false );
            }
            else
            {
                if( node.getNodeLength() > 0 ) // inline node
                {
                    LayoutBox box = layout.getBox( node );
                    right -= box != null ? box.getWidth() : 0;
                    Rect2 rect = new Rect2( right, bottom, 0, height );
                    drawer.draw( runStyle, rect, align, null, 0, 0, false );
                }
            }

            cursor.advance( len );
            count -= len;
        } // while run
    } // drawRunsReverse()
    
    
    // members
    LineDrawer     drawer;
    /**
     * When set, countDirectionRun returns its whole limit, so each line is drawn as one stretch in
     * the paragraph's direction.
     */
    boolean        skipBidi;
    TextLayout     sink;
    ParagraphBox   layout;
    /**
     * Shared position in the paragraph, advanced only by layoutLines and the two draw methods.
     */
    RunCursor      cursor;
    CharFormat     paraParams;
    /**
     * Both are created on first use and reused by obtainBox and getTempParams.
     */
    Rect2          box    = null;
    CharFormat     tmpParams = null;
} // class TextFlow
