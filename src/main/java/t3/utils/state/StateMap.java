/*
 * Abstract base for state maps; the map constructor hands its map to TabDescriptorBase, and the
 * other constructor passes nothing.
 */
package t3.utils.state;

import java.util.Map;

import t3.utils.tabs.TabDescriptorBase;

/**
 * The saved state of a component as a map of named values.
 */
public abstract class StateMap extends TabDescriptorBase {

    protected StateMap() {
    }

    protected StateMap(Map<?, ?> map) {
        super(map);
    }
}
