package t3.eldanex.gui.chatGPT.aihelper;

/**
 * A classified AI request failure: its category (AUTH, TIMEOUT, NETWORK, ...), the HTTP status (0 when none) and
 * the exception class that caused it.
 */
record ErrorInfo(String category, int status, String diagnostic) {
}
