/*
 * Marks a capture request the builder rejected, carrying ActionType.NotSupported and otherwise
 * only null or empty values.
 */
package t3.capture;

import java.util.Optional;

/**
 * A request the builder refused because a required value was missing; it never starts a capture.
 */
public class InvalidCaptureRequest extends CaptureRequest {

    InvalidCaptureRequest() {
        // Apart from the action type, only the sixth argument has a value, Boolean.TRUE.
        super(null, null, null, ActionType.NotSupported, null, Boolean.TRUE, Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), null, null, null);
    }
}
