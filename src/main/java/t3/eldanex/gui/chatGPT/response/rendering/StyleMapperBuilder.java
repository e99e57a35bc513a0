/*
 * Fluent setters store three heading fonts and the inline-code colours in package-private fields,
 * which the StyleMapper constructor reads through build. Unset values stay null. The builder never
 * disposes anything, so the fonts stay the caller's to free.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/** Collects the fonts and colours a {@link StyleMapper} applies. */
public final class StyleMapperBuilder {
    Font h1Font;
    Font h2Font;
    Font h3Font;
    Color inlineCodeForeground;
    Color inlineCodeBackground;

    public StyleMapperBuilder h1Font(Font font) {
        this.h1Font = font;
        return this;
    }

    public StyleMapperBuilder h2Font(Font font) {
        this.h2Font = font;
        return this;
    }

    public StyleMapperBuilder h3Font(Font font) {
        this.h3Font = font;
        return this;
    }

    public StyleMapperBuilder inlineCodeForeground(Color color) {
        this.inlineCodeForeground = color;
        return this;
    }

    public StyleMapperBuilder inlineCodeBackground(Color color) {
        this.inlineCodeBackground = color;
        return this;
    }

    /**
     * Each build makes a new mapper from the current values, so one builder can be built more than
     * once.
     */
    public StyleMapper build() {
        return new StyleMapper(this);
    }
}
