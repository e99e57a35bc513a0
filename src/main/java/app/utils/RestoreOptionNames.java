/*
 * Maps a restore option object to its command-line flag for messages, returning null for anything
 * without a usable flag.
 */
package app.utils;

import t3.utils.export.formatoptions.RestoreOptions;

/**
 * Names of mongorestore options, as listed in messages.
 */
public final class RestoreOptionNames {

    private RestoreOptionNames() {
    }

    /**
     * The flag of the option (e.g. {@code --drop}); null for a positional argument or anything that
     * isn't an option.
     */
    public static String nameOf(Object option) {
        // The pattern match binds o only for a RestoreOptions.Option; a null, empty or blank flag,
        // or an argument of any other type including null, falls through to null.
        if (option instanceof RestoreOptions.Option o && o.flag() != null && !o.flag().isBlank()) {
            return o.flag();
        }
        return null;
    }
}
