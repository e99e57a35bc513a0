package app.utils.docsview;

/** TODO */
public enum DocsLayout {
}
