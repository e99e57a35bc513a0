/*
 * Draws small text badges for field types and caches one image per type. iconFor turns the type
 * into badge text with badgeText, draws a 30 by 16 image with draw, and stores the result. Later
 * calls reuse that image until it is disposed, and then a new one is drawn. Types that share a
 * text, such as DATE and ISODATE, still get separate images because the cache is keyed by type.
 */
package app.utils.docsview;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import app.utils.document.FieldType;

/**
 * Small badges naming a field type ("Str", "123", "Id"...), drawn once per type and kept for the
 * life of the display; used on the query builder's type buttons.
 */
public final class TypeIcons {

    /**
     * Keyed by the type after null has been replaced by STRING, since EnumMap accepts no null
     * keys.
     */
    private static final Map<FieldType, Image> CACHE = new EnumMap<>(FieldType.class);

    private TypeIcons() {
    }

    /**
     * The badge of the type; null types get the string badge.
     */
    public static synchronized Image iconFor(FieldType type) {
        FieldType key = type == null ? FieldType.STRING : type;
        Image image = CACHE.get(key);
        // A disposed cached image is drawn again instead of being returned, so callers never get a
        // disposed badge.
        if (image == null || image.isDisposed()) {
            // Display.getCurrent is null on a thread without a display, so the default display is
            // used there.
            image = draw(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault(), badgeText(key));
            CACHE.put(key, image);
        }
        return image;
    }

    static String badgeText(FieldType type) {
        return switch (type) {
            case STRING, SYMBOL -> "Str";
            case NUMBER -> "1.0";
            case NUMBER_INT -> "32";
            case NUMBER_LONG -> "64";
            case NUMBER_DECIMAL -> "D128";
            case DATE, ISODATE -> "Date";
            case TIMESTAMP -> "TS";
            case OBJECT_ID -> "Id";
            case BOOLEAN -> "T/F";
            case REGEX -> "/.*/";
            case BINARY -> "Bin";
            case DBREF -> "Ref";
            case NULL -> "null";
            case OBJECT, DOCUMENT -> "{}";
            case ARRAY -> "[]";
            // Any type without a case of its own gets the "?" badge.
            default -> "?";
        };
    }

    private static Image draw(Display display, String text) {
        int width = 30;
        int height = 16;
        Image image = new Image(display, width, height);
        GC gc = new GC(image);
        try {
            gc.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            gc.fillRectangle(0, 0, width, height);
            FontData[] data = display.getSystemFont().getFontData();
            for (FontData fd : data) {
                // The badge text uses the system font two points smaller, but never below 6
                // points.
                fd.setHeight(Math.max(6, fd.getHeight() - 2));
            }
            Font font = new Font(display, data);
            try {
                gc.setFont(font);
                gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_BLUE));
                gc.drawRoundRectangle(0, 0, width - 1, height - 1, 4, 4);
                Point extent = gc.textExtent(text);
                // Centres the text; when the text is wider or taller than the badge, the offsets
                // are held at 1 and 0 instead of going negative.
                gc.drawText(text, Math.max(1, (width - extent.x) / 2), Math.max(0, (height - extent.y) / 2), true);
            } finally {
                // The font and the GC are needed only while drawing, so both are disposed here;
                // the image keeps what was drawn on it.
                font.dispose();
            }
        } finally {
            gc.dispose();
        }
        return image;
    }
}
