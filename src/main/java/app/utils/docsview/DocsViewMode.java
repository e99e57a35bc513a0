/*
 * Single-value enum naming the display mode a documents view is built with.
 */
package app.utils.docsview;

/**
 * How a documents view shows its documents; DEFAULT shows each as indented JSON.
 */
public enum DocsViewMode {
    DEFAULT
}
