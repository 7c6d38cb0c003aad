/*
 * Decides whether a dictionary term matches a typed pattern in three ways: by word prefix
 * (matches, or matchesByIndex through a DictionaryIndex), by near spelling within an error budget
 * (matchesAbbreviation), and by '?' and '*' wildcards (matchesWildcard). Each compares case-folded
 * characters read through CharCursor. A first pass keeps bracketed text and only flags it. When
 * the term showed a '(' or '[' group, the match is retried with an abbreviated cursor that skips
 * such groups. For example, matchesWildcard lets "cat" match the whole of "cat (pet)".
 */
package com.fenlerel.msdict.header.parser;

import com.fenlerel.debug.Assert;

public class TextMatcher {

    /**
     * Reading position over a string. Abbreviated cursors skip bracket groups; the others only set
     * inBrackets when they reach one.
     */
    static class CharCursor {

        int pos;
        String text;
        boolean inBrackets;
        boolean abbreviated;

        public CharCursor(CharCursor src) {
            text = src.text;
            pos = src.pos;
            inBrackets = src.inBrackets;
            abbreviated = src.abbreviated;
        }

        public CharCursor(String text, boolean abbreviated) {
            this.text = text;
            this.abbreviated = abbreviated;
            inBrackets = false;

            reset();
        }

        public CharCursor(String text, int pos, boolean abbreviated) {
            this.text = text;
            this.pos = pos;
            this.abbreviated = abbreviated;

            inBrackets = false;
        }

        /**
         * With abbreviated set, skips any run of '(...)' and '[...]' groups, each optionally
         * preceded by one space, and returns the index after them: in "a (b) [c]d", starting from
         * 1 it returns 9. Otherwise it never moves pos. It only sets inBrackets, which stays set
         * until reset, when pos holds '(' or '[' or a space followed by one.
         */
        int skipBrackets(String text, int pos) {
            if (abbreviated) {
                for (;;) {
                    int next = skipEnclosed(text, pos, '(', ')');
                    next = skipEnclosed(text, next, '[', ']');

                    if (pos == next) {
                        return next;
                    }

                    pos = next;
                }
            } else {
                if (inBrackets) {
                    return pos;
                }

                if (text.length() > pos) {
                    inBrackets = text.charAt(pos) == ' '
                            && text.length() > pos + 1
                            && (text.charAt(pos + 1) == '(' || text
                                    .charAt(pos + 1) == '[')
                            || (text.charAt(pos) == '(' || text.charAt(pos) == '[');
                }

                return pos;
            }
        }

        /**
         * Reports whether this cursor has seen a bracket opening so far; it does not read a
         * character.
         */
        public boolean nextChar() {
            return inBrackets;
        }

        int position() {
            return pos;
        }

        /**
         * Returns the next character folded to lower case, or 0 at the end. Bracket handling runs
         * first, so an abbreviated cursor never returns a character inside a group.
         */
        char readChar() {
            if (pos == text.length()) {
                return 0;
            }

            pos = skipBrackets(text, pos);

            if (pos == text.length()) {
                return 0;
            }

            char c = text.charAt(pos);
            ++pos;

            // lowercase
            if (c >= 'A' && c <= 'Z') {
                c += 'a' - 'A';
            }

            // À-Ö
            else if (c >= 0xC0 && c <= 0xd6) {
                // Latin-1 capitals move up by 0x20, so 'É' (0xC9) becomes 'é' (0xE9). 0xD7 lies
                // between the two ranges and is left unchanged.
                c += 0xe0 - 0xc0;
            }

            // Ø-Ý
            else if (c >= 0xd8 && c <= 0xdd) {
                c += 0xf8 - 0xd8;
            }

            return c;
        }

        void reset() {
            pos = 0;
            inBrackets = false;
        }

        /**
         * Counts the positions visited from the start, calling skipBrackets between them. A cursor
         * without abbreviated never moves, so the result is the character count (5 for "color"),
         * and the scan may set inBrackets.
         */
        int countWords() {
            int result = 0;
            for (int i = skipBrackets(text, 0); i < text.length(); i = skipBrackets(text, i + 1)) {
                ++result;
            }
            return result;
        }
    }

    /**
     * Returns the index just past a group that starts at idx with open, or with a space and then
     * open, and ends at the first close: "cat (pet)" from 3 gives 9. An unclosed group runs to the
     * end of s, and any other idx comes back unchanged.
     */
    static int skipEnclosed(String s, int idx, char open, char close) {
        Assert.check(close != 0);

        if (idx == s.length()) {
            return idx;
        }

        if (s.length() > idx + 1 && s.charAt(idx) == ' '
                && s.charAt(idx + 1) == open || s.charAt(idx) == open) {
            for (int j = idx + 1; j < s.length(); ++j) {
                if (s.charAt(j) == close) {
                    return j + 1;
                }
            }

            // unclosed bracket: skip to the end
            return s.length();
        }

        return idx;
    }

    /**
     * Tests whether the pattern matches from the start of some word in the text. Separators
     * compare like other characters, so a match may run across a word boundary. On a mismatch the
     * next text character is also consumed, the pattern restarts, and skipWord drops text up to
     * and including the next separator. For example, "New York" against "yo": 'n' fails, "ew " is
     * skipped, then 'y' and 'o' match and the emptied pattern returns true.
     */
    static boolean matchWords(CharCursor text, CharCursor pattern) {

        char textChar = text.readChar();
        char patternChar = pattern.readChar();

        // An empty pattern matches any text.
        if (patternChar == 0) {
            return true;
        }

        char[] separators = { ' ', '-', ',', '.', 0xa0 };

        boolean skipWord = false;
        while (textChar != 0) {
            if (skipWord) {
                boolean domatch = false;

                for (int i = 0; i < separators.length; ++i) {
                    if (separators[i] == textChar) {
                        domatch = true;
                        break;
                    }
                }

                if (domatch) {
                    skipWord = false;
                }

                textChar = text.readChar();
            } else {
                if (textChar != patternChar) {
                    // The whole pattern matched before this character, so extra text after a
                    // matched prefix is allowed.
                    if (patternChar == 0) {
                        return true;
                    }

                    textChar = text.readChar();
                    pattern.reset();
                    patternChar = pattern.readChar();

                    skipWord = true;
                } else {
                    textChar = text.readChar();
                    patternChar = pattern.readChar();
                }
            }
        }

        // The text ran out, so the result is true only if the pattern ended at the same point.
        return patternChar == 0;
    }
    
    /**
     * First matches with bracketed text kept. If that fails, and as far as matchWords read the
     * term showed a bracket group but the pattern did not, the term is matched again with its
     * groups skipped.
     */
    public static boolean matches(String term, String pattern) {
        CharCursor p = new CharCursor(pattern, false);
        CharCursor t = new CharCursor(term, false);

        if (matchWords(t, p)) {
            return true;
        }

        if (!p.nextChar() && t.nextChar()) {
            CharCursor tmp = new CharCursor(term, true);
            p.reset();
            return matchWords(tmp, p);
        }

        return false;
    }

    /**
     * Without an index or encoding, falls back to matches. Otherwise it splits the term into words
     * at runs of space, '|', '-', ',', '.' or no-break space, and returns true if the index
     * matches the whole encoded pattern against any term word. Failing that, a pattern of two or
     * more words matches a term of two or more words when each pattern word matches some term
     * word, in any order. Any exception, such as an unknown encoding, gives false.
     */
    public static boolean matchesByIndex(String term, String pattern,
            DictionaryIndex index, String encoding) {
        if (index == null || encoding == null) {
            return matches(term, pattern);
        }

        boolean result = false;
        try {
            String[] termWords = term.split("[ |\\-|,|\\.|\u00a0]++");
            byte[][] termWordsEnc = new byte[termWords.length][];
            for (int i = 0; i < termWords.length; ++i) {
                termWordsEnc[i] = termWords[i].getBytes(encoding);
            }
            byte[] patternEnc = pattern.getBytes(encoding);

            for (byte[] tw : termWordsEnc) {
                if (index.matchesAnyNode(tw, patternEnc)) {
                    result = true;
                }
            }

            // A one-word term gets no phrase check.
            if (result || termWordsEnc.length <= 1) {
                return result;
            }

            // check for phrase match
            {
                String[] patternWords = pattern.split("[ |\\-|,|\\.|\u00a0]++");
                if (patternWords.length <= 1) {
                    return result;
                }

                byte[][] patternWordsEnc = new byte[patternWords.length][];
                for (int i = 0; i < patternWords.length; ++i) {
                    patternWordsEnc[i] = patternWords[i].getBytes(encoding);
                }

                for (byte[] pw : patternWordsEnc) {
                    boolean res = false;

                    for (byte[] tw : termWordsEnc) {
                        if (index.matchesAnyNode(tw, pw)) {
                            res = true;
                            break;
                        }
                    }

                    if (!res) {
                        return result;
                    }
                }

                result = true;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Matches within an error budget of a third of the pattern's countWords, rounded down. Each
     * mismatch costs one, as does each extra text character after the pattern ends and each
     * pattern character left when the text ends. At a mismatch, one character of lookahead decides
     * the step. If the pattern's next character equals the current text character, a pattern
     * character is dropped. If the next text character equals the current pattern character, a
     * text character is dropped. Otherwise both advance. For example, "colour" against "color" has
     * a budget of 1, spends it dropping 'u' and returns true.
     */
    static boolean matchAbbreviation(CharCursor text, CharCursor pattern) {
        int skipsLeft = pattern.countWords() / 3;

        char textChar = text.readChar();
        char patternChar = pattern.readChar();

        while (textChar != 0) {
            if (textChar == patternChar) {
                textChar = text.readChar();
                patternChar = pattern.readChar();
                continue;
            }

            if (skipsLeft == 0) {
                return false;
            }

            --skipsLeft;

            if (patternChar != 0) {
                CharCursor text1 = new CharCursor(text);
                CharCursor pattern1 = new CharCursor(pattern);

                char textChar1 = text1.readChar();
                char patternChar1 = pattern1.readChar();

                if (textChar1 != patternChar) {
                    if (patternChar1 == textChar) {
                        // skip a pattern character
                        patternChar = pattern.readChar();
                    } else {
                        // skip a character in both
                        textChar = text.readChar();
                        patternChar = pattern.readChar();
                    }
                    continue;
                }
            }

            textChar = text.readChar();
        }

        while (patternChar != 0) {
            patternChar = pattern.readChar();
            --skipsLeft;
            if (skipsLeft < 0) {
                return false;
            }
        }

        Assert.check(skipsLeft >= 0);

        return true;
    }

    /**
     * Retries with the term's bracket groups skipped whenever the first pass saw one in the term,
     * whatever the pattern holds. p.reset rewinds the pattern cursor for the second pass.
     */
    public static boolean matchesAbbreviation(String term, String pattern) {
        CharCursor t = new CharCursor(term, false);
        CharCursor p = new CharCursor(pattern, false);

        if (matchAbbreviation(t, p)) {
            return true;
        }

        if (t.nextChar()) {
            CharCursor tmp = new CharCursor(term, true);
            p.reset();
            return matchAbbreviation(tmp, p);
        }

        return false;
    }

    /**
     * Matches term from ti against pattern from pi, and pi must lie inside the pattern. '?'
     * consumes one raw term character. '*' tries every later term position recursively and
     * succeeds at once if it ends the pattern. Any other character is compared case-folded through
     * CharCursor. At the pattern end, the end marker 0 is compared with the term, so the whole
     * term must be used: "Cat" matches "c?t" but "Cats" does not.
     */
    static boolean matchWildcard(String term, int ti, String pattern, int pi) {

        Assert.check(pattern.length() > pi);

        for (;;) {
            if (pattern.length() > pi) {
                if (pattern.charAt(pi) == '?') {
                    if (ti == term.length()) {
                        return false;
                    }
                    ++pi;
                    ++ti;
                    continue;
                } else if (pattern.charAt(pi) == '*') {
                    ++pi;

                    if (pattern.length() == pi) {
                        return true;
                    }

                    for (; ti < term.length(); ++ti) {
                        if (matchWildcard(term, ti, pattern, pi)) {
                            return true;
                        }
                    }

                    // After every later start has been tried, the rest of the pattern is matched
                    // against the empty end of the term.
                    return matchWildcard(term, ti, pattern, pi);
                }
            }

            CharCursor tcursor = new CharCursor(term, ti, false);
            {
                char tc = tcursor.readChar();
                char pc = new CharCursor(pattern, pi, false).readChar();
                // On a mismatch where the term has a bracket group at ti, the group is skipped and
                // the character after it is compared instead.
                if (tc != pc) {
                    if (tcursor.nextChar()) {
                        tcursor = new CharCursor(term, ti, true);
                        tc = tcursor.readChar();
                        if (tc != pc) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }

            // The cursor position includes any skipped group, so ti jumps past it.
            ti = tcursor.position();

            if (pi == pattern.length()) {
                return true;
            }

            ++pi;
        }
    }

    public static boolean matchesWildcard(String term, String pattern) {
        return matchWildcard(term, 0, pattern, 0);
    }
}
