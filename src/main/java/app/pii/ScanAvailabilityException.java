package app.pii;

/**
 * Public: thrown by {@link ScanService#scan} when the scan cannot run. Carries a
 * {@link ScanError} reason, with the underlying cause preserved where there is one.
 */
public class ScanAvailabilityException extends Exception {
    private final ScanError reason;

    /**
     * Constructors are package-private, so only this package raises it.
     */
    ScanAvailabilityException(ScanError reason) {
        // The message is the enum name, so a log shows the reason even without the cause.
        super(reason.name());
        this.reason = reason;
    }

    ScanAvailabilityException(ScanError reason, Throwable cause) {
        super(reason.name(), cause);
        this.reason = reason;
    }

    public ScanError getReason() {
        return reason;
    }
}
