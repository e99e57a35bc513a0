/*
 * Turns a statistics tree into text, with one "name: value" line per leaf and a "name:" header
 * line per node that has children, indenting two spaces per level. format walks the top-level
 * children at depth 0, and append recurses from there.
 */
package t3.utils.convert.format.text;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import app.utils.StatsFormatter;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;

/**
 * Formats statistics as indented "name: value" lines; sizes (fields named size, storageSize,
 * totalIndexSize, avgObjSize or listed under indexSizes) also get a readable unit.
 */
public class StatsFormatterImpl implements StatsFormatter {

    /**
     * Leaf names whose numeric values are treated as byte counts at any depth; this list is longer
     * than the one in the class comment.
     */
    private static final List<String> SIZE_FIELDS = List.of("size", "storageSize", "totalIndexSize", "avgObjSize",
            "totalSize", "dataSize", "indexSize");

    @Override
    public Formatted format(DocumentField stats) {
        List<String> lines = new ArrayList<>();
        if (stats != null) {
            for (Object child : stats.getChildren()) {
                append(lines, (FieldNode) child, 0, false);
            }
        }
        return new Formatted(String.join("\n", lines));
    }

    private void append(List<String> lines, FieldNode node, int depth, boolean sizes) {
        String indent = "  ".repeat(depth);
        List<?> children = node.getChildren();
        if (!children.isEmpty()) {
            lines.add(indent + node.getName() + ":");
            // Only the direct children of indexSizes get the size flag, because each call works
            // out the flag for its children from its own name.
            boolean childSizes = "indexSizes".equals(node.getName());
            for (Object child : children) {
                append(lines, (FieldNode) child, depth + 1, childSizes);
            }
            return;
        }
        Object value = node.getValue();
        String text = String.valueOf(value);
        // Example: a numeric leaf storageSize of 2048 prints "storageSize: 2048 (2 KB)"; a string
        // value under a size name gets no suffix.
        if (value instanceof Number && (sizes || SIZE_FIELDS.contains(node.getName()))) {
            text += " (" + FileUtils.byteCountToDisplaySize(((Number) value).longValue()) + ")";
        }
        lines.add(indent + node.getName() + ": " + text);
    }
}
