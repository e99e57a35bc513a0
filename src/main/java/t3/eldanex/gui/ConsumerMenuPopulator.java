/*
 * Adapts a Consumer to MenuPopulator by handing each menu passed to populate straight to that
 * consumer to fill.
 */
package t3.eldanex.gui;

import app.eldanex.gui.MenuPopulator;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Menu;

class ConsumerMenuPopulator implements MenuPopulator {
    private final Consumer consumer;

    public ConsumerMenuPopulator(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void populate(Menu menu) {
        consumer.accept(menu);
    }
}
