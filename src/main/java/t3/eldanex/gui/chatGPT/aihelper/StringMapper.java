/*
 * Maps two strings plus a token limit to a string and may throw any exception.
 */
package t3.eldanex.gui.chatGPT.aihelper;

interface StringMapper {
    String apply(String mod, String help, int maxTokens) throws Exception;
}
