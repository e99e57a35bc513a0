/*
 * A single-method contract for drawing an answer into a container, so a lambda or
 * RendererFactory::renderDefault can serve. The static render adds diagram callbacks by passing
 * straight to RendererFactory.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

/**
 * Renders an AI answer (Markdown) into a container.
 */
@FunctionalInterface
public interface ResponseRenderer {

    void render(Composite container, String content);

    /**
     * Renders the answer like {@link RendererFactory#renderDefault}; the text of each diagram block (mermaid, graph
     * or dot) is also given to the consumer.
     */
    static void render(Composite container, String content, Consumer<String> onDiagram) {
        RendererFactory.render(container, content, onDiagram);
    }
}
