package app.pii;

import com.studio3t.pii.scanner.Category;
import com.studio3t.pii.scanner.CategoryFinding;
import com.studio3t.pii.scanner.Finding;
import com.studio3t.pii.scanner.PiiScanException;
import com.studio3t.pii.scanner.PiiScanner;
import com.studio3t.pii.scanner.ScanMode;
import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;
import com.studio3t.pii.scanner.ScanType;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Internal: the {@link ScannerEngine} backed by the library's {@link PiiScanner}.
 * Runs the scan, the startup self-test and the engine metadata reads, and
 * translates a warm-up {@link PiiScanException} into a {@link ScannerLoadException}.
 */
class PiiScannerAdapter implements ScannerEngine {
    /**
     * Report paths of the direct email field and the free-text notes field in the self-test data.
     */
    private static final String emailPath = "/email";
    private static final String notesPath = "/notes";

    private final PiiScanner scanner;

    PiiScannerAdapter(PiiScanner scanner) {
        this.scanner = Objects.requireNonNull(scanner, "scanner");
    }

    @Override
    public ScanReport scan(ScanRequest request) {
        return scanner.scan(request);
    }

    @Override
    public void warmUp() throws ScannerLoadException {
        ScanReport report;
        try {
            // Only a PiiScanException is turned into a load failure here. Any other runtime
            // exception reaches the host, which logs it as UNEXPECTED_EXCEPTION.
            report = scanner.scan(selfTestRequest());
        } catch (PiiScanException e) {
            // Wrap only the scan call, with a fixed reason built from the failure kind.
            throw new ScannerLoadException("WARM_UP_FAILED_" + e.kind().name(), e);
        }
        // A scan that returns but misses either email still counts as a failed load.
        if (!passesSelfTest(report)) {
            throw new ScannerLoadException("SELF_TEST_FAILED");
        }
    }

    @Override
    public String engineVersion() {
        return scanner.engineInfo().engineVersion();
    }

    @Override
    public String libraryPath() {
        // The native library path, abbreviated to ~ or ~/relative when it lies
        // under the user's home. Both paths are compared in their resolved form
        // so a symlinked home still matches; either resolution falls back to the
        // original path on failure.
        String homePath = realHomePath(System.getProperty("user.home"));
        // A null or blank user.home leaves the path unabbreviated. The library path gets
        // parent-only resolution, so it resolves even when the file is missing.
        return scanner.nativeLibraryPath()
                      .map(realPath -> abbreviatePath(realPathOf(realPath), homePath))
                      .orElse("unknown");
    }

    /**
     * The path with its parent directory resolved to its real form, so the
     * library file itself need not exist. If resolution fails, or the path has
     * no parent or file name, the original path is returned.
     */
    static Path realPathOf(Path path) {
        // Example: with /home/u a symlink to /data/u, /home/u/lib/x.so becomes /data/u/lib/x.so.
        Path parent = path.getParent();
        Path fileName = path.getFileName();
        // A single relative name has no parent, and a root has no file name; both come back
        // unchanged.
        if (parent == null || fileName == null) {
            return path;
        }
        try {
            return parent.toRealPath().resolve(fileName);
        } catch (IOException | SecurityException | InvalidPathException ignored) {
            return path;
        }
    }

    /** The real resolved form of the home path, or the input on any failure. */
    private static String realHomePath(String userHome) {
        if (userHome == null || userHome.isBlank()) {
            return userHome;
        }
        try {
            return Paths.get(userHome).toRealPath().toString();
        } catch (IOException | SecurityException | InvalidPathException ignored) {
            return userHome;
        }
    }

    /**
     * The self-test. Passes only if the report finds an email at {@code /email}
     * and another at {@code /notes}, confirming both direct and embedded detection.
     */
    static boolean passesSelfTest(ScanReport report) {
        return hasCategory(report, emailPath, Category.EMAIL)
                && hasCategory(report, notesPath, Category.EMAIL);
    }

    private static boolean hasCategory(ScanReport report, String findingPath, Category category) {
        // Only findings whose path equals findingPath exactly count. The same category at another
        // path does not.
        return report.findingsReport().stream()
                .filter(finding -> findingPath.equals(finding.path()))
                .map(Finding::categories)
                .flatMap(Collection::stream)
                .map(CategoryFinding::id)
                .anyMatch(category::equals);
    }

    /**
     * Replaces a leading home path with {@code ~} or {@code ~<sep><relative>} when
     * the path starts with home on whole segments; otherwise returns the path as
     * is. A null, blank or unparseable home never throws.
     */
    static String abbreviatePath(Path nativeLibraryPath, String userHome) {
        Optional<Path> home = parseBasePath(nativeLibraryPath, userHome);
        // startsWith compares whole name elements, so /home/user2/x does not match the home
        // /home/user.
        if (home.isEmpty() || !nativeLibraryPath.startsWith(home.get())) {
            return nativeLibraryPath.toString();
        }
        // The prefix matched and the name counts are equal, so the path is home itself.
        if (nativeLibraryPath.getNameCount() == home.get().getNameCount()) {
            return "~";
        }
        String separator = nativeLibraryPath.getFileSystem().getSeparator();
        // Example: home /home/u and path /home/u/lib/x.so give ~/lib/x.so. The separator comes
        // from the path's own file system.
        return "~" + separator + home.get().relativize(nativeLibraryPath);
    }

    /**
     * Parses the home path on the target path's file system; a null, blank,
     * unparseable or empty home gives an empty result.
     */
    private static Optional<Path> parseBasePath(Path nativeLibraryPath, String userHome) {
        if (userHome == null || userHome.isBlank()) {
            return Optional.empty();
        }
        try {
            // A root-only home such as / has zero names and is rejected; otherwise every absolute
            // path would be abbreviated.
            return Optional.of(nativeLibraryPath.getFileSystem().getPath(userHome))
                           .filter(basePath -> basePath.getNameCount() > 0);
        } catch (InvalidPathException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The synthetic request driving the self-test: direct fields plus
     * {@code notes} carrying the same email and embedded values, scanned under
     * {@code FULL}/{@code REGEX}.
     */
    static ScanRequest selfTestRequest() {
        // LinkedHashMap keeps the field order the same at every warm-up.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("full_name", "Jane Example");
        data.put("email", "jane.example@example.com");
        data.put("phone", "+44 20 7946 0958");
        data.put("ssn", "123-45-6789");
        data.put("card", "4111 1111 1111 1111");
        data.put("iban", "GB82 WEST 1234 5698 7654 32");
        data.put("ip", "192.0.2.10");
        data.put("birth_date", "1990-01-01");
        data.put("address", Map.of("street", "10 Example Road", "city", "Sampletown"));
        // notes repeats the values inside free text. The self-test also requires an email finding
        // at /notes, which checks detection inside text.
        data.put(
                "notes",
                "Call Jane on +44 20 7946 0958 or jane.example@example.com from 192.0.2.10, "
                + "SSN 123-45-6789, card 4111 1111 1111 1111, IBAN GB82 WEST 1234 5698 7654 32."
        );
        // Sent as a list holding one document.
        return ScanRequest.builder()
                          .data(List.of(data))
                          .scanMode(ScanMode.FULL)
                          .scanType(ScanType.REGEX)
                          .build();
    }
}
