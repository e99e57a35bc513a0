package app.pii;

import com.studio3t.pii.scanner.PiiScanner;
import com.studio3t.pii.scanner.PiiScannerUnavailableException;

/**
 * The default {@link ScannerLoader}, backed by {@code PiiScanner.load()}.
 * Translates a {@link PiiScannerUnavailableException} into a
 * {@link ScannerLoadException} and wraps the loaded scanner in the
 * {@link PiiScannerAdapter}.
 */
class DefaultScannerLoader implements ScannerLoader {

    @Override
    public ScannerEngine load() throws ScannerLoadException {
        try {
            // Any failure other than PiiScannerUnavailableException propagates unchanged to the
            // host.
            return new PiiScannerAdapter(PiiScanner.load());
        } catch (PiiScannerUnavailableException e) {
            // The library's reason enum name becomes the reason code, and the original exception
            // is kept as the cause.
            throw new ScannerLoadException(e.reason().name(), e);
        }
    }
}
