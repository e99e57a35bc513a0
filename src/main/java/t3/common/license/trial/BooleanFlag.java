/*
 * Holds one on/off value, converts it to and from text, and merges several stored copies into one.
 */
package t3.common.license.trial;

import java.util.List;

/**
 * A boolean flag that is persisted in its string form.
 */
class BooleanFlag {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String asString() {
        return String.format("%s", Boolean.toString(enabled));
    }

    public static BooleanFlag parse(String s) {
        BooleanFlag flag = new BooleanFlag();
        // Any text other than "true" (ignoring case), including null, parses as false.
        flag.enabled = Boolean.parseBoolean(s);
        return flag;
    }

    public static BooleanFlag anyEnabled(List<BooleanFlag> flags) {
        if (flags.isEmpty()) {
            // An empty list gives null rather than a disabled flag, so callers can tell that no
            // copy was stored.
            return null;
        }
        BooleanFlag flag = new BooleanFlag();
        flag.enabled = flags.stream().anyMatch(BooleanFlag::isEnabled);
        return flag;
    }
}
