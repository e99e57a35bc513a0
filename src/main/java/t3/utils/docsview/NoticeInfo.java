package t3.utils.docsview;

/**
 * A notice with a "don't show again" toggle, remembered under the preference key.
 */
record NoticeInfo(String message, String preferenceKey) {
}
