/*
 * Declares one shared constant, the default limit of 100.
 */
package t3.eldanex.gui.index.support;

public interface Limits {

    public static final int DEFAULT_LIMIT = 100;

}
