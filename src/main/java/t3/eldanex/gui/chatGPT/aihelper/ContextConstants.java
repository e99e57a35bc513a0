/*
 * Holds no constants; the private constructor only prevents creating instances.
 */
package t3.eldanex.gui.chatGPT.aihelper;

final class ContextConstants {

    private ContextConstants() {
    }
}
