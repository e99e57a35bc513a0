/*
 * Abstract base for saved component states that only passes both constructors through to
 * TabDescriptorBase.
 */
package t3.utils.persistence;

import java.util.Map;

import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a component whose type name a subclass gives; the properties are kept by
 * {@link TabDescriptorBase}.
 */
public abstract class DescriptorBase extends TabDescriptorBase {

    protected DescriptorBase() {
        super();
    }

    /**
     * Builds the state from a stored property map.
     */
    protected DescriptorBase(Map<?, ?> map) {
        super(map);
    }
}
