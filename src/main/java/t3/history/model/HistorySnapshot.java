package t3.history.model;

import t3.capture.CaptureResult;

/**
 * The documents captured before a change: the capture's result.
 */
public record HistorySnapshot(CaptureResult result) {
}
