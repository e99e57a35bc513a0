/*
 * Carries the four callbacks of the global helper's input panel and hands them out through the
 * PanelCallbacks getters, each returning its record component unchanged.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * The global helper's input callbacks: send the question, stop the answer, react to typing, open the prompt data.
 */
record ReviewPanelArgs(Runnable sendAction, Runnable stopAction, Runnable enterAction, Runnable promptAction)
        implements PanelCallbacks {

    @Override
    public Runnable getSendAction() {
        return sendAction;
    }

    @Override
    public Runnable getStopAction() {
        return stopAction;
    }

    @Override
    public Runnable getEnterAction() {
        return enterAction;
    }

    @Override
    public Runnable getPromptAction() {
        return promptAction;
    }
}
