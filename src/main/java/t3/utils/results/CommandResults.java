/*
 * Static helper only; isOk compares a numeric ok by its double value, so 1, 1L and 1.0 all pass
 * while 0 and 0.5 do not.
 */
package t3.utils.results;

import org.bson.Document;

/**
 * Reads the replies of MongoDB commands.
 */
public final class CommandResults {

    private CommandResults() {
    }

    /**
     * True when the reply's "ok" field is 1 (a number) or true; a missing reply or field is not ok.
     */
    public static boolean isOk(Document reply) {
        if (reply == null) {
            return false;
        }
        Object ok = reply.get("ok");
        if (ok instanceof Number number) {
            return number.doubleValue() == 1.0;
        }
        return Boolean.TRUE.equals(ok);
    }
}
