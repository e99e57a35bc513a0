/*
 * Lists the proxy kinds of the network preferences with their combo text, reads a kind back from
 * that text and maps it to the ProxyProtocol used to connect.
 */
package t3.utils.proxy;

/**
 * The kind of proxy chosen in the network preferences, with the text the protocol combo shows;
 * NONE when no protocol is chosen.
 */
public enum ProxyMode {
    NONE(""),
    HTTP("HTTP"),
    SOCKS("SOCKS");

    private final String text;

    ProxyMode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The mode shown as the text (ignoring case); NONE for any other text. */
    public static ProxyMode fromText(String text) {
        for (ProxyMode mode : values()) {
            // The text is trimmed and compared ignoring case, so " socks " gives SOCKS; NONE is
            // skipped, so null, "" or unknown text all fall through to NONE below.
            if (mode != NONE && mode.text.equalsIgnoreCase(text == null ? "" : text.trim())) {
                return mode;
            }
        }
        return NONE;
    }

    /** The protocol spoken with a proxy of this mode. */
    public ProxyProtocol toProtocol() {
        // NONE maps to ProxyProtocol.NONE, which means a direct connection.
        return this == HTTP ? ProxyProtocol.HTTP : this == SOCKS ? ProxyProtocol.SOCKS : ProxyProtocol.NONE;
    }
}
