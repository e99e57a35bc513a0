/*
 * Turns the global AI helper's list of ChatSession objects and the active session id into a
 * PasswordConversionHandler under the keys "history" and "activeSessionId", and reverses this.
 * Restoring first normalizes the stored map through ChatSessionMapper. It then hands the sessions
 * and the active id to onSelectionChanged and shows whichever session is current afterwards, all
 * inside runWithoutSave. Every widget and callback comes from the StateHolderArgs given at
 * construction.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Saves the global AI helper's conversations (with the active one) as its state and shows them again from a saved
 * state; states saved before conversations were kept in a list are read as one conversation.
 */
final class StateHolder {
    private final StateHolderArgs args;

    StateHolder(StateHolderArgs args) {
        this.args = args;
    }

    PasswordConversionHandler createState() {
        PasswordConversionHandler state = new PasswordConversionHandler();
        List<Map<String, Object>> history = new ArrayList<>();
        // Sessions are stored as maps, in the order the sessions supplier returns them.
        for (ChatSession session : args.sessions().get()) {
            history.add(session.toMap());
        }
        state.put("history", history);
        state.put("activeSessionId", args.currentId().get());
        return state;
    }

    void restore(PasswordConversionHandler state) {
        // A missing state leaves the panel as it is.
        if (state == null) {
            return;
        }
        Map<String, Object> normalized = ChatSessionMapper.normalizeSessionState(state.toMap());
        List<ChatSession> sessions = new ArrayList<>();
        if (normalized.get("history") instanceof List<?> list) {
            for (Object o : list) {
                // History entries may already be sessions or may be their maps; anything else is
                // dropped without notice.
                ChatSession session = o instanceof ChatSession s ? s : o instanceof Map<?, ?> m ? ChatSession.fromMap(m) : null;
                if (session != null) {
                    sessions.add(session);
                }
            }
        }
        // An active id that isn't a String is treated as none.
        String active = normalized.get("activeSessionId") instanceof String s ? s : null;
        args.runWithoutSave().accept(() -> {
            args.onSelectionChanged().accept(sessions, active);
            // The current id is read only after onSelectionChanged has run; if no restored session
            // has that id, nothing is shown.
            String current = args.currentId().get();
            sessions.stream().filter(s -> s.getId().equals(current)).findFirst().ifPresent(this::show);
        });
    }

    private void show(ChatSession session) {
        // The panel is emptied first so the session's messages don't append to those already
        // shown.
        args.messagePanel().clear();
        if (!session.getMessages().isEmpty()) {
            args.messagePanel().addMessages(session.getMessages());
        }
        // A blank draft leaves the prompt text as it was rather than clearing it.
        if (StringUtils.isNotBlank(session.getDraftText())) {
            args.inputPanel().setPromptText(session.getDraftText());
        }
        args.dataSource().restoreSelection(session.getSelection(), session.getFilter());
        args.conversationHistory().restore(session.getHistory());
        args.chatPanelController().onCheckboxChanged(session.getPanelState());
        args.refreshLayout().run();
        args.chatPanel().restoreMessages(session.getMessages());
        args.syncPromptSession().run();
        args.showReviewPrompt().run();
    }
}
