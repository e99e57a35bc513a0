package app.pii;

/** Durations of one scanner startup, in whole milliseconds, and the native-call permit count. */
record StartupTimings(long loadMillis, long warmUpMillis, long totalMillis, int permits) {
}
