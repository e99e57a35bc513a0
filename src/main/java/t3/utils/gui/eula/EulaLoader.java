package t3.utils.gui.eula;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.net.util.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.utils.FeatureFlag;
import t3.utils.ai.AiHelperSupport;
import t3.utils.swt.GridDataBuilder;

/**
 * Loads the bundled EULA, drops sections of disabled features, numbers the clause markers and
 * checksums the result.
 */
public class EulaLoader {

    public static final String TEAM_SHARING_FEATURE = "FEATURE_ELDEREX";
    public static final String TELEMETRY_FEATURE = "FEATURE_TELEMETRY";

    private static EulaLoader instance;
    /**
     * Filled on the first getChecksum call and kept for the process; later flag changes do not
     * alter it.
     */
    private static EulaChecksum cachedChecksum;

    private EulaLoader() {
    }

    public static EulaLoader getInstance() {
        if (instance == null) {
            instance = new EulaLoader();
        }
        return instance;
    }

    public void createEulaControl(Composite parent)  {
        StyledText text = new StyledText(parent, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
        text.setMargins(0, 10, 20, 0);
        text.setLayoutData(GridDataBuilder
            .create()
            .grab(true, true)
            .build());
        text.setEditable(false);

        EulaText eulaText = loadEula(getEulaStream());
        text.setText(eulaText.getTitle() + eulaText.getText());

        StyleRange titleStyleRange = new StyleRange();
        titleStyleRange.start = 0;
        titleStyleRange.length = eulaText.getTitle().length();
        titleStyleRange.fontStyle = SWT.ITALIC;
        text.setStyleRange(titleStyleRange);
        text.setJustify(true);
    }

    /**
     * Reads the EULA from the given {@link InputStream}, leaving out the sections of disabled features.
     *
     * If the stream cannot be read no exception is thrown,
     * rather a text informing about the problem is returned.
     *
     * @return The current text of the EULA, or some error message
     * describing the issue.
     */
    public EulaText loadEula(InputStream inputStream) {
        return loadEula(inputStream, getDisabledFeatures());
    }

    public InputStream getEulaStream() {
        final String eulaPath = FeatureFlag.ROBO.isEnabled() ? "/t3/utils/gui/3T-EULA-CE.txt" : "/t3/utils/gui/3T-EULA.txt";
        // A missing resource throws NullPointerException here, in the caller, outside loadEula's
        // catch.
        return Objects.requireNonNull(getClass().getResourceAsStream(eulaPath));
    }

    /**
     * Reads the text from input stream but replaces all <code>CLAUSE_X</code> placeholders with numbers.
     *
     * @param inputStream The input stream containing the EULA text with placeholders.
     * @param disabledFeatures The features names for which the EULA clauses should be filtered out.
     * A feature section is written as:
     *
     * <code>
     *    &lt;FEATURE_ABC&gt;
     *    ...
     *    &lt;/FEATURE_ABC&gt;
     * </code>
     * @return the EULA with all placeholders changed to numbers
     */
    public EulaText loadEula(InputStream inputStream, List<String> disabledFeatures) {
        final String title = "3T Software Labs Limited \n\n";
        try {
            // Sections are filtered first, so that clauses inside dropped sections take no number.
            StringBuilder uncommentedEula = filterFeatureSections(inputStream, disabledFeatures);

            // Numbers are collected over the whole text first, so a reference placed before its
            // clause still gets the right number.
            Map<String, Integer> clauseNumbers = collectClauseNumbers(new BufferedReader(new StringReader(uncommentedEula.toString())));

            final String text = replaceClauseNumbers(new BufferedReader(new StringReader(uncommentedEula.toString())), clauseNumbers);

            // Every emitted line ends with a separator; stripTrailing removes the final ones.
            return new EulaText(title, text.stripTrailing());
        } catch (IOException | NullPointerException e) {
            Logger.error(e, "Unable to read 3T EULA file.");
            return new EulaText(title, "Unable to read 3T EULA file.");
        }
    }

    private List<String> getDisabledFeatures() {
        List<String> disabledFeatures = new ArrayList<>();
        if (!FeatureFlag.TEAM_SHARING.isEnabled(true)) {
            disabledFeatures.add(TEAM_SHARING_FEATURE);
        }
        if (AiHelperSupport.isTelemetryDisabled()) {
            disabledFeatures.add(TELEMETRY_FEATURE);
        }
        return disabledFeatures;
    }

    /**
     * Tags must fill a whole line, and sections do not nest: inside one, only its own closing tag
     * matches, and an unclosed section runs to the end. Tag lines are never copied; a kept section
     * is followed by one empty line. Names go into the pattern unquoted, which works because they
     * match only [A-Z_].
     */
    private StringBuilder filterFeatureSections(InputStream inputStream, List<String> disabledFeatures) throws IOException {
        StringBuilder uncommentedEula = new StringBuilder();
        String line;
        int featureSectionCounter = 0;
        String featureName = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        while ((line = reader.readLine()) != null) {
            var pattern = Pattern.compile(featureSectionCounter == 0 ? "^<(FEATURE_[A-Z_]+)>$" : "^</" + featureName + ">$");
            var matcher = pattern.matcher(line);
            var omitSection = disabledFeatures.contains(featureName);
            if (matcher.find()) {
                uncommentedEula.append(featureSectionCounter != 0 && !omitSection ? System.lineSeparator() : "");
                featureSectionCounter = featureSectionCounter == 0 ? 1 : 0;
                featureName = featureSectionCounter != 0 ? matcher.group(1) : "";
            } else {
                // Lines are rejoined with the platform separator, so the text and its checksum
                // differ between Windows and other systems.
                uncommentedEula.append(omitSection ? "" : line + System.lineSeparator());
            }
        }
        return uncommentedEula;
    }

    /**
     * Reads each line and numbers the <code>CLAUSE_X</code> markers found at the start of a line,
     * in the order of their first occurrence.
     *
     * @param reader BufferedReader to read file lines
     * @return the map containing clause names and numbers
     */
    private Map<String, Integer> collectClauseNumbers(BufferedReader reader) throws IOException {
        // Only a marker at a line start defines a clause, numbered from 1 by first appearance.
        // Lines starting CLAUSE_B, CLAUSE_A, CLAUSE_B give B=1, A=2. One letter is taken, so
        // CLAUSE_AB counts as CLAUSE_A.
        Integer numberedClauseNumber = 1;
        Map<String, Integer> numberedClauses = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            var pattern = Pattern.compile("^CLAUSE_[A-Z]");
            var matcher = pattern.matcher(line);
            while (matcher.find()) {
                String clause = matcher.group();
                if (Strings.isNullOrEmpty(clause) || numberedClauses.containsKey(clause)) {
                    continue;
                }
                numberedClauses.put(clause, numberedClauseNumber);
                numberedClauseNumber++;
            }
        }
        return numberedClauses;
    }

    /**
     * Reads each line and replaces all <code>CLAUSE_X</code> markers with numbers registered previously.
     *
     * @param reader BufferedReader to read file lines
     * @param numberedClauses clause names with numbers
     * @return the text with all placeholders changed to numbers
     */
    private String replaceClauseNumbers(BufferedReader reader, Map<String, Integer> numberedClauses) throws IOException {
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // This pattern is unanchored, so markers inside a line are replaced too. A marker
            // never defined at a line start is skipped, and appendTail copies it. With CLAUSE_C as
            // 3, "see CLAUSE_C" becomes "see 3".
            var pattern = Pattern.compile("CLAUSE_[A-Z]");
            var matcher = pattern.matcher(line);
            while (matcher.find()) {
                String clause = matcher.group();
                if (Strings.isNullOrEmpty(clause) || !numberedClauses.containsKey(clause)) {
                    continue;
                }
                matcher.appendReplacement(builder, numberedClauses.get(clause).toString());
            }
            matcher.appendTail(builder);
            builder.append(System.lineSeparator());
        }
        return builder.toString();
    }

    public EulaChecksum getChecksum(){
        if(cachedChecksum == null){
            EulaText eulaText = loadEula(getEulaStream());
            cachedChecksum = checksumOf(eulaText.getText());
        }
        return cachedChecksum;
    }

    public EulaChecksum checksumOf(String text) {
        // SHA-256 over the UTF-8 bytes of the text, written in URL-safe Base64.
        String checksumValue = Base64.encodeBase64URLSafeString(DigestUtils.sha256(text));
        return new EulaChecksum(checksumValue);
    }
}
