package t3.eldanex.gui.chatGPT.response.rendering;

/**
 * A {@link ResponseRenderer} a panel supplies for its answers.
 */
@FunctionalInterface
public interface ContentRenderer extends ResponseRenderer {
}
