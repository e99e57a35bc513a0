/*
 * Two selection kinds, query and projection, each holding a fixed lowercase label.
 */
package app.lens;

enum SelectionKind
{
    QUERY("query"),
    PROJECTION("projection");

    final String label;

    SelectionKind(String label)
    {
        this.label = label;
    }
}
