/*
 * Holds a thread-safe list of log entries. Callers add to and read the returned list directly, and
 * each iteration sees a snapshot.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The log of a data masking unit: the changes made to it, oldest first.
 */
public class MaskingLog {

    private final List<LogEntry> messages = new CopyOnWriteArrayList<>();

    public List<LogEntry> getMessageList() {
        return messages;
    }
}
