/*
 * Formats warnings for the user. build makes one text block per call, headerFor fits the header to
 * the task count, and the static joiners combine blocks into one message.
 */
package app.lens;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the settings the task server won't apply as a block: a header line and one bullet per
 * warning. The lists it returns are modifiable, so callers can add their own notes after it.
 */
final class WarningBuilder
{
    private static final String BULLET = "\u2022 ";

    private final String unitNoun;
    private final String header;

    /**
     * @param unitNoun what one task is called, e.g. {@code "export unit"}
     * @param header the sentence that introduces the warnings
     */
    WarningBuilder(String unitNoun, String header)
    {
        this.unitNoun = unitNoun;
        this.header = header;
    }

    /**
     * @return one entry with the header and the warnings, or an empty list when there are no
     *     warnings
     */
    List<String> build(int taskCount, List<String> warnings)
    {
        var lines = new ArrayList<String>();
        if (warnings == null || warnings.isEmpty())
        {
            // A new list is returned even when empty, so callers that add to it never touch shared
            // state.
            return lines;
        }
        var block = new StringBuilder(headerFor(taskCount));
        for (String warning : warnings)
        {
            // With count 1 and warnings a and b, the block is the header, then "• a" and "• b",
            // each on its own line.
            block.append('\n').append(BULLET).append(warning);
        }
        lines.add(block.toString());
        return lines;
    }

    /**
     * headerLines and warningsFor return exactly what build returns.
     */
    List<String> headerLines(int taskCount, List<String> warnings)
    {
        return build(taskCount, warnings);
    }

    List<String> warningsFor(int taskCount, List<String> warnings)
    {
        return build(taskCount, warnings);
    }

    private String headerFor(int taskCount)
    {
        // With several tasks the header says how many, e.g. "... (3 export units):".
        if (taskCount <= 1)
        {
            return header;
        }
        // One trailing colon is dropped and then added back after the count. For example, header
        // "Not applied:", noun "export unit" and count 3 give "Not applied (3 export units):". A
        // count of 0 or 1 keeps the header as it is.
        String base = header.endsWith(":") ? header.substring(0, header.length() - 1) : header;
        return base + " (" + taskCount + " " + unitNoun + "s):";
    }

    /** The entries, one per line. */
    static String joinLines(List<String> lines)
    {
        return String.join("\n", lines);
    }

    /** The entries as paragraphs, separated by an empty line. */
    static String format(List<String> lines)
    {
        // Unlike joinLines, this separates blocks with a blank line.
        return String.join("\n\n", lines);
    }
}
