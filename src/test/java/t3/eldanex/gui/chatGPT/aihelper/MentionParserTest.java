/*
 * Checks MentionParser.parseAt, which takes a text and a caret index and gives the mention the
 * caret sits in as (start of the '@', end of the token, name typed so far), or empty when there is
 * none. In the first case, "count @orders x" with the caret at 10 has its '@' at 6 and its token
 * ending at the space at 13, and the name is the text from 7 to the caret, "ord".
 */
package t3.eldanex.gui.chatGPT.aihelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The @-mention rules the global AI helper's question field opens its context picker by. */
class MentionParserTest {

    @Test
    void mentionIsFoundOnlyWithTheCaretAfterAnAtStartingAWord() {
        // the name runs from the '@' to the caret; the token to the next whitespace
        assertEquals(Optional.of(new ParsedMention(6, 13, "ord")), MentionParser.parseAt("count @orders x", 10));
        // A lone '@' with the caret after it is already a mention, with an empty name and a span
        // of 0 to 1.
        assertEquals(Optional.of(new ParsedMention(0, 1, "")), MentionParser.parseAt("@", 1));
        // an '@' inside a word (an email address) is no mention
        assertTrue(MentionParser.parseAt("mail a@b.org", 12).isEmpty());
        // the caret right before the '@' (e.g. after deleting the character in front of it) is not in the mention
        assertTrue(MentionParser.parseAt("hi @x", 3).isEmpty());
        // With the caret at 0 it sits before the '@', so nothing is open yet.
        assertTrue(MentionParser.parseAt("@orders", 0).isEmpty());
        // after the whitespace that ends the token
        assertTrue(MentionParser.parseAt("@orders now", 8).isEmpty());
    }
}
