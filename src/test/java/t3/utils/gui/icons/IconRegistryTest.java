/*
 * Asks IconRegistry for a key with no art and checks the blank image has the key's size and is
 * returned as the same instance on a second call. It also checks the image is disposed when the
 * default Display is, and that a null key gives null.
 */
package t3.utils.gui.icons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** Icons without art: a blank placeholder of the key's size, cached per display and disposed with it. */
class IconRegistryTest {

    @Test
    void placeholderHasKeySizeIsCachedAndDisposedWithDisplay() {
        Display display = Display.getDefault();
        Image big;
        try {
            big = IconRegistry.get(IconKey.WarningBig);
            // WarningBig must be 48 pixels wide, and its height must match the key's own getSize.
            assertEquals(48, big.getBounds().width);
            assertEquals(IconKey.WarningBig.getSize(), big.getBounds().height);
            assertSame(big, IconRegistry.get(IconKey.WarningBig));
            assertNull(IconRegistry.get(null));
            assertFalse(big.isDisposed());
        } finally {
            // Disposing in finally removes the display even when an assertion fails; big is always
            // assigned before any assertion can throw.
            display.dispose();
        }
        assertTrue(big.isDisposed());
    }
}
