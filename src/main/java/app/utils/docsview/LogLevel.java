/*
 * Log levels, each carrying a numeric severity from 0 to 10.
 */
package app.utils.docsview;

public enum LogLevel {

    NOLOG(0), NORMAL(1), WARNING(5), ERROR(10);

    public final int severity;

    LogLevel(int severity) {
        this.severity = severity;
    }
}
