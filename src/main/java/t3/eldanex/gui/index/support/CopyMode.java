/*
 * Builds file paths from user text. On Windows, each character listed in the escape map is
 * replaced by a readable placeholder before the parts are joined into a Path; on other platforms
 * the text passes through unchanged. The class also checks that all given strings are non-blank.
 */
package t3.eldanex.gui.index.support;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import app.utils.Platform;

public class CopyMode {

    private static final Map windowsEscapes;
    static {
        // A linked map keeps the replacement order fixed. No placeholder contains any escaped
        // character, so no entry rewrites another entry's output.
        windowsEscapes = new LinkedHashMap();
        windowsEscapes.put("\\", "_3t_backslash_");
        windowsEscapes.put("/", "_3t_slash_");
        windowsEscapes.put(":", "_3t_colon_");
        windowsEscapes.put("*", "_3t_asterisk_");
        windowsEscapes.put("?", "_3t_question_");
        windowsEscapes.put("\"", "_3t_quote_");
        windowsEscapes.put("<","_3t_lt_");
        windowsEscapes.put(">", "_3t_gt_");
        windowsEscapes.put("|", "_3t_pipe_");
    }

    /**
     * True for an empty argument list, since allMatch on an empty stream is true. A null argument
     * counts as blank.
     */
    public static boolean allNotBlank(String... args) {
        return Arrays.stream(args).allMatch(StringUtils::isNotBlank);
    }

    /**
     * Escapes every part, the first and each of the rest, before joining them with the platform's
     * separator.
     */
    public static Path buildPath(String first, String... more) {
        return Path.of(escapeForWindows(first),
                Arrays.stream(more).map(CopyMode::escapeForWindows).toArray(String[]::new));
    }

    /**
     * Example on Windows: a:b?c becomes a_3t_colon_b_3t_question_c.
     */
    public static String escapeForWindows(String s) {
        if (!Platform.isWindows()) {
            return s;
        }
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) windowsEscapes.entrySet()) {
            s = s.replace(entry.getKey(), entry.getValue());
        }
        return s;
    }
}
