/*
 * An ordered list of flag/value pairs, copied on construction so the caller's list can change
 * without affecting it. Lookups return the first match for a flag, and FormatOptions builds its
 * typed getters on these.
 */
package t3.utils.export.formatoptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The mongorestore command line options of a BSON import, in order.
 */
public class RestoreOptions {

    /**
     * One option: its flag (e.g. {@code --db}; null for a positional argument) and its value (null
     * for a switch such as {@code --drop}).
     */
    public record Option(String flag, String value) {
    }

    private final List<Option> options;

    public RestoreOptions(List<Option> options) {
        // A null list gives an empty option set instead of failing.
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    /** The first option with this flag. */
    public Optional<Option> findOption(String flag) {
        // Objects.equals also matches null, so findOption(null) finds the first positional
        // argument.
        return options.stream().filter(o -> Objects.equals(flag, o.flag())).findFirst();
    }

    public List<Option> allOptions() {
        // A read-only snapshot; changes to it are impossible, and later additions to this object
        // would not show in it.
        return List.copyOf(options);
    }

    /** The value of the first option with this flag; null when it is absent or has none. */
    protected String valueOf(String flag) {
        // Null covers both an absent flag and a switch, so this cannot tell them apart; use
        // findOption for that.
        return findOption(flag).map(Option::value).orElse(null);
    }
}
