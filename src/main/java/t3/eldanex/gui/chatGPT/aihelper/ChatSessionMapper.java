/*
 * Normalizes stored AI helper session state into the multi-session format. A map that already has
 * a "history" list and a String "activeSessionId" is copied as it is. An older flat map is
 * converted into one ChatSession, which becomes the only history entry, while all the old keys are
 * kept in the result. The private helpers each read one legacy key and tolerate wrong types by
 * falling back to null or an empty value.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

final class ChatSessionMapper {

    private ChatSessionMapper() {
    }

    static Map<String, Object> normalizeSessionState(Map<String, Object> sessionState) {
        // Null input yields an immutable empty map. Both other branches return a mutable shallow
        // copy.
        if (sessionState == null) {
            return Map.of();
        }
        if (isNewFormat(sessionState)) {
            return new HashMap<>(sessionState);
        }
        var result = new HashMap<String, Object>(sessionState);
        // A missing or blank id gets a random UUID, so each conversion of the same id-less state
        // produces a different session id.
        var sessionId = extractSessionId(sessionState);
        var conversations = toMapList(sessionState.get("conversations"));
        var title = deriveTitle(conversations);
        var selections = extractSelections(sessionState);
        var activeTab = extractActiveTab(sessionState);
        var promptData = copyPromptDataInfo(sessionState.get("promptDataInfo"));
        var lockContext = readLockContext(sessionState.get("lockContextEnabled"), sessionState.get("followTabEnabled"));
        var question = asString(sessionState.get("question"));
        var session = new ChatSession(
                sessionId,
                title,
                conversations.stream().map(ConversationParser::parseConversation).filter(Objects::nonNull).toList(),
                selections,
                activeTab,
                promptData,
                lockContext,
                question,
                null
        );
        result.put("activeSessionId", sessionId);
        result.put("history", List.of(session.toMap()));
        return result;
    }

    private static String extractSessionId(Map<String, Object> sessionState) {
        var sessionId = asString(sessionState.get("sessionId"));
        return StringUtils.isBlank(sessionId) ? UUID.randomUUID().toString() : sessionId;
    }

    private static List<FilterTarget> extractSelections(Map<String, Object> sessionState) {
        return SelectionMapper.fromMapList(toMapList(sessionState.get("selections")));
    }

    private static FilterTarget extractActiveTab(Map<String, Object> sessionState) {
        var activeTabRaw = sessionState.get("activeTabSelection");
        // "activeTabSelection" takes precedence; "attachedTab" is read only when the former is not
        // a Map.
        if (activeTabRaw instanceof Map) {
            return SelectionMapper.fromMap((Map<?, ?>) activeTabRaw);
        }
        var attachedTabRaw = sessionState.get("attachedTab");
        return attachedTabRaw instanceof Map ? SelectionMapper.fromMap((Map<?, ?>) attachedTabRaw) : null;
    }

    private static boolean isNewFormat(Map<String, Object> sessionState) {
        var history = sessionState.get("history");
        var activeSessionId = sessionState.get("activeSessionId");
        return history instanceof List && activeSessionId instanceof String;
    }

    private static String deriveTitle(List<Map<String, Object>> conversations) {
        return TitleFormatter.formatTitle(findFirstUserText(conversations));
    }

    /**
     * Returns the stripped text of the first user message whose text is a non-blank String, or
     * null when there is none.
     */
    private static String findFirstUserText(List<Map<String, Object>> conversations) {
        return conversations.stream()
                .filter(entry -> Boolean.TRUE.equals(entry.get("isUserMessage")))
                .map(entry -> entry.get("text"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(String::strip)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }

    private static List<Map<String, Object>> toMapList(Object raw) {
        // Anything that is not a List gives an empty list, and list items that are not Maps are
        // skipped; the cast to Map<String, Object> is unchecked.
        if (!(raw instanceof List<?> values)) {
            return List.of();
        }
        return values.stream()
                .filter(Map.class::isInstance)
                .map(item -> (Map<String, Object>) item)
                .toList();
    }

    private static Map<String, Object> copyPromptDataInfo(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            return Map.of();
        }
        return new HashMap<>((Map<String, Object>) map);
    }

    private static String asString(Object raw) {
        return raw instanceof String value ? value : null;
    }

    /**
     * An explicit lockContextEnabled Boolean wins; otherwise the legacy followTabEnabled is
     * inverted, e.g. true gives false. If neither is a Boolean, the result is null.
     */
    private static Boolean readLockContext(Object lockContextEnabled, Object followTabEnabled) {
        if (lockContextEnabled instanceof Boolean locked) {
            return locked;
        }
        if (followTabEnabled instanceof Boolean followTab) {
            return !followTab;
        }
        return null;
    }

}
