/*
 * Caches field lists for the prompt under "database.collection" keys and rebuilds them lazily.
 * invalidate, clear and restore only mark the cache stale, and the next getEntries, describe or
 * refreshView runs update. update keeps the lists of collections still attached or active, samples
 * fields for new ones from the live connection, and drops the rest. refreshView shows these fields
 * together with the lock and selection context in a preview dialog, then returns focus to the
 * input.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;

/**
 * The prompt data of the current conversation: the field names of each attached collection and of the collection an
 * attached or the active tab shows, read from a sample of its documents when needed and kept with the conversation.
 * "Review prompt data" shows what will be sent.
 */
final class ConversationHistory {
    /** Documents sampled to learn a collection's fields. */
    static final int SAMPLE_SIZE = 20;

    private final Composite parent;
    private final ChatInputPanel input;
    private final PromptDataSource source;
    private final Map<String, Object> entries = new LinkedHashMap<>();
    private boolean stale = true;

    ConversationHistory(Composite parent, ChatInputPanel input, PromptDataSource source) {
        this.parent = parent;
        this.input = input;
        this.source = source;
    }

    /** The fields by collection ("database.collection"), for saving with the conversation. */
    Map<String, Object> getEntries() {
        update();
        return new LinkedHashMap<>(entries);
    }

    /** The attached context changed: the fields are read again when next needed. */
    void invalidate() {
        stale = true;
    }

    void clear() {
        entries.clear();
        stale = true;
    }

    /** Takes over the fields saved with a conversation. */
    void restore(Map<String, Object> saved) {
        entries.clear();
        if (saved != null) {
            // Restored lists are not sampled again while their collections stay attached, because
            // update skips keys already present.
            entries.putAll(saved);
        }
        stale = true;
    }

    /** The fields of the attached collections as prompt text. */
    String describe() {
        update();
        StringBuilder text = new StringBuilder();
        entries.forEach((collection, fields) -> text.append("\nCollection \"").append(collection)
                .append("\" has the fields: ").append(String.join(", ", toStrings(fields))).append('.'));
        return text.toString();
    }

    /** Shows the prompt data that goes with the next question. */
    void refreshView() {
        String text = describe();
        String context = PromptBuilder.build(source.isLocked(), source.getSelectedItem().orElse(null), source.getItems(),
                source.getValues());
        new PromptPreviewDialog(parent.getShell(), "The following context is sent to the AI service with your question.",
                (context + text).strip().isEmpty() ? "(no context attached)" : (context + text).strip()).open();
        input.focusInput();
    }

    private void update() {
        if (!stale) {
            return;
        }
        // Cleared before sampling, so a collection whose fields could not be read stays absent
        // until the context is invalidated.
        stale = false;
        List<FilterTarget> targets = new ArrayList<>(source.getItems());
        // The active tab counts too. A collection both attached and active yields one key, since
        // keys is a set and cached entries are skipped.
        source.getSelectedItem().ifPresent(targets::add);
        Set<String> keys = new LinkedHashSet<>();
        for (FilterTarget target : targets) {
            // Targets lacking a collection or a connection id add no key, so any cached fields for
            // them are dropped below.
            if (target.collection() == null || target.connectionId() == null) {
                continue;
            }
            String key = target.database() + "." + target.collection();
            keys.add(key);
            if (entries.containsKey(key)) {
                continue;
            }
            List<String> fields = sampleFields(target);
            if (fields != null) {
                entries.put(key, fields);
            }
        }
        // Removes fields of collections no longer attached or active, including ones restored from
        // a saved conversation.
        entries.keySet().retainAll(keys);
    }

    private static List<String> sampleFields(FilterTarget target) {
        UUID id = UUID.fromString(target.connectionId());
        for (Connection connection : ConnectionManager.getInstance().listConnections()) {
            if (!id.equals(connection.getId())) {
                continue;
            }
            try {
                Set<String> fields = new LinkedHashSet<>();
                for (Document doc : connection.getDatabase(target.database()).getCollection(target.collection())
                        .find().limit(SAMPLE_SIZE)) {
                    fields.addAll(doc.keySet());
                }
                return new ArrayList<>(fields);
            } catch (RuntimeException e) {
                Logger.warn(e, "Fields of {}.{} could not be read", target.database(), target.collection());
                return null;
            }
        }
        return null;
    }

    private static List<String> toStrings(Object fields) {
        List<String> names = new ArrayList<>();
        // A saved value that is not a list gives no names, so describe prints that collection with
        // an empty field list.
        if (fields instanceof List<?> list) {
            list.forEach(f -> names.add(String.valueOf(f)));
        }
        return names;
    }
}
