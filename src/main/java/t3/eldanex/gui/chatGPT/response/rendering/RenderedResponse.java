/*
 * Draws one answer in two phases. While it streams, update keeps a single text widget and replaces
 * its text with each longer partial answer. Once the answer is complete, render splits it into
 * prose and code segments and draws each into the container. The Builder sets three optional
 * parts: the prose renderer, the code handler and the text factory. Missing code or text parts
 * fall back to RendererFactory, and a missing renderer leads to plain text. dispose removes the
 * streaming widget, which render itself never touches.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

/**
 * Shows one AI answer in a container. While it streams in, the text so far is shown in a single text widget from
 * the text factory; the complete answer is split into prose, drawn by the renderer, and code blocks, drawn by the
 * plain-text handler (which can add actions such as Copy and Insert). A prose part the renderer fails on is shown
 * as plain text.
 */
public final class RenderedResponse {
    private final BiConsumer<Composite, String> plainText;
    private final ResponseRenderer renderer;
    private final BiFunction<Composite, String, StyledText> textFactory;
    private StyledText streamText;

    private RenderedResponse(Builder builder) {
        this.plainText = builder.plainText;
        this.renderer = builder.renderer;
        this.textFactory = builder.textFactory;
    }

    /**
     * Every part starts null until it is set on the builder.
     */
    public static Builder create(Composite parent) {
        return new Builder();
    }

    /** Draws the complete answer. */
    public void render(Composite container, String content) {
        for (RendererFactory.Segment segment : RendererFactory.split(content)) {
            // Code segments bypass the renderer and its fallback. They go to the plain-text
            // handler, or, without one, to RendererFactory.renderCode's box with a Copy button.
            if (segment.code()) {
                if (plainText != null) {
                    plainText.accept(container, segment.text());
                } else {
                    RendererFactory.renderCode(container, segment.text());
                }
                continue;
            }
            try {
                // A missing renderer is turned into the same exception as a failing one, so both
                // reach the plain-text fallback below.
                if (renderer == null) {
                    throw new IllegalStateException("no renderer");
                }
                renderer.render(container, segment.text());
            } catch (RuntimeException e) {
                Logger.debug(e, "Answer shown as plain text");
                // The fallback widget is filled again by setText, so the segment shows without
                // Markdown styles even if the factory or renderProse applied some.
                StyledText text = textFactory != null ? textFactory.apply(container, segment.text())
                        : RendererFactory.renderProse(container, "");
                text.setText(segment.text());
            }
        }
    }

    /** Shows the text streamed in so far. */
    public void update(Composite container, String partialText) {
        // One widget is made per stream and reused; a disposed one is replaced. Each call replaces
        // the whole text, because partialText holds the answer so far, not just the new piece.
        if (streamText == null || streamText.isDisposed()) {
            streamText = textFactory != null ? textFactory.apply(container, partialText) : RendererFactory.renderProse(container, "");
        }
        // A null partial text is shown as empty.
        streamText.setText(partialText == null ? "" : partialText);
    }

    /** Drops the streaming text widget. */
    public void dispose() {
        // Can be called more than once; clearing the field makes the next update create a new
        // widget.
        if (streamText != null && !streamText.isDisposed()) {
            streamText.dispose();
        }
        streamText = null;
    }

    /** Collects the parts a rendered response uses. */
    public static final class Builder {
        private BiConsumer<Composite, String> plainText;
        private ResponseRenderer renderer;
        private BiFunction<Composite, String, StyledText> textFactory;

        private Builder() {
        }

        /** Draws a code block. */
        public Builder withPlainText(BiConsumer<Composite, String> plainText) {
            this.plainText = plainText;
            return this;
        }

        /** Draws prose. */
        public Builder withRenderer(ResponseRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        /** Makes the text widget for streamed or fallback text. */
        public Builder withTextFactory(BiFunction<Composite, String, StyledText> textFactory) {
            this.textFactory = textFactory;
            return this;
        }

        public RenderedResponse build() {
            return new RenderedResponse(this);
        }
    }
}
