/*
 * Wraps a list of PromptDataEntry objects. getText writes one line per selected entry naming its
 * included fields, toMap and fromMap store the entries under "entries", and copy gives an
 * independent copy to edit.
 */
package t3.eldanex.gui.chatGPT.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the AI helper tells the AI service about the user's data: the scanned collections with the fields picked
 * for the prompt, written out as prompt text.
 */
public class PromptData {
    private final List<PromptDataEntry> entries;

    public PromptData(List<PromptDataEntry> entries) {
        // The given list is copied and null becomes an empty list; getEntries then hands out this
        // copy itself, which callers can change.
        this.entries = new ArrayList<>(entries == null ? List.of() : entries);
    }

    public List<PromptDataEntry> getEntries() {
        return entries;
    }

    /** A deep copy, for editing in a dialog without touching this one. */
    public PromptData copy() {
        // Each entry and its fields are copied, so toggling fields in the copy leaves this one as
        // it was.
        return new PromptData(entries.stream().map(PromptDataEntry::copy).toList());
    }

    /**
     * The prompt text: for each selected collection its name and included fields with their types, e.g.
     * {@code Collection "shop.orders" has the fields: _id (ObjectId), total (Double)}.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (PromptDataEntry entry : entries) {
            // Unselected collections are left out completely; with none selected the text is
            // empty.
            if (!entry.isSelected()) {
                continue;
            }
            List<String> fields = new ArrayList<>();
            for (PromptDataEntry.Field f : entry.getFields()) {
                if (f.isIncluded()) {
                    fields.add(f.getPath() + " (" + f.getType() + ")");
                }
            }
            text.append("Collection \"").append(entry.getKey().getLabel()).append("\"");
            // A collection with no included fields still gets a line, e.g. Collection
            // "shop.orders" (no fields shared).
            text.append(fields.isEmpty() ? " (no fields shared)." : " has the fields: " + String.join(", ", fields) + ".");
            text.append('\n');
        }
        return text.toString();
    }

    /** Same as {@link #getText()}: the text that goes into the system prompt. */
    public String getPromptText() {
        return getText();
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("entries", entries.stream().map(PromptDataEntry::toMap).toList());
        return map;
    }

    public static PromptData fromMap(Map<?, ?> map) {
        List<PromptDataEntry> entries = new ArrayList<>();
        // A null map or missing entries give an empty PromptData; non-map items in the list are
        // skipped.
        if (map != null && map.get("entries") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    entries.add(PromptDataEntry.fromMap(m));
                }
            }
        }
        return new PromptData(entries);
    }
}
