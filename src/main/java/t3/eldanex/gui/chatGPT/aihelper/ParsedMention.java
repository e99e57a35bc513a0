package t3.eldanex.gui.chatGPT.aihelper;

/**
 * An @-mention found at the caret: where the token starts (at the '@') and ends, and the name typed so far.
 */
public record ParsedMention(int start, int end, String name) {
}
