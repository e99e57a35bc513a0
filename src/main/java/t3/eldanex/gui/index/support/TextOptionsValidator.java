/*
 * Checks the text index options one after another and returns the first problem, or empty when the
 * options are absent or pass. Each option is checked only when present, so a document without any
 * text options passes.
 */
package t3.eldanex.gui.index.support;

import java.util.Map;
import java.util.Optional;

import org.bson.Document;

import app.utils.document.DocumentField;
import t3.eldanex.gui.index.language.TextLanguage;
import t3.utils.command.CommandBuilder;

/**
 * Checks the text index options: weights, default language, language override field and version.
 */
public final class TextOptionsValidator {

    private TextOptionsValidator() {
    }

    public static Optional<String> validate(DocumentField optionsField) {
        Document options = CommandBuilder.toDocument(optionsField);
        if (options == null) {
            return Optional.empty();
        }
        Object weights = options.get("weights");
        if (weights != null) {
            if (!(weights instanceof Document document)) {
                return Optional.of("The weights must be a document of field names and weights.");
            }
            for (Map.Entry<String, Object> weight : document.entrySet()) {
                // Weights must be whole numbers from 1 to 99999: 10 passes, 0 and 100000 fail the
                // range, 2.5 fails because it differs from its rint, and a string fails the type
                // test.
                if (!(weight.getValue() instanceof Number number) || number.doubleValue() < 1 || number.doubleValue() >= 100000
                        || number.doubleValue() != Math.rint(number.doubleValue())) {
                    return Optional.of("The weight of \"" + weight.getKey() + "\" must be an integer from 1 to 99999.");
                }
            }
        }
        Object language = options.get("default_language");
        // "english" is accepted directly; any other name passes only when
        // TextLanguage.getLanguageFromName returns a language for it.
        if (language != null && !(language instanceof String name
                && (name.equals("english") || TextLanguage.getLanguageFromName(name) != null))) {
            return Optional.of("\"" + language + "\" is not a language of text indexes.");
        }
        Object override = options.get("language_override");
        if (override != null && !(override instanceof String field && !field.isBlank())) {
            return Optional.of("The language override must be a field name.");
        }
        Object version = options.get("textIndexVersion");
        // intValue truncates, so 3.5 counts as 3 and passes, while 0.5 counts as 0 and fails.
        if (version != null && !(version instanceof Number number && number.intValue() >= 1 && number.intValue() <= 3)) {
            return Optional.of("The text index version must be 1, 2 or 3.");
        }
        return Optional.empty();
    }
}
