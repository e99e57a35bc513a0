/*
 * A serializable map from names to values whose iteration follows insertion order, as
 * LinkedHashMap provides.
 */
package app.utils;

import java.util.LinkedHashMap;

/**
 * The named values of a saved state (see TabDescriptorBase), in the order they were put.
 */
public class PropertyBag extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
