/*
 * Converts SWT ImageData to a JavaFX WritableImage pixel by pixel. Each pixel's colour comes from
 * the palette, and its alpha from per-pixel alpha, global alpha or a transparency mask.
 */
package t3.utils.gui.fx.controls.embed.bridge;

import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Converts SWT images for JavaFX scenes embedded in SWT.
 */
public final class CollectionInfo {

    private CollectionInfo() {
    }

    /**
     * The SWT image data as a JavaFX image (alpha and transparent pixels kept), written into target when it has
     * the right size, else into a new image.
     */
    public static WritableImage toFxImage(ImageData data, WritableImage target) {
        // The target is reused only when both sizes match; every pixel is then overwritten, so no
        // old content remains.
        WritableImage image = target != null && (int) target.getWidth() == data.width && (int) target.getHeight() == data.height
                ? target : new WritableImage(data.width, data.height);
        PixelWriter writer = image.getPixelWriter();
        PaletteData palette = data.palette;
        ImageData mask = data.getTransparencyType() == org.eclipse.swt.SWT.TRANSPARENCY_MASK
                || data.getTransparencyType() == org.eclipse.swt.SWT.TRANSPARENCY_PIXEL ? data.getTransparencyMask() : null;
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                RGB rgb = palette.getRGB(data.getPixel(x, y));
                // Per-pixel alpha wins, then a global alpha from 0 to 255, and otherwise the pixel
                // is fully opaque.
                int alpha = data.alphaData != null ? data.getAlpha(x, y) : data.alpha >= 0 ? data.alpha : 255;
                if (mask != null && mask.getPixel(x, y) == 0) {
                    // Masked-out pixels become fully transparent whatever their alpha.
                    alpha = 0;
                }
                // For example, RGB(255, 0, 0) at alpha 128 is written as 0x80FF0000.
                writer.setArgb(x, y, (alpha << 24) | (rgb.red << 16) | (rgb.green << 8) | rgb.blue);
            }
        }
        return image;
    }
}
