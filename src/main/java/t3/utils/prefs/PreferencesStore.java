/*
 * Hands out one PreferenceNode per name from a single program-wide instance; asking twice for
 * "ExportWizard" returns the same node.
 */
package t3.utils.prefs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's preference nodes by name; each node keeps its values in the settings.
 */
public final class PreferencesStore {

    private static final PreferencesStore INSTANCE = new PreferencesStore();

    private final Map<String, PreferenceNode> nodes = new ConcurrentHashMap<>();

    private PreferencesStore() {
    }

    public static PreferencesStore getInstance() {
        return INSTANCE;
    }

    public PreferenceNode getNode(String name) {
        // computeIfAbsent on the concurrent map creates the node at most once per name, even when
        // threads ask at the same time.
        return nodes.computeIfAbsent(name, PreferenceNode::new);
    }
}
